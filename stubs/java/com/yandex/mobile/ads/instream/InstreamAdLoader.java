// Stand-in for Yandex Mobile Ads' InstreamAdLoader: loads no ad unless a test sets one with setTestAd; answers once both the load and the listener are in.
package com.yandex.mobile.ads.instream;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class InstreamAdLoader {
    private static InstreamAd testAd;
    private static final List<InstreamAdRequestConfiguration> requests = new ArrayList<>();
    private InstreamAdLoadListener listener;
    private boolean pending;

    public InstreamAdLoader(Context context) {}

    /** Test hook: the ad every later load delivers; null (the default) makes loads fail with "no fill". */
    public static void setTestAd(InstreamAd ad) { testAd = ad; }

    /** Every configuration passed to loadInstreamAd so far, in order. */
    public static List<InstreamAdRequestConfiguration> requests() { return requests; }

    public static void reset() {
        testAd = null;
        requests.clear();
    }

    public void setInstreamAdLoadListener(InstreamAdLoadListener listener) {
        this.listener = listener;
        deliver();
    }

    /** The answer goes to the listener at once if one is set, or else as soon as one is set. */
    public void loadInstreamAd(Context context, InstreamAdRequestConfiguration configuration) {
        requests.add(configuration);
        pending = true;
        deliver();
    }

    private void deliver() {
        if (!pending || listener == null) return;
        pending = false;
        if (testAd != null) listener.onInstreamAdLoaded(testAd);
        else listener.onInstreamAdFailedToLoad("no fill");
    }
}
