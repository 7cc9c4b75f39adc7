/*
 * Plays a VPAID creative inside a WebView and relays its lifecycle to VAST tracking URLs, SDK
 * listeners and a state flow. prepare builds a WebView, loads a generated HTML page whose script
 * tag points at the creative, and when that page finishes startJs gets the ad object, registers
 * events, passes creative data, checks the handshake version and calls initAd. The creative then
 * reports back through the VPaidEventListener overrides, which VPaidEventController receives this
 * view for, and through the @JavascriptInterface methods exposed under jsNsVpaidView. Pause,
 * resume and stop go to the page as JavaScript calls, close publishes Stopped, and release
 * destroys the WebView and cancels every coroutine started here.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import org.json.JSONObject

import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.ComplexSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.clearEmptyParams
import ru.valvoro.extensions.executeJs
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.AdViewState
import ru.valvoro.models.ErrorTracking
import ru.valvoro.models.Extension
import ru.valvoro.models.TrackingEvent
import ru.valvoro.models.VPAIDEvents
import ru.valvoro.models.VPaidModel
import ru.valvoro.models.VideoClick

import tv.valvoro.ads.entries.AdData

/**
 * The view is also its own JavaScript bridge object and the coroutine scope for tracking hits, so
 * its lifetime bounds both the page callbacks and the network calls it launches.
 */
internal class VPaidView(private val context: Context):
    FrameLayout(context),
    AdView,
    VPaidEventListener,
    CoroutineScope
{
    // Assigned in prepare only when the passed settings are VastSettings; otherwise it stays null
    // and every listener, handler and macro lookup through it is skipped.
    internal var settings: VastSettings? = null
    // Every method that reads model assumes prepare already received a VPaidModel; prepare returns
    // before assigning it for any other data.
    internal lateinit var model : VPaidModel

    // ---------- Internal Vars
    private var adEndTime: Long = 0
    // Set when the creative reports AdStarted; close subtracts it from adEndTime to get the
    // elapsed play time.
    private var adStartTime: Long = 0
    // Tracks the creative's own reports: true after AdStarted or AdPlaying, false after AdPaused.
    private var isPlaying: Boolean = false
    // Set when window focus is lost during playback; the pause itself is only sent on the next
    // onAttachedToWindow.
    private var needsToBePaused: Boolean = false

    // ---------- VPAID configuration
    private var adDuration: Int = 0
    // Written by the page through onAdRemainingTimeChanged and overwritten by close with the
    // elapsed seconds.
    private var adRemainingTime: Int = 0
    // Last volume the page reported; starts at 0.0, so the first nonzero report counts as an
    // unmute.
    private var lastVolume: Double = 0.0

    // ---------- Views
    private lateinit var webView: WebView

    // ---------- VPAID event controller
    private lateinit var eventController: VPaidEventController

    // ---------- Vast
    private lateinit var vastEventMap: Map<String, TrackingEvent?>

    // ---------- Callbacks
    internal val onTrackingFailed: (Boolean, String, Int) -> Unit = { skipFlag, adTrackingUrl, responseCode ->
        if (!skipFlag) {
            // A true skipFlag suppresses the report; otherwise the listener gets ad data carrying
            // the failing URL and its response code.
            settings?.vastProcessingListener?.onTrackingFailed(getAdData(adTrackingUrl, responseCode))
        }
    }

    // ---------- Flow
    private val _state = MutableStateFlow<AdViewState>(AdViewState.Playing)

    // ---------- Async
    private val job: CompletableJob = SupervisorJob()

    // ---------- CoroutineScope
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    // ---------- Listeners
    override  var multicast: MulticastDelegate = MulticastDelegate()

    // Starts as Playing; observers see KeyClicked on left or right key presses and Stopped after
    // close.
    override val state: StateFlow<AdViewState> = _state.asStateFlow()


    // Taking focus at creation lets this view receive the D-pad events handled in onKeyDown.
    init {
        isFocusableInTouchMode = true
        requestFocus()
    }

    // Center moves focus into the WebView so the creative handles keys; left and right publish
    // KeyClicked only while the WebView does not have focus. Every key still goes to the
    // superclass.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                webView.requestFocus()
            }
            (KeyEvent.KEYCODE_DPAD_RIGHT), (KeyEvent.KEYCODE_DPAD_LEFT) -> {
                if (!webView.hasFocus()) {
                    _state.value = AdViewState.KeyClicked(keyCode, event)
                    return super.onKeyDown(keyCode, event)
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // Losing focus while playing only marks the pause as pending; regaining focus always sends
    // resumeAd, whether or not a pause was sent.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus && isPlaying) {
            needsToBePaused = true
        }
        if (hasWindowFocus) {
            resume()
        }

    }

    // Applies the pause recorded in onWindowFocusChanged and clears the flag so it is sent once.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (needsToBePaused) {
            pause()
            needsToBePaused = false
        }
    }

    // Only ComplexSettings can supply the activity; with any other settings, or a null activity,
    // this returns false.
    private fun isWindowShown(): Boolean {
        val activity = (settings as? ComplexSettings)?.activityContext?.invoke() as? Activity
        return activity?.window?.decorView?.isShown ?: false
    }


    // Order matters: the tracking map and WebView must exist before the page loads, because the
    // page's finish triggers startJs, which reads the model and controller.
    override suspend fun prepare(data: Any?, settings: AdSettings?) {
        this.model = data as? VPaidModel ?: return
        this.adDuration = model.parameters.duration
        this.settings = (settings as? VastSettings)
        this.settings?.vastTrackingListener?.onSizeChanged(0.0, 0.0, 100.0, 100.0)
        vastEventMap = generateTrackingEventMap(model.trackingEvents)

        prepareWebView()
        addView(webView)

        val html = generateHTML(model)
        // The base URL gives the in-memory page an http origin, which the creative script and
        // relative URLs resolve against.
        webView.loadDataWithBaseURL("http://localhost/", html, "text/html", null, null)

        this.settings?.vastProcessingListener?.onCreativeLoaded(getAdData())

        return
    }

    // adDuration is in seconds, taken from the model or later from onAdDuration; 30 becomes 30000
    // ms.
    override suspend fun getAdDuration(): Int = adDuration * 1000

    // Called from page JavaScript; it replaces the duration read from the model.
    @JavascriptInterface
    fun onAdDuration(duration: Int) { adDuration = duration }

    override suspend fun getVastURL(): String? = model.vastUrl

    override suspend fun getCreativeURL(): String? = model.content

    override suspend fun getCreativeMimetype(): String? = model.contentType

    // Uses the first BannerId extension only; null if the model has none.
    override suspend fun getCreativeBannerId(): String? =
        model.extensions.filterIsInstance<Extension.BannerId>().firstOrNull()?.bannerId

    // Every click URL whose type is not through gets a tracking hit. Then, if the player handles
    // the click, the creative's URL is shown unless it is null, empty or the text "undefined";
    // failing that, the first through-type click URL is used, or an empty Uri if none has one.
    override fun onAdClickThru(url: String?, id: String?, playerHandles: Boolean) {
        model.videoClicks.filter { it?.type != VideoClick.ClickType.through }.mapNotNull { it?.clickUrl }.forEach { url ->
            launch {
                hitUrl(url, settings) { skipFlag, trackingUrl, responseCode ->
                    onTrackingFailed(skipFlag, trackingUrl, responseCode)
                }
            }
        }

        if (playerHandles) {
            if (url != "undefined" && url != null && url.isNotEmpty()) {
                showDialog(Uri.parse(url))
            } else if (model.videoClicks.isNotEmpty()) {
                val uri = model.videoClicks
                    .firstOrNull { it?.type == VideoClick.ClickType.through }?.clickUrl ?: Uri.parse("")
                showDialog(uri)
            }
        }
    }

    // Only republishes Playing; no JavaScript is sent to the page.
    override suspend fun play(adMsecLeft: Long) {
        _state.value = AdViewState.Playing
    }

    override suspend fun getAllViews(): List<AdView> = listOf(this)

    // The WebView exists only after prepare, hence the check; cancelling the context cancels the
    // SupervisorJob and every coroutine launched in this scope.
    override fun release() {
        if (this::webView.isInitialized) {
            webView.destroy()
        }
        coroutineContext.cancel()
    }

    // stopAd is sent to the page before close publishes Stopped.
    override suspend fun stopAd() {
        this.stop()
        this.close()
    }

    // The creative signals it has loaded, and only then is startAd sent.
    override fun onAdLoaded() {
        webView.executeJs("$vpaidJsVar.startAd()")
    }

    // Each SkipAd extension URL is hit before the skip event is tracked and the view closes.
    override fun onAdSkipped() {
        model.extensions.filterIsInstance<Extension.SkipAd>().filterNotNull().apply {
            forEachIndexed { _, skipAd ->
                skipAd?.value?.let {
                    launch {
                        hitUrl(it, settings) { skipFlag, trackingUrl, responseCode ->
                            onTrackingFailed(skipFlag, trackingUrl, responseCode)
                        }
                    }
                }
            }
        }
        this.track("AdSkipped")
        this.close()
    }

    override fun onAdPaused() {
        this.isPlaying = false
        // The answer comes back through onAdRemainingTimeChanged(Int), which stores it in
        // adRemainingTime.
        webView.executeJs("$jsNsVpaidView.onAdRemainingTimeChanged($vpaidJsVar.getAdRemainingTime())")
        this.track("AdPaused")
    }

    // Listeners are told about the error before close publishes Stopped.
    override fun onAdError() {
        multicast.invoke {
            it?.onAdError(this@VPaidView)
        }
        this.close()
    }

    override fun onAdPlaying() {
        this.isPlaying = true
        this.track("AdPlaying")
    }

    // After tracking the close, a resume is sent and focus leaves the WebView.
    override fun onAdUserClose() {
        webView.clearFocus()
        this.track("AdUserClose")
        this.resume()
    }

    // If the host window is not shown, as isWindowShown reports, the ad is paused straight after
    // starting; the start time and the two start events are still recorded.
    override fun onAdStarted() {

        this.isPlaying = true
        if (!isWindowShown()) {
            this.pause()
        }
        // Seeds lastVolume through onVolumeData so later mute and unmute changes are measured from
        // the real starting volume.
        webView.executeJs("$jsNsVpaidView.onVolumeData($vpaidJsVar.getAdVolume())")
        this.adStartTime = System.currentTimeMillis()
        this.track("AdStarted")
        this.track("AdVideoStart")
        multicast.invoke {
            it?.onAdStart(this@VPaidView)
        }
    }

    override fun onAdVideoFirstQuartile() {
        this.track("AdVideoFirstQuartile")
        multicast.invoke {
            it?.onAdFirstQuartile(this@VPaidView)
        }
    }

    override fun onAdVideoMidpoint() {
        this.track("AdVideoMidpoint")
        multicast.invoke {
            it?.onAdMidpoint(this@VPaidView)
        }
    }

    override fun onAdVideoThirdQuartile() {
        this.track("AdVideoThirdQuartile")
        multicast.invoke {
            it?.onAdThirdQuartile(this@VPaidView)
        }
    }

    // Unlike the quartile handlers, listeners are notified before the tracking hit is sent.
    override fun onAdVideoComplete() {
        multicast.invoke {
            it?.onAdFinished(this@VPaidView)
        }
        this.track("AdVideoComplete")
    }

    override fun onAdUserAcceptInvitation() {
        this.track("AdUserAcceptInvitation")
    }

    override fun onAdUserMinimize() {
        this.track("AdUserMinimize")
    }

    // The expanded flag is ignored; any report just makes the creative resize to the current slot
    // size.
    @JavascriptInterface
    fun onAdExpanded(expanded: Boolean) {
        resizeContainer()
    }

    override fun onAdExpandedChange() {
        // The page's answer arrives in onAdExpanded, which resizes the ad.
        webView.executeJs("$jsNsVpaidView.onAdExpanded($vpaidJsVar.getAdExpanded())")
        track("onAdExpandedChange")
    }

    // Page callback for the remaining-time queries sent from onAdPaused, onAdDurationChange and
    // onAdRemainingTimeChanged.
    @JavascriptInterface
    fun onAdRemainingTimeChanged(adRemainingTime: Int) { this.adRemainingTime = adRemainingTime }

    override fun onAdDurationChange() {
        webView.executeJs("$jsNsVpaidView.onAdRemainingTimeChanged($vpaidJsVar.getAdRemainingTime())")
    }

    override fun onAdStopped() {
        this.stop()
        this.close()
    }

    override fun onAdVolumeChange() {
        webView.executeJs("$jsNsVpaidView.onVolumeData($vpaidJsVar.getAdVolume())")
    }

    override fun onAdRemainingTimeChanged() {
        webView.executeJs("$jsNsVpaidView.onAdRemainingTimeChanged($vpaidJsVar.getAdRemainingTime())")
    }

    // Only crossings of zero are tracked: 0.5 to 0.0 sends AdMute, 0.0 to 0.3 sends AdUnmute, and
    // 0.5 to 0.3 sends nothing.
    @JavascriptInterface
    fun onVolumeData(volume: Double) {
        if (lastVolume > 0 && volume == 0.0) {
            track("AdMute");
        }
        if (lastVolume == 0.0 && volume > 0) {
            track("AdUnmute");
        }
        lastVolume = volume
    }

    // Custom tracking extension URIs are hit first, then the impression URLs; null extension
    // values are dropped.
    override fun onAdImpression() {
        val extensionsList = ArrayList<Uri>()
        model.extensions.forEachIndexed { _, e ->
            if (e is Extension.CustomTracking) { e.value?.let { extensionsList.add(it) } }
        }
        val impresList = ArrayList<Uri>()
        model.impressions.apply {
            forEachIndexed { _, s -> Uri.parse(s)?.let { impresList.add(it) } }
        }

        val mergedList = extensionsList + impresList

        mergedList.forEach { _uri -> hitUrl(_uri) }
    }

    /// ---------- TRACKING ------------------------------------------------------------------------------------------------------------------------------------------ ///

    private fun track(event: String) {
        // Only event names that are keys in vastEventMap send hits. The map entry supplies the
        // type, and then every tracking event of that type in the model is hit, so several URLs
        // for one type all fire even though the map keeps only one entry per key.
        vastEventMap[event]?.type?.let { eventType ->
            model.trackingEvents.filter { it?.type == eventType }.mapNotNull { Uri.parse(it?.trackUrl) }.forEach {
                hitUrl(it)
            }
        }
    }

    /// ---------- SETUP ------------------------------------------------------------------------------------------------------------------------------------------ ///

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    private fun prepareWebView(){
        // A new WebView on each call; prepare adds it as a child view right after this returns.
        webView = WebView(context)
        webView.setBackgroundColor(0)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // The controller gets this view as its event listener, so the onAd* overrides here receive
        // the creative's events.
        eventController = VPaidEventController(webView, this)

        // The page can call this view's @JavascriptInterface methods under jsNsVpaidView, and the
        // controller's under jsNsVpaidEvents.
        webView.addJavascriptInterface(this, jsNsVpaidView)
        webView.addJavascriptInterface(eventController, jsNsVpaidEvents)

        // Every layout change tells the creative the new slot size.
        webView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> this.resizeContainer() }

        //handle console messages
        webView.webChromeClient = object : WebChromeClient() {
            // A 1x1 bitmap, created empty, is returned as the default video poster, so the video
            // element shows no poster image.
            val emptyBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

            override fun getDefaultVideoPoster(): Bitmap {
                return emptyBitmap
            }

            // Returning true marks each console message as handled, so none reach the default log
            // output.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return true
            }
        }

        webView.clearCache(true)

        webView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.setInitialScale(1)
        webView.id = Math.random().toInt()

        // Assigned after the chrome client; this client starts the VPAID setup when the page
        // finishes and intercepts navigation.
        webView.webViewClient = webViewClient

        // While the ad is not playing, a touch sends a resume and is consumed; during playback
        // touches pass through to the page.
        webView.setOnTouchListener{ _, _ -> if (!isPlaying) { this.resume(); true } else false }

        val webSettings = webView.settings

        // ---------- Specify settings
        webSettings.javaScriptEnabled = true
        // Lets the creative start video without a user gesture, which the autoplay flag passed in
        // environmentVars depends on.
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.setSupportZoom(false)
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webSettings.mediaPlaybackRequiresUserGesture = false
    }

    // Runs once per load, from onPageFinished. The ad object is fetched and events registered
    // before initAd, and the handshake result is reported to onVpaidVersion.
    private fun startJs() {
        val trimChars = charArrayOf(' ', '\n', '\t')
        webView.executeJs("$vpaidJsVar = window.getVPAIDAd()")
        eventController.registerEvents()

        // Space, newline and tab characters are removed everywhere, even inside JSON strings, and
        // the result is quoted as a JavaScript string literal; { "a": 1 } becomes the string
        // {"a":1}.
        var creativeData = "var creativeData = { AdParameters: "
        val filtered = buildString {
            model.parameters.creativeData.forEach {
                if (!trimChars.contains(it)) append(it)
            }
        }
        creativeData += "${JSONObject.quote(filtered)}}"

        webView.executeJs(creativeData)
        // These ids match the elements in generateHTML, so the creative gets the page's div and
        // video element as its slots.
        val envVars =
            "var environmentVars = { \n" +
                    "slot: document.getElementById('vpaid-slot'),\n" +
                    "videoSlot: document.getElementById('video-slot'),\n" +
                    "videoSlotCanAutoPlay: true\n" +
                    "};"
        webView.executeJs(envVars)
        val handshakeVersion = "$jsNsVpaidView.onVpaidVersion($vpaidJsVar.handshakeVersion('2.0'));"
        webView.executeJs(handshakeVersion)
        // initAd receives the slot's current client size, the model's view mode and bitrate, plus
        // the two variables defined just before.
        val init = """
            var box = document.querySelector('#vpaid-slot');
            $vpaidJsVar.initAd(
                box.clientWidth, 
                box.clientHeight, 
                "${model.parameters.vpaidViewMode.value}", 
                ${model.parameters.bitrate}, 
                creativeData, 
                environmentVars
            );
        """.trimIndent()
        webView.executeJs(init)
        resizeContainer()
    }

    // Macros are filled from the settings' mustache and bracket values and empty parameters are
    // cleared before the request goes out on the IO dispatcher. Failures go to onTrackingFailed.
    private fun hitUrl(url: Uri) {
        val newUrl = url.toString()
        val macros = newUrl.prepareUrl(settings?.valuesForMustaches, settings?.valuesForBrackets)
        val clearedUrl: String = macros.clearEmptyParams()
        val _uri = Uri.parse(clearedUrl)

        launch(Dispatchers.IO) {
            NetworkManager.touch(_uri, settings?.httpClientSettings, onTrackingFailed)
        }
    }

    // Sends the error to the model's error URLs on the IO dispatcher.
    private fun trackError(error: ErrorTracking) {
        launch(Dispatchers.IO) {
            NetworkManager.error(error, model.errors, settings?.httpClientSettings)
        }
    }

    // Hits every AddClick extension URL, then opens the link through showUrlHandler or an
    // ACTION_VIEW intent. If no activity can handle the intent, it returns before the CloseAct
    // step, so the ad is neither stopped nor paused here. With CloseAct true, listeners get
    // onAdFinished and the ad stops; otherwise it stays paused.
    private fun openLink(url: Uri) {
        model.extensions.filterIsInstance<Extension.AddClick>().forEachIndexed { _, ad ->
            launch {
                hitUrl(ad.value, settings) { skipFlag, trackingUrl, responseCode ->
                    onTrackingFailed(skipFlag, trackingUrl, responseCode)
                }
            }
        }
        val showUrlHandler = settings?.showUrlHandler

        if (showUrlHandler != null) {
            showUrlHandler(url.toString())
        } else {
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = url
            }
            intent.resolveActivity(context.packageManager) ?: return
            context.startActivity(intent)
        }
        val shouldOpenCloseAct = model.extensions.filterIsInstance<Extension.CloseAct>().firstOrNull()?.value ?: false
        if (shouldOpenCloseAct) {
            multicast.invoke { it?.onAdFinished(this@VPaidView) }
            this.stop()
        } else {
            this.pause()
        }
    }

    // The ad is paused before asking. With confirmation the link opens; with refusal the ad
    // resumes. Without an adShowConfirmation callback, it stays paused.
    private fun showDialog(url: Uri) {
        this.pause()
        settings?.adShowConfirmation?.invoke { enabled ->
            if (enabled) {
                openLink(url)
            } else {
                resume()
            }
        }
    }

    private val webViewClient = object: WebViewClient() {

        // Set by the first intercepted navigation and never cleared, so any later page finish does
        // not run startJs again.
        private var isRedirect = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!isRedirect) this@VPaidView.startJs()
        }

        // Both overloads keep the WebView on the creative page and pass the target URL to the
        // confirmation dialog; one takes the URL as a string, the other takes a request.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            showDialog(Uri.parse(url))
            isRedirect = true
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            showDialog(request.url)
            isRedirect = true
            return true
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse
        ) {
            // Only a failure of the creative URL itself counts; errors for other resources of the
            // page are ignored.
            val creativeUri = try {
                Uri.parse(model.content)
            }
            catch (_: Exception) {
                return
            }
            val sourceUri = if (request != null) request.url else null
            if (sourceUri != creativeUri) {
                return
            }

            val errorCode = errorResponse.statusCode
            // A 404 is reported as a missing media file; any other status is reported as an
            // undefined VAST error. Either way the listeners are told and the view closes.
            if (errorCode == 404) {
                trackError(ErrorTracking.MediaFileNotFoundError())
            } else {
                trackError(ErrorTracking.UndefinedVastError())
            }

            multicast.invoke { it?.onAdError(this@VPaidView) }
            close()
        }
    }

    // Receives the result of handshakeVersion('2.0'). Regex.matches needs the whole string to
    // match, so "2.0" and "2.0.1" pass while "10.0" or "2" fail, which reports an error and stops
    // the ad.
    @JavascriptInterface
    fun onVpaidVersion(version: String) {
        for (r in validVpaidVersions) {
            if (r.matches(version)) return
        }
        this.trackError(ErrorTracking.GeneralVpaidError())
        val error = Exception("Incorrect VPAID version \"${version}\"");
        settings?.vastProcessingListener?.onGotErrorWhileUnwrap(getAdData(), error)
        launch {
            stopAd()
        }
    }

    /// ---------- METHODS ------------------------------------------------------------------------------------------------------------------------------------------ ///

    private fun resizeContainer() {
        // The guard skips the call in the page until the ad object is set, which matters because
        // layout changes can fire before startJs.
        val resize =
        """
                if ($vpaidJsVar) {
                    var box = document.querySelector('#vpaid-slot');
                    $vpaidJsVar.resizeAd(box.clientWidth, box.clientHeight, "normal");
                    console.log(box.clientWidth);
                }
            """.trimIndent()
        webView.executeJs(resize)
    }

    // Rounds the elapsed time to whole seconds, so 12,400 ms gives 12, then publishes Stopped from
    // a Default-dispatcher coroutine.
    private fun close() {
        webView.clearFocus()
        adEndTime = System.currentTimeMillis()
        adRemainingTime = ((adEndTime - adStartTime).toDouble() / 1000).roundToInt()
        launch(Dispatchers.Default) {
            _state.value = AdViewState.Stopped
        }
    }

    private fun pause() {
        webView.executeJs("$vpaidJsVar.pauseAd()")
    }

    private fun resume() {
        webView.executeJs("$vpaidJsVar.resumeAd()")
    }

    private fun stop() {
        webView.executeJs("$vpaidJsVar.stopAd()")
    }

    /// ---------- PRIVATE ------------------------------------------------------------------------------------------------------------------------------------------ ///

    private fun generateTrackingEventMap(trackingEvents: List<TrackingEvent?>): Map<String, TrackingEvent?> {
        // Later events of the same type replace earlier ones under the same key; types not listed
        // are skipped.
        val map: MutableMap<String, TrackingEvent?> = mutableMapOf()
        trackingEvents.forEach {
            when(it?.type) {
                TrackingEvent.EventType.creativeView -> map[VPAIDEvents.AD_STARTED] = it
                TrackingEvent.EventType.skip -> map[VPAIDEvents.AD_SKIPPED] = it
                TrackingEvent.EventType.start -> map[VPAIDEvents.AD_VIDEO_START] = it
                TrackingEvent.EventType.firstQuartile -> map[VPAIDEvents.AD_VIDEO_FIRST_QUARTILE] = it
                TrackingEvent.EventType.midpoint -> map[VPAIDEvents.AD_VIDEO_MID_POINT] = it
                TrackingEvent.EventType.thirdQuartile -> map[VPAIDEvents.AD_VIDEO_THIRD_QUARTILE] = it
                TrackingEvent.EventType.complete -> map[VPAIDEvents.AD_VIDEO_COMPLETE] = it
                TrackingEvent.EventType.acceptInvitation -> map[VPAIDEvents.AD_USER_ACCEPT_INVITATION] = it
                TrackingEvent.EventType.collapse -> map[VPAIDEvents.AD_USER_MINIMIZE] = it
                TrackingEvent.EventType.close -> map[VPAIDEvents.AD_USER_CLOSE] = it
                TrackingEvent.EventType.pause -> map[VPAIDEvents.AD_PAUSED] = it
                TrackingEvent.EventType.resume -> map[VPAIDEvents.AD_PLAYING] = it
                TrackingEvent.EventType.mute -> map[VPAIDEvents.AD_MUTE] = it
                TrackingEvent.EventType.unmute -> map[VPAIDEvents.AD_UNMUTE] = it
                else -> {}
            }
        }

        // Returns a read-only copy.
        return map.toMap()
    }

    // The creative URL is HTML-encoded into the script tag's src, and both slots fill the viewport
    // so box.clientWidth and clientHeight give the WebView's size.
    private fun generateHTML(vpaidModel: VPaidModel): String {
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
                    <script src="${TextUtils.htmlEncode(vpaidModel.content ?: "")}"></script>
                </div>
            </body>
        </html>
    """
    }

    // Nothing to do here; the creative is fetched when prepare loads the page.
    override fun beginCaching() { }

    // The tracking URL and code stay null unless a failed tracking hit supplies them.
    private fun getAdData(adTrackingUrl: String? = null, responseCode: Int? = null): AdData {
        val bannerId = model.extensions.filterIsInstance<Extension.BannerId>().firstOrNull()
        return AdData(
            adId = model.adId,
            vastLoadUrl = model.vastUrl,
            sessionId = settings?.sessionId,
            vastCreativeUrl = model.content,
            vastCreativeType =  model.contentType,
            vastCreativeId = bannerId?.bannerId,
            vastTrackingUrl = adTrackingUrl,
            vastTrackingCode = responseCode
        )
    }
}

/**
 * The JavaScript name this view is registered under, used in strings that call it back from the
 * page.
 */
private const val jsNsVpaidView = "androidVpaidView"

/**
 * Global page variable holding the creative's ad object; every pause, resume, stop and query
 * string is built from it.
 */
internal const val vpaidJsVar = "window.vpaidAd"

/**
 * Accepted handshake versions: one digit, a dot and one digit, optionally followed by another dot
 * and digit.
 */
private val validVpaidVersions = listOf(Regex("\\d\\.\\d"), Regex("\\d\\.\\d\\.\\d"))
