/*
 * Groups the live stream, HLS, EPG and ad endpoint URLs; only the proxy list and the schedule URL
 * may be null.
 */
package ru.welsavia.channelone.tv1player.api.model

internal data class LiveStreamApiDataSource(
    val apiUrl: String,
    val apiUrls: List<String>,
    val apiHlsUrl: String,
    val apiHlsUrls: List<String>,
    val proxyTypeUrls: List<String?>?,
    val epgUrl: String,
    val adInjectionsScheduleUrl: String?,
    val adRestrictionsApiUrl: String
)
