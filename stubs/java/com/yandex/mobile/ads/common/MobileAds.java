// Stand-in for Yandex Mobile Ads' MobileAds: initialize counts the call and tells the listener at once; nothing else happens.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {
    private static int initializeCount;

    private MobileAds() {}

    public static void initialize(Context context, InitializationListener listener) {
        initializeCount++;
        // Called at once here; the real SDK calls it after initializing asynchronously.
        if (listener != null) listener.onInitializationCompleted();
    }

    public static int initializeCount() { return initializeCount; }

    public static void reset() { initializeCount = 0; }
}
