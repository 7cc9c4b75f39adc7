package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

/** The timezone API answer. */
class TimezoneApiResult(
    @SerializedName("result")
    val result: TimezoneResponse?
)

/**
 * Fields are nullable because Gson fills them by reflection and leaves absent keys null.
 */
class TimezoneResponse(
    @SerializedName("geoname_id")
    val geoNameId: Int?,
    @SerializedName("region_iso_code")
    val regionIsoCode: String?,
    @SerializedName("timezone")
    val timezone: String?
) {
    /** Some location came back to search the orbits with. */
    fun hasData() = geoNameId != null || !regionIsoCode.isNullOrEmpty() || !timezone.isNullOrEmpty()
}

/** The stream list: playlist URLs per format, the viewer's geo and the time deltas (seconds). */
class LiveStreamList(
    @SerializedName("hls")
    val hls: List<String?>?,
    @SerializedName("mpd")
    val mpd: List<String?>?,
    @SerializedName("mpdp")
    val mpdp: List<String?>?,
    @SerializedName("geo")
    val geo: String?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("hls_timestamp_delta")
    val hlsTimeStampDelta: Int?,
    @SerializedName("dash_timestamp_delta")
    val dashTimeStampDelta: Int?,
    @SerializedName("client_timezone_delta")
    val clientTimezoneDelta: Int?
)

/** The HLS session token added to the playlist URLs. */
class LiveStreamSession(
    @SerializedName("session")
    val session: String?
)

/** The whoami answer: whether this viewer's proxy type is blocked. */
class ProxyTypeResponse(
    @SerializedName("result")
    val proxyTypeResult: ProxyTypeResult?
)

/**
 * blockUser is null when the answer leaves it out, which is neither true nor false.
 */
class ProxyTypeResult(
    @SerializedName("proxy_type")
    val proxyType: String?,
    @SerializedName("block_user")
    val blockUser: Boolean?
)

/** The restrictions schedule. */
class RestrictionsResult(
    @SerializedName("current_ts")
    val currentTs: Long?,
    @SerializedName("restrictions")
    val restrictionApiModels: List<RestrictionApiModel?>?
)

/**
 * Any of these fields may be absent. Both time bounds and all four lists arrive as null, not as
 * empty values.
 */
class RestrictionApiModel(
    @SerializedName("begin_ts")
    val beginTs: Long?,
    @SerializedName("end_ts")
    val endTs: Long?,
    @SerializedName("allowed_countries")
    val allowedCountries: List<String?>?,
    @SerializedName("allowed_geo")
    val allowedGeo: List<String?>?,
    @SerializedName("forbidden_countries")
    val forbiddenCountries: List<String?>?,
    @SerializedName("forbidden_geo")
    val forbiddenGeo: List<String?>?,
    @SerializedName("broadcasting_allowed")
    val broadcastingAllowed: Boolean?
)

/** The vLight beat answer: the reserve config URL. */
class VLightBeatEntry(
    @SerializedName("result")
    val result: VLightBeatResult?
)

class VLightBeatResult(
    @SerializedName("url")
    val vlightUrl: String?
)

/** The vLight unbeat answer: "1" locks the SDK off its config. */
class VLightUnBeatEntry(
    @SerializedName("result")
    val result: VLightUnBeatResult?
)

/**
 * lock is a string, so it is compared as text, e.g. "1", not as a number.
 */
class VLightUnBeatResult(
    @SerializedName("lock")
    val lock: String?
)
