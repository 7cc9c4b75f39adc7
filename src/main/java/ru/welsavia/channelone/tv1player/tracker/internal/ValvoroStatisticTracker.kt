/*
 * Receives player, ad and overlay events and turns them into tracking GET requests. Setters such
 * as setEpgId and setStreamInfo only change the shared TrackingMustacheResolver, and buffering,
 * pause and blackout calls move the TimeCountsResolver counters. Each send then reads the current
 * programme, the time counters and the ad counters, fills every URL of the event and launches one
 * request per URL on the IO pool. trackFirstPlayOrAd sends the player-start event and starts both
 * heartbeats only once until releaseTracker clears the flag. After a release the same instance can
 * take new requests.
 */
package ru.welsavia.channelone.tv1player.tracker.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvoro.tvis.interfaces.TvisEventsListener
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.tracker.internal.model.MustacheContainer
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingInfo
import ru.welsavia.channelone.tv1player.tracker.internal.model.TrackingMustacheResolver
import ru.welsavia.channelone.tv1player.url.Mustache
import ru.welsavia.channelone.tv1player.util.Loggi

/**
 * Sends the configured tracking events: each event's URLs get their mustaches filled (device,
 * programme, time counters, ad counters, the event's own values) and are requested with GET.
 */
internal class ValvoroStatisticTracker(
    trackingInfo: TrackingInfo,
    private val trackingMustacheResolver: TrackingMustacheResolver,
    private val timeCountsResolver: TimeCountsResolver,
    private val adCounter: AdCounter,
    private val userAgent: String?
) : CoroutineScope, TvisEventsListener {

    /**
     * The IO dispatcher carries the blocking OkHttp execute calls. The SupervisorJob keeps the
     * scope alive when releaseTracker cancels its children, so later launches still run.
     */
    override val coroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * A single client is shared by every request of this tracker.
     */
    private val httpClient = OkHttpClient()

    /**
     * send reads this on every call, so a replacement from replaceDataFromOrbit holds for all
     * later events.
     */
    var trackingInfo: TrackingInfo = trackingInfo
        private set

    /**
     * Stays null until setEpgProvider is called; send then fills the URLs with
     * Program.emptyProgram().
     */
    private var epgProvider: EpgProvider? = null

    private val heartbeatTracker = HeartbeatTracker(this)

    /**
     * Guards trackFirstPlayOrAd. Only releaseTracker sets it back to false.
     */
    private var firstPlayOrAdTracked = false

    var sdkConfigUrl: String? = null
        set(value) {
            field = value
            // A null URL is stored here but not passed on, so the resolver keeps the last URL it
            // was given.
            value?.let { trackingMustacheResolver.setSdkConfigUrl(it) }
        }

    fun setEpgProvider(epgProvider: EpgProvider) {
        this.epgProvider = epgProvider
    }

    /** An orbit with its own TNS heartbeat URL replaces the config's TNS heartbeat URLs. */
    fun replaceDataFromOrbit(orbitTrackingData: OrbitTrackingData) {
        // An empty orbit URL keeps the config's list. copy leaves every other list and both
        // periods as they were.
        if (orbitTrackingData.tnsHeartbeatUrl.isNotEmpty()) {
            trackingInfo = trackingInfo.copy(
                eventsInfo = trackingInfo.eventsInfo.copy(heartbeatTnsEvents = listOf(orbitTrackingData.tnsHeartbeatUrl))
            )
        }
    }

    fun setEpgId(epgId: String) = trackingMustacheResolver.setEpgId(epgId)

    fun setIsFullscreen(isFullscreen: Boolean) = trackingMustacheResolver.setIsFullscreen(isFullscreen)

    fun setOnPipMode(isPip: Boolean) = trackingMustacheResolver.setPipAttribute(isPip)

    fun setStreamInfo(url: String, streamFormat: String) {
        trackingMustacheResolver.setStreamFormat(streamFormat)
        trackingMustacheResolver.setStreamPath(url)
    }

    fun setWasBlackouted(isBlackouted: Boolean) = trackingMustacheResolver.setWasBlackoutedMustache(isBlackouted)

    fun setWasGeoblocked(isGeoblocked: Boolean) = trackingMustacheResolver.setWasGeoblocked(isGeoblocked)

    fun setBitrate(bitrate: Int) = trackingMustacheResolver.setBitrate(bitrate)

    fun initComplete() = send(trackingInfo.eventsInfo.initCompleteEvents)

    /** Sent once per tracker, on the first play of the content or of an ad; starts the heartbeats. */
    fun trackFirstPlayOrAd() {
        // creativeStart also calls this, so whichever comes first, an ad start or a content play,
        // sends the player-start event. Every later call returns here.
        if (firstPlayOrAdTracked) return
        firstPlayOrAdTracked = true
        send(trackingInfo.eventsInfo.playerStartEvents)
        heartbeatTracker.startHeartbeat()
        heartbeatTracker.startHeartbeatTns()
    }

    /**
     * Starts both heartbeats without sending the player-start event and without the once-only
     * guard.
     */
    fun startHeartbeats() {
        heartbeatTracker.startHeartbeat()
        heartbeatTracker.startHeartbeatTns()
    }

    fun stopHeartbeats() {
        heartbeatTracker.stopHeartbeat()
        heartbeatTracker.stopHeartbeatTns()
    }

    fun heartbeat() = send(trackingInfo.eventsInfo.heartbeatEvents)

    fun heartbeatTns() = send(trackingInfo.eventsInfo.heartbeatTnsEvents)

    fun pauseStart() {
        // The counter starts before the event is sent, so the URLs see PAUSE_SEC as the earlier
        // totals plus about zero for this pause.
        timeCountsResolver.startPause()
        send(trackingInfo.eventsInfo.pauseStartEvents)
    }

    fun pauseEnd() {
        // The counter stops before the send, so the finished pause is already added to PAUSE_SEC.
        // For example, 7 s of pause gives 7 in the pause-end URLs.
        timeCountsResolver.stopPause()
        send(trackingInfo.eventsInfo.pauseEndEvents)
    }

    /**
     * Buffering sends no event of its own. Its time and count only appear in URLs sent later.
     */
    fun bufferingStart() = timeCountsResolver.startBuffering()

    fun bufferingEnd() = timeCountsResolver.stopBuffering()

    fun blackoutStart() {
        timeCountsResolver.startBlackout()
        // Set before the send so the blackout-start URLs already carry the flag. blackoutEnd
        // leaves it set.
        trackingMustacheResolver.setWasBlackoutedMustache(true)
        send(trackingInfo.eventsInfo.blackoutStartEvents)
    }

    fun blackoutEnd() = timeCountsResolver.stopBlackout()

    fun contentEnd() = send(trackingInfo.eventsInfo.contentEndEvents)

    fun mainContentError(errorMessage: String, error: Throwable, errorCode: String, errorType: ErrorId?) {
        Loggi.e("TRACKER", errorMessage, error)
        // The same values go to both lists. A null errorType gives an empty ERROR_ID.
        val values = mapOf(
            Mustache.ERROR_ID to (errorType?.errorId ?: ""),
            Mustache.ERROR_TITLE to errorMessage,
            Mustache.INDIVIDUAL_ERROR_CODE to errorCode
        )
        send(trackingInfo.eventsInfo.errorEvents, values)
        send(trackingInfo.eventsInfo.contentAndAdsErrorEvents, values)
    }

    fun onApiParseResponseError(apiUrl: String?, e: Throwable?) {
        // A null apiUrl becomes an empty API_URL. The title is always the fixed text "parse
        // error".
        send(trackingInfo.eventsInfo.apiErrorEvents, mapOf(Mustache.API_URL to (apiUrl ?: ""), Mustache.ERROR_TITLE to "parse error"))
    }

    fun onApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?) {
        // The HTTP status goes into ERROR_ID, for example 503 gives "503".
        send(trackingInfo.eventsInfo.apiErrorEvents, mapOf(Mustache.API_URL to (apiUrl ?: ""), Mustache.ERROR_ID to httpErrorCode.toString()))
    }

    fun creativeRequest(adTrackingData: AdTrackingData) {
        // The counter moves before the send, so this request's URLs already count it.
        adCounter.onAdRequest()
        send(trackingInfo.eventsInfo.firstAdRequestEvents, adValues(adTrackingData))
    }

    fun creativeStart(adTrackingData: AdTrackingData) {
        // The play is counted first, then the player-start event may go out, and only then the
        // creative start, in that order.
        adCounter.onAdPlay()
        trackFirstPlayOrAd()
        send(trackingInfo.eventsInfo.adCreativeStartEvents, adValues(adTrackingData))
    }

    fun creativeEnd(adTrackingData: AdTrackingData) = send(trackingInfo.eventsInfo.adCreativeEndEvents, adValues(adTrackingData))

    fun creativeSkip(adTrackingData: AdTrackingData) = send(trackingInfo.eventsInfo.adBlockSkipEvents, adValues(adTrackingData))

    fun advertClick(adTrackingData: AdTrackingData) = send(trackingInfo.eventsInfo.advertClickEvents, adValues(adTrackingData))

    fun adCreativeLoaded(adTrackingData: AdTrackingData) = send(trackingInfo.eventsInfo.adCreativeLoadEvents, adValues(adTrackingData))

    fun adCreativeVastLoaded(isNoBanner: Boolean) =
        send(trackingInfo.eventsInfo.adCreativeVastLoadEvents, mapOf(Mustache.NO_BANNER to if (isNoBanner) "1" else "0"))

    fun creativeError(adTrackingData: AdTrackingData, error: Throwable) {
        // An error with no message falls back to its class's simple name, for example
        // "IOException".
        val values = adValues(adTrackingData) + (Mustache.ERROR_TITLE to (error.message ?: error.javaClass.simpleName))
        send(trackingInfo.eventsInfo.adsErrorEvents, values)
        send(trackingInfo.eventsInfo.contentAndAdsErrorEvents, values)
    }

    fun adTrackingFailed(adTrackingData: AdTrackingData) = send(trackingInfo.eventsInfo.adFailedTrackingEvents, adValues(adTrackingData))

    // The interactive overlays' (TVIS) events
    override fun interactiveRequest() = send(trackingInfo.eventsInfo.firstAdRequestEvents)

    /**
     * Overlay events reuse the ad lists: a start goes out as a first ad response, an end as the
     * last creative end, and an expand as the first ad expand.
     */
    override fun interactiveStart() = send(trackingInfo.eventsInfo.firstAdResponseEvents)

    override fun interactiveEnd() = send(trackingInfo.eventsInfo.lastAdCreativeEndEvents)

    override fun interactiveExpanded() = send(trackingInfo.eventsInfo.firstAdExpandEvents)

    override fun interactiveError(throwable: Throwable) =
        send(trackingInfo.eventsInfo.firstAdResponseErrorEvents, mapOf(Mustache.ERROR_TITLE to (throwable.message ?: "")))

    /**
     * Every key is always present. A null field becomes an empty string, and the Int fields become
     * decimal text.
     */
    private fun adValues(data: AdTrackingData): Map<Mustache, String> = mapOf(
        Mustache.VAST_URL to (data.vastUrl ?: ""),
        Mustache.CREATIVE_SRC_URL to (data.contentUrl ?: ""),
        Mustache.CREATIVE_SRC_TYPE to (data.contentType ?: ""),
        Mustache.AD_CREATIVE_BANNER_ID to (data.bannerId ?: ""),
        Mustache.AD_TRACKING_URL to (data.adTrackingUrl ?: ""),
        Mustache.AD_TRACKING_FAILED_HTTP_STATUS to (data.adTrackingFailedHttpStatus?.toString() ?: ""),
        Mustache.AD_TRACKING_FAILED_ERROR_COUNT to (data.adTrackingFailedErrorCount?.toString() ?: "")
    )

    /**
     * An empty list returns before anything is read. The programme and counters are read once per
     * call, so every URL of one event carries the same values.
     */
    private fun send(urls: List<String>, values: Map<Mustache, String> = emptyMap()) {
        if (urls.isEmpty()) return
        val program = epgProvider?.getCurrentProgram() ?: Program.emptyProgram()
        val container = MustacheContainer(values, timeCountsResolver.getTimeCounterValues(), adCounter.getCounterValues())
        urls.forEach { template ->
            val url = trackingMustacheResolver.createValidUrl(container, program, template)
            // The URL is built on the caller's thread, and only the request runs in the coroutine.
            // Requests for one event run in parallel with no set order.
            launch {
                try {
                    val builder = Request.Builder().url(url)
                    userAgent?.let { builder.header("User-Agent", it) }
                    // The response is closed unread to free the connection.
                    httpClient.newCall(builder.build()).execute().close()
                } catch (e: Exception) {
                    // A failed request is only logged and is not sent again.
                    Loggi.w("TRACKER", "Tracking request failed: $url", e)
                }
            }
        }
    }

    /** Stops its heartbeats and requests; a restarted player uses it again, from its first play on. */
    fun releaseTracker() {
        stopHeartbeats()
        // Cancels the pending requests but not the scope itself.
        coroutineContext.cancelChildren()
        firstPlayOrAdTracked = false
    }
}
