package ru.valvoro.ctc_android_adsdk.adSettings;

import android.view.View;

/**
 * Controls drawn over a playing VAST creative; each setter toggles one part of it.
 */
public interface VastViewOverlay {
    View getView();
    /**
     * Receives seconds left and total duration in seconds, for example 5.0 and 15.0 when ten
     * seconds have played.
     */
    void updateCounter(double secondsLeft, double duration);
    void canSkip(boolean canSkip);
    void canClose(boolean canClose);
    void canGoto(boolean canGoto);
    void isPlaying(boolean isPlaying);
    void isInteractive(boolean isInteractive);
    void isLoading(boolean isLoading);
    void adTitleText(String titleText);
    void adLinkText(String linkText);
    void setActionListener(VastViewOverlayListener actionListener);
    void setTuneMenu(boolean canTune, String creativeId, String token);
}
