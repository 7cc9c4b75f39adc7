// Stand-in for Yandex Mobile Ads' BannerAdView: a plain FrameLayout that records loadAd calls and loads no ad unless a test sets testFill.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout {
    /** Test hook: when true, loadAd reports onAdLoaded; otherwise onAdFailedToLoad with code 3 "no fill". */
    public static boolean testFill;
    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private int loadCount;

    public BannerAdView(Context context) { super(context); }

    public BannerAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(BannerAdSize adSize) { this.adSize = adSize; }

    public BannerAdSize getAdSize() { return adSize; }

    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        loadCount++;
        if (listener == null) return;
        if (testFill) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequestError.noFill());
    }

    /** How many times loadAd was called on this view. */
    public int getLoadCount() { return loadCount; }
}
