/*
 * Keeps a process-wide map of tracking failures, keyed by tracking URL plus HTTP status, where
 * repeat failures raise the stored count.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

internal object AdTrackingFailedCounter {

    private val adTrackingDataList = HashMap<String, AdTrackingData>()

    fun add(adTrackingData: AdTrackingData) {
        val key = createKey(adTrackingData)
        // On a repeat, the stored entry is incremented and the incoming data is dropped, so the
        // first failure's other fields are the ones kept.
        adTrackingDataList[key]?.let { trackingData ->
            adTrackingDataList[key] = trackingData.inc()
        } ?: run {
            adTrackingDataList[key] = adTrackingData
        }
    }

    fun remove(adTrackingData: AdTrackingData) {
        adTrackingDataList.remove(createKey(adTrackingData))
    }

    fun get(adTrackingData: AdTrackingData): AdTrackingData? {
        return adTrackingDataList[createKey(adTrackingData)]
    }

    /**
     * Plain concatenation in which null renders as "null": url "u" with status 404 gives "u404".
     */
    private fun createKey(adTrackingData: AdTrackingData) = with(adTrackingData) {
        "$adTrackingUrl$adTrackingFailedHttpStatus"
    }
}
