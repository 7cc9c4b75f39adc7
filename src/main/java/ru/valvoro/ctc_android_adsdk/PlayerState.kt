package ru.valvoro.ctc_android_adsdk

/**
 * The states a [PlayerLayerView] reports to its delegate.
 */
enum class PlayerState {
    /**
     * NotSetURL is the state before any media URL has been given.
     */
    NotSetURL,
    ReadyToPlay,
    Buffering,
    BufferFinished,
    PlayedToTheEnd,
    Error,
}
