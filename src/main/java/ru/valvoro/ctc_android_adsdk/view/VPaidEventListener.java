/*
 * Receives callbacks named after ad lifecycle events, from loading and start through quartile
 * progress, user actions and volume or time changes to stop and error. Only the click-through
 * callback carries data: a URL, an id and a handling flag.
 */
package ru.valvoro.ctc_android_adsdk.view;

public interface VPaidEventListener {
    void onAdLoaded();
    void onAdStarted();
    void onAdImpression();
    void onAdPaused();
    void onAdPlaying();
    void onAdVideoFirstQuartile();
    void onAdVideoMidpoint();
    void onAdVideoThirdQuartile();
    void onAdVideoComplete();
    void onAdUserAcceptInvitation();
    void onAdUserMinimize();
    void onAdUserClose();
    void onAdSkipped();
    /**
     * playerHandles tells whether the player, not the creative, is to open the click-through URL.
     */
    void onAdClickThru(String url, String id, boolean playerHandles);
    void onAdStopped();
    void onAdVolumeChange();
    void onAdRemainingTimeChanged();
    void onAdDurationChange();
    void onAdExpandedChange();
    void onAdError();
}
