/*
 * Plays one channel on an ExoVideoPlayer: after the EPG step it picks the main stream or a
 * replacement, then two main-thread loops keep checking the restrictions and the ad-injection
 * schedule and switch content or run mid-roll slots. Each ad slot is a VtvAdSdkSync built by
 * changeCurrentAd and held in currentAd, so at most one slot exists and building a new one
 * releases the old one. While adIsPlaying is set, the player reports a started advert instead of
 * the video player's own state. start must come first: it sets playerDataSource, the trackers and
 * the panel that the later steps read. stop cancels every coroutine and frees the video player,
 * the overlays and the current ad.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync
import ru.welsavia.channelone.tv1player.api.entries.AdInjectSchedule
import ru.welsavia.channelone.tv1player.api.entries.AdInjection
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.api.model.AdObject.Companion.filterByUpid
import ru.welsavia.channelone.tv1player.player.model.AdQuartile
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.tracker.internal.AdTrackingData
import ru.welsavia.channelone.tv1player.util.PreferencesHelper
import tv.valvoro.ads.VtvAdSdk
import tv.valvoro.ads.entries.Ad
import tv.valvoro.ads.entries.AdData
import tv.valvoro.ads.listeners.AdsBlockListener
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.tvis.TvisSDK
import ru.valvoro.tvis.views.TvisContainerView
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour
import ru.welsavia.channelone.tv1player.player.model.AdPlayerSettings
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.Restriction
import ru.welsavia.channelone.tv1player.player.model.RestrictionData
import ru.welsavia.channelone.tv1player.player.model.Teleport
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.player.model.mapper.RestrictionDataMapper
import ru.welsavia.channelone.tv1player.tracker.internal.HeartbeatTracker
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.widget.LiveStreamControlsView

/**
 * Plays a channel: after the EPG's first answer the main stream (or the geo replacement where the
 * config's country rules forbid it), switching to the restrictions replacement while the schedule
 * does not allow broadcasting. The ad slots run here through the slot steps beside it: the pre-roll
 * before the main stream, mid-rolls at the ad-injection schedule's slots, the pause-roll after the
 * pause delay; a config without ads plays the main stream straight away. The interactive overlays
 * hook in here too.
 */
internal class ModernValvoroTVPlayer(
    private val context: Context,
    private val liveStreamControlsView: LiveStreamControlsView,
    private val userAgent: String?,
    private val playerContainer: ViewGroup,
    private val tvisContainerView: TvisContainerView,
    private val isTvPlayer: Boolean,
    private val exoPlayerView: StyledPlayerView,
    callbacks: CompletionCallbacks,
    private var bufferingPlayerListener: BufferingPlayerListener,
    adEventsListener: AdEventsListener,
    private var isPictureInPicture: Boolean,
    private val isFirstStart: Boolean,
    private val adPlayerSetting: AdPlayerSettings,
    private val adUseSoftwareRender: Boolean,
    private val initPlayerConfiguration: PlayerConfiguration,
    private val timeToInit: Long,
    private val prerollIntervalSec: Int?,
    private val allowedAdvertDomains: List<String>,
) : ValvoroTVPlayer {

    /**
     * A supervisor keeps one failing loop from cancelling the others; stop() cancels only its
     * children, so the job stays active and later launches still run.
     */
    private val job = SupervisorJob()
    /**
     * Every launch runs on the main thread, so the mutable fields below are only touched there;
     * network calls switch to IO with withContext.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Created with the player, before start, so the listeners can be registered in init.
     */
    override val mVideoPlayer: VideoPlayer = ExoVideoPlayer(context, userAgent)

    val completionCallbacksListener: CompletionCallbacks = callbacks
    var adEventsListener: AdEventsListener = adEventsListener
        private set
    var valvoroStatisticTracker: ValvoroStatisticTracker? = null
        private set
    var mHeartbeatTracker: HeartbeatTracker? = null
        private set
    /**
     * Set only by start; schedulePauseRoll and startTvisServiceIfNeed check isInitialized, but
     * changeCurrentAd reads it directly and needs start to have run.
     */
    lateinit var playerDataSource: PlayerDataSource
        private set

    private var epgProvider: EpgProvider? = null
    private val qualityRules = QualityRules()
    private var panelPresenter: VideoPanelPresenter? = null
    /**
     * Each loop's job is kept so that starting the loop again cancels the old one instead of
     * running two.
     */
    private var restrictionsJob: Job? = null
    private var adJob: Job? = null
    private var pauseRollJob: Job? = null
    /**
     * Remembers the slot the pause-roll built, so cancelPauseRoll can tell it apart from a
     * mid-roll that may be current.
     */
    private var pauseRollAd: VtvAdSdkSync? = null
    /**
     * Set only when a mid-roll paused a started main stream; finishMidRollSlot resumes playback
     * only in that case.
     */
    private var pausedForAd = false
    private val preferencesHelper = PreferencesHelper(context)

    /** The ad slot being prepared or played. */
    var currentAd: VtvAdSdkSync? = null
        /**
         * Replaced only through changeCurrentAd, which releases the previous slot, or cleared by
         * clearCurrentAd.
         */
        private set
    /**
     * Applied only to slots built after it is set.
     */
    private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null
    private var tvisSDK: TvisSDK? = null

    override var quality: Quality = Quality.Auto
        private set

    /**
     * isHidden turns off autoplay in playMain and playReplacement. pausedByHiding lets
     * resumeFromBackground restart only what hidePlayer paused.
     */
    private var isHidden = false
    private var pausedByHiding = false
    /**
     * Set by playReplacement and cleared by playMain; the restrictions loop reads it so it
     * switches only on a change, and panel errors are dropped while it is true.
     */
    private var isInReplacement = false

    /**
     * The Empty defaults let the forwarding code call these without null checks.
     */
    private var stateChangedListener: VideoPlayer.OnStateChangedListener = VideoPlayer.OnStateChangedListener.Empty
    private var qualitiesListener: VideoPlayer.OnFetchAvailableQualitiesListener = VideoPlayer.OnFetchAvailableQualitiesListener.Empty
    private var subtitlesListener: VideoPlayer.OnSubtitlesAvailableListener = VideoPlayer.OnSubtitlesAvailableListener.Empty
    private var metadataListener: VideoPlayer.OnMetadataChangeListener? = null
    private var resolutionListener: VideoPlayer.OnVideoResolutionChangedListener? = null
    private var chromeCastStateListener: ValvoroTVPlayer.OnChromeCastStateChangedListener? = null

    /** From an ad's start to its slot's end the player reports the ad (started, advert content); its own checks read the video player's state. */
    private var adIsPlaying = false

    /**
     * The override lasts until clearCurrentAd resets adIsPlaying, even if the video player is
     * paused under a mid-roll.
     */
    override val state: VideoPlayer.State
        get() = if (adIsPlaying) VideoPlayer.State.STARTED else mVideoPlayer.currentState

    override val contentType: VideoPlayer.ContentType
        get() = if (adIsPlaying) VideoPlayer.ContentType.ADVERT else mVideoPlayer.contentType

    /**
     * Wraps the host's listener so the host can be replaced without registering with the video
     * player again.
     */
    private val playerStateListener = object : VideoPlayer.OnStateChangedListener {
        override fun onStateChanged(state: VideoPlayer.State) {
            // Any non-advert start counts, so a REPLACEMENT start also triggers the first-play
            // tracking and onMainContentStarted.
            if (state == VideoPlayer.State.STARTED && mVideoPlayer.contentType != VideoPlayer.ContentType.ADVERT) {
                trackFirstPlayOrAdIfNeed()
                completionCallbacksListener.onMainContentStarted()
            }
            // Every state reaches the host and the cast listener after the internal handling.
            stateChangedListener.onStateChanged(state)
            chromeCastStateListener?.onStateChanged(state)
        }
    }

    private val qualitiesFetched = object : VideoPlayer.OnFetchAvailableQualitiesListener {
        override fun onFetchAvailableQualities(qualities: List<VideoProperties>) {
            // A new quality list can change what the selected quality resolves to, so the choice
            // is applied again before the host hears of the list.
            applyQuality()
            qualitiesListener.onFetchAvailableQualities(qualities)
        }
    }

    /**
     * Turns panel events into PanelAction callbacks for the fragment; the update callbacks need
     * nothing here.
     */
    private val panelCallbacks = object : VideoPanelPresenter.Callbacks {
        override fun updateTime(currentMillis: Int, fullTime: Int) {}
        override fun updateSkipTime(currentMillis: Int, fullTime: Int) {}
        override fun updateBufferingInfo(percent: Int) {}
        override fun onTimeLineChanged(timestamp: Long) = completionCallbacksListener.onPanelAction(PanelAction.TimeLine(timestamp))
        override fun onError(ex: Exception) {
            // A failing replacement is not reported as a main-content error.
            if (isInReplacement) return
            completionCallbacksListener.onMainContentError(ex)
        }
        override fun onStart() {}
        override fun onStop() {
            valvoroStatisticTracker?.contentEnd()
            completionCallbacksListener.onMainContentCompleted()
        }
        override fun onPlayClick() {
            // A pending pause-roll is cancelled first so its delay cannot start an ad after
            // playback resumes.
            cancelPauseRoll()
            play()
            completionCallbacksListener.onPanelAction(PanelAction.Play)
        }
        override fun onPauseClick() {
            valvoroStatisticTracker?.pauseStart()
            // Each pause click restarts the pause-roll delay.
            schedulePauseRoll()
            completionCallbacksListener.onPanelAction(PanelAction.Pause)
        }
        override fun onStopClick() = completionCallbacksListener.onPanelAction(PanelAction.Stop)
        override fun onQualityClick() {}
        override fun onSubtitlesClick() = completionCallbacksListener.onPanelAction(PanelAction.Subtitles)
        override fun onMute(mute: Boolean) = completionCallbacksListener.onPanelAction(PanelAction.Mute(mute))
        override fun showQualityControl() = completionCallbacksListener.onPanelAction(PanelAction.Quality)
        override fun onInitBufferingStart() {}
        override fun onInitBufferingEnd() {}
        override fun onPauseAfterStart() {}
        override fun updateMuteState(mute: Boolean) {}
    }

    /**
     * Tracks first, then forwards to the listener field read at call time, so
     * setBufferingPlayerListener takes effect without registering again.
     */
    private val bufferingListener = object : BufferingPlayerListener {
        override fun initBufferingStart() = bufferingPlayerListener.initBufferingStart()
        override fun initBufferingEnd() = bufferingPlayerListener.initBufferingEnd()
        override fun bufferingStart() {
            valvoroStatisticTracker?.bufferingStart()
            bufferingPlayerListener.bufferingStart()
        }
        override fun bufferingEnd() {
            valvoroStatisticTracker?.bufferingEnd()
            bufferingPlayerListener.bufferingEnd()
        }
    }

    init {
        updateVideoListeners()
    }

    /**
     * The subtitles, metadata and resolution listeners are passed as they are, so their setters
     * call this again; state, quality and buffering go through the wrappers above and need no new
     * registration.
     */
    private fun updateVideoListeners() {
        mVideoPlayer.setListeners(playerStateListener, qualitiesFetched, subtitlesListener, metadataListener, resolutionListener, bufferingListener)
    }

    override fun start(dataSource: PlayerDataSource, isHidden: Boolean, tracker: ValvoroStatisticTracker?, epgProvider: EpgProvider?) {
        // The data source, trackers and panel are set before the launch, because everything the
        // launch reaches reads them.
        playerDataSource = dataSource
        this.isHidden = isHidden
        this.epgProvider = epgProvider
        valvoroStatisticTracker = tracker
        mHeartbeatTracker = HeartbeatTracker(tracker)
        tracker?.initComplete()
        panelPresenter = VideoPanelPresenter(liveStreamControlsView, mVideoPlayer)
        // The EPG step runs in the player's scope, so stop() cancels it if it has not finished.
        launch { loadEpgThenStart(epgProvider, this@ModernValvoroTVPlayer, dataSource) }
    }

    /** Called once the EPG's first answer is in: plays what the geo rules allow and watches the restrictions. */
    suspend fun startAfterEpgUpdate(source: PlayerDataSource) {
        // The pre-roll suspends this method until its slot is complete, so the main stream or
        // replacement is prepared only after it.
        if (source.needToShowPreRollSlot && source.preRollUrls.isNotEmpty() && isPrerollIntervalPassed()) runPreRollSlot(source)
        if (isGeoBlocked(source)) {
            valvoroStatisticTracker?.setWasGeoblocked(true)
            // A blocked country gets the geo replacement; with no URL, the default message shows.
            playReplacement(source.geoBlockApiInfo.geoRestrictionsReplacementUrl)
        } else {
            playMain(source)
            // The EPG's first TVIS URL came while nothing played, so the overlays start here.
            startTvisServiceIfNeed()
        }
        // Both loops start on either branch; the restrictions loop will not switch to main while
        // the country stays geo-blocked.
        startRestrictionsLoop(source)
        startMidRollLoop(source)
    }

    /**
     * Without an interval the pre-roll is always allowed. With 600 s and a last showing 300000 ms
     * ago, 300000 < 600000, so it is skipped.
     */
    private fun isPrerollIntervalPassed(): Boolean = prerollIntervalSec == null ||
        System.currentTimeMillis() - preferencesHelper.getLong(PreferencesHelper.KEY_LAST_PREROLL_SHOWED_TIME_MSEC) >= prerollIntervalSec * 1000L

    /**
     * Writes the time that isPrerollIntervalPassed compares against.
     */
    fun updatePrerollLastShowedTime() =
        preferencesHelper.putLong(PreferencesHelper.KEY_LAST_PREROLL_SHOWED_TIME_MSEC, System.currentTimeMillis())

    /** Pre-roll: prepared within ad_prerolls_timeout_sec, played for what is left of max_preroll_length_sec. */
    private suspend fun runPreRollSlot(source: PlayerDataSource) {
        changeCurrentAd(AdType.PREROLL, source.preRollUrls, null)
        val ad = currentAd ?: return
        // Filled in by the preparation step to say whether any creative exists.
        val adsExist = Ref.BooleanRef()
        val maxLengthMsec = initPlayerConfiguration.maxPrerollLengthSec?.times(1000L)
        // A timeout of zero or less means no limit; for example, 5 gives 5000 ms.
        val timeoutMsec = initPlayerConfiguration.adPrerollsTimeoutSec.takeIf { it > 0 }?.times(1000L) ?: Long.MAX_VALUE
        // A null result means preparation ran past the timeout, and no pre-roll plays.
        val loadingMsec = withTimeoutOrNull(timeoutMsec) {
            // Without a maximum length the loading time is not measured and counts as 0.
            if (maxLengthMsec == null) 0L.also { preparePreRollCreatives(adsExist, ad) } else measurePreRollLoading(this@ModernValvoroTVPlayer, adsExist, ad)
        }
        // Plays for the length budget minus the loading time: 30 s and 4000 ms of loading give
        // 26000 ms. Without a maximum, the ad has no limit.
        if (loadingMsec != null && adsExist.element) playPreRollAd(ad, maxLengthMsec?.minus(loadingMsec) ?: Long.MAX_VALUE)
        // Runs on every path: timeout, no creatives or a played ad.
        completePreRollSlot(this)
    }

    suspend fun measureAdLoadingTime(loadAd: suspend () -> Unit): Long = tv.valvoro.ads.utils.measureAdLoadingTime(loadAd)

    fun finishPreRollSlot() = clearCurrentAd()

    /** The mid-roll slot ends: the main stream goes on if the ad paused it. */
    fun finishMidRollSlot() {
        // The slot is cleared first, which resets adIsPlaying, so the resumed stream reports its
        // own state.
        clearCurrentAd()
        // A stream the user had paused before the mid-roll stays paused.
        if (pausedForAd) mVideoPlayer.setState(VideoPlayer.State.STARTED, VideoPlayer.ContentType.MAIN)
        pausedForAd = false
    }

    fun changeStatePlayerForStartAd(adType: AdType) {
        // Only a mid-roll over a started stream pauses it; the other slot types just set the flag.
        if (adType == AdType.MIDROLL && mVideoPlayer.currentState == VideoPlayer.State.STARTED) {
            pausedForAd = true
            mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        }
        adIsPlaying = true
    }

    /** Mid-rolls: the schedule's slot is prepared preload_midroll_interval_sec ahead and played while it lasts. */
    private fun startMidRollLoop(source: PlayerDataSource) {
        // With no repository, no ad injections or no mid-roll URLs, no loop is started.
        val repository = source.advertInjectionsRepository ?: return
        if (!source.isUsingAdInjections || source.midRollUrls.isEmpty()) return
        adJob?.cancel()
        adJob = launch {
            var schedule: AdInjectSchedule? = null
            var nextFetch = 0L
            var prepared: AdInjection? = null
            // Each injection is played at most once per loop, matched by equality.
            val played = HashSet<AdInjection>()
            val preloadMsec = initPlayerConfiguration.preloadMidrollIntervalSec * 1000L
            while (isActive) {
                var now = System.currentTimeMillis()
                // The schedule is fetched every adScheduleRefreshPeriod ms; a null result keeps
                // the previous schedule, and the next try still waits a full period.
                if (now >= nextFetch) {
                    nextFetch = now + source.adScheduleRefreshPeriod
                    withContext(Dispatchers.IO) { repository.schedule() }?.let { schedule = it }
                }
                // Takes the first unplayed injection whose preload window has begun, only if the
                // schedule allows linear ads.
                val injection = schedule?.takeIf { it.linearAdvertisementAllowed }?.adInjections
                    ?.firstOrNull { it !in played && it.itsTimeToPreload(now, preloadMsec) }
                if (injection != null) {
                    // The slot is built once per injection, not on every 500 ms pass.
                    if (prepared != injection) {
                        prepared = injection
                        // Only the mid-roll URLs matching the injection's upid are passed, with
                        // the injection's length.
                        changeMidRollAd(this@ModernValvoroTVPlayer, source.midRollUrls.filterByUpid(injection.upid), injection.durationMs)
                        currentAd?.let { cacheMidRollAd(it) }
                        // Preparing can take a while, so the time is read again before checking
                        // the window.
                        now = System.currentTimeMillis()
                    }
                    if (injection.hasTime(now)) {
                        // Marked before playing so it is never picked again, whatever the play
                        // does.
                        played += injection
                        // The budget is the time left to the slot's end: an end 60000 ms after its
                        // start, reached 15000 ms in, leaves 45000 ms.
                        currentAd?.playMidRollAd(Ref.LongRef().apply { element = injection.endTimestampMs - now })
                        finishMidRollSlotAfterWindup()
                    }
                }
                delay(AD_SCHEDULE_CHECK_PERIOD_MS)
            }
        }
    }

    /** Pause-roll: after pauseroll_delay_sec of pause, until play. */
    private fun schedulePauseRoll() {
        // Does nothing before start or when there are no pause-roll URLs.
        if (!::playerDataSource.isInitialized || playerDataSource.pauseRollUrls.isEmpty()) return
        pauseRollJob?.cancel()
        pauseRollJob = launch {
            delay(playerDataSource.pauseRollDelay.toLong())
            // This releases whatever slot is current, including a preloaded mid-roll.
            changeCurrentAd(AdType.PAUSEROLL, playerDataSource.pauseRollUrls, null)
            // The built slot is remembered before any suspension, so cancelPauseRoll can recognise
            // it.
            val ad = currentAd?.also { pauseRollAd = it } ?: return@launch
            val hasCreatives = Ref.BooleanRef()
            preparePauseRollCreatives(hasCreatives, ad)
            if (hasCreatives.element) ad.playAd()
            // Reached after the ad or when no creative came; a cancellation while the ad plays
            // skips this, and cancelPauseRoll clears the slot instead.
            clearCurrentAd()
        }
    }

    /** Only the pause-roll's own ad is cleared: one that has not begun leaves a preloaded mid-roll alone. */
    private fun cancelPauseRoll() {
        // Returns when no pause-roll was ever scheduled; cancel() gives Unit, so the elvis fires
        // only on null.
        pauseRollJob?.cancel() ?: return
        pauseRollJob = null
        // Compared by identity: a current ad built by anything else is kept.
        if (currentAd === pauseRollAd) clearCurrentAd()
    }

    /** A new slot: the ad SDK built for its ads, its events going to the tracker and the host. */
    fun changeCurrentAd(adType: AdType, ads: List<AdObject>, slotLengthSec: Long?) {
        // The old slot is released before the new one is built.
        currentAd?.release()
        val sync = VtvAdSdkSync()
        val position = when (adType) {
            AdType.PREROLL -> Ad.Position.PREROLL
            AdType.MIDROLL -> Ad.Position.MIDROLL
            AdType.PAUSEROLL -> Ad.Position.PAUSEROLL
        }
        // Any quartile not listed preloads only after the current ad ends.
        val preloadPolicy = when (adPlayerSetting.adQuartile) {
            AdQuartile.FIRST -> VtvAdSdk.PreloadPolicy.FirstQuartile
            AdQuartile.MIDPOINT -> VtvAdSdk.PreloadPolicy.SecondQuartile
            AdQuartile.THIRD -> VtvAdSdk.PreloadPolicy.ThirdQuartile
            else -> VtvAdSdk.PreloadPolicy.AfterEnd
        }
        // The ad views come from the ad_views container inside playerContainer.
        sync.vtvAdSdk = VtvAdSdk.Builder(position, ads.map {
            when (it) {
                is AdObject.Modern -> Ad.Vast(it.adServerUrl)
                is AdObject.YandexInstream -> Ad.Yandex(it.yandexAdsNetworkPageId, it.yandexAdsNetworkCategory)
            }
        }, playerContainer.findViewById(R.id.ad_views))
            .setIsTvPlayer(isTvPlayer)
            .setAdProcessingListener(AdProcessingListenerImpl(adType, this, completionCallbacksListener))
            .setAdOverlayTrackingListener(AdOverlayTrackingListenerImpl(adType, this))
            .setAdsBlockListener(object : AdsBlockListener() {
                override fun onAdRequest(result: AdData) { launch { trackAdRequest(result, adType) } }
                override fun onAdRequestError(event: String, throwable: Throwable) = trackCreativeError(AdTrackingData(adType), throwable)
                override fun onAdsBlockStarted() {}
                // These two callbacks feed the sync object, which records the prepared and played
                // results of its slot.
                override fun onAdsBlockCompleted() = sync.onPlayed()
                override fun onAdPrepared(state: Boolean) = sync.onPrepared(state)
            })
            .setIsAdSkippable(adType != AdType.MIDROLL || adPlayerSetting.isMidrollSkippable)
            .setIsSoftwareRender(adUseSoftwareRender)
            .setIsUseMultiVast(adPlayerSetting.isUseMultiVast)
            .setPreloadPolicy(preloadPolicy)
            .setUserAgent(userAgent ?: "")
            .setMustaches(playerDataSource.mustacheParams)
            .setBrackets(playerDataSource.bracketParams)
            .setAllowedAdvertDomains(allowedAdvertDomains)
            .setUrlClickHandler(adPlayerSetting.onURLClick)
            .setAdConfirmation(AdConfirmationLambda)
            .apply { vastViewOverlayProducer?.let { setOverlayProducer(it) } }
            .apply { slotLengthSec?.let { setSlotLength(it) } }
            .apply { if (adType == AdType.MIDROLL) setTimeoutPerCreative(playerDataSource.adMidrollTimeout).setAdTimeoutSlotBehaviour(midRollTimeoutSlotBehaviour()) }
            .build()
        currentAd = sync
    }

    /** CUT: a creative longer than the slot's time left ends the slot; FILL: it plays in what is left, then the next one. */
    private fun midRollTimeoutSlotBehaviour() = when (adPlayerSetting.midrollSlotDurationBehaviour) {
        MidrollSlotDurationBehaviour.CUT -> VtvAdSdk.TimeoutSlotBehaviour.EndSlot
        MidrollSlotDurationBehaviour.FILL -> VtvAdSdk.TimeoutSlotBehaviour.NextLoad
    }

    fun mapAdDataToAdTrackingData(ad: AdData, adType: AdType) = AdTrackingData(
        adType, ad.vastLoadUrl, ad.vastCreativeUrl, ad.vastCreativeType, ad.vastCreativeId, ad.vastTrackingUrl, ad.vastTrackingCode
    )

    /**
     * A null ad yields tracking data whose fields are all null except the type.
     */
    suspend fun mapAdTrackingData(ad: VtvAdSdkSync?, adType: AdType) = AdTrackingData(
        adType, ad?.vtvAdSdk?.getVastURL(), ad?.vtvAdSdk?.getCreativeURL(), ad?.vtvAdSdk?.getCreativeMimetype(), ad?.vtvAdSdk?.getBannerId()
    )

    fun trackCreativeError(adTrackingData: AdTrackingData, error: Throwable) {
        valvoroStatisticTracker?.creativeError(adTrackingData, error)
    }

    /**
     * Matching ignores case: allowed ["RU"] lets "ru" through; empty allowed and forbidden ["US"]
     * block "us".
     */
    private fun isGeoBlocked(source: PlayerDataSource): Boolean =
        isCountryBlocked(source.geoInfo.country, source.geoBlockApiInfo.allowedCountries, source.geoBlockApiInfo.forbiddenCountries)

    private fun playMain(source: PlayerDataSource) {
        // Cleared before the callback so the restrictions loop and the panel's error handling see
        // main content at once.
        isInReplacement = false
        completionCallbacksListener.onReplacement(false, true)
        val sourceInfo = source.sourceInfo
        valvoroStatisticTracker?.setStreamInfo(sourceInfo.stream.url, sourceInfo.videoType.name)
        // The panel starts empty first, so the loading state the player reports next stays on screen.
        panelPresenter?.start(source.videoPlaybackPosition, source.isAutoPlaybackMainVideo && !isHidden, panelCallbacks)
        mVideoPlayer.prepare(sourceInfo.stream.url, sourceInfo.videoType, source.drmInfo, source.loadControlsProperties, VideoPlayer.ContentType.MAIN,
            source.teleportConfig.takeIf { sourceInfo.stream is Teleport })
        // Reapplied so the limits and the chosen quality cover the newly prepared media.
        applyQuality()
    }

    /** Plays a replacement (HLS when it is a playlist, a plain file otherwise); none shows the default message. */
    private fun playReplacement(url: String?) {
        // Set even without a URL, so the restrictions loop does not call this again every second.
        isInReplacement = true
        if (url.isNullOrEmpty()) {
            mVideoPlayer.setState(VideoPlayer.State.STOPPED, VideoPlayer.ContentType.REPLACEMENT)
            completionCallbacksListener.onReplacement(true, false)
            return
        }
        completionCallbacksListener.onReplacement(true, true)
        // Only the path counts: "live.m3u8?token=1" becomes HLS, while "clip.mp4" plays as a plain
        // file.
        val type = if (url.substringBefore('?').endsWith(".m3u8")) VideoType.HLS else VideoType.UNKNOWN
        panelPresenter?.start(ru.welsavia.channelone.tv1player.util.PlaybackPosition.emptyPlaybackPosition, !isHidden, panelCallbacks)
        // A replacement has no DRM and no load controls.
        mVideoPlayer.prepare(url, type, null, null, VideoPlayer.ContentType.REPLACEMENT)
    }

    private fun startRestrictionsLoop(source: PlayerDataSource) {
        // With no restrictions repository, only the start-time geo decision applies.
        val repository = source.restrictionsRepository ?: return
        restrictionsJob?.cancel()
        restrictionsJob = launch {
            var data: RestrictionData? = null
            // The offset of server time from local time: server 1000005000 against local
            // 1000000000 gives 5000, so windows are checked in server time. A missing server time
            // gives 0.
            var shift = 0L
            var nextFetch = 0L
            while (isActive) {
                val now = System.currentTimeMillis()
                if (now >= nextFetch) {
                    nextFetch = now + source.restrictionsApiInfo.restrictionsRefreshPeriod
                    // A failed fetch keeps the last data and offset.
                    withContext(Dispatchers.IO) { repository.restrictionsResult() }?.let { result ->
                        data = RestrictionDataMapper.mapApiResultToRestriction(result).also {
                            shift = if (it.currentServerTimestamp > 0) it.currentServerTimestamp - now else 0L
                        }
                    }
                }
                val restrictions = data?.restrictions
                // Nothing switches before the first successful fetch.
                if (restrictions != null) {
                    val allowed = isBroadcastingAllowed(restrictions, now + shift, source.geoInfo.country, source.geoInfo.geo)
                    // Switches only on a change of allowed state, so the same content is not
                    // prepared again each second.
                    if (!allowed && !isInReplacement) {
                        valvoroStatisticTracker?.blackoutStart()
                        playReplacement(source.restrictionsApiInfo.restrictionsReplacementUrl)
                    } else if (allowed && isInReplacement && !isGeoBlocked(source)) {
                        valvoroStatisticTracker?.blackoutEnd()
                        playMain(source)
                    }
                }
                delay(RESTRICTIONS_CHECK_PERIOD_MS)
            }
        }
    }

    fun trackFirstPlayOrAdIfNeed() {
        valvoroStatisticTracker?.trackFirstPlayOrAd()
    }

    /**
     * The interactive overlays: (re)started for the current programme's TVIS URL whenever the EPG
     * gives a new one, unless the config or the ad-injection schedule turns them off.
     */
    fun startTvisServiceIfNeed() {
        // Does nothing before start or when the config turns overlays off.
        if (!::playerDataSource.isInitialized || !playerDataSource.useTvisModule) return
        Loggi.d("TVIS", "tvis url: ${epgProvider?.getCurrentTvisUrl()}")
        // The old overlay goes before the new URL is checked, so a blank URL leaves none running.
        tvisSDK?.release()
        tvisSDK = null
        val url = epgProvider?.getCurrentTvisUrl()?.takeIf { it.isNotBlank() } ?: return
        launch {
            val schedule = withContext(Dispatchers.IO) { playerDataSource.advertInjectionsRepository?.schedule() }
            // Only an explicit false in the schedule turns overlays off; a missing schedule allows
            // them. If the EPG moved on during the fetch, this URL is dropped.
            if (schedule?.tvisAllowed == false || url != epgProvider?.getCurrentTvisUrl()) return@launch
            // Released again because another launch may have built an overlay while this one
            // waited.
            tvisSDK?.release()
            tvisSDK = TvisSDK.Builder().setContainer(tvisContainerView).setUrl(url)
                .apply {
                    // A config without tvis_display_at_max_gap_sec reads 0, which would drop every overlay: the SDK's default applies
                    playerDataSource.tvisDisplayAtMaxGapSec.takeIf { it > 0 }?.let { setDisplayAtMaxGapSec(it) }
                    valvoroStatisticTracker?.let { setEventsListener(it) }
                }
                .build().apply { start(System.currentTimeMillis()) }
        }
    }

    /**
     * Limits first, then the choice; Auto passes no selection, so the player adapts within the
     * limits.
     */
    private fun applyQuality() {
        val maxResolution = qualityRules.getMaxResolution()
        mVideoPlayer.setVideoLimits(qualityRules.getMaxBitrate(), maxResolution.width, maxResolution.height)
        mVideoPlayer.selectVideo(if (quality == Quality.Auto) null else qualityRules.select(quality, mVideoPlayer.availableVideoProperties))
    }

    override fun setDisplay(playerView: StyledPlayerView) = mVideoPlayer.setDisplay(playerView)

    /**
     * Each quality setter changes the rules and applies them at once to the current media.
     */
    override fun setMaxResolution(height: Int, width: Int) {
        qualityRules.setMaxResolution(height, width)
        applyQuality()
    }

    override fun setSelectedQuality(quality: Quality) {
        this.quality = quality
        applyQuality()
    }

    override fun setAutoCappingIsEnabled(isEnabled: Boolean) {
        qualityRules.setAutoCappingIsEnabled(isEnabled)
        applyQuality()
    }

    override fun setForceCappingBitrate(bitrateKbps: Int?) {
        qualityRules.setForceCappingBitrate(bitrateKbps)
        applyQuality()
    }

    override fun setAestheteCappingBitrate(bitrateKbps: Int?) {
        qualityRules.setAestheteCappingBitrate(bitrateKbps)
        applyQuality()
    }

    /**
     * Only affects autoplay the next time content is prepared; it does not pause anything.
     */
    override fun setHiddenState(isHidden: Boolean) {
        this.isHidden = isHidden
    }

    override fun hidePlayer(isPlayingInBackground: Boolean) {
        // Background playback, or a player that is not started, is left alone and not marked.
        if (isPlayingInBackground || mVideoPlayer.currentState != VideoPlayer.State.STARTED) return
        pausedByHiding = true
        mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
    }

    override fun resumeFromBackground(isPlayingInBackground: Boolean) {
        // Restarts only what hidePlayer paused, whatever the argument.
        if (!pausedByHiding) return
        pausedByHiding = false
        mVideoPlayer.setState(VideoPlayer.State.STARTED, mVideoPlayer.contentType)
    }

    override fun setIsInPictureInPicture(isInPictureInPicture: Boolean) {
        isPictureInPicture = isInPictureInPicture
    }

    /** Stops the running ad slots. */
    override fun stopAdIfNeed() {
        // The mid-roll loop stays cancelled; only a new startAfterEpgUpdate starts it again. The
        // current slot is stopped but stays current.
        adJob?.cancel()
        pauseRollJob?.cancel()
        currentAd?.vtvAdSdk?.stopAd()
    }

    /**
     * Resetting adIsPlaying makes state and contentType report the video player again.
     */
    override fun clearCurrentAd() {
        currentAd?.release()
        currentAd = null
        adIsPlaying = false
    }

    override fun setVastViewOverlayProducer(producer: () -> VastViewOverlay) {
        vastViewOverlayProducer = producer
    }

    override fun setAdEventsListener(adEventsListener: AdEventsListener) {
        this.adEventsListener = adEventsListener
    }

    override fun setBufferingPlayerListener(bufferingPlayerListener: BufferingPlayerListener) {
        this.bufferingPlayerListener = bufferingPlayerListener
    }

    override fun setOnFetchAvailableQualitiesListener(listener: VideoPlayer.OnFetchAvailableQualitiesListener?) {
        // A null listener becomes Empty, so forwarding stays unconditional.
        qualitiesListener = listener ?: VideoPlayer.OnFetchAvailableQualitiesListener.Empty
    }

    override fun setOnSubtitlesAvailableListener(listener: VideoPlayer.OnSubtitlesAvailableListener) {
        subtitlesListener = listener
        updateVideoListeners()
    }

    override fun setOnStateChangedListener(listener: VideoPlayer.OnStateChangedListener) {
        // No new registration is needed: playerStateListener reads this field on every call.
        stateChangedListener = listener
    }

    override fun setOnMetadataChangeListener(listener: VideoPlayer.OnMetadataChangeListener) {
        metadataListener = listener
        updateVideoListeners()
    }

    override fun onVideoResolutionChangedListener(listener: VideoPlayer.OnVideoResolutionChangedListener) {
        resolutionListener = listener
        updateVideoListeners()
    }

    override fun setOnChromeCastStateAvailableListener(listener: ValvoroTVPlayer.OnChromeCastStateChangedListener) {
        chromeCastStateListener = listener
    }

    override fun play() {
        // A pending pause-roll is cancelled so resuming does not start an ad.
        cancelPauseRoll()
        // A pause is closed in the tracker only if one was open.
        if (mVideoPlayer.currentState == VideoPlayer.State.PAUSED) valvoroStatisticTracker?.pauseEnd()
        mVideoPlayer.setState(VideoPlayer.State.STARTED, mVideoPlayer.contentType)
    }

    override fun pause() {
        // A pause is opened only from a started state, but the pause-roll delay restarts on every
        // call.
        if (mVideoPlayer.currentState == VideoPlayer.State.STARTED) valvoroStatisticTracker?.pauseStart()
        mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        schedulePauseRoll()
    }

    /** Stops everything this player runs and frees the video player. */
    override fun stop() {
        // Coroutines are cancelled first so no loop touches the objects released below; the video
        // player goes last.
        job.cancelChildren()
        tvisSDK?.release()
        tvisSDK = null
        clearCurrentAd()
        panelPresenter?.stop()
        panelPresenter = null
        // Both heartbeat stops are called.
        mHeartbeatTracker?.stopHeartbeat()
        mHeartbeatTracker?.stopHeartbeats()
        mVideoPlayer.release()
    }

    override fun setVolumeEnabled(isEnabled: Boolean) = mVideoPlayer.setVolumeEnabled(isEnabled)

    override fun disableSubtitles() = mVideoPlayer.disableSubtitles()

    companion object {
        // The restrictions are checked every second and the ad schedule twice a second; the
        // fetches themselves follow the sources' refresh periods.
        private const val RESTRICTIONS_CHECK_PERIOD_MS = 1000L
        private const val AD_SCHEDULE_CHECK_PERIOD_MS = 500L

        /** A country outside a non-empty allowed list, or in the forbidden list, may not watch. */
        @JvmStatic
        fun isCountryBlocked(country: String, allowedCountries: List<String>, forbiddenCountries: List<String>): Boolean =
            (allowedCountries.isNotEmpty() && allowedCountries.none { it.equals(country, true) }) ||
                forbiddenCountries.any { it.equals(country, true) }

        /**
         * Broadcasting is not allowed while a window [beginTs, endTs) with broadcasting_allowed
         * false covers the viewer: named in its forbidden lists (or the lists are empty) and not in
         * its allowed lists.
         */
        @JvmStatic
        fun isBroadcastingAllowed(restrictions: List<Restriction>, nowMs: Long, country: String, geo: String): Boolean =
            restrictions.none { r ->
                val active = nowMs >= r.beginTs && nowMs < r.endTs
                // A match in either allowed list exempts the viewer, ignoring case.
                val exempt = r.allowedCountries.any { it.equals(country, true) } || r.allowedGeo.any { it.equals(geo, true) }
                // Empty forbidden lists target every viewer.
                val targeted = (r.forbiddenCountries.isEmpty() && r.forbiddenGeo.isEmpty()) ||
                    r.forbiddenCountries.any { it.equals(country, true) } || r.forbiddenGeo.any { it.equals(geo, true) }
                // For a window from 1000 to 2000 at 1500 with broadcasting not allowed, empty
                // forbidden lists and allowed ["RU"]: "RU" is exempt and may watch, while "DE" is
                // blocked. At 2000 the window no longer applies.
                active && !r.broadcastingAllowed && targeted && !exempt
            }
    }
}
