// Stand-in for Yandex Mobile Ads' AdError: the show failure passed to InterstitialAdEventListener.onAdFailedToShow.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String description;

    public AdError(String description) { this.description = description; }

    public String getDescription() { return description; }
}
