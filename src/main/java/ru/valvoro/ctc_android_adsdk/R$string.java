/*
 * Holds the integer ids of string resources used for ad dialogs, advertiser information and
 * titles; code turns them into text through the app's resources.
 */
package ru.valvoro.ctc_android_adsdk;

public abstract class R$string {
    public static final int ad_dialog_negative = 2131951659;
    public static final int ad_dialog_positive = 2131951660;
    public static final int advertiser_information = 2131951668;
    public static final int app_name = 2131951672;
    public static final int copy_token = 2131951712;
    public static final int default_ad_title = 2131951715;
    public static final int go_to_ad_site = 2131951819;

    public R$string() {
    }
}
