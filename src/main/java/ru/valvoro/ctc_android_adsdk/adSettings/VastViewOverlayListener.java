/*
 * Receives the overlay's user actions: play, skip, go to the site, close.
 */
package ru.valvoro.ctc_android_adsdk.adSettings;

public interface VastViewOverlayListener {
    void onPlay();
    void onSkip();
    void onGoto(VastViewGoToContext context);
    void onClose();
}
