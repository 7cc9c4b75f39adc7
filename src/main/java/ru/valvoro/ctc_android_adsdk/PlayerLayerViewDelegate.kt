package ru.valvoro.ctc_android_adsdk

/**
 * Callbacks from a PlayerLayerView, which passes itself first so one delegate can serve several
 * views.
 */
interface PlayerLayerViewDelegate {
    /**
     * Every PlayerState change arrives here, including Error. Play and pause are reported
     * separately.
     */
    fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState)

    fun playerIsPlaying(player: PlayerLayerView, isPlaying: Boolean)

    /**
     * time and duration are given in the same unit, so their ratio gives playback progress.
     */
    fun playerPlayTimeDidChange(player: PlayerLayerView, time: Double, duration: Double)
}
