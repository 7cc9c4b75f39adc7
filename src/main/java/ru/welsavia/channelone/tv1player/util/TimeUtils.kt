/*
 * Converts between seconds and milliseconds. msToSeconds truncates, so 1999 ms gives 1.
 */
package ru.welsavia.channelone.tv1player.util

object TimeUtils {
    @JvmStatic
    fun secondsToMs(seconds: Long): Long = seconds * 1000L

    @JvmStatic
    fun msToSeconds(ms: Long): Long = ms / 1000L
}
