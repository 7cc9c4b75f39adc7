/*
 * Lists the integer ids of layout resources for ad views and overlays, read through static fields
 * without creating an instance.
 */
package ru.valvoro.ctc_android_adsdk;

public abstract class R$layout {
    public static final int vast_overlay_v = 2131558609;
    public static final int view_mraid_v = 2131558611;
    public static final int view_player_layer_v = 2131558612;
    public static final int view_vast_v = 2131558613;
    public static final int view_yandex_instream_v = 2131558614;


    public R$layout() {
    }
}
