/*
 * Bridges VPAID events raised by JavaScript in a WebView to a VPaidEventListener. registerEvents
 * injects one global JS callback per event, each calling a method on the object exposed as
 * jsNsVpaidEvents, and subscribes it through the object named by vpaidJsVar. The
 * @JavascriptInterface methods receive those calls and forward each to the matching listener
 * method. The JS calls reach these methods only if this controller is exposed to the page under
 * the jsNsVpaidEvents name, and the VPAID object must exist before registerEvents runs.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.webkit.JavascriptInterface
import android.webkit.WebView
import ru.valvoro.extensions.executeJs
import ru.valvoro.models.VPAIDEvents

class VPaidEventController(
    private val webView: WebView,
    private val eventListener: VPaidEventListener
    ) {

    /**
     * An event name X gets a callback onXCallback that calls onXEvent with no arguments.
     * AdClickThru and AdError pass arguments and have their own registration.
     */
    fun registerEvents() = with(VPAIDEvents) {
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
        registerEventWithoutParams(AD_REMAINING_TIME_CHANGED)

        registerAdClickThruEvent()
        registerOnAdErrorEvent()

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
    fun onAdVideoMidpointEvent() {
        eventListener.onAdVideoMidpoint()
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
        // toBoolean gives true only for "true", ignoring case; a null or any other string gives
        // false.
        eventListener.onAdClickThru(url, id, playerHandles?.toBoolean() ?: false)
    }

    @JavascriptInterface
    fun onAdPausedEvent() {
        eventListener.onAdPaused()
    }

    @JavascriptInterface
    fun onAdErrorEvent(message: String) {
        // The message arrives as a JSON.stringify result, and only the call itself is forwarded.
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
    fun onAdRemainingTimeChangedEvent() {
        eventListener.onAdRemainingTimeChanged()
    }




    /**
     * The first script defines the global callback; the second subscribes it under the event name
     * with a null third argument.
     */
    private fun registerEventWithoutParams(eventName: String) {
        webView.executeJs("""
            var on${eventName}Callback = function(){
                ${jsNsVpaidEvents}.on${eventName}Event()
            }
            """
        )
        webView.executeJs("$vpaidJsVar.subscribe(on${eventName}Callback, \"$eventName\", null)")
    }

    private fun registerAdClickThruEvent() {
        val eventName = "AdClickThru"
        webView.executeJs("""
            var on${eventName}Callback = function(url, id, playerHandles){
                ${jsNsVpaidEvents}.onAdClickThruEvent(url, id, playerHandles)
            }
            """
        )
        webView.executeJs("$vpaidJsVar.subscribe(on${eventName}Callback, \"$eventName\", null)")
    }

    private fun registerOnAdErrorEvent() {
        val eventName = "AdError"
        // The error argument is stringified, so any JS value reaches Kotlin as a String.
        webView.executeJs("""
            var on${eventName}Callback = function(message){
                ${jsNsVpaidEvents}.on${eventName}Event(JSON.stringify(message));
            }
            """
        )
        webView.executeJs("$vpaidJsVar.subscribe(on${eventName}Callback, \"$eventName\", null)")
    }

}

/**
 * Object name that the injected callbacks call in the page's JavaScript.
 */
internal const val jsNsVpaidEvents = "androidVpaidEvents"
