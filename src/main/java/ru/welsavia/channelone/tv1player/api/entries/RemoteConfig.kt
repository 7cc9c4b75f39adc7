/*
 * Holds the player's remote configuration as read from JSON, with each constructor parameter bound
 * to the key named in its `@SerializedName` and kept as a raw nullable value. Public getters turn
 * these raw values into ready-to-use settings: they fill in defaults, convert most second-based
 * numbers to milliseconds by multiplying by 1000, and drop null entries from lists. The
 * source-order getter builds a `SrcOrder` from the plain order list and the per-geo order lists,
 * mapping each string to a `VideoType`. Every derived getter recomputes its value on each access
 * from the read-only constructor properties.
 */
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import ru.welsavia.channelone.tv1player.api.mappers.OrbitMapper
import ru.welsavia.channelone.tv1player.api.model.GeoSrcOrder
import ru.welsavia.channelone.tv1player.api.model.Orbit
import ru.welsavia.channelone.tv1player.api.model.SrcOrder
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.player.DefaultValues
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.util.TimeUtils

/**
 * Remote config model.
 *
 * @property _isMidrollSkipDisabled - site supports midroll skip or not.
 * @property _abilityToChangeTargetRegionInPartnerApp - if this is true, partner will have button to change region
 *           in target settings layout.
 * @property _masterEpgId - master epg id for tv program.
 * @property _useTvisModule - tvis module usage flag.
 * @property _adLoadOnQuartile - quartile value in ad creative to trigger url from companion to preload
 * @property _isForcedCappingEnabled - flag to enable forced capping
 * @property _forcedCappingMaxBitrateKbps - playout max bitrate during forced capping
 * @property _forcedCappingConfigUrl - url to forced capping config
 * @property _preloadMidrollIntervalSec - Interval between midroll request and midroll itself.
 * @property _aestheteCappingEnabled - flag to enable aesthete capping
 * @property _aestheteCappingMaxBitrateKbps - playout max bitrate during aesthete capping
 * @property _allowedCountries - allowed countries to play for geo restrictions.
 * @property _forbiddenCountries - forbidden countries to play for geo restrictions.
 * @property _geoRestrictionsReplacementUrl - geo restrictions replacement video url.
 * @property _geoRestrictionsReplacementMimeType - geo restrictions replacement video mimetype.
 * @property _allowedAdvertDomains - list of domains that can be loaded in ad web view.
 */
data class RemoteConfig(
        @SerializedName("timezone_api_url")
        val timeZoneApiUrl: String?,
        @SerializedName("player_title")
        val title: String?,
        @SerializedName("streams_api_url")
        val apiUrl: String?,
        @SerializedName("streams_api_v2_url")
        val apiV2Url: String?,
        @SerializedName("streams_api_urls")
        val apiUrls: List<String?>?,
        @SerializedName("tvis_url")
        val tvisServerUrl: String?,
        @SerializedName("tvis_display_at_max_gap_sec")
        val tvisDisplayAtMaxGapSec: Int?,
        @SerializedName("hls_session_url")
        val hlsSessionUrl: String?,
        @SerializedName("hls_session_urls")
        val hlsSessionUrls: List<String?>?,
        @SerializedName("pauseroll_delay_sec")
        val pauseRollDelaySec: Int?,
        @SerializedName("drm_license_server_url")
        val apiSecureUrl: String?,
        @SerializedName("enable_ad_injections")
        private val _usingAdInjections: Boolean?,
        @SerializedName("ad_injections_url")
        val adInjectionScheduleUrl: String?,
        @SerializedName("ad_injections_urls")
        val adInjectionScheduleUrls: List<String?>?,
        @SerializedName("orbits")
        private val _orbits: List<OrbitApiModel?>?,
        @SerializedName("ad_injections_refresh_sec")
        private val _scheduleRefreshPeriodSec: Int?,
        @SerializedName("connect_timeout_sec")
        private val _connectTimeoutSec: Int?,
        @SerializedName("read_timeout_sec")
        private val _readTimeoutSec: Int?,
        @SerializedName("ad_send_cookies")
        private val _adSendCookies: Boolean?,
        @SerializedName("adfox_getid_url")
        val adfoxGetIdUrl: String?,
        @SerializedName("net_useragent")
        val userAgent: String?,
        @SerializedName("tracking")
        val tracking: Tracking?,
        @SerializedName("src_order")
        private val _src_order: List<String?>?,
        @SerializedName("src_orders_by_geo")
        private val _srcOrderByGeo: List<GeoSrcOrderResult?>?,
        @SerializedName("one_url_play_tries")
        private val _oneUrlPlayTries: Int?,
        @SerializedName("restrictions_api_url")
        private val _restrictionsApiUrl: String?,
        @SerializedName("restrictions_api_urls")
        private val _restrictionsApiUrls: List<String?>?,
        @SerializedName("restrictions_replacement_url")
        private val _restrictionsReplacementUrl: String?,
        @SerializedName("restrictions_period_sec")
        private val _restrictionsRefreshPeriodSec: Int?,
        /**
         * List of ip lists to get proxy type.
         */
        @SerializedName("whoami_urls")
        val proxyTypeIpList: List<String?>?,
        @SerializedName("min_buffer_sec")
        private val _minBufferSec: Int?,
        @SerializedName("max_buffer_sec")
        private val _maxBufferSec: Int?,
        @SerializedName("buffer_for_playback_sec")
        private val _maxBufferForPlayback: Int?,
        @SerializedName("buffer_for_playback_after_rebuffer_sec")
        private val _bufferForPlaybackAfterRebuffer: Int?,
        @SerializedName("epg_api_url")
        private val _epgUrl: String?,
        @SerializedName("enable_tns_heartbeat_during_ads")
        private val _enableTnsHeartbeatDuringAds: Boolean?,
        @SerializedName("timezone")
        val defaultTimezone: String?,
        @SerializedName("midroll_on_start_timeout_sec")
        val _midRollOnStartTimeoutSec: Int?,
        /**
         * Seconds to wait before DAI (Pause before play)
         */
        @SerializedName("ad_prerolls_timeout_sec")
        val adPrerollsTimeoutSec: Int,
        @SerializedName("max_preroll_length_sec")
        val maxPrerollLengthSec: Int?,
        @SerializedName("max_ad_length_sec")
        val maxAdLengthSec: Long?,
        @SerializedName("caf_sender")
        val cafSender: CafSender?,
        @SerializedName("ads_config_object")
        val advertStream: AdvertStream?,
        @SerializedName("teleport_config")
        val teleportConfigEntry: TeleportConfigEntry?,
        @SerializedName("isMidrollSkipDisabled")
        private val _isMidrollSkipDisabled: Boolean?,
        @SerializedName("midroll_slot_duration_behaviour")
        val midrollSlotDurationBehaviour: MidrollSlotDurationBehaviour?,
        @SerializedName("message_if_no_first_play_or_ad_after_msec")
        private val _errorIfNoFirstPlayOrAdAfterMsec: Int?,
        @SerializedName("message_if_no_first_play_or_ad_text")
        private val _messageIfNoFirstPlayOrAdText: String?,
        @SerializedName("isAdGoToWarningEnabled")
        private val _isAdGoToWarningEnabled: Boolean?,
        @SerializedName(ABILITY_TO_CHANGE_TARGET_REGION_IN_PARTNER_APP)
        private val _abilityToChangeTargetRegionInPartnerApp: Boolean?,
        @SerializedName(EPG_API_REQUEST_REPEAT_SEC)
        private val _epgApiRequestRepeatSec: Long?,
        @SerializedName(EPG_REFRESH_REPEAT_SEC)
        private val _epgRefreshRepeatSec: Long?,
        @SerializedName(MASTER_EPG_ID)
        private val _masterEpgId: Int?,
        @SerializedName(USE_TVIS_MODULE)
        private val _useTvisModule: Boolean?,
        @SerializedName(AD_LOAD_ON_QUARTILE)
        private val _adLoadOnQuartile: Int?,
        @SerializedName("forced_capping_enabled")
        private val _isForcedCappingEnabled: Boolean?,
        @SerializedName("forced_capping_max_bitrate_kbps")
        private val _forcedCappingMaxBitrateKbps: Int?,
        @SerializedName("forced_capping_config_url")
        private val _forcedCappingConfigUrl: String?,
        @SerializedName("forced_capping_config_load_after_player_start_msec")
        private val _forcedCappingConfigLoadAfterPlayerStartMsec: Long?,
        @SerializedName("forced_capping_config_reload_after_msec") // Auto update capping config period
        private val _forcedCappingConfigReloadAfterMsec: Long?,
        @SerializedName("aesthete_capping_enabled")
        private val _aestheteCappingEnabled: Boolean?,
        @SerializedName("aesthete_capping_max_bitrate_kbps")
        private val _aestheteCappingMaxBitrateKbps: Int?,
        @SerializedName("auto_capping_enabled")
        private val _autoCappingEnabled: Boolean?,
        @SerializedName("preload_midroll_interval_sec")
        private val _preloadMidrollIntervalSec: Int?,
        @SerializedName("prerolls_interval_sec")
        val prerollsIntervalSec: Int?,
        @SerializedName("allowed_countries")
        private val _allowedCountries: List<String?>?,
        @SerializedName("forbidden_countries")
        private val _forbiddenCountries: List<String?>?,
        @SerializedName("geo_restrictions_replacement_mime_type")
        private val _geoRestrictionsReplacementMimeType: String?,
        @SerializedName("geo_restrictions_replacement_url")
        private val _geoRestrictionsReplacementUrl: String?,
        @SerializedName("is_use_mulitvast")
        private val _isUseMultiVast: Boolean?,
        @SerializedName("valvoro_slug")
        private val _valvoroSlug: String?,
        @SerializedName("mediahills_soc_api_url")
        val mediahillsSocApiUrl: String?,
        @SerializedName("mediahills_socdem_token")
        val mediahillsToken: String?,
        @SerializedName("allowed_advert_domains")
        val _allowedAdvertDomains: List<String?>?,
        @SerializedName("video_player_configuration")
        val videoPlayerConfiguration: VideoPlayerConfigurationModel?,
        @SerializedName("uid_mark_object")
        val watermark: Watermark?
) {
    // Keys kept as constants because `@SerializedName` needs compile-time constant strings, and
    // the constructor annotations reference these names.
    companion object {
        private const val ABILITY_TO_CHANGE_TARGET_REGION_IN_PARTNER_APP = "ability_to_change_target_region_in_partner_app"
        private const val EPG_API_REQUEST_REPEAT_SEC = "epg_api_request_repeat_sec"
        private const val EPG_REFRESH_REPEAT_SEC = "epg_refresh_repeat_sec"
        private const val MASTER_EPG_ID = "master_epg_id"
        private const val USE_TVIS_MODULE = "use_tvis_module"
        private const val AD_LOAD_ON_QUARTILE = "preload_next_creative_on_quartile"
    }

    // Plain pass-throughs that expose the private raw fields unchanged, so a missing JSON key
    // stays null here and the caller chooses the fallback.
    val messageIfNoFirstPlayOrAdText: String?
        get() = _messageIfNoFirstPlayOrAdText

    val forcedCappingMaxBitrateKbps: Int?
        get() = _forcedCappingMaxBitrateKbps

    val forcedCappingConfigUrl: String?
        get() = _forcedCappingConfigUrl

    val autoCappingEnabled: Boolean?
        get() = _autoCappingEnabled

    val aestheteCappingMaxBitrateKbps: Int?
        get() = _aestheteCappingMaxBitrateKbps

    val geoRestrictionsReplacementUrl: String?
        get() = _geoRestrictionsReplacementUrl

    // Converts seconds to milliseconds in `Int` arithmetic, for example 5 becomes 5000, and gives
    // 0 instead of null when the key is absent.
    val pauseRollDelay: Int
        get() = pauseRollDelaySec?.times(1000) ?: 0

    // Defaults to 30 and, unlike its neighbours, stays in seconds with no conversion.
    val midRollOnStartTimeoutSec: Int
        get() = _midRollOnStartTimeoutSec ?: 30

    // Seconds to milliseconds, 0 when absent; for example 60 becomes 60000.
    val scheduleRefreshPeriod: Int
        get() = _scheduleRefreshPeriodSec?.times(1000) ?: 0

    // Read and connect timeouts are both returned in milliseconds, and both are 0 when the key is
    // missing.
    val readTimeout: Int
        get() = _readTimeoutSec?.times(1000) ?: 0

    val connectTimeout: Int
        get() = _connectTimeoutSec?.times(1000) ?: 0

    // Both flags are treated as off when the key is missing.
    val isAdSendCookies: Boolean
        get() = _adSendCookies ?: false

    val isUsingAdInjections: Boolean
        get() = _usingAdInjections ?: false

    // Missing key means a single try per URL.
    val maxTriesForOneUrl: Int
        get() = _oneUrlPlayTries ?: 1

    // Delegates to the private getter, so each read builds a new `SrcOrder`.
    val srcOrder: SrcOrder
        get() = sourceOrder

    // Absent restriction settings become an empty string or an empty list rather than null, while
    // null entries inside the list are kept.
    val restrictionsApiUrl: String
        get() = _restrictionsApiUrl ?: ""

    val restrictionsApiUrls: List<String?>
        get() = _restrictionsApiUrls ?: emptyList()

    val restrictionsReplacementUrl: String
        get() = _restrictionsReplacementUrl ?: ""

    // Multiplies by `1000L`, so the result is computed as a `Long`; for example 60 becomes 60000.
    // A missing key falls back to `DefaultValues.DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD`.
    val restrictionsRefreshPeriod: Long
        get() = (_restrictionsRefreshPeriodSec?.let { it * 1000L } ?: DefaultValues.DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD)

    // Despite the Sec in the name, these four buffer getters return milliseconds, for example 15
    // becomes 15000. Null stays null, so the player side can keep its own default.
    val minBufferSec: Int?
        get() = _minBufferSec?.times(1000)

    val maxBufferSec: Int?
        get() = _maxBufferSec?.times(1000)

    val bufferForPlayback: Int?
        get() = _maxBufferForPlayback?.times(1000)

    val bufferForPlaybackAfterRebuffer: Int?
        get() = _bufferForPlaybackAfterRebuffer?.times(1000)

    // Heartbeat during ads is off unless the config enables it.
    val isEnableTnsHeartbeatDuringAds: Boolean
        get() = _enableTnsHeartbeatDuringAds ?: false

    // A missing EPG URL becomes an empty string.
    val epgUrl: String
        get() = _epgUrl ?: ""

    // Midroll skip is treated as allowed unless the flag is true.
    val isMidrollSkipDisabled: Boolean
        get() = _isMidrollSkipDisabled ?: false

    // Builds the per-geo orders first, skipping null geo entries. A missing country list becomes
    // an empty list, and null country codes are dropped.
    private val sourceOrder: SrcOrder
        private get() {
            val geoList = mutableListOf<GeoSrcOrder>()
            _srcOrderByGeo?.forEach { geoSrcOrderResult ->
                if (geoSrcOrderResult != null) {
                    val countries = geoSrcOrderResult.geo?.filterNotNull() ?: emptyList()
                    // Goes through the same mapping as the main order, so a geo entry with a
                    // missing or empty order gets the default source order, not an empty one.
                    val order = generateSrcOrderByJsonData(geoSrcOrderResult.srcOrder)
                    geoList.add(GeoSrcOrder(countries, order))
                }
            }
            // The fallback order, used alongside the geo-specific ones inside `SrcOrder`.
            val mainOrder = generateSrcOrderByJsonData(_src_order)
            return SrcOrder(geoList, mainOrder)
        }

    // Maps each string case-insensitively to a `VideoType`. A null or unrecognised string becomes
    // `UNKNOWN`, so `["hls", "Mpd", null, "dash"]` gives `[HLS, MPD, UNKNOWN, UNKNOWN]`. Because
    // `equals` compares whole strings, "MPDP" never matches `MPD`. A null or empty list yields
    // `SrcOrder.defaultSourceOrder()` instead.
    private fun generateSrcOrderByJsonData(data: List<String?>?): List<VideoType> =
            if (!data.isNullOrEmpty()) {
                data.map { order ->
                    when {
                        order.equals("MPDP", true) -> VideoType.MPDP
                        order.equals("MPD", true) -> VideoType.MPD
                        order.equals("HLS", true) -> VideoType.HLS
                        else -> VideoType.UNKNOWN
                    }
                }
            } else {
                SrcOrder.defaultSourceOrder()
            }

    // Drops null orbit entries and maps the rest through `OrbitMapper` on every read; if the key
    // is absent, a new empty `ArrayList` is returned.
    val orbits: List<Orbit>
        get() = _orbits?.filterNotNull()?.map { OrbitMapper.map(it) } ?: ArrayList()

    // The getter multiplies the stored value by 1000, and null stays null.
    val errorIfNoFirstPlayOrAdAfterMsec: Int?
        get() = _errorIfNoFirstPlayOrAdAfterMsec?.times(1000)

    // Defaults to true when the key is missing, unlike most flags here.
    val isAdGoToWarningEnabled: Boolean
        get() = _isAdGoToWarningEnabled ?: true

    // The partner-app region button is hidden unless the flag is true.
    val abilityToChangeTargetRegionInPartnerApp: Boolean
        get() = _abilityToChangeTargetRegionInPartnerApp ?: false

    // Both EPG periods are converted from seconds with `TimeUtils.secondsToMs`, so they hold
    // milliseconds despite the Sec suffix. When absent, they fall back to the `EpgProvider`
    // default constants.
    val epgRefreshRepeatSec: Long
        get() = _epgRefreshRepeatSec?.let { TimeUtils.secondsToMs(it) } ?: EpgProvider.DEFAULT_EPG_REFRESH_PERIOD

    val epgApiRequestRepeatSec: Long
        get() = _epgApiRequestRepeatSec?.let { TimeUtils.secondsToMs(it) } ?: EpgProvider.DEFAULT_API_REFRESH_PERIOD

    // The numeric id is turned into text, for example 12 becomes "12", and an empty string is
    // returned when the id is absent.
    val masterEpgId: String
        get() = _masterEpgId?.toString() ?: ""

    // The tvis module is used unless the config turns it off.
    val useTvisModule: Boolean
        get() = _useTvisModule ?: true

    // Defaults to 3 when the key is missing.
    val adLoadOnQuartile: Int
        get() = _adLoadOnQuartile ?: 3

    // `== true` turns both null and false into false.
    val isForcedCappingEnabled: Boolean
        get() = _isForcedCappingEnabled == true

    // Already in milliseconds, so it is used as is. The default is 30 seconds, that is 30000.
    val forcedCappingConfigLoadAfterPlayerStartMsec: Long
        get() = _forcedCappingConfigLoadAfterPlayerStartMsec
                ?: TimeUnit.SECONDS.toMillis(30)

    // Defaults to 5 minutes, that is 300000 ms.
    val forcedCappingConfigReloadAfterMsec: Long
        get() = _forcedCappingConfigReloadAfterMsec
                ?: TimeUnit.MINUTES.toMillis(5)

    // Null or false both mean aesthete capping is off.
    val isAestheteCappingEnabled: Boolean
        get() = _aestheteCappingEnabled == true

    // Allowed and forbidden country lists drop null entries and become empty lists when the key is
    // missing.
    val allowedCountries: List<String>
        get() = _allowedCountries?.filterNotNull() ?: emptyList()

    val forbiddenCountries: List<String>
        get() = _forbiddenCountries?.filterNotNull() ?: emptyList()

    // Falls back to "video/mp4" when no MIME type is configured.
    val geoRestrictionsReplacementMimeType: String
        get() = _geoRestrictionsReplacementMimeType ?: "video/mp4"

    // Multi-VAST is off and the slug is an empty string when the keys are missing.
    val isUseMultiVast: Boolean
        get() = _isUseMultiVast ?: false

    val valvoroSlug: String
        get() = _valvoroSlug ?: ""

    // Null domains are dropped, and an absent list becomes empty.
    val allowedAdvertDomains: List<String>
        get() = _allowedAdvertDomains?.filterNotNull() ?: emptyList()

    // Defaults to 3 and stays in seconds with no conversion.
    val preloadMidrollIntervalSec: Int
        get() = _preloadMidrollIntervalSec ?: 3
}
