/*
 * Decides whether an interstitial ad is due, from stored settings plus an in-memory first-ad flag.
 * An ad is due once the stored interval has passed since the last recorded ad. It is also due when
 * the first-ad mode is AFTER_CHANNEL and no ad has been released since the flag was last set.
 * releaseAdSettings records a shown ad and clears the flag.
 */
package tv.federal.utils;

import android.content.SharedPreferences;

import tv.federal.data.models.FirstAd;

public abstract class AdUtils {

    static private boolean needToShowAdByFirstAdFlag = true;

    public static boolean needShowInterstitial() {
        SharedPreferences pref = PreferenceUtils.getPref();
        long timeToShowAd = pref.getLong("key_time_to_show_ad", 0);
        long lastAdTime = pref.getLong("key_last_ad_time", 0);
        String firstAdType = pref.getString("key_first_ad", FirstAd.AFTER_CHANNEL.name());

        // The interval is in seconds and the times in milliseconds: with 300, an ad 200000 ms ago
        // gives 200000 > 300000, false. With no saved last ad the elapsed time is the whole epoch,
        // so this is true.
        boolean isByTime = ((System.currentTimeMillis() - lastAdTime) > (timeToShowAd * 1000));
        // valueOf throws IllegalArgumentException if the stored string is not a FirstAd constant
        // name.
        boolean isByFirstAd = FirstAd.valueOf(firstAdType) == FirstAd.AFTER_CHANNEL && needToShowAdByFirstAdFlag;
        return isByTime || isByFirstAd;
    }

    public static void setNeedToShowAdByFirstAdFlag() {
        needToShowAdByFirstAdFlag = true;
    }

    public static void releaseAdSettings() {
        PreferenceUtils.edit().putLong("key_last_ad_time", System.currentTimeMillis()).apply();
        needToShowAdByFirstAdFlag = false;
    }

}
