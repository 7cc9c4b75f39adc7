// Stand-in for Yandex Mobile Ads' InitializationListener: told once MobileAds.initialize has finished.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
