// Stand-in for Yandex Mobile Ads' InterstitialAdLoader: loads no ad unless a test sets testFill; answers at once on the calling thread.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import java.util.ArrayList;
import java.util.List;

public class InterstitialAdLoader {
    /** Test hook: when true, each load delivers a new ad to onAdLoaded; otherwise onAdFailedToLoad with code 3 "no fill". */
    public static boolean testFill;
    private static final List<String> requests = new ArrayList<>();
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {}

    public void setAdLoadListener(InterstitialAdLoadListener listener) { this.listener = listener; }

    /**
     * The SDK instead fetches an ad over the network, calling back later.
     */
    public void loadAd(AdRequestConfiguration configuration) {
        requests.add(configuration.getAdUnitId());
        if (listener == null) return;
        if (testFill) listener.onAdLoaded(new InterstitialAd(configuration.getAdUnitId()));
        else listener.onAdFailedToLoad(AdRequestError.noFill());
    }

    /** The ad unit ids of every loadAd call so far, in order. */
    public static List<String> requests() { return requests; }

    public static void reset() {
        testFill = false;
        requests.clear();
    }
}
