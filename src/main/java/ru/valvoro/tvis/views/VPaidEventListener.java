/*
 * Receives VPAID ad events as callbacks, covering loading, playback quartiles, user actions and
 * state changes.
 */
package ru.valvoro.tvis.views;

public interface VPaidEventListener {
    void onAdDurationChange();

    void onAdError();

    void onAdExpandedChange();

    void onAdImpression();

    void onAdInteractiveHide();

    void onAdInteractiveShow();

    void onAdLoaded();

    void onAdPaused();

    void onAdPlaying();

    void onAdSkipped();

    void onAdStarted();

    void onAdStopped();

    void onAdUserAcceptInvitation();

    void onAdUserClose();

    void onAdUserMinimize();

    void onAdVideoComplete();

    void onAdVideoFirstQuartile();

    void onAdVideoMidPoint();

    void onAdVideoThirdQuartile();

    void onAdVolumeChange();

    /**
     * The only callback with arguments: the click-through url, an id, and whether the player
     * handles the click.
     */
    void onAdClickThru(String url, String id, boolean playerHandles);
}
