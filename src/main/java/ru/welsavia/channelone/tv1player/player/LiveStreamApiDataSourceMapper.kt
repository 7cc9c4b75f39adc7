package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.api.model.Orbit

/**
 * Builds a LiveStreamApiDataSource either from the player configuration alone or from an Orbit;
 * both paths take the HLS session and proxy values from the configuration.
 */
internal object LiveStreamApiDataSourceMapper {
    /**
     * apiUrl tries apiV2Url, then apiUrl, then an empty string, so a configuration with neither
     * still yields a data source.
     */
    @JvmStatic
    fun mapFromPlayerConfig(
        playerConfiguration: PlayerConfiguration,
    ) = LiveStreamApiDataSource(
        apiUrl = playerConfiguration.apiV2Url ?: playerConfiguration.apiUrl
        ?: "",
        apiUrls = playerConfiguration.apiUrls,
        apiHlsUrl = playerConfiguration.hlsSessionUrl ?: "",
        apiHlsUrls = playerConfiguration.hlsSessionUrls,
        proxyTypeUrls = playerConfiguration.proxyTypeIpList,
        epgUrl = playerConfiguration.epgUrl,
        adInjectionsScheduleUrl = playerConfiguration.adInjectionScheduleUrl,
        adRestrictionsApiUrl = playerConfiguration.restrictionsApiUrl
    )

    /**
     * The Orbit supplies the streams, EPG and ad urls, and apiUrls is always empty, so only the
     * single chosen url is offered.
     */
    @JvmStatic
    fun mapFromOrbit(
        playerConfiguration: PlayerConfiguration,
        orbit: Orbit
    ) = LiveStreamApiDataSource(
        apiUrl = getCorrectApiUrl(orbit),
        apiUrls = emptyList(),
        apiHlsUrl = playerConfiguration.hlsSessionUrl ?: "",
        apiHlsUrls = playerConfiguration.hlsSessionUrls,
        proxyTypeUrls = playerConfiguration.proxyTypeIpList,
        epgUrl = orbit.epgApiUrl,
        adInjectionsScheduleUrl = orbit.adInjectionsUrl,
        adRestrictionsApiUrl = orbit.restrictionsApiUrl
    )

    // Prefers the v2 streams API url, falls back to the v1 url.
    private fun getCorrectApiUrl(orbit: Orbit): String {
        return when {
            // An empty v2 url also falls back, so v2 "" with a non-empty v1 url yields the v1 url.
            !orbit.streamsApiV2Url.isNullOrEmpty() -> orbit.streamsApiV2Url
            orbit.streamsApiUrl.isNotEmpty() -> orbit.streamsApiUrl
            else -> ""
        }
    }
}
