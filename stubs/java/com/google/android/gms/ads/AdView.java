// Stand-in for Google Mobile Ads' AdView: a plain FrameLayout that records loadAd calls and loads no ad unless a test sets testFill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** Test hook: when true, loadAd reports onAdLoaded; otherwise onAdFailedToLoad with code 3 "no fill". */
    public static boolean testFill;
    private AdListener adListener;
    private int loadCount;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdListener(AdListener listener) { adListener = listener; }

    public AdListener getAdListener() { return adListener; }

    public void loadAd(AdRequest request) {
        loadCount++;
        if (adListener == null) return;
        if (testFill) adListener.onAdLoaded();
        else adListener.onAdFailedToLoad(LoadAdError.noFill());
    }

    /** How many times loadAd was called on this view. */
    public int getLoadCount() { return loadCount; }
}
