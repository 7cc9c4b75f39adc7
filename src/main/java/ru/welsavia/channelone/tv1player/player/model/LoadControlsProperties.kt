/*
 * Load control buffer sizes in milliseconds, where -1 in every field marks an unset configuration.
 */
package ru.welsavia.channelone.tv1player.player.model

data class LoadControlsProperties(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int
) {
    companion object {
        @JvmStatic
        fun createNoPropertiesLoadControl(): LoadControlsProperties =
            LoadControlsProperties(-1, -1, -1, -1)
    }

    /**
     * True only when all four fields are -1, as createNoPropertiesLoadControl produces.
     */
    fun hasNoProperties() =
        minBufferMs == -1 && maxBufferMs == -1 && bufferForPlaybackMs == -1 && bufferForPlaybackAfterRebufferMs == -1

    /**
     * Each value must reach its floor and maxBufferMs must not be below minBufferMs, so min 6000
     * with max 5000 fails.
     */
    fun isValid(): Boolean =
        minBufferMs != -1 && minBufferMs >= 4000
                && maxBufferMs != -1 && maxBufferMs >= 5000
                && bufferForPlaybackMs != -1 && bufferForPlaybackMs >= 1500
                && bufferForPlaybackAfterRebufferMs != -1 && bufferForPlaybackAfterRebufferMs >= 3000
                && maxBufferMs >= minBufferMs
}
