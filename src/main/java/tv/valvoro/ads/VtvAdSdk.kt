/*
 * Builds an ad slot from a list of ads and plays it inside a host ViewGroup. A Builder gathers the
 * options, and the init block turns them into a shared ComplexSettings and an AdQueue of AdViewer
 * objects, one per ad, in list order. Playback first runs a one-time preparation pass on IO that
 * drops blocks with no playable content. It then plays the queue head by head on Main while a time
 * budget counts down. Each creative's view listener decides, by PreloadPolicy, when to start
 * caching the next view or next block. All work runs in one scope, which release cancels.
 */
package tv.valvoro.ads

import android.view.ViewGroup
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.valvoro.ctc_android_adsdk.AdShowConfirmation
import ru.valvoro.ctc_android_adsdk.AdViewer
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.SlotLengthInterface
import ru.valvoro.models.HttpClientSettings
import tv.valvoro.ads.entries.Ad
import tv.valvoro.ads.entries.CreativeQuality
import tv.valvoro.ads.listeners.AdOverlayTrackingListener
import tv.valvoro.ads.listeners.AdProcessingListener
import tv.valvoro.ads.listeners.AdViewListener
import tv.valvoro.ads.listeners.AdsBlockListener
import tv.valvoro.ads.utils.measureAdLoadingTime

/**
 * Only Builder.build creates instances, so the defaults every option takes come from the Builder
 * fields.
 */
class VtvAdSdk private constructor(
    private val adPosition: Ad.Position,
    private val ads: List<Ad>,
    private val viewGroup: ViewGroup,
    private val creativeQuality: CreativeQuality,
    private val adProcessingListener: AdProcessingListener?,
    private val adsBlockListener: AdsBlockListener?,
    private val adOverlayTrackingListener: AdOverlayTrackingListener?,
    private val isTvPlayer: Boolean,
    private val isMidrollSkippable: Boolean,
    private val isSoftwareRender: Boolean,
    private val isUseMultiVast: Boolean,
    internal val preloadPolicy: PreloadPolicy,
    internal val timeoutSlotBehaviour: TimeoutSlotBehaviour,
    internal val timeoutPerCreativeMsec: Long?,
    private val slotLengthSec: Long?,
    private val userAgent: String,
    private val mustaches: Map<String, String>,
    private val brackets: Map<String, String>,
    private val allowedAdvertDomains: List<String>,
    private val vastViewOverlayProducer: (() -> VastViewOverlay)?,
    private val onURLClick: (String) -> Unit,
    private val adConfirmation: AdShowConfirmation?,
) {

    /**
     * SupervisorJob keeps one failed child coroutine, such as a preload, from cancelling the scope
     * and the other launches; Main is the default dispatcher, and IO work switches explicitly.
     */
    internal val coroutineScope: CoroutineScope = object : CoroutineScope {
        override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()
    }

    internal val adSettings: ComplexSettings
    internal val adQueue: AdQueue

    /**
     * The Deferred is created on first access and then shared, so prepareAd() and playAd both
     * await the same single scan. Being lazy also keeps it from reading adQueue, which is only
     * assigned in init, before the queue exists.
     */
    private val prepareAd by lazy {
        coroutineScope.async(Dispatchers.IO) {
            // Each pass prepares the head; a block that is still empty (or absent) is dropped and
            // the next one is tried, so the loop ends at the first non-empty block or with an
            // empty queue.
            while (!adQueue.isEmpty()) {
                // Некоторые рекламные блоки могут не содержать вукл юрлов, тогда предлагаем запустить следующий
                adQueue.currentAd?.prepareAd()
                if (adQueue.currentAd?.isEmpty() == false) {
                    // Рекламный блок имеет вукл юрлы, пробуем запустить
                    break
                } else {
                    adQueue.iterate()
                }
            }

            // Only the first view of the surviving block is cached here; later views and blocks
            // are cached through preloadNextCreative as playback reaches them.
            adQueue.currentAd?.getAllViews()?.firstOrNull()?.beginCaching()

            onAdPrepared()
        }
    }

    /**
     * Passed to every block that plays or is preloaded, so these callbacks drive preloading for
     * the whole slot.
     */
    internal val adViewListener = object : AdViewListener() {
        override fun onAdStart(view: AdView) {
        }

        override fun onAdFirstQuartile(view: AdView) {
            // Each quartile callback preloads only under its matching policy; under the default
            // AfterEnd none of them does, and preloading waits for finish, timeout or error.
            if (preloadPolicy != PreloadPolicy.FirstQuartile) {
                return
            }
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }

        override fun onAdMidpoint(view: AdView) {
            if (preloadPolicy != PreloadPolicy.SecondQuartile) {
                return
            }
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }

        override fun onAdThirdQuartile(view: AdView) {
            if (preloadPolicy != PreloadPolicy.ThirdQuartile) {
                return
            }
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }

        // Timeout, error and finish preload under every policy, so the next creative is still
        // cached when a view ends early or never reaches the chosen quartile.
        override fun onAdTimeout(view: AdView) {
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }

        override fun onAdError(view: AdView) {
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }

        override fun onAdFinished(view: AdView) {
            coroutineScope.launch {
                preloadNextCreative(view)
            }
        }
    }

    /**
     * Reports true only when a current block exists and is non-empty; an empty queue reports
     * false. A throwing listener is printed and swallowed so preparation still completes.
     */
    internal suspend fun onAdPrepared() {
        try {
            adSettings.adsBlockListener?.onAdPrepared(
                adQueue.currentAd?.isEmpty() == false
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts or joins the shared preparation without playing; playAd awaits the same Deferred, so
     * calling this first only moves the work earlier.
     */
    fun prepareAd() {
        coroutineScope.launch(Dispatchers.IO) {
            prepareAd.await()
        }
    }

    /**
     * These getters read whatever block is at the head now, so they return null once the queue is
     * empty and change as playback advances.
     */
    suspend fun getVastURL(): String? {
        return adQueue.currentAd?.getVastURL()
    }

    suspend fun getCreativeURL(): String? {
        return adQueue.currentAd?.getCreativeURL()
    }

    suspend fun getCreativeMimetype(): String? {
        return adQueue.currentAd?.getCreativeMimetype()
    }

    suspend fun getBannerId(): String? {
        return adQueue.currentAd?.getBannerId()
    }

    /**
     * Chooses what to cache after the given view: the next view in the same block, or else the
     * first view of the following block.
     */
    internal suspend fun preloadNextCreative(view: AdView?) {
        try {
            val curAd = adQueue.currentAd ?: return
            val allViews = curAd.getAllViews() ?: return
            val currentViewIndex = allViews.indexOf(view)
            // Example: with three views and the callback from index 1, index 2 is cached; from
            // index 2, or from a view not in the list (-1), control moves to the next block.
            if (currentViewIndex != -1 && currentViewIndex != allViews.size - 1) {
                allViews.getOrNull(currentViewIndex + 1)?.beginCaching()
            } else {
                // The next block gets the listener and is prepared here, so its own quartile
                // callbacks can chain preloading further once it plays.
                val nextAd = adQueue.nextAd ?: return
                nextAd.adViewListeners = adViewListener
                nextAd.prepareAd()
                nextAd.getAllViews()?.firstOrNull()?.beginCaching()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays the whole queue on Main after preparation, spending adTimeLeftMsec across blocks.
     * onAdsBlockStarted fires only if preparation succeeds, while onAdsBlockCompleted fires in
     * every case.
     */
    fun playAd(adTimeLeftMsec: Long?) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                prepareAd.await()
                adsBlockListener?.onAdsBlockStarted()
                // A null budget becomes Long.MAX_VALUE, so the remaining-time checks below never
                // end the slot.
                var adTimeLeft = adTimeLeftMsec ?: Long.MAX_VALUE
                while (!adQueue.isEmpty()) {
                    // The value measureAdLoadingTime returns for each pass is subtracted from the
                    // budget. Example: a 30000 ms budget and a 32000 ms pass leave -2000, and the
                    // next pass clears the queue.
                    val elapsedMsec = measureAdLoadingTime {
                        // Reattached on every pass because blocks built in init start without this
                        // listener and may not have been preloaded.
                        adQueue.currentAd?.adViewListeners = adViewListener

                        // время на рекламу закончилось, поэтому прекращаем крутить слот с рекламой
                        if (adTimeLeft < 0) {
                            // Only a negative budget stops the slot; at exactly zero the next
                            // block still starts. After clear, the iterate below does nothing and
                            // the loop ends.
                            adQueue.clear()
                            return@measureAdLoadingTime
                        }

                        when (timeoutSlotBehaviour) {
                            TimeoutSlotBehaviour.NextLoad -> {

                                // A null per-creative timeout means no limit. On timeout the block
                                // is cancelled and its views removed, then the loop moves to the
                                // next block.
                                withTimeoutOrNull(timeoutPerCreativeMsec ?: Long.MAX_VALUE) {
                                    adQueue.currentAd?.prepareAd()
                                    adQueue.currentAd?.playAd(adTimeLeft)
                                } ?: withContext(Dispatchers.Main) {
                                    adSettings.inlineView.invoke().removeAllViews()
                                }
                            }

                            TimeoutSlotBehaviour.EndSlot -> {

                                withTimeoutOrNull(timeoutPerCreativeMsec ?: Long.MAX_VALUE) {
                                    adQueue.currentAd?.prepareAd()
                                    // The duration value is compared with adTimeLeft as it stands;
                                    // a missing head or duration counts as 0 and never stops the
                                    // slot.
                                    val adDuration = adQueue.currentAd?.getAdDuration()?.toInt() ?: 0

                                    // не запускаем рекламу, так как закончилось время на рекламу
                                    if (adDuration > adTimeLeft) {
                                        adQueue.clear()
                                        // This label returns Unit, which is non-null, so the
                                        // view-clearing branch below does not run for a skipped
                                        // block.
                                        return@withTimeoutOrNull
                                    }

                                    adQueue.currentAd?.playAd(adTimeLeft)
                                } ?: withContext(Dispatchers.Main) {
                                    adSettings.inlineView.invoke().removeAllViews()
                                }
                            }
                        }

                        // переходим к следующей реклаиме в очереди
                        adQueue.iterate()
                    }

                    // вычитаем из общего времени, отведенного на показ рекламы, время затраченное на преединий цикл показа
                    adTimeLeft -= elapsedMsec
                }
            } catch (e: Exception) {
                // Failures, including one from the awaited preparation, are only printed; the
                // finally block still reports completion to the listener.
                e.printStackTrace()
            } finally {
                adsBlockListener?.onAdsBlockCompleted()
            }
        }
    }

    /**
     * Iterates the queue's copy, so a concurrent iterate or clear on another thread cannot disturb
     * the loop.
     */
    fun stopAd() {
        coroutineScope.launch(Dispatchers.Main) {
            adQueue.all.forEach {
                it.stopAd()
            }
        }
    }

    /**
     * Clearing the queue first stops the playAd loop from starting another block before the views
     * are removed and the scope ends.
     */
    fun release() {
        coroutineScope.launch(Dispatchers.Main) {
            adQueue.clear()
            adSettings.inlineView.invoke().removeAllViews()
            // After cancellation, every later launch from this object's methods starts in a
            // cancelled scope, so its body does not run.
            coroutineScope.cancel()
        }
    }

    /**
     * The head of the list is the block being played and the second element is the one preloaded
     * next; advancing only ever removes the head. Preparation scans it on IO while stopAd and
     * release run on Main, so every access holds the queue's lock and all gives a copy.
     */
    internal class AdQueue(private val adViews: LinkedList<AdViewer>) {
        val all: List<AdViewer> @Synchronized get() = adViews.toList()
        val currentAd: AdViewer? @Synchronized get() = adViews.firstOrNull()
        val nextAd: AdViewer? @Synchronized get() = adViews.getOrNull(1)

        @Synchronized
        fun iterate() {
            // LinkedList.removeFirst throws on an empty list, so the guard makes advancing past
            // the end a no-op.
            if (adViews.size > 0) {
                adViews.removeFirst()
            }
        }

        @Synchronized
        fun clear() {
            adViews.clear()
        }

        @Synchronized
        fun isEmpty() = adViews.isEmpty()
    }

    /**
     * Collects options with defaults; each setter returns the builder so calls can be chained
     * before build.
     */
    class Builder(
        private val adPosition: Ad.Position,
        private val ads: List<Ad>,
        private val viewGroup: ViewGroup,
    ) {
        /**
         * Defaults: skippable midrolls, AfterEnd preloading, EndSlot timeout handling, and no
         * per-creative timeout or slot length.
         */
        private var creativeQuality: CreativeQuality = CreativeQuality()
        private var adProcessingListener: AdProcessingListener? = null
        private var adsBlockListener: AdsBlockListener? = null
        private var adOverlayTrackingListener: AdOverlayTrackingListener? = null
        private var isTvPlayer: Boolean = false
        private var isMidrollSkippable: Boolean = true
        private var isAdGoToWarningEnabled: Boolean = true
        private var isSoftwareRender: Boolean = false
        private var isUseMultiVast: Boolean = false
        private var userAgent: String = ""
        private var mustaches: Map<String, String> = emptyMap()
        private var brackets: Map<String, String> = emptyMap()
        private var allowedAdvertDomains: List<String> = emptyList()
        private var vastViewOverlayProducer: (() -> VastViewOverlay)? = null
        private var onURLClick: (String) -> Unit = { }
        private var adConfirmation: AdShowConfirmation? = null
        private var preloadPolicy: PreloadPolicy = PreloadPolicy.AfterEnd
        private var timeoutSlotBehaviour: TimeoutSlotBehaviour = TimeoutSlotBehaviour.EndSlot
        private var timeoutPerCreativeMsec: Long? = null
        private var slotLengthSec: Long? = null

        fun setMaxCreativeQuality(
            maxQuality: Int? = null, maxWidth: Int? = null, maxHeight: Int? = null
        ): Builder {
            creativeQuality = CreativeQuality(
                maxQuality = maxQuality,
                maxWidth = maxWidth,
                maxHeight = maxHeight
            )
            return this
        }

        fun setIsTvPlayer(isTvPlayer: Boolean): Builder {
            this.isTvPlayer = isTvPlayer
            return this
        }

        fun setAdProcessingListener(adProcessingListener: AdProcessingListener): Builder {
            this.adProcessingListener = adProcessingListener
            return this
        }

        fun setAdsBlockListener(adsBlockListener: AdsBlockListener): Builder {
            this.adsBlockListener = adsBlockListener
            return this
        }

        fun setAdOverlayTrackingListener(adOverlayTrackingListener: AdOverlayTrackingListener): Builder {
            this.adOverlayTrackingListener = adOverlayTrackingListener
            return this
        }

        fun setIsAdSkippable(isAdSkippable: Boolean): Builder {
            this.isMidrollSkippable = isAdSkippable
            return this
        }

        fun setIsSoftwareRender(isSoftwareRender: Boolean): Builder {
            this.isSoftwareRender = isSoftwareRender
            return this
        }

        fun setIsUseMultiVast(isUseMultiVast: Boolean): Builder {
            this.isUseMultiVast = isUseMultiVast
            return this
        }

        fun setPreloadPolicy(preloadPolicy: PreloadPolicy): Builder {
            this.preloadPolicy = preloadPolicy
            return this
        }

        fun setUserAgent(userAgent: String): Builder {
            this.userAgent = userAgent
            return this
        }

        fun setMustaches(mustaches: Map<String, String>): Builder {
            this.mustaches = mustaches
            return this
        }

        fun setBrackets(brackets: Map<String, String>): Builder {
            this.brackets = brackets
            return this
        }

        fun setAllowedAdvertDomains(allowedAdvertDomains: List<String>): Builder {
            this.allowedAdvertDomains = allowedAdvertDomains
            return this
        }

        fun setOverlayProducer(vastViewOverlayProducer: () -> VastViewOverlay): Builder {
            this.vastViewOverlayProducer = vastViewOverlayProducer
            return this
        }

        fun setUrlClickHandler(onURLClick: (String) -> Unit): Builder {
            this.onURLClick = onURLClick
            return this
        }

        fun setAdConfirmation(adConfirmation: AdShowConfirmation): Builder {
            this.adConfirmation = adConfirmation
            return this
        }

        fun setAdTimeoutSlotBehaviour(timeoutSlotBehaviour: TimeoutSlotBehaviour): Builder {
            this.timeoutSlotBehaviour = timeoutSlotBehaviour
            return this
        }

        /**
         * Milliseconds, used as the withTimeoutOrNull limit for preparing and playing each block.
         */
        fun setTimeoutPerCreative(value: Long): Builder {
            timeoutPerCreativeMsec = value
            return this
        }

        /**
         * Seconds, the starting value of the counter that slotLengthInterface hands to the ad
         * settings.
         */
        fun setSlotLength(value: Long): Builder {
            slotLengthSec = value
            return this
        }

        fun build(): VtvAdSdk {
            return VtvAdSdk(
                adPosition,
                ads,
                viewGroup,
                creativeQuality,
                adProcessingListener,
                adsBlockListener,
                adOverlayTrackingListener,
                isTvPlayer,
                isMidrollSkippable,
                isSoftwareRender,
                isUseMultiVast,
                preloadPolicy,
                timeoutSlotBehaviour = timeoutSlotBehaviour,
                timeoutPerCreativeMsec = timeoutPerCreativeMsec,
                slotLengthSec = slotLengthSec,
                userAgent,
                mustaches,
                brackets,
                allowedAdvertDomains,
                vastViewOverlayProducer,
                onURLClick,
                adConfirmation,
            )
        }
    }

    /**
     * Selects which playback callback triggers preloading; see the checks in adViewListener.
     */
    sealed class PreloadPolicy {
        object FirstQuartile : PreloadPolicy()
        object SecondQuartile : PreloadPolicy()
        object ThirdQuartile : PreloadPolicy()
        object AfterEnd : PreloadPolicy()
    }

    /**
     * Both variants apply the per-creative timeout; EndSlot also clears the queue when a block's
     * duration exceeds the remaining budget.
     */
    sealed class TimeoutSlotBehaviour {
        object NextLoad : TimeoutSlotBehaviour()
        object EndSlot : TimeoutSlotBehaviour()
    }

    /**
     * Runs after every property initializer above, so coroutineScope and adViewListener already
     * exist; adSettings must be assigned before adQueue because each AdViewer receives it.
     */
    init {

        val httpClientSettings = HttpClientSettings(
            false,
            userAgent,
            allowedAdvertDomains,
        )

        // Shared by all AdViewers through adSettings. With no slot length set, the counter stays
        // null, reads return null and updates are ignored.
        val slotLengthInterface = object : SlotLengthInterface {

            private var freeTimeAdCounterSec: AtomicLong? =
                slotLengthSec?.let { AtomicLong(it) }

            override fun getCurrentSlotLengthSec(): Long? {
                // The counter may go below zero but is reported clamped. Example: 30 seconds, then
                // updates of 20 and 15, leave -5 stored and 0 reported.
                return Math.max(freeTimeAdCounterSec?.get() ?: return null, 0L)
            }

            override fun updateSlotLength(seconds: Long) {
                // A negative addAndGet subtracts from the counter atomically, so updates from
                // different threads are applied without a lock.
                freeTimeAdCounterSec?.addAndGet(-seconds) ?: return
            }
        }

        // The view and context are passed as lambdas over viewGroup, so they are read when needed;
        // adProcessingListener is supplied both as listener and as adapter.
        adSettings = ComplexSettings(
            inlineView = { viewGroup },
            context = { viewGroup.context },
            adGoToLinkHandler = onURLClick,
            adProcessingListener = adProcessingListener,
            adOverlayTrackingListener = adOverlayTrackingListener,
            adsBlockListener = adsBlockListener,
            httpClientSettings = httpClientSettings,
            ctcIsTvPlayer = isTvPlayer,
            isUseMultiVast = isUseMultiVast,
            isMidrollSkippable = isMidrollSkippable,
            adConfirmation = adConfirmation,
            vastViewOverlayProducer = vastViewOverlayProducer,
            mustaches = mustaches,
            brackets = brackets,
            isSoftwareRender = isSoftwareRender,
            creativeQuality = creativeQuality,
            adProcessingAdapter = adProcessingListener,
            slotLengthInterface = slotLengthInterface,
        )

        // Queue order follows the ads list, and one AdViewer is built per entry, each sharing the
        // same adSettings.
        adQueue = run {
            val adViewList = LinkedList<AdViewer>()
            for (ad in ads) {
                when (ad) {
                    is Ad.Vast -> {
                        // The VAST URL has the mustaches and brackets substitutions applied before
                        // it is handed to the viewer, while the other variant receives the
                        // mustaches map as its params.
                        adViewList.add(AdViewer(
                            adSettings = adSettings,
                            url = ad.vastUrl.prepareUrl(mustaches, brackets),
                        ))
                    }

                    is Ad.Yandex -> {
                        adViewList.add(AdViewer(
                            adSettings = adSettings,
                            pageId = ad.yandexAdsNetworkPageId,
                            categoryId = ad.yandexAdsNetworkCategory,
                            params = mustaches
                        ))
                    }
                }
            }
            AdQueue(adViewList)
        }
    }
}
