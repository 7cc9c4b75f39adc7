/*
 * Shows a VPAID creative inside a WebView and connects the creative's JavaScript events to VAST
 * tracking and to the host's listeners. prepare must run first, because model, webView and the
 * tracking map are all lateinit; it reports the frame geometry, builds a page with one tag for the
 * first media file and loads it. Once a JS creative's page has loaded, startJs wires the creative
 * and calls initAd, and the creative then reports back through the VPaidEventListener callbacks
 * and the JavaScript bridge methods. play suspends on a countdown until timer reaches zero, and
 * close is what sets it there.
 */
package ru.valvoro.tvis.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.valvoro.tvis.extensions.MulticastDelegate
import ru.valvoro.tvis.extensions.executeJs
import ru.valvoro.tvis.extensions.prepareUrl
import ru.valvoro.tvis.interfaces.AdView
import ru.valvoro.models.ErrorTracking
import ru.valvoro.tvis.models.Extension
import ru.valvoro.tvis.models.FileType
import ru.valvoro.tvis.models.TrackingEvent
import ru.valvoro.tvis.models.VPAIDEvents
import ru.valvoro.tvis.models.VPaidModel
import ru.valvoro.tvis.network.NetworkManager
import ru.valvoro.tvis.settings.ComplexSettings
import ru.valvoro.tvis.tracking.ErrorTracker

/**
 * VPaidView displays a VPaid compliant ad.
 */
internal class VPaidView(context: Context) : FrameLayout(
    context
), AdView, VPaidEventListener, CoroutineScope {

    /**
     * Set by play, so onAdLoaded can start the ad when loading finishes after play was called;
     * when loading finishes first, play starts it directly.
     */
    private var isNeedToPlay = false
    /**
     * Assigned only when prepare receives a VPaidModel, and read by nearly every callback.
     */
    private lateinit var model: VPaidModel
    private lateinit var eventController: VPaidEventController
    private lateinit var webView: WebView
    /**
     * Maps a VPAID event name to the last VAST tracking event of the matching type; built in
     * prepare by generateTrackingEventMap.
     */
    private lateinit var vastEventMap: Map<String, TrackingEvent?>

    /**
     * Seconds left for setupCountdown. It is overwritten by minSuggestedDuration and by
     * onAdRemainingTimeChanged, and forced to zero by releaseCountdown.
     */
    private var timer = 10 // default value

    /**
     * Any resource that is not a VPaidModel makes this return without doing anything, so the
     * lateinit fields stay unset.
     */
    override fun prepare(resource: Any?, adSettings: ComplexSettings) {
        if (resource !is VPaidModel) return
        model = resource
        this.settings = adSettings

        // Long-time creatives report onAdStart and onAdFinished from interactive show and hide
        // instead of from play.
        isLongTimeCreative =
            model.extensions.filterIsInstance<Extension.TVISDisplayLongTime>()
                .firstOrNull()?.value ?: false

        // Only the first extension of each frame type counts, and the default is the full player.
        // For example, a lone width extension of 50 gives onSizeChanged(0.0, 0.0, 50.0, 100.0).
        val width =
            model.extensions.filterIsInstance<Extension.TVISIFrameWidthInPlayerPercents>()
                .firstOrNull()?.value ?: 100.0
        val height =
            model.extensions.filterIsInstance<Extension.TVISIFrameHeightInPlayerPercents>()
                .firstOrNull()?.value ?: 100.0
        val top =
            model.extensions.filterIsInstance<Extension.TVISIFrameTopInPlayerPercents>()
                .firstOrNull()?.value ?: 0.0
        val left =
            model.extensions.filterIsInstance<Extension.TVISIFrameLeftInPlayerPercents>()
                .firstOrNull()?.value ?: 0.0
        this.settings?.vastTrackingListener?.onSizeChanged(
            left,
            top,
            width,
            height
        )

        // Replaces the default of 10 seconds before play starts counting down.
        timer = model.minSuggestedDuration
        vastEventMap = generateTrackingEventMap(model.trackingEvents)
        // The WebView must exist before addView and before the page load below, since both use the
        // lateinit webView.
        prepareWebView()

        addView(webView)

        val html = generateHTML(model)

        // The page loads from inline HTML but gets an http origin, which the creative's scripts
        // and relative URLs use.
        webView.loadDataWithBaseURL("http://localhost/", html, "text/html", null, null)
    }

    private val webViewClient = object : WebViewClient() {
        // Set after the first intercepted navigation, so that later onPageFinished calls do not
        // run startJs a second time.
        private var isRedirect = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!isRedirect) {
                // Only a JS media file gets the VPAID handshake; video, image and HTML tags just
                // render inside the slot.
                if (model.parameters.firstOrNull()?.fileType == FileType.JS) {
                    startJs()
                }
            }
        }

        // Every navigation the page attempts is stopped: returning true keeps the ad page loaded,
        // and the target is sent through the pause-and-confirm flow. This String overload serves
        // older platform levels.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val aUri = Uri.parse(url)
            showDialog(aUri)
            isRedirect = true
            return true
        }

        // Same interception for newer platform levels, which pass a WebResourceRequest.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val aUri: Uri = request.url
            showDialog(aUri)
            isRedirect = true
            return true
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Errors are told apart by their Chromium description text, not by error code. Each
            // branch only records an error, and the ad is not closed.
            if (error?.description.toString() == "net::ERR_CONNECTION_REFUSED") {
                launch { trackConnectionRefused() }
            } else if (error?.description.toString() == "net::ERR_BLOCKED_BY_ORB") {
                launch { trackOrbBlocked() }
            } else {
                launch { trackReceivedError() }
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse
        ) {
            // If the creative URL cannot be parsed, the handler returns without reporting.
            val baseUrl = try {
                Uri.parse(model.parameters.firstOrNull()?.url)
            } catch (ignored: Exception) {
                return
            }

            // Only an HTTP error on the creative's main URL is fatal; failures of sub-resources
            // are ignored.
            if (request?.url == baseUrl) {
                launch { httpErrorHandled() }
                multicast.invoke { it.onAdError(this@VPaidView) }
                close()
            }
        }
    }

    /**
     * Kept internal because Uri.sendHit reads forceHttps and userAgent from it.
     */
    internal var settings: ComplexSettings? = null

    override var multicast: MulticastDelegate = MulticastDelegate()

    /**
     * Starts at 0.0, so the first nonzero volume the creative reports, for example 0.8, is tracked
     * as AdUnmute.
     */
    private var lastVolume = 0.0
    /**
     * Offset between wall-clock time and the play head. After setMediaPlayHead(5000) at time T,
     * the delta is T−5000, and getMediaPlayHead returns 7000 at T+2000.
     */
    private var mediaPlayHeadDelta: Long = 0
    /**
     * Suspends for the whole life of the ad. It reports start, starts the ad now or leaves that to
     * onAdLoaded, waits in setupCountdown until timer reaches zero, and then reports finish.
     */
    suspend fun play() {
        multicast.invoke { it.onTvisStart(this) }
        if (!isLongTimeCreative) multicast.invoke { it.onAdStart(this) }
        isNeedToPlay = true

        if (isLoaded) {
            // When the ad is not yet loaded, onAdLoaded sends this call instead once it sees
            // isNeedToPlay.
            webView.executeJs("$vpaidJsVar.startAd()")
        }

        setupCountdown()
        if (!isLongTimeCreative) multicast.invoke { it.onAdFinished(this) }
        multicast.invoke { it.onTvisFinished(this) }
    }

    /**
     * The WebView is destroyed only if prepare created it. Cancelling the SupervisorJob means any
     * later launch in this scope starts already cancelled.
     */
    override fun release() {
        if (this::webView.isInitialized) {
            webView.destroy()
        }
        coroutineContext.cancel()
    }

    // VPaidEventListener interface handler
    private var isLoaded = false
    override fun onAdLoaded() {
        isLoaded = true
        if (isNeedToPlay) webView.executeJs("$vpaidJsVar.startAd()")
    }

    /**
     * Skip-extension URLs are hit as well as the VAST skip trackers; close then ends play's
     * countdown.
     */
    override fun onAdSkipped() {
        model.extensions.filterIsInstance<Extension.SkipAd>().forEach { extension ->
            extension.value?.let {
                hitUrl(it)
            }
        }
        track("AdSkipped")
        close()
    }

    /**
     * When playerHandles is false the creative opens the link itself. A missing URL, or the
     * literal "undefined" passed from JavaScript, falls back to the first video click URL, and
     * with no video clicks nothing happens.
     */
    override fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
        if (!playerHandles) {
            return
        }
        val uri: Uri

        if (url == "undefined" || url.isNullOrEmpty()) {
            if (model.videoClicks.isNotEmpty()) {
                uri = model.videoClicks.first()?.clickUrl ?: Uri.parse("")
            } else {
                return
            }
        } else {
            uri = Uri.parse(url)
        }

        showDialog(uri)
    }

    override fun onAdPaused() {
        // For long-time creatives, isPlaying follows only onAdInteractiveShow and
        // onAdInteractiveHide.
        if (!isLongTimeCreative) isPlaying = false
        track("AdPaused")
    }

    /**
     * The error report is sent asynchronously on Main. Listeners are told at once, and the
     * countdown is ended so play returns.
     */
    override fun onAdError() {
        launch {
            handleAdError()
        }
        multicast.invoke { it.onAdError(this) }
        close()
    }

    override fun onAdPlaying() {
        if (!isLongTimeCreative) isPlaying = true
        track("AdPlaying")
    }

    override fun onAdUserClose() {
        track("AdUserClose")
        close()
    }

    /**
     * Set when focus is lost while playing, and used and cleared on the next attach to a window.
     */
    private var needsToBePaused = false

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (!hasWindowFocus) {
            if (isPlaying) {
                needsToBePaused = true
            }
        }

        // Regaining focus always resumes the creative, whether or not a pause was recorded.
        if (hasWindowFocus) {
            resume()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (needsToBePaused) {
            pause()
            needsToBePaused = false
        }
    }

    /**
     * False when there is no activity context or it is not an Activity, and then onAdStarted
     * pauses the ad.
     */
    private fun isWindowShown() =
        (settings?.activityContext?.invoke() as? Activity)?.window?.decorView?.isShown == true

    override fun onAdStarted() {
        if (!isLongTimeCreative) isPlaying = true
        if (!isWindowShown()) pause()
        // Asks the creative for its volume; the answer comes back through the bridge to
        // onVolumeData.
        webView.executeJs("$jsNsVpaidView.onVolumeData($vpaidJsVar.getAdVolume())")
        track("AdStarted")
    }

    override fun onAdVideoFirstQuartile() {
        track("AdVideoFirstQuartile")
    }

    override fun onAdVideoMidPoint() {
        track("AdVideoMidPoint")
    }

    override fun onAdVideoThirdQuartile() {
        track("AdVideoThirdQuartile")
    }

    override fun onAdVideoComplete() {
        // Reported to listeners whatever the value of isLongTimeCreative.
        multicast.invoke { it.onAdFinished(this) }
        track("AdVideoComplete")
    }

    override fun onAdUserAcceptInvitation() {
        track("AdUserAcceptInvitation")
    }

    override fun onAdUserMinimize() {
        track("AdUserMinimize")
    }

    /**
     * Called from page JavaScript after onAdExpandedChange queries getAdExpanded. Expanding uses
     * the Expanded frame extensions, and collapsing restores the same defaults prepare applies;
     * both then refit the creative.
     */
    @JavascriptInterface
    fun onAdExpanded(isExpanded: Boolean) {
        if (isExpanded) {
            settings?.vastTrackingListener?.onExpanded()
            val ewidth =
                model.extensions.filterIsInstance<Extension.TVISIFrameExpandedWidthInPlayerPercents>()
                    .firstOrNull()?.value ?: 100.0
            val eheight =
                model.extensions.filterIsInstance<Extension.TVISIFrameExpandedHeightInPlayerPercents>()
                    .firstOrNull()?.value ?: 100.0
            val etop =
                model.extensions.filterIsInstance<Extension.TVISIFrameExpandedTopInPlayerPercents>()
                    .firstOrNull()?.value ?: 0.0
            val eleft =
                model.extensions.filterIsInstance<Extension.TVISIFrameExpandedLeftInPlayerPercents>()
                    .firstOrNull()?.value ?: 0.0
            settings?.vastTrackingListener?.onSizeChanged(
                eleft,
                etop,
                ewidth,
                eheight
            )
            resizeContainer()
        } else {
            val width =
                model.extensions.filterIsInstance<Extension.TVISIFrameWidthInPlayerPercents>()
                    .firstOrNull()?.value ?: 100.0
            val height =
                model.extensions.filterIsInstance<Extension.TVISIFrameHeightInPlayerPercents>()
                    .firstOrNull()?.value ?: 100.0
            val top =
                model.extensions.filterIsInstance<Extension.TVISIFrameTopInPlayerPercents>()
                    .firstOrNull()?.value ?: 0.0
            val left =
                model.extensions.filterIsInstance<Extension.TVISIFrameLeftInPlayerPercents>()
                    .firstOrNull()?.value ?: 0.0
            settings?.vastTrackingListener?.onSizeChanged(
                left,
                top,
                width,
                height
            )
            resizeContainer()
        }
    }

    override fun onAdExpandedChange() {
        // A round trip: the page calls getAdExpanded and passes the result back to onAdExpanded.
        webView.executeJs("$jsNsVpaidView.onAdExpanded($vpaidJsVar.getAdExpanded())")
        track("onAdExpandedChange")
    }

    @JavascriptInterface
    fun onAdRemainingTimeChanged(value: Int) {
        // A value of −1 is ignored, so the current countdown keeps running.
        if (value == -1) return
        // Passing 0 ends play's countdown at its next check.
        timer = value
    }

    override fun onAdDurationChange() {
        // The remaining time comes back through the bridge to onAdRemainingTimeChanged and resets
        // the countdown.
        webView.executeJs("$jsNsVpaidView.onAdRemainingTimeChanged($vpaidJsVar.getAdRemainingTime())")
    }

    override fun onAdStopped() {
        close()
    }

    override fun onAdVolumeChange() {
        webView.executeJs("$jsNsVpaidView.onVolumeData($vpaidJsVar.getAdVolume())")
    }

    /**
     * Only for long-time creatives. The isPlaying check stops a repeated show from sending
     * onAdStart twice; hide mirrors this for onAdFinished.
     */
    override fun onAdInteractiveShow() {
        if (!isLongTimeCreative) return
        if (!isPlaying) {
            isPlaying = true
            multicast.invoke { it.onAdStart(this) }
        }
    }

    override fun onAdInteractiveHide() {
        if (!isLongTimeCreative) return
        if (isPlaying) {
            isPlaying = false
            multicast.invoke { it.onAdFinished(this) }
        }
    }

    @JavascriptInterface
    fun onVolumeData(value: Double) {
        // Only a crossing of zero is tracked. Going from 0.5 to 0.0 tracks AdMute, 0.0 to 0.3
        // tracks AdUnmute, and 0.5 to 0.3 tracks nothing.
        if (lastVolume > 0.0 && value == 0.0) {
            track("AdMute")
        }
        if (lastVolume == 0.0 && value > 0.0) {
            track("AdUnmute")
        }
        lastVolume = value
    }

    @JavascriptInterface
    fun getMediaPlayHead(): Long {
        return System.currentTimeMillis() - mediaPlayHeadDelta
    }

    override suspend fun setMediaPlayHead(value: Long) {
        mediaPlayHeadDelta = System.currentTimeMillis() - value
    }

    /**
     * Every CustomTracking extension URL and every impression URL is hit, each on its own IO
     * coroutine.
     */
    override fun onAdImpression() {
        val hits =
            model.extensions.filterIsInstance<Extension.CustomTracking>().mapNotNull { it.value }
        val impressions =
            model.impressions.mapNotNull { Uri.parse(it) }

        (hits + impressions).forEach { hitUrl(it) }
    }

    /**
     * The map supplies only the event type; every tracking event of that type is then hit. For
     * example, with two firstQuartile trackers the map holds only the second, but both get hit. A
     * name with no key in the map hits nothing.
     */
    private fun track(eventName: String) {
        vastEventMap[eventName]?.type?.let { eventType ->
            val trackingEvents = model.trackingEvents.filter {
                it?.type == eventType
            }

            trackingEvents.mapNotNull {
                Uri.parse(it?.trackUrl)
            }.forEach {
                hitUrl(it)
            }
        }
    }

    /**
     * Takes focus so onKeyDown receives remote-control keys.
     */
    init {
        isFocusableInTouchMode = true
        requestFocus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The centre key moves focus into the WebView so the creative gets the following keys; the
        // event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            webView.requestFocus()
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Counts down one second per pass, so timer = 3 gives about three seconds. A negative timer is
     * never decremented and loops until something sets it to zero.
     */
    private suspend fun setupCountdown() {
        while (true) {
            if (timer == 0) break
            if (timer > 0) timer--
            delay(1000)
        }
    }

    private fun releaseCountdown() {
        timer = 0
    }

    /**
     * Only scalable creatives are resized, to the current size of #vpaid-slot in "normal" mode.
     * The JS check skips the call until the VPAID object has been assigned.
     */
    private fun resizeContainer() {
        if (model.scalable) {
            val js = """
                if ($vpaidJsVar) {
                    var box = document.querySelector('#vpaid-slot');
                    $vpaidJsVar.resizeAd(box.clientWidth, box.clientHeight, "normal");
                }
            """.trimIndent()

            webView.executeJs(js)
        }
    }

    private fun prepareWebView() {
        webView = WebView(context).also {
            it.setBackgroundColor(Color.TRANSPARENT)
            it.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // The controller gets the WebView so it can register and forward the creative's events
            // to this view.
            eventController = VPaidEventController(it, this)

            // Both bridges are registered before the page loads, so the page's scripts can call
            // them.
            it.addJavascriptInterface(this, jsNsVpaidView)
            it.addJavascriptInterface(eventController, jsNsVpaidEvents)

            // Any layout change of the WebView refits a scalable creative to its new size.
            it.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                resizeContainer()
            }

            it.webChromeClient = object : WebChromeClient() {}

            // Together with LOAD_NO_CACHE, this makes the creative and its resources load fresh
            // every time.
            it.clearCache(true)
            it.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.isScrollContainer = false
            it.isVerticalScrollBarEnabled = false
            it.isHorizontalScrollBarEnabled = false
            it.setInitialScale(1)
            it.id = Math.random().toInt()
            it.webViewClient = webViewClient
            // While the ad is paused, a touch resumes it and is consumed; while playing, touches
            // go through to the creative.
            it.setOnTouchListener { _, _ ->
                if (!isPlaying) {
                    resume()
                    return@setOnTouchListener true
                } else {
                    return@setOnTouchListener false
                }
            }

            it.settings.apply {
                javaScriptEnabled = true

                mediaPlaybackRequiresUserGesture = false
                allowUniversalAccessFromFileURLs = true
                allowFileAccessFromFileURLs = true

                loadWithOverviewMode = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                setSupportZoom(false)
                domStorageEnabled = true

                allowFileAccess = true
                allowContentAccess = true

                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                mediaPlaybackRequiresUserGesture = false
            }

        }
    }

    /**
     * The order matters. The VPAID object must be assigned before events are registered on it, and
     * creativeData, getMediaPlayHead and environmentVars must be defined before initAd refers to
     * them.
     */
    private fun startJs() {
        webView.executeJs("$vpaidJsVar = window.getVPAIDAd()")

        eventController.registerEvents()

        // Every space, newline and tab is removed, including those inside string values; for
        // example "{ \"a\": 1 }" becomes "{\"a\":1}".
        val cleanParams = model.params.filterNot {
            it == ' ' || it == '\n' || it == '\t'
        }

        // JSONObject.quote turns the parameters into a quoted, escaped string literal for
        // AdParameters.
        val creativeData = "var creativeData = { AdParameters: ${JSONObject.quote(cleanParams)}}"
        webView.executeJs(creativeData)

        // Lets the creative read the play head from getMediaPlayHead through the bridge.
        val charSeq = """
            window.getMediaPlayHead = function() { 
                return $jsNsVpaidView.getMediaPlayHead(); 
            };
            """

        webView.executeJs(charSeq)

        // The slot elements are looked up by the ids that generateHTML writes into the page.
        webView.executeJs(
            """
            var environmentVars = { 
                slot: document.getElementById('vpaid-slot'),
                videoSlot: document.getElementById('video-slot'),
                videoSlotCanAutoPlay: true,
                mediaplayheadUpdateCallback: window.getMediaPlayHead
            };"""
        )

        val js = """
            $vpaidJsVar.initAd(
                ${model.width}, 
                ${model.height}, 
                "${model.vpaidViewMode.value}", 
                ${model.bitrate}, 
                creativeData, 
                environmentVars
            );
        """.trimIndent()

        webView.executeJs(js)

        resizeContainer()
    }

    /**
     * As a SupervisorJob, one failed hit does not cancel the other coroutines. Main is the default
     * so that plain launch blocks run on the UI thread.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    private var isPlaying = false

    private var isLongTimeCreative = false

    /**
     * Macros in the URL are filled from valuesForMustaches, then the hit is sent off the main
     * thread.
     */
    private fun hitUrl(uri: Uri) {
        val urlString = uri.toString()

        val preparedUrl = urlString.prepareUrl(settings?.valuesForMustaches)

        val preparedUri = Uri.parse(preparedUrl)

        launch(Dispatchers.IO) { preparedUri.sendHit(this@VPaidView) }
    }

    //Check clickExtensions, at click notify, do vast close
    private fun openLink(uri: Uri) {
        model.extensions.filterIsInstance<Extension.AddClick>().forEach { click ->
            hitUrl(click.value)
        }

        model.videoClicksTracking.filterNotNull().forEach {
            hitUrl(it)
        }

        settings?.showUrlHandler?.let {
            it.invoke(uri.toString())
        } ?: kotlin.run {
            val openIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = uri
            }

            openIntent.resolveActivity(context.packageManager) ?: return

            context.startActivity(openIntent)
        }

        // When the CloseAct extension is true, clicking ends the countdown and stops the creative;
        // otherwise the creative stays paused.
        val act = model.extensions.filterIsInstance<Extension.CloseAct>().firstOrNull()
        if (act?.value == true) {
            releaseCountdown()
            stop()
        } else {
            pause()
        }
    }

    /**
     * The ad is paused before asking. A declined confirmation resumes it, and with no confirmation
     * handler it stays paused.
     */
    private fun showDialog(aUri: Uri) {
        pause()
        settings?.adShowConfirmation?.invoke { status ->
            if (status) openLink(aUri) else resume()
        }
    }

    /**
     * Only ends play's countdown; it does not stop the creative or destroy the WebView.
     */
    private fun close() {
        releaseCountdown()
    }

    // The creative page or its resource could not be loaded or played: reported to the VAST error URLs
    private suspend fun trackConnectionRefused() = ErrorTracker.trackError(ErrorTracking.UnableFetchNonLinearAds())

    /**
     * An ORB block is reported as a resource of unsupported type, and every other load failure as
     * unable to fetch.
     */
    private suspend fun trackOrbBlocked() = ErrorTracker.trackError(ErrorTracking.CouldNotFindNonLinearResourceWithSupportedType())

    private suspend fun trackReceivedError() = ErrorTracker.trackError(ErrorTracking.UnableFetchNonLinearAds())

    private suspend fun httpErrorHandled() = ErrorTracker.trackError(ErrorTracking.UnableFetchNonLinearAds())

    private suspend fun handleAdError() = ErrorTracker.trackError(ErrorTracking.GeneralVpaidError())

    /**
     * These commands go straight to the page's VPAID object, so they only act after startJs has
     * assigned it.
     */
    private fun pause() {
        webView.executeJs("$vpaidJsVar.pauseAd()")
    }

    private fun resume() {
        webView.executeJs("$vpaidJsVar.resumeAd()")
    }

    private fun stop() {
        webView.executeJs("$vpaidJsVar.stopAd()")
    }

    /**
     * When several events share a type, the later one overwrites the earlier, and types not listed
     * are dropped. toMap returns a read-only copy.
     */
    private fun generateTrackingEventMap(events: List<TrackingEvent?>): Map<String, TrackingEvent?> {
        val map = mutableMapOf<String, TrackingEvent?>()

        events.forEach { event ->
            when (event?.type) {
                // creative view -> ad started
                TrackingEvent.EventType.creativeView -> map[VPAIDEvents.AD_STARTED] = event
                // skip -> ad skipped
                TrackingEvent.EventType.skip -> map[VPAIDEvents.AD_SKIPPED] = event
                // start -> ad video start
                TrackingEvent.EventType.start -> map[VPAIDEvents.AD_VIDEO_START] = event
                // first quartile -> ad video first quartile
                TrackingEvent.EventType.firstQuartile -> map[VPAIDEvents.AD_VIDEO_FIRST_QUARTILE] = event
                // second quartile -> ad video middle
                TrackingEvent.EventType.midpoint -> map[VPAIDEvents.AD_VIDEO_MID_POINT] = event
                // third quartile -> ad video third quartile
                TrackingEvent.EventType.thirdQuartile -> map[VPAIDEvents.AD_VIDEO_THIRD_QUARTILE] = event
                // complete -> ad video ad complete
                TrackingEvent.EventType.complete -> map[VPAIDEvents.AD_VIDEO_COMPLETE] = event
                // accept invitation -> ad user accept invitation
                TrackingEvent.EventType.acceptInvitation -> map[VPAIDEvents.AD_USER_ACCEPT_INVITATION] = event
                // collapse -> ad user minimize
                TrackingEvent.EventType.collapse -> map[VPAIDEvents.AD_USER_MINIMIZE] = event
                // close -> ad user close
                TrackingEvent.EventType.close -> map[VPAIDEvents.AD_USER_CLOSE] = event
                // pause -> ad paused
                TrackingEvent.EventType.pause -> map[VPAIDEvents.AD_PAUSED] = event
                // resume -> ad playing
                TrackingEvent.EventType.resume -> map[VPAIDEvents.AD_PLAYING] = event
                // mute -> ad mute
                TrackingEvent.EventType.mute -> map[VPAIDEvents.AD_MUTE] = event
                // unmute -> ad unmute
                TrackingEvent.EventType.unmute -> map[VPAIDEvents.AD_UNMUTE] = event
                else -> {}
            }
        }

        return map.toMap()
    }

    /**
     * Only the first media file is used. Its tag is written only for an https URL made entirely of
     * URI characters; otherwise the slot stays empty.
     */
    private fun generateHTML(model: VPaidModel): String {
        val media = model.parameters.firstOrNull()

        // validate URI
        val pattern = "[a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=]".toRegex()

        var tag = ""
        val fileType = media?.fileType
        val invalidChars = pattern.replace(media?.url.toString().trim(), "")
        val scheme = Uri.parse(media?.url).scheme
        if (scheme?.trim().toString() == "https" && invalidChars.length <= 0) {
            tag = when (fileType) {
                FileType.JS -> (
                    "<script src=\"" + media?.url.toString()
                        .trim() + "\"></script>"
                    )

                FileType.VIDEO -> "<video autoplay><source src=\"" + media?.url.toString()
                    .trim() + "\"></video>"

                FileType.IMAGE -> {
                    "<img src=\"" + media?.url.toString().trim() + "\"/>"
                }

                FileType.HTML -> "<iframe id=\"iframe-slot\" src=\"" + media?.url.toString()
                    .trim() + "\"></iframe>"

                else -> {
                    ""
                }
            }
        }

        // Both slots fill the viewport, and their ids match the ones startJs uses to look them up.
        return """
        <html>
            <head>
                <meta name="viewport" content="
                    width=device-width
                    height=device-height
                    initial-scale=1.0, 
                    minimum-scale=1.0, 
                    maximum-scale=1.0, 
                    user-scalable=no"></meta>
                <style>
                    html {
                        display: block;
                        overflow: hidden;
                        margin: 0;
                        padding: 0;
                        width: 100vw !important;
                        height: 100vh !important;
                    }
                    body {
                        display: block;
                        overflow: hidden;
                        position: relative;
                        width: 100vw !important;
                        height: 100vh !important;
                        outline: 10px solid #666;
                        margin: 0;
                        padding: 0;
                    }
                    #vpaid-slot {
                        display: block;
                        overflow: hidden;
                        margin: 0 !important;
                        padding: 0 !important;
                        width: 100vw !important;
                        height: 100vh !important;
                        position: absolute;
                        top: 0vh !important;
                        left: 0 !important;
                    }
                    
                    #video-slot {
                        display: block;
                        overflow: hidden;
                        margin: 0 !important;
                        padding: 0 !important;
                        width: 100vw !important;
                        height: 100vh !important;
                        position: absolute;
                        top: 0vh !important;
                        left: 0 !important;
                    }
                    
                    .valvoro-expanded {
                        width: 100vw !important;
                        height: 100vh !important;
                        position: absolute;
                        top: 0 !important;
                        left: 0 !important;
                    }
                    
                    #iframe-slot {
                        width: 100%;
                        height: 100%
                    }
                    
                </style>
            </head>
            <body>
                <video id="video-slot"></video>
                <div id="vpaid-slot">
                    $tag
                </div>
            </body>
        </html>
    """
    }
}

/**
 * The name under which this view is exposed to page JavaScript; startJs and the callbacks call
 * back through it.
 */
private const val jsNsVpaidView = "androidVpaidView"

/**
 * The page global that holds the creative's VPAID object; every command sent to the creative is
 * built on it.
 */
internal const val vpaidJsVar = "window.vpaidAd"

/**
 * forceHttps defaults to false when settings is unset.
 */
private suspend fun Uri.sendHit(view: VPaidView) =
    NetworkManager.touch(this, view.settings?.forceHttps ?: false, view.settings?.userAgent ?: "")
