// Stand-in for Yandex Mobile Ads' InstreamAdLoadListener: load callbacks of InstreamAdLoader.
package com.yandex.mobile.ads.instream;

public interface InstreamAdLoadListener {
    void onInstreamAdLoaded(InstreamAd instreamAd);

    void onInstreamAdFailedToLoad(String message);
}
