/*
 * Describes one ad window read by Gson. Begin, end and duration arrive as nullable Doubles and are
 * exposed as millisecond Longs for the two range checks.
 */
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

internal data class AdInjection(
    @SerializedName("begin")
    private val _startTimestamp: Double?,
    @SerializedName("end")
    private val _endTimestamp: Double?,
    @SerializedName("duration")
    private var _duration: Double?,
    @SerializedName("scte35_upid")
    var upid: Int?
) {
    /**
     * The getter multiplies by 1000 and truncates, so 1.2345 gives 1234 and null gives 0.
     */
    val startTimestampMs: Long
        get() = ((_startTimestamp ?: 0.0) * 1000).toLong()

    val endTimestampMs: Long
        get() = ((_endTimestamp ?: 0.0) * 1000).toLong()

    val durationMs: Long
        get() = ((_duration ?: 0.0) * 1000).toLong()

    /**
     * Uses a half-open range: the start is included and the end is excluded.
     */
    fun hasTime(timestamp: Long): Boolean {
        return timestamp < endTimestampMs && timestamp >= startTimestampMs
    }

    /**
     * Moves the start back by interval. With a start of 10000 and an interval of 3000, every
     * timestamp from 7000 up to the end returns true.
     */
    fun itsTimeToPreload(timestamp: Long, interval: Long): Boolean {
        return timestamp >= (startTimestampMs - interval) && timestamp < endTimestampMs
    }
}
