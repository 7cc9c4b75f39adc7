package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

/** The remote config answer: a JSON-RPC envelope whose result holds the config. */
class JsonRpcResult(
    @SerializedName("result")
    val result: ConfigResult?
)

/**
 * The config sits under result and then config. Either level may be absent and read as null.
 */
class ConfigResult(
    @SerializedName("config")
    val config: RemoteConfig?
)

/** One orbit (broadcast region) of the config. */
class OrbitApiModel(
    @SerializedName("streams_api_url")
    val streamsApiUrl: String?,
    @SerializedName("streams_api_v2_url")
    val streamsApiV2Url: String?,
    @SerializedName("timezones")
    val timezones: List<String?>?,
    @SerializedName("restrictions_api_url")
    val restrictionsApiUrl: String?,
    @SerializedName("epg_api_url")
    val epgApiUrl: String?,
    @SerializedName("ad_injections_url")
    val adInjectionsUrl: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("tns_heartbeat_url")
    val tnsHeartbeatUrl: String?,
    @SerializedName("region_iso_codes")
    val regionIsoCode: List<String?>?,
    @SerializedName("geoname_ids")
    val geoNameIds: List<Int?>?,
    @SerializedName("epg_id")
    val epgId: Long?
)

/** A source order for the listed countries. */
class GeoSrcOrderResult(
    @SerializedName("geo")
    val geo: List<String?>?,
    @SerializedName("src_order")
    val srcOrder: List<String?>?
)

/** The tracking section: event URLs and heartbeat periods. */
class Tracking(
    @SerializedName("events")
    val events: Events?,
    @SerializedName("heartbeat_period_sec")
    private val _heartbeatPeriodSec: Int?,
    @SerializedName("heartbeat_tns_period_sec")
    private val _heartbeatTnsPeriodSec: Int?,
    @SerializedName("ad_tracking_failed_sending_frequency")
    private val _adTrackingFailedSendingFrequency: Int?
) {
    // Zero when absent, which the mapper turns into "no heartbeat".
    val heartbeatPeriodSec: Int
        get() = _heartbeatPeriodSec ?: 0

    /**
     * Absent reads as 0, the same rule as heartbeatPeriodSec.
     */
    val heartbeatTnsPeriodSec: Int
        get() = _heartbeatTnsPeriodSec ?: 0

    /**
     * Absent falls back to DefaultValues.AD_TRACKING_FAILED_SENDING_FREQUENCY, not 0. A 0 sent in
     * the JSON is kept as 0.
     */
    val adTrackingFailedSendingFrequency: Int
        get() = _adTrackingFailedSendingFrequency
            ?: ru.welsavia.channelone.tv1player.player.DefaultValues.AD_TRACKING_FAILED_SENDING_FREQUENCY
}

/** URL lists per tracked event; each URL may hold mustaches. */
class Events(
    @SerializedName("ads_error") val adsError: List<String>?,
    @SerializedName("advert_click") val advertClick: List<String>?,
    @SerializedName("ad_block_end") val adBlockEnd: List<String>?,
    @SerializedName("ad_block_skip") val adBlockSkip: List<String>?,
    @SerializedName("creative_end") val creativeEnd: List<String>?,
    @SerializedName("ad_request_no_wrapper") val adRequestNoWrapper: List<String>?,
    @SerializedName("content_end") val contentEnd: List<String>?,
    @SerializedName("error") val error: List<String>?,
    @SerializedName("heartbeat") val heartbeat: List<String>?,
    @SerializedName("heartbeat_tns") val heartbeatTns: List<String>?,
    @SerializedName("init_complete") val initComplete: List<String>?,
    @SerializedName("pause_start") val pauseStart: List<String>?,
    @SerializedName("pause_end") val pauseEnd: List<String>?,
    @SerializedName("creative_start") val creativeStart: List<String>?,
    @SerializedName("tvis_request") val tvisRequest: List<String>?,
    @SerializedName("tvis_creative_start") val tvisCreativeStart: List<String>?,
    @SerializedName("tvis_creative_end") val tvisCreativeEnd: List<String>?,
    @SerializedName("tvis_error") val tvisError: List<String>?,
    @SerializedName("tvis_creative_expanded") val tvisCreativeExpanded: List<String>?,
    @SerializedName("blackout_start") val blackoutStart: List<String>?,
    @SerializedName("first_play_or_ad") val firstPlayOrAd: List<String>?,
    @SerializedName("stream_fail") val streamFail: List<String>?,
    @SerializedName("api_error") val apiError: List<String>?,
    @SerializedName("ad_creative_vast_loaded") val adCreativeVastLoaded: List<String>?,
    @SerializedName("ad_creative_loaded") val adCreativeLoaded: List<String>?,
    @SerializedName("ad_tracking_failed") val adTrackingFailed: List<String>?
)

/** Chromecast sender settings: the receiver app and the start command it is sent. */
class CafSender(
    @SerializedName("receiver_id")
    val receiverId: String,
    @SerializedName("receiver_namespace")
    val receiverNamespace: String,
    @SerializedName("commands")
    val commands: CafCommands
)

class CafCommands(
    @SerializedName("start")
    val start: CafCommand
)

class CafCommand(
    @SerializedName("action")
    val action: String,
    @SerializedName("receiver_config_url")
    val receiverConfigUrl: String
)

/** The ads section (config, EPG or programme level). */
class AdvertStream(
    @SerializedName("ad_positions")
    val adPositions: List<AdPositionEntry>?
)

/** One ad position: preroll, midroll or pauseroll, with its ads. */
class AdPositionEntry(
    @SerializedName("type")
    val type: String?,
    @SerializedName("position")
    val position: String?,
    @SerializedName("ads")
    private val _ads: List<AdEntry?>?
) {
    // Gson writes the private _ads field directly. This getter turns a missing or null list into
    // an empty one, though single entries may still be null.
    val ads: List<AdEntry?>
        get() = _ads ?: emptyList()
}

class TeleportConfigEntry(
    @SerializedName("api_key")
    val apiKey: String?,
    @SerializedName("api_url")
    val apiUrl: String?
)

/** What a mid-roll slot does with a creative longer than the time it has left: ends there, or plays it cut short. */
enum class MidrollSlotDurationBehaviour {
    /**
     * Gson maps the JSON strings "cut" and "fill". Any other string leaves the field null.
     */
    @SerializedName("cut")
    CUT,
    @SerializedName("fill")
    FILL
}

/** Player settings from the config. */
class VideoPlayerConfigurationModel(
    @SerializedName("initial_bitrate")
    val initialBitrate: Int?,
    @SerializedName("resize_mode")
    val resizeMode: Int?
)

/** The uid mark shown over the video. */
class Watermark(
    @SerializedName("uid_token")
    val uidToken: String?
)

class TvisEntry(
    @SerializedName("tvis_url")
    val tvisUrl: String?
)
