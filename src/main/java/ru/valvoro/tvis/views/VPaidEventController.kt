/*
 * Connects a VPAID creative running in a WebView to a VPaidEventListener. For each event,
 * registerEvents injects a JavaScript callback that calls the matching method on the page object
 * named by jsNsVpaidEvents, then subscribes it on the object named by vpaidJsVar. The
 * @JavascriptInterface methods forward each call to eventListener. The vpaidJsVar object must
 * exist when registerEvents runs, and this controller must be added to the WebView under
 * jsNsVpaidEvents for the callbacks to reach it. Calls from JavaScript arrive on a WebView thread
 * rather than the main thread, so listener methods run there too.
 */
package ru.valvoro.tvis.views

import android.webkit.JavascriptInterface
import android.webkit.WebView
import ru.valvoro.tvis.extensions.executeJs
import ru.valvoro.tvis.models.VPAIDEvents

@Suppress("TooManyFunctions")
internal class VPaidEventController(
    private val webView: WebView,
    private val eventListener: VPaidEventListener
) {
    /**
     * The Kotlin method reached is "on" + event name + "Event", so a name such as "AdLoaded"
     * reaches onAdLoadedEvent. A name with no matching method here produces a call that fails in
     * JavaScript.
     */
    fun registerEvents() {
        with(VPAIDEvents) {
            registerEventWithoutParams(AD_LOADED)
            registerEventWithoutParams(AD_STOPPED)
            registerEventWithoutParams(AD_SKIPPED)
            registerEventWithoutParams(AD_PAUSED)
            registerEventWithoutParams(AD_PLAYING)
            registerEventWithoutParams(AD_STARTED)
            registerEventWithoutParams(AD_USER_CLOSE)
            registerEventWithoutParams(AD_VIDEO_FIRST_QUARTILE)
            registerEventWithoutParams(AD_VIDEO_MID_POINT)
            registerEventWithoutParams(AD_VIDEO_THIRD_QUARTILE)
            registerEventWithoutParams(AD_VIDEO_COMPLETE)
            registerEventWithoutParams(AD_USER_ACCEPT_INVITATION)
            registerEventWithoutParams(AD_USER_MINIMIZE)
            registerEventWithoutParams(AD_EXPAND_CHANGE)
            registerEventWithoutParams(AD_DURATION_CHANGE)
            registerEventWithoutParams(AD_IMPRESSION)
            registerEventWithoutParams(AD_VOLUME_CHANGE)
            registerEventWithoutParams(AD_INTERACTIVE_SHOW)
            registerEventWithoutParams(AD_INTERACTIVE_HIDE)
            // Click-thru and error events carry arguments, so they get their own scripts instead
            // of the no-argument template.
            registerAdClickThruEvent()
            registerOnAdErrorEvent()
        }
    }

    @JavascriptInterface
    fun onAdStartedEvent() {
        eventListener.onAdStarted()
    }

    @JavascriptInterface
    fun onAdVideoFirstQuartileEvent() {
        eventListener.onAdVideoFirstQuartile()
    }

    @JavascriptInterface
    fun onAdVideoMidPointEvent() {
        eventListener.onAdVideoMidPoint()
    }

    @JavascriptInterface
    fun onAdVideoThirdQuartileEvent() {
        eventListener.onAdVideoThirdQuartile()
    }

    @JavascriptInterface
    fun onAdVideoCompleteEvent() {
        eventListener.onAdVideoComplete()
    }

    @JavascriptInterface
    fun onAdUserAcceptInvitationEvent() {
        eventListener.onAdUserAcceptInvitation()
    }

    @JavascriptInterface
    fun onAdUserMinimizeEvent() {
        eventListener.onAdUserMinimize()
    }

    @JavascriptInterface
    fun onAdDurationChangeEvent() {
        eventListener.onAdDurationChange()
    }

    @JavascriptInterface
    fun onAdExpandedChangeEvent() {
        eventListener.onAdExpandedChange()
    }

    @JavascriptInterface
    fun onAdLoadedEvent() {
        eventListener.onAdLoaded()
    }

    @JavascriptInterface
    fun onAdSkippedEvent() {
        eventListener.onAdSkipped()
    }

    @JavascriptInterface
    fun onAdClickThruEvent(url: String?, id: String?, playerHandles: String?) {
        // playerHandles arrives as text: only "true", in any letter case, becomes true, and null
        // or anything else becomes false.
        eventListener.onAdClickThru(url, id, playerHandles?.toBoolean() ?: false)
    }

    @JavascriptInterface
    fun onAdPausedEvent() {
        eventListener.onAdPaused()
    }

    @JavascriptInterface
    fun onAdErrorEvent(message: String) {
        eventListener.onAdError()
    }

    @JavascriptInterface
    fun onAdPlayingEvent() {
        eventListener.onAdPlaying()
    }

    @JavascriptInterface
    fun onAdUserCloseEvent() {
        eventListener.onAdUserClose()
    }

    @JavascriptInterface
    fun onAdStoppedEvent() {
        eventListener.onAdStopped()
    }

    @JavascriptInterface
    fun onAdImpressionEvent() {
        eventListener.onAdImpression()
    }

    @JavascriptInterface
    fun onAdVolumeChangeEvent() {
        eventListener.onAdVolumeChange()
    }

    @JavascriptInterface
    fun onAdInteractiveShowEvent() {
        eventListener.onAdInteractiveShow()
    }

    @JavascriptInterface
    fun onAdInteractiveHideEvent() {
        eventListener.onAdInteractiveHide()
    }

    private fun registerEventWithoutParams(eventName: String) {
        // Defines a page-wide on<Name>Callback so the subscribe call can refer to it by name. The
        // callback takes no arguments, so any arguments the creative passes are dropped.
        webView.executeJs("""
            var on${eventName}Callback = function(){
                $jsNsVpaidEvents.on${eventName}Event()
            }
            """)

        webView.executeJs("$vpaidJsVar.subscribe(on${eventName}Callback, \"$eventName\", null)")
    }

    private fun registerAdClickThruEvent() {
        val eventName = "AdClickThru"

        webView.executeJs("""
            var onAdClickThruCallback = function(url, id, playerHandles){
                $jsNsVpaidEvents.onAdClickThruEvent(url, id, playerHandles)
            }
            """)

        webView.executeJs("$vpaidJsVar.subscribe(onAdClickThruCallback, \"$eventName\", null)")
    }

    private fun registerOnAdErrorEvent() {
        val eventName = "AdError"

        // JSON.stringify turns the error argument into one string so it can cross the bridge as a
        // String parameter.
        webView.executeJs("""
            var onAdErrorCallback = function(message){
                $jsNsVpaidEvents.onAdErrorEvent(JSON.stringify(message));
            }
            """)

        webView.executeJs("$vpaidJsVar.subscribe(onAdErrorCallback, \"$eventName\", null)")
    }
}

/**
 * Page-side name of this controller. It must match the name used when the controller is added to
 * the WebView, or every callback fails.
 */
internal const val jsNsVpaidEvents = "androidVpaidEvents"
