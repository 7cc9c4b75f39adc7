// Stand-in for Google Mobile Ads' InterstitialAd: loads no ad unless a test sets testFill; show() only runs the callback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import java.util.ArrayList;
import java.util.List;

public class InterstitialAd {
    /** Test hook: when true, each load delivers a new ad to onAdLoaded; otherwise onAdFailedToLoad with code 3 "no fill". */
    public static boolean testFill;
    private static final List<String> requests = new ArrayList<>();
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private int showCount;

    public InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    /** Answers at once, on the calling thread. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        requests.add(adUnitId);
        // The real load answers later, on the main thread.
        if (testFill) loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
        else loadCallback.onAdFailedToLoad(LoadAdError.noFill());
    }

    /** The ad unit ids of every load call so far, in order. */
    public static List<String> requests() { return requests; }

    public static void reset() {
        testFill = false;
        requests.clear();
    }

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    /** Calls onAdShowedFullScreenContent and then onAdDismissedFullScreenContent at once. */
    public void show(Activity activity) {
        showCount++;
        if (callback != null) callback.onAdShowedFullScreenContent();
        // The real ad stays on screen until the user closes it.
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }

    public int getShowCount() { return showCount; }
}
