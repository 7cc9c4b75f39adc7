/*
 * Holds the integer ids of the views that the ad SDK's layouts declare, as public static final
 * constants so callers can look views up by field name. The class is abstract and has only static
 * members, so it is never instantiated.
 */
package ru.valvoro.ctc_android_adsdk;

public abstract class R$id {
    public static final int adTitleV = 2131361863;
    public static final int adTuneV = 2131361864;
    public static final int closeAdV = 2131361972;
    public static final int countdownTextV = 2131361987;
    public static final int exo_player_view = 2131362098;
    public static final int instream_ad_view = 2131362178;
    public static final int openAdV = 2131362322;
    public static final int playButtonV = 2131362341;
    public static final int playerViewV = 2131362344;
    public static final int player_layer = 2131362346;
    public static final int progressBarV = 2131362358;
    public static final int skipAdV = 2131362434;
    public static final int touchArea = 2131362527;
    public static final int txt_ad_info = 2131362551;
    public static final int txt_erid = 2131362552;


    public R$id() {
    }
}
