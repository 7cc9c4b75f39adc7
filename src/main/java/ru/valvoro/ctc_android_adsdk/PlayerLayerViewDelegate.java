package ru.valvoro.ctc_android_adsdk;

/**
 * Callbacks from a PlayerLayerView, which passes itself first so one delegate can serve several
 * views.
 */
public interface PlayerLayerViewDelegate {
    void playerStateDidChanged(PlayerLayerView view, PlayerState state);

    void playerIsPlaying(PlayerLayerView view, boolean isPlaying);

    /**
     * currentTime and duration are given in the same unit, so their ratio gives playback progress.
     */
    void playerPlayTimeDidChange(PlayerLayerView view, double currentTime, double duration);
}
