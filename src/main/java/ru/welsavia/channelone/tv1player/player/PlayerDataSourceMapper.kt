/*
 * Builds the live-playback PlayerDataSource from a PlayerConfiguration plus the stream, DRM, geo
 * and orbit-dependent inputs. The entry point first derives the restriction and geo-block info and
 * creates one Retrofit client with the configured connect and read timeouts. It then sorts the
 * advert stream's ad positions into preroll, midroll and pauseroll lists. The same client is
 * shared by the ad-injections and restrictions repositories. Missing strings become empty strings
 * and a missing GeoInfo becomes an empty one.
 */
package ru.welsavia.channelone.tv1player.player

import retrofit2.Retrofit
import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.api.model.GeoBlockApiInfo
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.OrbitDependentlyDataSource
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.CollectionUtils
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

object PlayerDataSourceMapper {

    @JvmStatic
    fun mapDataToLivePlayerDataSource(
        sourceInfo: SourceInfo,
        drmInfo: DrmInfo?,
        playerConfiguration: PlayerConfiguration,
        isAutoPlaybackMainVideo: Boolean,
        geoInfo: GeoInfo?,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?,
        secondaryApiErrorListener: SecondaryApiErrorListener,
        needToShowPreRollSlot: Boolean,
    ): PlayerDataSource {
        // Computed once because it both decides whether a restrictions repository is built and is
        // stored on the result.
        val restrictionsApiInfo = mapRestrictionsApiInfo(playerConfiguration, orbitDependentlyDataSource)
        val geoBlockApiInfo = mapGeoBlockApiInfo(playerConfiguration)
        // Timeouts are widened to Long here; this single client is handed to both repositories
        // below.
        val retrofitClient = RetrofitOkHttpClient.getClient(
            ValvoroSDK.getInstance(),
            playerConfiguration.connectTimeout.toLong(),
            playerConfiguration.readTimeout.toLong()
        )

        val prerollAds = arrayListOf<AdObject>()
        val midrollAds = arrayListOf<AdObject>()
        val pauserollAds = arrayListOf<AdObject>()

        // With no advertStream all three lists stay empty. Null positions and null ads are
        // dropped, and only entries typed "ad_position" count. Repeated positions append in order:
        // two "preroll" entries holding 2 and 1 ads give 3 preroll ads. A position name other than
        // the three below is ignored.
        playerConfiguration.advertStream?.let {
            it.adPositions?.filterNotNull()?.filter { it.type == "ad_position" }?.forEach {
                // Each non-null ad is converted through the toAdObject extension declared on
                // AdObject's companion.
                val ads = it.ads.mapNotNull { it?.let { with(AdObject) { it.toAdObject() } } }
                when (it.position) {
                    "preroll" -> prerollAds.addAll(ads)
                    "midroll" -> midrollAds.addAll(ads)
                    "pauseroll" -> pauserollAds.addAll(ads)
                }
            }
        }

        // mustacheParams starts as a mutable map holding only the VALVORO_SLUG key.
        return PlayerDataSource(
            sourceInfo = sourceInfo,
            drmInfo = drmInfo,
            teleportConfig = playerConfiguration.teleportConfig,
            title = playerConfiguration.videoTitle ?: "",
            isAutoPlaybackMainVideo = isAutoPlaybackMainVideo,
            pauseRollDelay = playerConfiguration.pauseRollDelay,
            tvisServerUrl = playerConfiguration.tvisServerUrl ?: "",
            tvisDisplayAtMaxGapSec = playerConfiguration.tvisDisplayAtMaxGapSec,
            preRollUrls = prerollAds,
            pauseRollUrls = pauserollAds,
            midRollUrls = midrollAds,
            isUsingAdInjections = playerConfiguration.isUsingAdInjections,
            isAdSendCookies = playerConfiguration.isAdSendCookies,
            isPlayingInBackground = playerConfiguration.isPlayingInBackground,
            needToShowPreRollSlot = needToShowPreRollSlot,
            needToShowProgressBar = playerConfiguration.isProgressBarVisible,
            adfoxGetIdUrl = playerConfiguration.adfoxGetIdUrl ?: "",
            advertInjectionsRepository = getAdvertInjectionsRepository(
                retrofitClient,
                orbitDependentlyDataSource,
                secondaryApiErrorListener
            ),
            restrictionsRepository = getRestrictionsRepository(
                retrofitClient,
                restrictionsApiInfo,
                secondaryApiErrorListener
            ),
            adScheduleRefreshPeriod = playerConfiguration.scheduleRefreshPeriod,
            adMidrollTimeout = playerConfiguration.midrollOnStartTimeout,
            geoInfo = geoInfo ?: GeoInfo.createEmptyGeoInfo(),
            restrictionsApiInfo = restrictionsApiInfo,
            geoBlockApiInfo = geoBlockApiInfo,
            loadControlsProperties = mapLoadControlSettings(playerConfiguration),
            isEnableTnsHeartbeatDuringAds = playerConfiguration.isEnableTnsHeartbeatDuringAds,
            isAdGoToWarningEnabled = playerConfiguration.isAdGoToWarningEnabled,
            useTvisModule = playerConfiguration.useTvisModule,
            mustacheParams = mutableMapOf(Mustache.VALVORO_SLUG.mustacheKey to playerConfiguration.valvoroSlug)
        )
    }

    /**
     * Always builds a repository, even when orbitDependentlyDataSource is null; in that case the
     * schedule URL passed is null.
     */
    private fun getAdvertInjectionsRepository(
        retrofitClient: Retrofit,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?,
        secondaryApiErrorListener: SecondaryApiErrorListener,
    ) = AdvertInjectionsRepository.createInstance(
        retrofit = retrofitClient,
        adInjectionScheduleUrl = orbitDependentlyDataSource?.adInjectionsScheduleUrl,
        secondaryApiErrorListener = secondaryApiErrorListener
    )

    /**
     * Yields null when restrictionsApiInfo is not valid, so the result's restrictionsRepository
     * may be absent. The URL list passed to createValidList is always empty as built by
     * mapRestrictionsApiInfo.
     */
    private fun getRestrictionsRepository(
        retrofitClient: Retrofit,
        restrictionsApiInfo: RestrictionsApiInfo,
        secondaryApiErrorListener: SecondaryApiErrorListener
    ) = if (restrictionsApiInfo.isValid()) {
        RestrictionsRepository.createInstance(
            retrofit = retrofitClient,
            restrictionsApiUrls = CollectionUtils.createValidList(
                restrictionsApiInfo.restrictionsApiUrl,
                restrictionsApiInfo.restrictionsApiUrls
            ),
            secondaryApiErrorListener = secondaryApiErrorListener
        )
    } else {
        null
    }

    /**
     * The single URL comes from the orbit data source and is empty without it. The URL list is
     * always empty, and a null replacement URL becomes an empty string.
     */
    private fun mapRestrictionsApiInfo(
        playerConfiguration: PlayerConfiguration,
        orbitDependentlyDataSource: OrbitDependentlyDataSource?
    ) = with(playerConfiguration) {
        RestrictionsApiInfo(
            restrictionsApiUrl = orbitDependentlyDataSource?.adRestrictionsApiUrl ?: "",
            restrictionsApiUrls = emptyList(),
            restrictionsReplacementUrl = restrictionsReplacementUrl ?: "",
            restrictionsRefreshPeriod = getRestrictionRefreshPeriod(playerConfiguration)
        )
    }

    /**
     * Arguments are positional, so their order must match the GeoBlockApiInfo constructor.
     */
    private fun mapGeoBlockApiInfo(playerConfiguration: PlayerConfiguration) =
        with(playerConfiguration) {
            GeoBlockApiInfo(
                allowedCountries,
                forbiddenCountries,
                geoRestrictionsReplacementMimeType,
                geoRestrictionsReplacementUrl
            )
        }

    /**
     * A configured period equal to or above MIN_RESTRICTIONS_SCHEDULE_PERIOD is kept. Anything
     * below it, including zero or a negative value, is replaced by
     * DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD rather than clamped to the minimum.
     */
    private fun getRestrictionRefreshPeriod(playerConfiguration: PlayerConfiguration) =
        if (playerConfiguration.restrictionsRefreshPeriod >= DefaultValues.MIN_RESTRICTIONS_SCHEDULE_PERIOD) {
            playerConfiguration.restrictionsRefreshPeriod
        } else {
            DefaultValues.DEFAULT_RESTRICTIONS_SCHEDULE_PERIOD
        }

    /**
     * Positional order is min, max, for playback, after rebuffer, and must match the
     * LoadControlsProperties constructor.
     */
    private fun mapLoadControlSettings(playerConfiguration: PlayerConfiguration) = with(playerConfiguration) {
        LoadControlsProperties(
            minBufferSec, maxBufferSec, bufferForPlaybackSec, bufferForPlaybackAfterRebufferSec,
        )
    }

}
