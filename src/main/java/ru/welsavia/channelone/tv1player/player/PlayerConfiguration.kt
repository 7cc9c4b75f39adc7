/*
 * Holds every setting the player runs with, filled in two passes: ConfigurationMapper copies the
 * host's Bundle keys into the argument fields, then populateWithRemoteConfig copies a RemoteConfig
 * into the rest and fills URL placeholders through ApiMustacheResolver. The constructor is
 * private, so createConfiguration is the only way to get an instance. Every field has a default,
 * so the object can be read before either pass has run. configurationState moves from IN_PROGRESS
 * to COMPLETE only through setConfigurationComplete. initialBitrate is the one field both passes
 * touch: a non-zero argument value wins, and the remote value fills it only while it is still 0.
 */
package ru.welsavia.channelone.tv1player.player

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import ru.welsavia.channelone.tv1player.BuildConfig
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.api.entries.AdvertStream
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.api.model.Orbit
import ru.welsavia.channelone.tv1player.api.model.SrcOrder
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver

/**
 * Everything the player runs with: first what the host put in the fragment's arguments
 * ([ConfigurationMapper]), then the remote config ([populateWithRemoteConfig]). Times are in ms.
 */
class PlayerConfiguration private constructor() {

    enum class ConfigurationState { IN_PROGRESS, COMPLETE }

    /**
     * Only setConfigurationComplete writes this, and nothing sets it back, so once an instance is
     * COMPLETE it stays COMPLETE.
     */
    var configurationState = ConfigurationState.IN_PROGRESS
        private set

    // From the arguments
    var isTvPlayer = false
    /**
     * These defaults matter because initPlayerControls passes each field's current value as the
     * Bundle default, so a missing key keeps the value already here.
     */
    var resLiveStreamControls = R.layout.live_stream_controls_default
    var backgroundColor = Color.BLACK
    var isLogoVisible = true
    var isProgressBarVisible = true
    var isProgramTitleVisible = true
    var isPlayingInBackground = false
    /**
     * initOptionalPlayerBehaviour also uses true when the key is missing, so this stays true
     * unless the host passes false.
     */
    var isPlayAfterInit = true
    var isCloseActivityWhenNegative = false
    var clientSelectedTimezone: String? = null
    var customCdnDomain: String? = null
    /**
     * 0 means unset: populateWithRemoteConfig fills it from the remote config only while it is
     * still 0.
     */
    var initialBitrate = 0

    // From the remote config
    var videoTitle: String? = null
    var timezoneApiUrl: String? = null
    var apiUrl: String? = null
    var apiV2Url: String? = null
    var apiUrls: List<String> = emptyList()
    var hlsSessionUrl: String? = null
    var hlsSessionUrls: List<String> = emptyList()
    var proxyTypeIpList: List<String?>? = null
    /**
     * Stays empty until populateWithRemoteConfig, which always assigns it through createValidUrl,
     * so it is never null.
     */
    var epgUrl: String = ""
    var epgId: String = ""
    /**
     * populateWithRemoteConfig copies the remote EPG periods without any check, so these
     * EpgProvider defaults last only until that call.
     */
    var epgApiRequestRepeatSec: Long = EpgProvider.DEFAULT_API_REFRESH_PERIOD
    var epgRefreshRepeatSec: Long = EpgProvider.DEFAULT_EPG_REFRESH_PERIOD
    var orbits: List<Orbit> = emptyList()
    var defaultTimezone: String? = null
    var abilityToChangeTargetRegionInPartnerApp = false
    var srcOrder = SrcOrder(emptyList(), SrcOrder.defaultSourceOrder())
    var oneUrlMaxTries = 1
    /**
     * Stays at the default unless the remote value is positive, so a remote 0 or negative value is
     * ignored; readTimeout and scheduleRefreshPeriod follow the same rule.
     */
    var connectTimeout = DefaultValues.DEFAULT_CONNECT_TIMEOUT
    var readTimeout = DefaultValues.DEFAULT_READ_TIMEOUT
    /**
     * Built once per instance from BuildConfig.SDK_VERSION and Build.VERSION.RELEASE; only a
     * non-empty remote userAgent replaces it.
     */
    var userAgent: String = defaultUserAgent()
    var apiSecureUrl: String? = null
    var tracking: Tracking? = null
    var advertStream: AdvertStream? = null
    var adInjectionScheduleUrl: String? = null
    var isUsingAdInjections = false
    var scheduleRefreshPeriod = DefaultValues.DEFAULT_AD_SCHEDULE_REFRESH_PERIOD
    /**
     * Held in ms, while the remote value comes in seconds, so a remote 5 becomes 5000.
     */
    var midrollOnStartTimeout: Long = DefaultValues.DEFAULT_MIDROLL_TIMEOUT
    var pauseRollDelay = 0
    var prerollsIntervalSec: Int? = null
    var adPrerollsTimeoutSec = 0
    var maxPrerollLengthSec: Int? = null
    var preloadMidrollIntervalSec = 3
    var isAdSendCookies = false
    var isAdGoToWarningEnabled = true
    var isMidrollSkipDisabled = false
    var isUseMultiVast = false
    /**
     * AdQuartile.fromInt maps any remote number outside 0..4 back to THIRD, so this field never
     * becomes null.
     */
    var adLoadOnQuartile = AdQuartile.THIRD
    /**
     * Stays CUT when the remote value is null.
     */
    var midrollSlotDurationBehaviour = MidrollSlotDurationBehaviour.CUT
    var allowedAdvertDomains: List<String> = emptyList()
    var isEnableTnsHeartbeatDuringAds = false
    var adfoxGetIdUrl: String? = null
    var tvisServerUrl: String? = null
    var tvisDisplayAtMaxGapSec = 0
    var useTvisModule = true
    /**
     * Replaced as a whole, and only when the remote config has a teleport entry.
     */
    var teleportConfig = TeleportConfig()
    var restrictionsApiUrl: String = ""
    var restrictionsReplacementUrl: String? = null
    var restrictionsRefreshPeriod: Long = DefaultValues.DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD
    var allowedCountries: List<String> = emptyList()
    var forbiddenCountries: List<String> = emptyList()
    /**
     * This default lasts only until populateWithRemoteConfig, which copies the remote value
     * without any check.
     */
    var geoRestrictionsReplacementMimeType = "video/mp4"
    var geoRestrictionsReplacementUrl: String? = null
    /**
     * -1 marks a buffer size the remote config left null; populateWithRemoteConfig writes -1 back
     * for a missing value rather than keeping an earlier one.
     */
    var minBufferSec = -1
    var maxBufferSec = -1
    var bufferForPlaybackSec = -1
    var bufferForPlaybackAfterRebufferSec = -1
    var errorIfNoFirstPlayOrAdAfterMsec: Int? = null
    var messageIfNoFirstPlayOrAdText: String? = null
    /**
     * A null remote value resets this to true.
     */
    var isAutoCappingEnabled = true
    var isForcedCappingEnabled = false
    var forcedCappingMaxBitrateKbps: Int? = null
    var isAestheteCappingEnabled = false
    var aestheteCappingMaxBitrateKbps: Int? = null
    var mediahillsSocApiUrl: String? = null
    var mediahillsToken: String? = null
    var valvoroSlug = ""

    /** Takes the remote config; URLs the SDK requests as they are get their mustaches filled here. */
    fun populateWithRemoteConfig(remoteConfig: RemoteConfig, apiMustacheResolver: ApiMustacheResolver) = with(remoteConfig) {
        // Inside with, a name that RemoteConfig also has resolves to RemoteConfig first, so fields
        // that share a name are written through this@PlayerConfiguration.
        videoTitle = title
        // Optional URLs are resolved only when present; a null stays null and never reaches
        // createValidUrl.
        timezoneApiUrl = timeZoneApiUrl?.let { apiMustacheResolver.createValidUrl(it) }
        this@PlayerConfiguration.apiUrl = apiUrl
        this@PlayerConfiguration.apiV2Url = apiV2Url
        // Null entries are dropped and a missing list becomes empty, so apiUrls never holds nulls.
        this@PlayerConfiguration.apiUrls = apiUrls?.filterNotNull() ?: emptyList()
        this@PlayerConfiguration.hlsSessionUrl = hlsSessionUrl
        this@PlayerConfiguration.hlsSessionUrls = hlsSessionUrls?.filterNotNull() ?: emptyList()
        this@PlayerConfiguration.proxyTypeIpList = proxyTypeIpList
        this@PlayerConfiguration.epgUrl = apiMustacheResolver.createValidUrl(epgUrl)
        epgId = masterEpgId
        this@PlayerConfiguration.epgApiRequestRepeatSec = epgApiRequestRepeatSec
        this@PlayerConfiguration.epgRefreshRepeatSec = epgRefreshRepeatSec
        this@PlayerConfiguration.orbits = orbits
        this@PlayerConfiguration.defaultTimezone = defaultTimezone
        this@PlayerConfiguration.abilityToChangeTargetRegionInPartnerApp = abilityToChangeTargetRegionInPartnerApp
        this@PlayerConfiguration.srcOrder = srcOrder
        oneUrlMaxTries = maxTriesForOneUrl
        if (remoteConfig.connectTimeout > 0) this@PlayerConfiguration.connectTimeout = remoteConfig.connectTimeout
        if (remoteConfig.readTimeout > 0) this@PlayerConfiguration.readTimeout = remoteConfig.readTimeout
        remoteConfig.userAgent?.takeIf { it.isNotEmpty() }?.let { this@PlayerConfiguration.userAgent = it }
        this@PlayerConfiguration.apiSecureUrl = apiSecureUrl
        this@PlayerConfiguration.tracking = tracking
        this@PlayerConfiguration.advertStream = advertStream
        this@PlayerConfiguration.adInjectionScheduleUrl = adInjectionScheduleUrl?.let { apiMustacheResolver.createValidUrl(it) }
        this@PlayerConfiguration.isUsingAdInjections = isUsingAdInjections
        if (remoteConfig.scheduleRefreshPeriod > 0) this@PlayerConfiguration.scheduleRefreshPeriod = remoteConfig.scheduleRefreshPeriod
        // Multiplying by 1000L makes the product a Long, even when the seconds value is an Int.
        midrollOnStartTimeout = midRollOnStartTimeoutSec * 1000L
        this@PlayerConfiguration.pauseRollDelay = pauseRollDelay
        this@PlayerConfiguration.prerollsIntervalSec = prerollsIntervalSec
        this@PlayerConfiguration.adPrerollsTimeoutSec = adPrerollsTimeoutSec
        this@PlayerConfiguration.maxPrerollLengthSec = maxPrerollLengthSec
        this@PlayerConfiguration.preloadMidrollIntervalSec = preloadMidrollIntervalSec
        this@PlayerConfiguration.isAdSendCookies = isAdSendCookies
        this@PlayerConfiguration.isAdGoToWarningEnabled = isAdGoToWarningEnabled
        this@PlayerConfiguration.isMidrollSkipDisabled = isMidrollSkipDisabled
        this@PlayerConfiguration.isUseMultiVast = isUseMultiVast
        this@PlayerConfiguration.adLoadOnQuartile = AdQuartile.fromInt(adLoadOnQuartile)
        midrollSlotDurationBehaviour?.let { this@PlayerConfiguration.midrollSlotDurationBehaviour = it }
        this@PlayerConfiguration.allowedAdvertDomains = allowedAdvertDomains
        this@PlayerConfiguration.isEnableTnsHeartbeatDuringAds = isEnableTnsHeartbeatDuringAds
        this@PlayerConfiguration.adfoxGetIdUrl = adfoxGetIdUrl?.let { apiMustacheResolver.createValidUrl(it) }
        this@PlayerConfiguration.tvisServerUrl = tvisServerUrl
        this@PlayerConfiguration.tvisDisplayAtMaxGapSec = tvisDisplayAtMaxGapSec ?: 0
        this@PlayerConfiguration.useTvisModule = useTvisModule
        teleportConfigEntry?.let { teleportConfig = TeleportConfig(it.apiKey, it.apiUrl) }
        this@PlayerConfiguration.restrictionsApiUrl = apiMustacheResolver.createValidUrl(restrictionsApiUrl)
        this@PlayerConfiguration.restrictionsReplacementUrl = restrictionsReplacementUrl
        this@PlayerConfiguration.restrictionsRefreshPeriod = restrictionsRefreshPeriod
        this@PlayerConfiguration.allowedCountries = allowedCountries
        this@PlayerConfiguration.forbiddenCountries = forbiddenCountries
        this@PlayerConfiguration.geoRestrictionsReplacementMimeType = geoRestrictionsReplacementMimeType
        this@PlayerConfiguration.geoRestrictionsReplacementUrl = geoRestrictionsReplacementUrl
        this@PlayerConfiguration.minBufferSec = minBufferSec ?: -1
        this@PlayerConfiguration.maxBufferSec = maxBufferSec ?: -1
        bufferForPlaybackSec = bufferForPlayback ?: -1
        // Falls back to bufferForPlayback, then to -1: a remote bufferForPlayback of 2 with no
        // after-rebuffer value gives 2 for both fields.
        bufferForPlaybackAfterRebufferSec = bufferForPlaybackAfterRebuffer ?: bufferForPlayback ?: -1
        this@PlayerConfiguration.errorIfNoFirstPlayOrAdAfterMsec = errorIfNoFirstPlayOrAdAfterMsec
        this@PlayerConfiguration.messageIfNoFirstPlayOrAdText = messageIfNoFirstPlayOrAdText
        this@PlayerConfiguration.isAutoCappingEnabled = autoCappingEnabled ?: true
        this@PlayerConfiguration.isForcedCappingEnabled = isForcedCappingEnabled
        this@PlayerConfiguration.forcedCappingMaxBitrateKbps = forcedCappingMaxBitrateKbps
        this@PlayerConfiguration.isAestheteCappingEnabled = isAestheteCappingEnabled
        this@PlayerConfiguration.aestheteCappingMaxBitrateKbps = aestheteCappingMaxBitrateKbps
        this@PlayerConfiguration.mediahillsSocApiUrl = mediahillsSocApiUrl
        this@PlayerConfiguration.mediahillsToken = mediahillsToken
        this@PlayerConfiguration.valvoroSlug = valvoroSlug
        // A non-zero initial_bitrate argument is never overwritten, so an argument of 1500 stays
        // 1500. With no argument (0) and a remote value of 800 the result is 800. A null
        // videoPlayerConfiguration or bitrate leaves the field as it is.
        videoPlayerConfiguration?.initialBitrate?.let { if (initialBitrate == 0) initialBitrate = it }
    }

    /**
     * populateWithRemoteConfig does not touch configurationState, so this separate call is the
     * only way to mark the configuration COMPLETE.
     */
    fun setConfigurationComplete() {
        configurationState = ConfigurationState.COMPLETE
    }

    companion object {
        @JvmStatic
        fun createConfiguration() = PlayerConfiguration()

        private fun defaultUserAgent() = "ValvoroSDK/${BuildConfig.SDK_VERSION} (Linux; Android ${Build.VERSION.RELEASE})"
    }
}

/** Reads the builder's argument keys into the configuration. */
internal object ConfigurationMapper {

    @JvmStatic
    fun initDeviceType(bundle: Bundle?, configuration: PlayerConfiguration) {
        // A null bundle and a missing key both give false, which overwrites any earlier value.
        configuration.isTvPlayer = bundle?.getBoolean("arg_is_tv", false) ?: false
    }

    @JvmStatic
    fun initPlayerControls(bundle: Bundle?, configuration: PlayerConfiguration) {
        // With no bundle, every field keeps its current value.
        bundle ?: return
        // Passing the field itself as the default means a missing key leaves the value already
        // set, not a fixed constant.
        configuration.resLiveStreamControls = bundle.getInt("arg_res_live_stream_controls", configuration.resLiveStreamControls)
        configuration.backgroundColor = bundle.getInt("arg_background_color", configuration.backgroundColor)
        configuration.isLogoVisible = bundle.getBoolean("is_logo_visible", configuration.isLogoVisible)
        configuration.isProgressBarVisible = bundle.getBoolean("is_progress_bar_visible", configuration.isProgressBarVisible)
        configuration.isProgramTitleVisible = bundle.getBoolean("is_program_title_visible", configuration.isProgramTitleVisible)
    }

    @JvmStatic
    fun initOptionalPlayerBehaviour(bundle: Bundle?, configuration: PlayerConfiguration) {
        bundle ?: return
        // Unlike initPlayerControls, these calls use fixed defaults, so a bundle without a key
        // resets the field to false, true, null or 0 as written here, whatever was set before.
        configuration.isPlayingInBackground = bundle.getBoolean("is_playing_in_background", false)
        configuration.isPlayAfterInit = bundle.getBoolean("is_play_after_init", true)
        configuration.isCloseActivityWhenNegative = bundle.getBoolean("arg_close_activity_when_negative", false)
        configuration.clientSelectedTimezone = bundle.getString("arg_timezone")
        configuration.customCdnDomain = bundle.getString("cdn_domain")
        // Gives 0 when the key is missing, which lets populateWithRemoteConfig supply the bitrate
        // later.
        configuration.initialBitrate = bundle.getInt("initial_bitrate", 0)
    }
}
