package ru.welsavia.channelone.tv1player.player.model

/** Errors the player reports; errorId is the code shown in the error dialog. */
enum class ErrorId(val errorId: String, val title: String) {
    /**
     * Each errorId is the same as its constant's name.
     */
    API0IU("API0IU", "Remote config url is incorrect"),
    API0DE("API0DE", "Remote config decoding error"),
    API0NW("API0NW", "Remote config network error"),
    API1UN("API1UN", "Streams api url is undefined"),
    API1NW("API1NW", "Streams api network error"),
    API1EM("API1EM", "Streams api answer is empty"),
    PTB("PTB", "Proxy type is blocked"),
    LS("LS", "Live stream error")
}

/** Warnings the player shows without stopping. */
enum class WarningId {
    /** No first play or ad within the configured time. */
    WARNTO
}

/** Where the stream list says the viewer is. */
data class GeoInfo(val geo: String, val country: String) {
    companion object {
        @JvmStatic
        fun createEmptyGeoInfo() = GeoInfo("", "")
    }
}

/** The resolved stream list: streams per format and the time deltas in ms. */
data class LiveStreamInfo(
    val country: String?,
    val geo: String?,
    val hlsUrls: List<Stream>,
    val dashUrls: List<Stream>,
    val dashedUrls: List<Stream>,
    val hlsTimeStampDelta: Long,
    val dashTimeStampDelta: Long,
    val clientTimeZoneDelta: Long
)

/** The URLs that come from the chosen orbit. */
data class OrbitDependentlyDataSource(
    val adInjectionsScheduleUrl: String?,
    val adRestrictionsApiUrl: String?
)

/** The chosen orbit, as the host app is told; epgId -1 means none. */
data class OrbitInfo(
    val timezones: MutableList<String>,
    val regionIsoCode: MutableList<String>,
    val geoNameIds: MutableList<Int>,
    val epgId: Int
) {
    companion object {
        @JvmStatic
        fun createOrbitInfoFromTimeZone(timezone: String?) = OrbitInfo(
            timezone?.let { mutableListOf(it) } ?: mutableListOf(), mutableListOf(), mutableListOf(), -1
        )
    }
}

/** Stream formats: HLS, DASH (MPD) and DASH with DRM (MPDP). */
enum class VideoType {
    HLS, MPD, MPDP, UNKNOWN
}

/** A playlist URL: played directly, or through the peer-assisted loader. */
sealed class Stream(open val url: String)

/**
 * The url is overridden in each data class, so a MainStream and a Teleport with the same URL are
 * still not equal.
 */
data class MainStream(override val url: String) : Stream(url)

data class Teleport(override val url: String) : Stream(url)

/** Kind of ad slot. */
enum class AdType {
    PREROLL, MIDROLL, PAUSEROLL
}

/** The quartile of a playing creative at which the next one is preloaded. */
enum class AdQuartile(val quartile: Int) {
    /**
     * The numbers run from 0 at the start to 4 at completion.
     */
    START(0), FIRST(1), MIDPOINT(2), THIRD(3), COMPLETE(4);

    companion object {
        @JvmStatic
        fun fromInt(value: Int) = values().firstOrNull { it.quartile == value } ?: THIRD
    }
}

/** The restrictions schedule with the server time it was made at (ms, -1 when unknown). */
data class RestrictionData(
    val restrictions: MutableList<Restriction>,
    val currentServerTimestamp: Long
)
