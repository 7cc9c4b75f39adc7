/*
 * Plays a VAST video ad inside a FrameLayout. prepare stores the model and settings and builds a
 * PlayerItem and an overlay; beginCaching can pre-cache the video; play attaches the overlay and
 * starts playback on the main thread. PlayerItem listens to the PlayerLayerView and registers
 * time-point handlers for quartiles, skip, close and link availability. It turns player states and
 * overlay actions into tracking-URL hits, multicast listener callbacks and state-flow changes.
 * Overlay buttons reach the PlayerItem through the VastViewOverlayListener methods. prepare must
 * run before play, because play uses the PlayerItem and overlay that prepare creates.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.VisibleForTesting

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.PlayerLayerView
import ru.valvoro.ctc_android_adsdk.PlayerLayerViewDelegate
import ru.valvoro.ctc_android_adsdk.PlayerState
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewGoToContext
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlayListener
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.AdViewState
import ru.valvoro.models.ErrorTracking
import ru.valvoro.models.Extension
import ru.valvoro.models.TrackingEvent.EventType
import ru.valvoro.models.VastVideoModel
import ru.valvoro.models.VideoClick.ClickType

import tv.valvoro.ads.entries.AdData

/**
 * Видео плеер для рекламы по протоколу ВАСТ
 *
 */
class VASTVideoView constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), VastViewOverlayListener, AdView, CoroutineScope {

    /**
     * Starts as Playing. Every end path (close, skip, error and success) sets it to Stopped, and
     * onKeyDown publishes key presses as KeyClicked.
     */
    private val _state = MutableStateFlow<AdViewState>(AdViewState.Playing)

    /**
     * Parent of every coroutine launched from this view. As a supervisor, it does not cancel the
     * other hits when one child fails, and release cancels it to end them all.
     */
    private val job = SupervisorJob()

    /**
     * Coroutines run on Default unless a launch names another dispatcher; overlay updates pass
     * Dispatchers.Main explicitly.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job

    override val state = _state.asStateFlow()

    override var multicast = MulticastDelegate()

    /**
     * Passed to hitUrl for every tracking hit. When a hit reports success false, it sends the URL
     * and code, wrapped in AdData built from the current model, to
     * vastProcessingListener.onTrackingFailed.
     */
    val onTrackingFailed: (Boolean, String, Int) -> Unit

    /**
     * Lazy, so the async starts only on first access from beginCaching; later calls await the same
     * Deferred, and the caching body runs at most once.
     */
    private val cachingDeferred: Deferred<*> by lazy {
        async(Dispatchers.IO) { cachingDeferredBody(this) }
    }

    /**
     * Shared with player.prepareCacheUrl so playback can use what was pre-cached; release disposes
     * it.
     */
    private val preLoadingService = VideoPreLoadingService(context)

    private var model: VastVideoModel? = null

    private var playerItem: PlayerItem? = null

    private var settings: VastSettings? = null

    private var vastViewOverlay: VastViewOverlay? = null

    /**
     * creativeDuration times 1000, truncated to Int and set in prepare; for example, 15.5 gives
     * 15500.
     */
    private var duration: Int = 0

    private val player_layer: PlayerLayerView

    /**
     * Publishes the key event to the state flow before default handling; the return value comes
     * from super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        _state.value = AdViewState.KeyClicked(keyCode, event)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * player_layer must be found here, before any PlayerItem exists, because PlayerItem reads it
     * when it is constructed.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_vast_v, this, true)
        player_layer = findViewById(R.id.player_layer)
        onTrackingFailed = { success, url, code ->
            if (!success) {
                settings?.vastProcessingListener?.onTrackingFailed(
                    makeAdData(url, code)
                )
            }
        }
    }

    /**
     * Класс для взаимодействия плеера с погровым контролом
     *
     * @property player
     * @property interactive
     * @property canSkip
     * @property canClose
     * @property canGoTo
     * @property canGoToByLabel
     * @property isPlaying
     * @property isLoading
     * @property isActive
     * @property lastAdId
     * @constructor
     */
    inner class PlayerItem : PlayerLayerViewDelegate {

        private val player = player_layer
        /**
         * Mirrored into the view's isClickable by setInteractive.
         */
        private var interactive = false
        private var canSkip = false
        private var canClose = false
        /**
         * Set from the IsClickable extension; it gates every goto, while canGoToByLabel
         * additionally gates the Label context.
         */
        private var canGoTo = false
        private var canGoToByLabel = false
        private var isPlaying = false
        private var isLoading = true
        private var isActive = false
        /**
         * Ad id for which start tracking has already fired, so a repeated ReadyToPlay for the same
         * ad does not send impressions again.
         */
        private var lastAdId: String? = null

        /**
         * Makes the new item the player's listener as soon as it is constructed.
         */
        init {
            setActive(true)
        }

        /**
         * Устанавливает доступность кнопки закрыть рекламу
         *
         * @param state
         */
        private fun setCanClose(state: Boolean) {
            // The flag changes on the calling thread; the overlay is touched only on the main
            // dispatcher.
            canClose = state
            launch(Dispatchers.Main) { canCloseOverlay(state) }
        }

        /**
         * Устанавливает доступность кнопки пропустить рекламу
         *
         * @param state
         */
        private fun setCanSkip(state: Boolean) {
            canSkip = state
            launch(Dispatchers.Main) { canSkipOverlay(state) }
        }

        /**
         * Устанавливает доступность клика на кнопку Линк
         *
         * @param state
         */
        private fun setCanGoToByLabel(state: Boolean) {
            // A TV player never gets label clicks: state true with isTvPlayer true gives false.
            // With no settings, the player is treated as not TV.
            val result = state && !(settings?.isTvPlayer ?: false)
            canGoToByLabel = result
            launch(Dispatchers.Main) { notifyCanGoTo(result) }
        }

        /**
         * Управляет статусом загрузки
         *
         * @param state
         */
        private fun setLoading(state: Boolean) {
            isLoading = state
            launch(Dispatchers.Main) { notifyLoading(state) }
        }

        /**
         * Управляет статусом интерактивности
         *
         * @param state
         */
        private fun setInteractive(state: Boolean) {
            // Unlike the setters above, this runs on the calling thread; isClickable here is the
            // outer VASTVideoView's property.
            interactive = state
            isClickable = state
            vastViewOverlay?.isInteractive(state)
        }

        /**
         * Метод для установки плеера как активного
         * При неактивном плеере получение событий от него
         * игнорируется
         *
         * @param active
         */
        fun setActive(active: Boolean) {
            // While inactive, the listener is detached and the player paused, so player events no
            // longer reach this item.
            isActive = active
            if (active) {
                player.listener = this
            } else {
                player.listener = null
                player.pause()
            }
        }

        override fun playerIsPlaying(player: PlayerLayerView, isPlaying: Boolean) {
            this.isPlaying = isPlaying
        }

        override fun playerPlayTimeDidChange(player: PlayerLayerView, current: Double, total: Double) {
        }

        /**
         * Maps player states to tracking, loading, interaction and end handling.
         */
        override fun playerStateDidChanged(player: PlayerLayerView, state: PlayerState) {
            when (state) {
                PlayerState.ReadyToPlay -> {
                    // Without a model, ReadyToPlay does nothing.
                    val theModel = model ?: return
                    // Only the first ReadyToPlay for an ad id sends impressions, start and
                    // creativeView. A later ReadyToPlay for the same ad only re-enables
                    // interaction and calls onAdStart again.
                    if (lastAdId != theModel.adId) {
                        lastAdId = theModel.adId
                        // CustomTracking URIs, then parsed impression URLs. Each hit runs in its
                        // own coroutine, so the order of arrival is not guaranteed.
                        listOf<Uri>()
                            .plus(theModel.extensions.filterIsInstance<Extension.CustomTracking>().mapNotNull { x -> x.value })
                            .plus(theModel.impression.map { Uri.parse(it) })
                            .forEach { url -> launch { this@VASTVideoView.hitUrlForUri(url) } }

                        track(EventType.start)
                        track(EventType.creativeView)
                    }

                    setInteractive(true)
                    multicast { it.onAdStart(this@VASTVideoView) }
                }
                // The loading indicator shows only if the player reports that it is playing while
                // buffering.
                PlayerState.Buffering -> setLoading(player.isPlaying)
                PlayerState.BufferFinished -> setLoading(false)
                PlayerState.PlayedToTheEnd -> success()
                PlayerState.Error -> error()
                else -> {}
            }
        }

        @VisibleForTesting
        fun resume() {
            // Tracks resume, then resumes playback.
            track(EventType.resume)
            player.play()
        }

        @VisibleForTesting
        fun pause() {
            track(EventType.pause)
            player.pause()
        }

        @VisibleForTesting
        fun goto(context: VastViewGoToContext) {
            // Both gates must pass for the Label context; any other context needs only canGoTo.
            // Then confirmation is requested.
            if (!canGoTo) {
                return
            }
            if (context == VastViewGoToContext.Label && !canGoToByLabel) {
                return
            }
            showDialog(context)
        }

        @VisibleForTesting
        fun close() {
            // Tracks close before the player is released; the Stopped state is set in a coroutine.
            track(EventType.close)
            reset()
            launch { this@VASTVideoView.stopAfterClose() }
        }

        @VisibleForTesting
        fun skip() {
            // Sends skip tracking plus every SkipAd extension URL, releases the player, tells
            // listeners the ad finished, then sets Stopped.
            track(EventType.skip)
            model?.extensions
                ?.filterIsInstance<Extension.SkipAd>()
                ?.forEach {
                    val url = it.value
                    if (url != null)
                        launch { this@VASTVideoView.hitUrlForUri(url) }
                }
            reset()
            multicast { it.onAdFinished(this@VASTVideoView) }
            launch { this@VASTVideoView.skipStopped() }
        }

        @VisibleForTesting
        fun reset() {
            // Releases the player but keeps lastAdId and the registered point handlers.
            player.pause()
            player.releasePlayer()
            isPlaying = false
        }

        @VisibleForTesting
        fun error() {
            // Error tracking runs on the IO dispatcher; the error event and the callback do not
            // wait for it, and the release that follows the error does not cancel it.
            GlobalScope.launch(Dispatchers.IO) { this@VASTVideoView.reportMediaError() }
            // Stopped is set, listeners hear onAdError, then the player is released.
            launch { this@VASTVideoView.stopAfterError() }
            multicast { it.onAdError(this@VASTVideoView) }
            reset()
        }

        /**
         * Hits every tracking event of the given type, each in its own coroutine; with no model,
         * nothing is sent.
         */
        private fun track(type: EventType) {
            model?.trackingEvents
                ?.filter { it.type == type }
                ?.map { Uri.parse(it.trackUrl) }
                ?.forEach { url -> launch { this@VASTVideoView.hitUrlForUri(url) } }
        }

        /**
         * Функция запуска показа рекламы
         *
         * @return Job
         */
        fun play() = launch(Dispatchers.Main) {
            playAd()
        }

        /**
         * Any exception from preparation or from starting playback is reported as onAdError; the
         * state flow is left unchanged.
         */
        private fun playAd() {
            try {
                preparePlayerForNewAd()
                player.play()
            } catch (e: Exception) {
                multicast { it.onAdError(this@VASTVideoView) }
            }
        }

        /**
         * Функция открытие интерактивной рекламы
         *
         * @param context
         */
        private fun openAd(context: VastViewGoToContext) {
            // The Label context also hits every AddClick extension URL.
            if (context == VastViewGoToContext.Label) {
                model?.extensions?.let {
                    it.filterIsInstance<Extension.AddClick>()
                        .forEach { click ->
                            launch { this@VASTVideoView.openClick(click) }
                        }
                }
            }
            // Every click URL except click-through is hit without opening anything.
            model?.videoClicks
                ?.filter { it.type != ClickType.through }
                ?.mapNotNull { it.clickUrl }
                ?.forEach { url ->
                    launch { this@VASTVideoView.hitUrlForUri(url) }
                }

            // With no click-through URL, the method ends after the hits, without pausing or
            // closing.
            val clickUrl = model?.videoClicks
                ?.find { it.type == ClickType.through }
                ?.clickUrl ?: return
            // A settings handler, if present, replaces the system intent.
            val action = settings?.showUrlHandler
            if (action != null) {
                action(clickUrl.toString())
            } else {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = clickUrl
                // If no activity can handle the URL, the method returns without pausing or
                // closing.
                intent.resolveActivity(this@VASTVideoView.context.packageManager) ?: return
                this@VASTVideoView.context.startActivity(intent)
            }
            // The first CloseAct extension decides: true finishes and closes the ad; false or
            // absent pauses it.
            val needCloseAct =
                (model?.extensions?.filterIsInstance<Extension.CloseAct>()?.firstOrNull()?.value ?: false)
            if (needCloseAct) {
                multicast { it.onAdFinished(this@VASTVideoView) }
                close()
            } else pause()
        }

        /**
         * Обновляет данные для нового рекламного ролика
         *
         */
        private fun preparePlayerForNewAd() {
            // With no model, the method returns, and playAd still calls player.play.
            val theModel = model ?: return
            // Resets the counter to zero for the new creative.
            updateCounter(0.0, theModel.creativeDuration)
            player.pause()

            setActive(true)

            setCanSkip(false)
            setCanClose(false)
            setLoading(true)
            setInteractive(false)

            // The label link is enabled at once only when the ad is clickable and has no
            // StartTime. A StartTime defers it through a Once at that time, added below.
            val isClickable =
                (theModel.extensions.filterIsInstance<Extension.IsClickable>().firstOrNull()?.value ?: false)
            canGoTo = isClickable
            setCanGoToByLabel(isClickable && theModel.extensions.none { it is Extension.StartTime })

            // Default title; an AdTitle extension below overrides it.
            vastViewOverlay?.adTitleText(resources.getText(R.string.default_ad_title).toString())

            // Quartile points fall at 25, 50 and 75 percent of creativeDuration; for example, 20
            // gives 5, 10 and 15. EveryTick keeps the counter current.
            player.pointsHandlers.addAll(
                arrayListOf<TrackAction>(
                    Once(theModel.creativeDuration * 0.25) {
                        // Tracking goes before listeners hear of the quartile.
                        track(EventType.firstQuartile)
                        multicast { it.onAdFirstQuartile(this@VASTVideoView) }
                    },
                    Once(theModel.creativeDuration * 0.5) {
                        track(EventType.midpoint)
                        multicast { it.onAdMidpoint(this@VASTVideoView) }
                    },
                    Once(theModel.creativeDuration * 0.75) {
                        track(EventType.thirdQuartile)
                        multicast { it.onAdThirdQuartile(this@VASTVideoView) }
                    },
                    EveryTick { time -> updateCounter(time, theModel.creativeDuration) }
                )
            )
            // skipOffset and any SkipTime extension each add a point that enables skip; the first
            // to fire enables it.
            theModel.skipOffset?.let { player.pointsHandlers.add(Once(it) { setCanSkip(true) }) }

            // Applies every extension that affects the overlay or adds a time point.
            theModel.extensions.forEach {
                when (it) {
                    is Extension.LinkTxt -> vastViewOverlay?.adLinkText(it.value)
                    is Extension.AdTitle -> vastViewOverlay?.adTitleText(it.makeAdTitle())
                    is Extension.AdTune -> vastViewOverlay?.setTuneMenu(it.show, it.token, it.advertiserInfo)
                    is Extension.FiveSecondPoint -> player.pointsHandlers.add(
                        Once(5.0) {
                            // The hit runs asynchronously, so the handler returns before it finishes.
                            launch { this@VASTVideoView.hitUrlForUri(it.value) }
                        }
                    )
                    is Extension.SkipTime -> player.pointsHandlers.add(Once(it.value) { setCanSkip(true) })
                    is Extension.SkipTime2 -> player.pointsHandlers.add(Once(it.value) { setCanClose(true) })
                    is Extension.StartTime -> if (canGoTo) player.pointsHandlers.add(
                        Once(it.value) { setCanGoToByLabel(true) }
                    )
                    else -> {}
                }
            }

            player.listener = this
            // Software rendering defaults to false when settings are absent.
            player.prepareCacheUrl(theModel.videoUrl, settings?.isSoftwareRender ?: false, preLoadingService)
            // Playback starts from the beginning.
            player.seek(0.0)
        }

        /**
         * Функция перехода на страницу рекламодателя
         *
         * @param context
         */
        private fun showDialog(context: VastViewGoToContext) {
            // openAd runs only if a confirmation callback exists and reports true. Without
            // settings or a callback, nothing happens.
            settings?.adShowConfirmation?.invoke { confirmed -> if (confirmed) openAd(context) }
        }

        /**
         * Функция завершения показа рекламного ролика
         *
         */
        private fun success() {
            // Tracks complete; Stopped and onAdFinished follow in a coroutine, and the player is
            // released.
            track(EventType.complete)
            launch { this@VASTVideoView.successStopped() }
            reset()
        }
    }

    /**
     * Needs the model set by prepare; otherwise it does nothing.
     */
    private suspend fun cachingDeferredBody(scope: CoroutineScope) {
        val inlineModel = model ?: return
        preLoadingService.preCacheVideo(
            videoUrl = inlineModel.videoUrl,
            onFailure = { error ->
                scope.launch(Dispatchers.IO) {
                    // A failed pre-cache sends MediaFileNotFoundError to the model's error URLs on
                    // IO.
                    trackError(
                        ErrorTracking.MediaFileNotFoundError(),
                        inlineModel.errors
                    )
                }
                error?.printStackTrace()
            },
            onSuccess = {
                settings?.vastProcessingListener?.onCreativeLoaded(makeAdData())
            },
        )
    }

    /**
     * Shown only when value is true and isAdSkippable is not false; missing settings count as
     * skippable. For example, value true with isAdSkippable false gives false.
     */
    private fun canCloseOverlay(value: Boolean) =
        vastViewOverlay?.canClose(settings?.isAdSkippable() != false && value)

    private fun canSkipOverlay(value: Boolean) =
        vastViewOverlay?.canSkip(settings?.isAdSkippable() != false && value)

    private fun notifyCanGoTo(value: Boolean) =
        vastViewOverlay?.canGoto(value)

    /**
     * Buffering is reported to both the tracking listener and the overlay.
     */
    private fun notifyLoading(value: Boolean) {
        settings?.vastTrackingListener?.onBuffering(value)
        vastViewOverlay?.isLoading(value)
    }

    /**
     * Suspends for one hit; failures are reported through onTrackingFailed.
     */
    private suspend fun hitUrlForUri(uri: Uri) = hitUrl(uri, settings, onTrackingFailed)

    private suspend fun openClick(click: Extension.AddClick) = hitUrlForUri(click.value)

    /**
     * Sends MediaFilePlayingError to the model's error URLs, if there are any.
     */
    private suspend fun reportMediaError() {
        trackError(ErrorTracking.MediaFilePlayingError(), model?.errors)
    }

    private fun stopAfterClose() {
        _state.value = AdViewState.Stopped
    }

    /**
     * Used by skip after it has already notified listeners.
     */
    private fun skipStopped() {
        // Only sets the state to Stopped; listeners have been told by skip.
        _state.value = AdViewState.Stopped
    }

    private fun stopAfterError() {
        _state.value = AdViewState.Stopped
    }

    /**
     * Of the stop methods, only the success path calls onAdFinished here.
     */
    private fun successStopped() {
        _state.value = AdViewState.Stopped
        multicast { it.onAdFinished(this) }
    }

    /**
     * Fields come from the current model and settings. The creative id is the first BannerId;
     * trackUrl and code are set only for tracking failures.
     */
    private fun makeAdData(trackUrl: String? = null, code: Int? = null) = AdData(
        adId = model?.adId,
        vastLoadUrl = model?.vastUrl,
        sessionId = settings?.sessionId,
        vastCreativeUrl = model?.videoUrl,
        vastCreativeType = model?.contentType,
        vastCreativeId = model?.extensions
            ?.filterIsInstance<Extension.BannerId>()
            ?.firstOrNull()
            ?.bannerId,
        vastTrackingUrl = trackUrl,
        vastTrackingCode = code
    )

    /**
     * Each overlay callback first notifies vastTrackingListener and then forwards to playerItem.
     * Before prepare, playerItem is null, so only the listener hears it.
     */
    override fun onSkip() {
        settings?.vastTrackingListener?.onSkip()
        playerItem?.skip()
    }

    override fun onClose() {
        settings?.vastTrackingListener?.onClose()
        playerItem?.close()
    }

    override fun onGoto(context: VastViewGoToContext) {
        settings?.vastTrackingListener?.onGoTo()
        playerItem?.goto(context)
    }

    override fun onPlay() {
        settings?.vastTrackingListener?.onPlay()
        // Tracks resume and plays; the overlay is then marked as playing.
        playerItem?.resume()
        vastViewOverlay?.isPlaying(true)
    }

    /**
     * Releases the player, detaches the overlay, disposes the cache service, and cancels every
     * coroutine. Later launches in this scope will not run.
     */
    override fun release() {
        playerItem?.reset()
        (vastViewOverlay?.view?.parent as ViewGroup?)?.removeView(vastViewOverlay?.view)
        preLoadingService.dispose()
        coroutineContext.cancelChildren()
        coroutineContext.cancel()
    }

    /**
     * Behaves like the skip button, including skip tracking and onAdFinished.
     */
    override suspend fun stopAd() {
        playerItem?.skip()
    }

    /**
     * The cast throws if the model is not a VastVideoModel, null included. The overlay comes from
     * the settings producer or defaults to AdSDKVastViewOverlay, and this view listens to its
     * actions.
     */
    override suspend fun prepare(theModel: Any?, theSettings: AdSettings?) {
        model = theModel as VastVideoModel
        duration = (theModel.creativeDuration * 1000).toInt()
        playerItem = PlayerItem()
        settings = theSettings as? VastSettings
        vastViewOverlay = settings?.vastViewOverlayProducer?.invoke() ?: AdSDKVastViewOverlay(context)
        vastViewOverlay?.setActionListener(this)
    }

    override suspend fun getAdDuration() = duration

    /**
     * Runs on IO and awaits the lazy Deferred; only the first call creates it.
     */
    override fun beginCaching() {
        launch(Dispatchers.IO) { cachingDeferred.await() }
    }

    override suspend fun getAllViews(): List<AdView> {
        return listOf(this)
    }

    /**
     * Detaches the overlay from any parent, then adds it on top. The join waits until playback has
     * been started, not until the ad ends.
     */
    override suspend fun play(adMsecLeft: Long) {
        (vastViewOverlay?.view?.parent as ViewGroup?)?.removeView(vastViewOverlay?.view)
        this@VASTVideoView.addView(vastViewOverlay?.view)
        playerItem?.play()?.join()
    }

    override suspend fun getVastURL() = model?.vastUrl

    override suspend fun getCreativeURL() = model?.videoUrl

    override suspend fun getCreativeMimetype() = model?.contentType

    /**
     * First BannerId extension, or null.
     */
    override suspend fun getCreativeBannerId() = model?.extensions?.filterIsInstance<Extension.BannerId>()
        ?.firstOrNull()?.bannerId

    /**
     * Losing window focus pauses the player without a pause tracking event; onPlay resumes it.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (!hasWindowFocus) {
            player_layer.pause()
            vastViewOverlay?.isPlaying(false)
        }
    }

    /**
     * Обновляет данные и обратную связь оверлея
     *
     * @param time: Время текущее на момент вызова
     * @param durationValue: Общее время ролика
     */
    private fun updateCounter(time: Double, durationValue: Double) {
        // Runs on Main. The listener gets time truncated to Int, so 4.8 gives 4.
        launch(Dispatchers.Main) {
            settings?.vastTrackingListener?.onTimeUpdate(time.toInt())
            vastViewOverlay?.updateCounter(time, durationValue)
        }
    }

    /**
     * A null list sends nothing.
     */
    private suspend fun trackError(error: ErrorTracking, list: List<String>?) {
        if (list == null) return
        NetworkManager.error(error, list, settings?.httpClientSettings)
    }

}
