package ru.welsavia.channelone.tv1player.util

/** Where playback starts, in milliseconds; the empty position starts where the player prepared. */
data class PlaybackPosition(val positionMs: Long) {
    /**
     * Any negative position is empty, not only -1.
     */
    fun isEmpty() = positionMs < 0

    companion object {
        @JvmField
        val emptyPlaybackPosition = PlaybackPosition(-1)
    }
}
