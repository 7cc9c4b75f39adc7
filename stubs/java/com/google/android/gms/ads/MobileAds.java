// Stand-in for Google Mobile Ads' MobileAds: initialize only counts calls, so a test can read initializeCount().
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static int initializeCount;

    private MobileAds() {}

    public static void initialize(Context context) { initializeCount++; }

    public static int initializeCount() { return initializeCount; }

    public static void reset() { initializeCount = 0; }
}
