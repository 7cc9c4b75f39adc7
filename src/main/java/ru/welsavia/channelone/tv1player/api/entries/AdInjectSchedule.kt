/*
 * Wraps a Gson-parsed list of ad injections with a last timestamp and two permission flags.
 */
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

internal data class AdInjectSchedule(
    @SerializedName("adverts")
    val adInjections: List<AdInjection>?,
    @SerializedName("last_timestamp")
    val lastTimestamp: Double,
    @SerializedName("linear_advertisement_allowed")
    private val _linearAdvertisementAllowed: Boolean?,
    @SerializedName("tvis_allowed")
    private val _tvisAllowed: Boolean?
) {
    /**
     * If the JSON has no value for this flag, null falls back to true, so the ad counts as
     * allowed. tvisAllowed follows the same rule.
     */
    val linearAdvertisementAllowed: Boolean
        get() = _linearAdvertisementAllowed ?: true

    val tvisAllowed: Boolean
        get() = _tvisAllowed ?: true

    companion object {
        /**
         * Returns a fallback with no injections, a timestamp of 0.0 and both flags true.
         */
        fun emptyAdInjectSchedule(): AdInjectSchedule {
            return AdInjectSchedule(ArrayList(0), 0.0, true, true)
        }
    }
}
