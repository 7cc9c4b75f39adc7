/*
 * Drives interactive overlay ads against a stream clock. start fixes an offset between wall time
 * and stream time, and a loop on the main thread then ticks once a second with the current frame
 * time. Each tick resets state when the server address changes, starts a fetch on IO once a time
 * in requestTimeline is due, and plays an AdViewer whose time in startTimeline is due. When a
 * fetched ad finishes processing, it adds its display time to startTimeline and its next request
 * time to requestTimeline, so each timeline feeds the other. Start, end, request and error events
 * reach the events listener on Main, and release cancels every coroutine of the scope.
 */
package ru.valvoro.tvis

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import java.util.TreeSet

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.valvoro.tvis.brackets.AdBracketsResolver
import ru.valvoro.tvis.interfaces.AdView
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.valvoro.tvis.interfaces.VastProcessingListener
import ru.valvoro.tvis.models.Ad
import ru.valvoro.tvis.models.Extension
import ru.valvoro.tvis.settings.ComplexSettings
import ru.valvoro.tvis.utils.TrackingUtils
import ru.valvoro.tvis.views.AdViewListener
import ru.valvoro.tvis.views.TvisContainerView
import tv.valvoro.ads.listeners.AdOverlayTrackingListener

class TvisSDK private constructor(
    val container: TvisContainerView,
    private val url: String,
    val eventsListener: TvisEventsListener?,
    private val onURLClick: (url: String) -> Unit,
    private val displayAtMaxGapSec: Int,
    private val valuesForMustaches: Map<String, String>?,
    private val userAgent: String
) : CoroutineScope {

    companion object;

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, including the
     * tick loop; release cancels it.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    /**
     * Set true by the view listener when an ad starts and false when it finishes; callers can read
     * it but not set it.
     */
    var isAdPlaying: Boolean = false
        private set
    private var lastTvisServerUrl: String? = null
    /**
     * True between onTvisStart and onTvisFinished; while it is true, fetchIfNeeded starts no
     * request.
     */
    private var isTvisActive = false

    private val nonLinearVastTrackingListener =
        object : AdOverlayTrackingListener() {
            // These playback events are ignored; only expansion and resizing reach the host.
            override fun onTimeUpdate(Second: Int) {}
            override fun onPlay() {}
            override fun onClose() {}
            override fun onBuffering(State: Boolean) {}
            override fun onGoTo() {}
            override fun onSkip() {}

            override fun onExpanded() {
                launch(Dispatchers.Main) {
                    eventsListener?.interactiveExpanded()
                }
            }

            // Each value is divided by 100 into a fraction, so a left of 25.0 becomes 0.25, and
            // applied to the container on Main.
            override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {
                launch(Dispatchers.Main) {
                    container.setPositions(left.toFloat() / 100f, top.toFloat() / 100f, width.toFloat() / 100f, height.toFloat() / 100f)
                }
            }
        }

    /**
     * Only a non-blank address that differs from the last one passes. It cancels the current ad,
     * resets requestTimeline to the single time 0L, which is due on the next tick, and drops every
     * pending start. Since actualTvisUrl returns the fixed url, this passes only on the first tick
     * after construction.
     */
    private suspend fun checkAndUpdateNewTvisUrlServer(newTvisUrl: String?) {
        if (newTvisUrl == null || newTvisUrl.isBlank()) return
        if (newTvisUrl == lastTvisServerUrl) return
        lastTvisServerUrl = newTvisUrl
        currentAd?.cancel()
        requestTimeline.clear()
        requestTimeline.add(0L)
        startTimeline.clear()
    }

    private val actualTvisUrl: String?
        get() = url

    /**
     * Times at which a fetch is due, seeded with 0L so the first tick fetches. Entries the
     * comparator rates as zero apart, such as equal times, count as one, so a time added twice is
     * kept once.
     */
    private val requestTimeline = TreeSet<Long> { a, b -> (b - a).toInt() }.apply { add(0L) }
    /**
     * Parsed ads waiting for their display time; of two ads with the same time, only the first one
     * added is kept.
     */
    private val startTimeline = TreeSet<StartAdTimePoint> { a, b -> (b.time - a.time).toInt() }

    /**
     * The ad being played; while it is set, playAdIfNeeded starts no other ad, and it is cleared
     * on Main once playback ends.
     */
    private var currentAd: AdViewer? = null

    /**
     * Builds the settings and listeners for one AdViewer, resolves the address, then prepares the
     * ad on Main. A null address returns at once with nothing scheduled.
     */
    private suspend fun fetch(tvisUrl: String?, frameTimeStamp: Long) {
        if (tvisUrl == null) return
        val lastStartAtExt = TrackingUtils.randomU32Int.toString()
        val listener = NonLinearVastProcessingListener(eventsListener)
        val settings = ComplexSettings(
            inlineView = ::container,
            activityContext = { container.context },
            showUrlHandler = onURLClick,
            vastProcessingListener = listener,
            vastTrackingListener = nonLinearVastTrackingListener,
            valuesForMustaches = valuesForMustaches,
            userAgent = userAgent
        )
        // Reports the ad's lifecycle back to the SDK: the Tvis callbacks gate fetching, and the ad
        // callbacks show or hide the container.
        val viewListener = object: AdViewListener {
            override fun onTvisStart(view: AdView) {
                isTvisActive = true
            }

            override fun onAdStart(view: AdView) {
                isAdPlaying = true
                // Posted to the container so the visibility change runs on its UI thread.
                container.post {
                    container.visibility = View.VISIBLE
                }
            }

            override fun onAdFinished(view: AdView) {
                isAdPlaying = false
                container.post {
                    container.visibility = View.GONE
                }
            }

            override fun onTvisFinished(view: AdView) {
                isTvisActive = false
            }
        }
        val urlPrepared = prepareUrl(tvisUrl, lastStartAtExt)
        Log.i("TVIS_URL", urlPrepared)
        // An empty address after bracket resolution is reported as an error, and no retry time is
        // added.
        if (urlPrepared.isEmpty()) {
            coroutineScope {
                launch(Dispatchers.Main) {
                    eventsListener?.interactiveError(IllegalArgumentException("Tvis url is null or empty"))
                }
            }
            return
        }

        try {
            val newAd = AdViewer(settings, urlPrepared, viewListener)
            // endProcessingAd does nothing until this callback is set, so it is registered before
            // prepareAd runs.
            listener.setOnEndProcessingAd {
                val fromWrapper = it?.extensions
                    ?.filterIsInstance<Extension.TVISDisplayAt>()
                    ?.firstOrNull()
                    ?.value
                // The inline ad's TVISDisplayAt value wins; without it, the ad is due at this
                // fetch's frame time, which is on the next tick.
                val startAt = fromWrapper ?: frameTimeStamp
                startTimeline.add(StartAdTimePoint(newAd, startAt))

                val nextRequestTimeStamp = it?.extensions
                    ?.filterIsInstance<Extension.TVISNextRequestAt>()
                    ?.firstOrNull()
                    ?.value
                // Example: with frame time 1_000_000, a TVISNextRequestAt of 900_000 lies in the
                // past, so the next request is set to 1_030_000; with no extension it is also
                // frame time plus 30 seconds.
                val nextRequestAt = nextRequestTimeStamp ?: (frameTimeStamp + 30_000L)
                if (nextRequestAt < frameTimeStamp) {
                    requestTimeline.add(frameTimeStamp + 30_000L)
                } else {
                    requestTimeline.add(nextRequestAt)
                }
            }
            withContext(Dispatchers.Main) {
                try {
                    // A preparation error is reported but adds no retry time, unlike the outer
                    // catch.
                    newAd.prepareAd().await()
                } catch (cause: Exception) {
                    launch(Dispatchers.Main) {
                        eventsListener?.interactiveError(cause)
                    }
                }
            }
        } catch (cause: Exception) {
            // On a failed fetch the retry is scheduled 30 seconds later, so errors do not trigger
            // a request every second; it is added on Main, where the loop reads the timeline.
            coroutineScope {
                launch(Dispatchers.Main) {
                    requestTimeline.add(frameTimeStamp + 30_000L)
                    eventsListener?.interactiveError(cause)
                }
            }
        }
    }

    /**
     * Example: with requestTimeline {0} and frame 5000, 0 is due, so a fetch starts and 0 is
     * removed. Due times are removed even while isTvisActive blocks the fetch, so such a request
     * is dropped rather than delayed.
     */
    private fun fetchIfNeeded(frameTimestamp: Long) {
        val needToFetch = requestTimeline.any { frameTimestamp > it }
        requestTimeline.removeAll { it < frameTimestamp }
        if (needToFetch && !isTvisActive) {
            launch(Dispatchers.IO) {
                fetch(lastTvisServerUrl, frameTimestamp)
            }
            launch(Dispatchers.Main) { eventsListener?.interactiveRequest() }
        }
    }

    private fun playAdIfNeeded(frameTimestamp: Long) {
        // Example: with a 2-second gap and frame 100_000, a point at 97_500 is dropped unplayed
        // (99_500 < 100_000), while a point at 98_500 survives and is due.
        startTimeline.removeAll { it.time + displayAtMaxGapSec * 1000 < frameTimestamp }
        // Only one due point is played, the last one in set order; the next line drops the other
        // due points, even when an ad is already playing.
        val adToPlay = startTimeline.filter { it.time < frameTimestamp }.lastOrNull()
        startTimeline.removeAll { it.time < frameTimestamp }
        if (adToPlay != null && currentAd == null) {
            currentAd = adToPlay.ad
            launch(Dispatchers.Main) {
                try {
                    adToPlay.ad.playAd().await()
                } catch (cause: Exception) {
                    launch(Dispatchers.Main) {
                        eventsListener?.interactiveError(cause)
                    }
                }
                currentAd = null
                // Refilling with 0L makes the next tick fetch at once when no request time is
                // pending.
                if (requestTimeline.isEmpty()) requestTimeline.add(0L)
            }
        }
    }

    /**
     * Recomputes the offset so later frame times follow the new stream position, and moves the
     * playing ad's playhead to it on Main.
     */
    fun setStreamTimestamp(streamTimestamp: Long) {
        deltaTimestamp = System.currentTimeMillis() - streamTimestamp
        launch {
            currentAd?.setMediaPlayHead(streamTimestamp)
        }
    }

    /**
     * Receives the frame time on every tick and rewrites request addresses in prepareUrl.
     */
    private val adBracketResolver = AdBracketsResolver(container.context)

    private var checkLoop: Job? = null
    private var deltaTimestamp: Long = 0
    fun start(streamTimestamp: Long) {
        launch(Dispatchers.Main) {
            // Views are removed on Main, like every change of the view tree.
            if (container.childCount > 0) container.removeAllViews()
        }
        deltaTimestamp = System.currentTimeMillis() - streamTimestamp
        // A loop from an earlier start stops, so only one loop ticks.
        checkLoop?.cancel()
        // Loop ticks once a second on Main, the thread where the callbacks and playback change
        // the timelines and currentAd, so they are only ever touched from one thread; fetches
        // still run on IO.
        checkLoop = launch(Dispatchers.Main) {
            while (isActive) {
                // Example: start(10_000) at wall time 1_000_000 gives a delta of 990_000, so a
                // tick at wall time 1_005_000 has frame time 15_000.
                val frameTimestamp = System.currentTimeMillis() - deltaTimestamp
                adBracketResolver.setFrameTimestamp(frameTimestamp)
                checkAndUpdateNewTvisUrlServer(actualTvisUrl)
                fetchIfNeeded(frameTimestamp)
                playAdIfNeeded(frameTimestamp)
                delay(1000)
            }
        }
    }

    fun release() {
        // Posted through a Handler rather than launch, since cancel() on the next line would stop
        // a coroutine of this scope before it runs.
        Handler(Looper.getMainLooper()).post { container.removeAllViews() }
        cancel()
    }

    /**
     * Pairs a prepared ad with its display time on the stream clock, in milliseconds.
     */
    data class StartAdTimePoint(val ad: AdViewer, val time: Long)

    /**
     * Delegates to the resolver, which the loop has already given the current frame time.
     */
    private fun prepareUrl(url: String, lastStartAt: String): String {
        return adBracketResolver.prepareUrl(url)
    }

    /**
     * Forwards VAST processing events to the events listener on Main; being inner, its launches
     * belong to the SDK scope and stop on release.
     */
    private inner class NonLinearVastProcessingListener(val statisticTracker: TvisEventsListener?) :
        VastProcessingListener {

        private var onEndProcessingAd: ((Ad.InLine?) -> Unit)? = null

        fun setOnEndProcessingAd(onEndProcessingAd: (Ad.InLine?) -> Unit) {
            this.onEndProcessingAd = onEndProcessingAd
        }

        override fun endPlayingAd(ad: Ad.InLine?, sessionId: String?) {
            launch(Dispatchers.Main) {
                statisticTracker?.interactiveEnd()
            }
        }

        /**
         * Runs the callback from fetch on the calling thread, without switching to Main.
         */
        override fun endProcessingAd(ad: Ad.InLine?, sessionId: String?) {
            onEndProcessingAd?.invoke(ad)
        }

        override fun gotErrorWhileUnwrap(wrapper: Ad.Wrapper?, error : Throwable, sessionId: String?) {
            launch(Dispatchers.Main) {
                statisticTracker?.interactiveError(error)
            }
        }

        override fun gotErrorWhilePlay(error: Throwable) {
            launch(Dispatchers.Main) {
                statisticTracker?.interactiveError(error)
            }
        }

        override fun startPlayingAd(ad: Ad.InLine?, sessionId: String?) {
            launch(Dispatchers.Main) {
                statisticTracker?.interactiveStart()
            }
        }

        /**
         * No-op, so a wrapper with no banner schedules nothing and reports nothing.
         */
        @Suppress("EmptyMethod")
        override fun gotNoBannerWhileUnwrap(wrapper: Ad.Wrapper?, sessionId: String?) {
        }

        @Suppress("EmptyMethod")
        override fun gotWrapperAd(wrapper: Ad.Wrapper?, sessionId: String?) {
        }
    }

    /**
     * Collects settings for TvisSDK; build requires a container and a non-blank url, and every
     * other value keeps its default.
     */
    class Builder {

        private var container: TvisContainerView? = null
        private var url: String? = null
        private var eventsListener: TvisEventsListener? = null
        private var valuesForMustaches: Map<String, String>? = null
        private var onURLClick: (url: String) -> Unit = { }
        /**
         * Start points more than this many seconds past due are dropped unplayed.
         */
        private var tvisDisplayAtMaxGapSec: Int = 2
        /**
         * Defaults to the JVM's http.agent property, or an empty string when it is unset.
         */
        private var userAgent: String = System.getProperty("http.agent").orEmpty()

        fun setContainer(container: TvisContainerView): Builder {
            this.container = container
            return this
        }

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setEventsListener(eventsListener: TvisEventsListener): Builder {
            this.eventsListener = eventsListener
            return this
        }

        fun setOnUrlClickListener(onURLClick: (url: String) -> Unit): Builder {
            this.onURLClick = onURLClick
            return this
        }

        fun setDisplayAtMaxGapSec(tvisDisplayAtMaxGapSec: Int): Builder {
            this.tvisDisplayAtMaxGapSec = tvisDisplayAtMaxGapSec
            return this
        }

        fun setUserAgent(userAgent: String): Builder {
            this.userAgent = userAgent
            return this
        }

        fun build(): TvisSDK {
            // Missing container or blank url fails here with IllegalStateException, before any
            // coroutine starts.
            val container = this.container ?: throw IllegalStateException("Tvis view container is null")
            val url = this.url
            if (url.isNullOrBlank()) throw  IllegalStateException("Tvis url is null or empty")


            return TvisSDK(
                container = container,
                url = url,
                eventsListener = this.eventsListener,
                onURLClick = this.onURLClick,
                displayAtMaxGapSec = this.tvisDisplayAtMaxGapSec,
                valuesForMustaches = this.valuesForMustaches,
                userAgent = this.userAgent
            )
        }
    }
}
