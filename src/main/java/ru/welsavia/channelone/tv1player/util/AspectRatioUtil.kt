package ru.welsavia.channelone.tv1player.util

object AspectRatioUtil {
    /** The larger side over the smaller one, so 1920x1080 and 1080x1920 both give 1.78. */
    @JvmStatic
    fun getAspectRatio(height: Int, width: Int): Double {
        val big = maxOf(height, width).toDouble()
        val small = minOf(height, width).toDouble()
        // A zero side gives 0.0, not infinity or NaN. For example, 1920/1080 = 1.777…, and 177.7
        // rounds to 178, giving 1.78.
        return if (small == 0.0) 0.0 else Math.round(big / small * 100) / 100.0
    }
}
