/*
 * Immutable record of one ad's tracking context and its latest tracking failure.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import ru.welsavia.channelone.tv1player.player.model.AdType

internal data class AdTrackingData(
    val adType: AdType,
    val vastUrl: String? = null,
    val contentUrl: String? = null,
    val contentType: String? = null,
    val bannerId: String? = null,
    val adTrackingUrl: String? = null,
    val adTrackingFailedHttpStatus: Int? = null,
    val adTrackingFailedErrorCount: Int? = null,
) {
    /**
     * Backs the ++ operator by returning a copy whose failure count is one higher, with null
     * counted as zero (null becomes 1).
     */
    operator fun inc(): AdTrackingData {
        return this.copy(
            adTrackingFailedErrorCount = (adTrackingFailedErrorCount ?: 0) + 1
        )
    }
}
