package ru.valvoro.ctc_android_adsdk.view;

/**
 * One callback for each VPAID event, fired from the page through the event namespace.
 */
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
     * isUserAction tells a click made by the user apart from one the creative raised on its own.
     */
    void onAdClickThru(String url, String id, boolean isUserAction);
    void onAdStopped();
    void onAdVolumeChange();
    void onAdRemainingTimeChanged();
    void onAdDurationChange();
    void onAdExpandedChange();
    void onAdError();
}
