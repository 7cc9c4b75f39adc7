// Stand-in for Yandex Mobile Ads' InterstitialAd: show() only tells the event listener onAdShown then onAdDismissed.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventListener listener;
    private int showCount;

    public InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        showCount++;
        if (listener != null) listener.onAdShown();
        if (listener != null) listener.onAdDismissed();
    }

    public int getShowCount() { return showCount; }
}
