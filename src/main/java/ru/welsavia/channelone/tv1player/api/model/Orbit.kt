package ru.welsavia.channelone.tv1player.api.model

import ru.welsavia.channelone.tv1player.player.model.VideoType

/** One orbit of the config with its own stream, EPG, ad and restriction URLs. */
data class Orbit(
    val streamsApiUrl: String,
    val streamsApiV2Url: String,
    val timezones: List<String>,
    val restrictionsApiUrl: String,
    val epgApiUrl: String,
    val adInjectionsUrl: String,
    val title: String,
    val tnsHeartbeatUrl: String,
    val regionIsoCode: List<String>,
    val geoNameIds: List<Int>,
    val epgId: Int
)

/** Tracking data that depends on the chosen orbit. */
data class OrbitTrackingData(val tnsHeartbeatUrl: String) {
    /**
     * Tracking data with an empty heartbeat URL; each call builds a new instance.
     */
    companion object {
        @JvmStatic
        fun createEmptyOrbitTrackingData() = OrbitTrackingData("")
    }
}

/** Source order for the given countries. */
data class GeoSrcOrder(val countries: List<String>, val order: List<VideoType>)

/** Source order by country, with the main order for every other country. */
data class SrcOrder(val geoList: List<GeoSrcOrder>, val mainOrder: List<VideoType>) {

    /** The order for a country: its geo entry's order, else the main one. */
    fun orderFor(country: String?): List<VideoType> =
        geoList.firstOrNull { geo -> geo.countries.any { it.equals(country, true) } }?.order ?: mainOrder

    /**
     * Default try order: HLS first, then MPD, then MPDP. Each call returns a new read-only list.
     */
    companion object {
        /**
         * JvmStatic lets Java callers reach it as SrcOrder.defaultSourceOrder().
         */
        @JvmStatic
        fun defaultSourceOrder(): List<VideoType> = listOf(VideoType.HLS, VideoType.MPD, VideoType.MPDP)
    }
}

/** Geo rules of the config and the replacement shown where the stream is not allowed. */
data class GeoBlockApiInfo(
    val allowedCountries: List<String>,
    val forbiddenCountries: List<String>,
    val geoRestrictionsReplacementMimeType: String,
    val geoRestrictionsReplacementUrl: String?
)
