/*
 * Shows an MRAID HTML creative in a WebView inside a FrameLayout and reports its lifecycle through
 * a StateFlow and a multicast delegate. prepare must run first: it stores the ad data and
 * settings, builds the WebView, wraps it in a JavaScriptInjector and loads the HTML. play then
 * attaches the WebView on the main thread. When the page finishes loading, the inner client pushes
 * placement, features, state, sizes and positions into the page and fires its events; navigation
 * requests from the creative are routed by host name to close, play video or open a URL.
 */
package ru.valvoro.ctc_android_adsdk.mraid

import android.util.Size
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.MraidSettings
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.MraidState
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.PlacementType
import ru.valvoro.extensions.px2Dp
import ru.valvoro.interfaces.AdView
import ru.valvoro.models.AdViewState
import ru.valvoro.models.Extension

class MraidView(context: Context) : FrameLayout(context), AdView {

    /**
     * Starts as Playing; in the shown code only close changes it, to Stopped.
     */
    private val _state = MutableStateFlow<AdViewState>(AdViewState.Playing)

    override val multicast = MulticastDelegate()
    override val state: StateFlow<AdViewState> = _state.asStateFlow()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_mraid_v, this, true)
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        id = Math.random().toInt()
    }

    private lateinit var webView: WebView
    private lateinit var jsInjector: JavaScriptInjector

    private var adData: MraidData? = null

    lateinit var mraidSettings: MraidSettings

    /**
     * Dropping the children here detaches the WebView, so it is shown again only if play adds it
     * back.
     */
    override fun onDetachedFromWindow() {
        removeAllViews()
        super.onDetachedFromWindow()
    }

    /**
     * The assets base URL lets relative references in the creative resolve against the app's
     * assets; nothing loads when adData or its data is null.
     */
    private fun injectMraid() {
        adData?.data?.let {
            webView.loadDataWithBaseURL(
                "file:///android_asset/",
                it,
                "text/html",
                null,
                null
            )
        }
    }

    /**
     * The MRAID state is held in mraidSettings, not here; every write also pushes the state into
     * the page, so jsInjector must be initialized before any assignment.
     */
    private var adState: MraidState
        get() {
            return mraidSettings.adState
        }
        set(newState) {
            mraidSettings.adState = newState
            jsInjector.setState(newState)
        }

    /**
     * Both arguments are cast without checks, so a wrong type or null throws. The order matters:
     * the injector needs the WebView, and the HTML is loaded only after both exist.
     */
    override suspend fun prepare(meta: Any?, settings: AdSettings?) {
        adData = meta as MraidData
        mraidSettings = settings as MraidSettings
        prepareWebView()
        jsInjector = JavaScriptInjector(webView)
        injectMraid()
        // This writes the settings directly instead of adState, so the page is not told now; it
        // receives the state later through setState(adState) in onPageFinished.
        mraidSettings.adState = MraidState.default
    }

    override suspend fun getAdDuration() = 0

    override suspend fun getVastURL() = adData?.vastUrl
    override suspend fun getCreativeURL() = adData?.data
    override suspend fun getCreativeMimetype() = "text/html"
    override suspend fun getCreativeBannerId() =
        adData?.extensions?.filterIsInstance<Extension.BannerId>()?.firstOrNull()?.bannerId
    suspend fun getMeta() = MraidMeta()

    override suspend fun play(adMsecLeft: Long) {
        // The view is only added in a visible state (default, expanded or resized); in loading or
        // hidden, play shows nothing.
        withContext(Dispatchers.Main) {
            if (adState == MraidState.default
                || adState == MraidState.expanded
                || adState == MraidState.resized) {
                addView(webView)
            }
        }
    }
    override suspend fun getAllViews() = listOf<AdView>(this)
    override suspend fun stopAd() {
        close()
    }

    override fun beginCaching() {}
    override fun release() {}

    /**
     * A fresh WebView is built on each prepare. Caching is off twice over, through clearCache and
     * LOAD_NO_CACHE, and JavaScript and DOM storage are enabled so the page's MRAID script can
     * run.
     */
    private fun prepareWebView() {
        webView = WebView(context).apply {
            clearCache(true)
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            isFocusable = true
            isFocusableInTouchMode = true
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            webViewClient = AdSdkWebViewClient()
            id = Math.random().toInt()
        }
        with(webView.settings) {
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportZoom(false)
            domStorageEnabled = true
            allowFileAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
        }
    }

    /**
     * Uses the parent's pixel size converted by px2Dp and truncated by toInt; with no ViewGroup
     * parent, or before layout, the result is 0 by 0.
     */
    private fun getSelfSize() : Size {
        val widthDp = context.px2Dp(
            (parent as? ViewGroup)?.width ?: 0
        ).toInt()
        val heightDp = context.px2Dp(
            (parent as? ViewGroup)?.height ?: 0
        ).toInt()
        return Size(
            widthDp, heightDp
        )
    }

    /**
     * The full display size in dp, used for both the screen size and the expand size.
     */
    private fun getDisplaySize() : Size {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val screenSize = Point()
        display.getSize(screenSize)
        val widthDp = context.px2Dp(
            screenSize.x
        ).toInt()
        val heightDp = context.px2Dp(
            screenSize.y
        ).toInt()
        return Size(
            widthDp, heightDp
        )
    }

    inner class AdSdkWebViewClient : WebViewClient() {

        /**
         * The properties are set before fireReadyEvent, so the creative already sees placement,
         * sizes and state when ready fires. The current and default positions are both the origin
         * with the parent's size.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            webView.visibility = VISIBLE
            super.onPageFinished(view, url)
            jsInjector.apply {
                setPlacementType(mraidSettings.placementType)
                setSupportedFeature(*mraidSettings.supportedFeature.copyOf())
                setState(adState)
                setScreenSize(getDisplaySize())
                setMaxSize(getSelfSize())
                setExpandSize(getDisplaySize())
                setCurrentPosition(
                    AdPosition(
                        0,
                        0,
                        getSelfSize()
                    )
                )
                setDefaultPosition(
                    AdPosition(
                        0,
                        0,
                        getSelfSize()
                    )
                )
                fireReadyEvent()
                fireViewableChangeEvent(true)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val parsed = Uri.parse(url)
            return when (parsed.authority) {
                "close" -> {
                    close()
                    true
                }
                "playVideo" -> {
                    // A missing url parameter is passed as an empty string.
                    mraidSettings.playVideoHandler.invoke(
                        parsed.getQueryParameter("url").orEmpty()
                    )
                    true
                }
                "createCalendarEvent" -> true
                "setOrientationProperties" -> true
                "expand" -> true
                "open" -> {
                    // Without a url parameter the request is not handled and false is returned.
                    parsed.getQueryParameter("url")?.let { open(it) } ?: return false
                    true
                }
                else -> false
            }
        }
    }

    private fun setOrientationProperties(forceOrientation: String?) {
        // Null and unknown values both fall back to SCREEN_ORIENTATION_UNSPECIFIED; the cast
        // throws if activityContext is not an Activity.
        val orientation = when(forceOrientation ?: "none") {
            "portrait" -> { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
            "landscape" -> { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
            "none" -> { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
            else -> { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        }
        (mraidSettings.activityContext() as Activity).requestedOrientation = orientation
    }

    private fun open(url: String) {
        // The URL is opened only when a confirmation callback exists and it reports true; when
        // adShowConfirmation is null, nothing happens.
        mraidSettings.adShowConfirmation?.invoke { status ->
            if (status) {
                mraidSettings.showUrlHandler.invoke(url)
            }
        }
    }

    private fun close() {
        // The branches are checked in order. For example, an interstitial in the default state
        // skips the second branch and reaches closeFromExpanded, while a banner in the default
        // state takes closeFromDefault. Stopped is emitted whichever branch runs.
        if (adState == MraidState.loading) {
            closeFromDefault()
        } else if (adState == MraidState.default && mraidSettings.placementType != PlacementType.interstitial
            ||
            adState == MraidState.hidden) {
            closeFromDefault()
        } else if (adState == MraidState.default || adState == MraidState.expanded) {
            closeFromExpanded()
        } else if (adState == MraidState.resized) {
            closeFromResize()
        }
        GlobalScope.launch {
            _state.value = AdViewState.Stopped
        }
    }

    private fun closeFromResize() {
    }

    private fun closeFromExpanded() {
    }

    /**
     * Setting hidden also reports the state to the page. The WebView's parent is this view, so
     * removeAllViews clears all its children. Each call notifies the listeners with onAdFinished
     * again.
     */
    private fun closeFromDefault() {
        webView.stopLoading()
        adState = MraidState.hidden
        if (webView.parent != null) {
            (webView.parent as ViewGroup).removeAllViews()
        }
        multicast {
            it.onAdFinished(this@MraidView)
        }
    }
}
