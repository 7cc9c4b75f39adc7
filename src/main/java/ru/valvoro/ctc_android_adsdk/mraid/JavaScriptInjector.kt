/*
 * Pushes native ad state into an MRAID page by calling methods on the page's mraid object inside
 * the WebView. Each setter formats its arguments into a script string and passes it to
 * injectJavaScript. Nothing is read back, so the page must already define mraid before these calls
 * run.
 */
package ru.valvoro.ctc_android_adsdk.mraid

import android.util.Size
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.MraidState
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.PlacementType
import ru.valvoro.ctc_android_adsdk.mraid.mraidProperties.SupportedNativeFeature

class JavaScriptInjector(private val webView: WebView) {
    private val TAG = "JavaScriptInjector"


    @JavascriptInterface
    fun setState(state: MraidState) {
        Log.d(TAG, "changeState: ${state.name}")
        // The enum's toString is placed inside single quotes, so the page receives a string
        // literal.
        injectJavaScript("mraid.fireStateChangeEvent('${state}');")
    }

    fun setMaxSize(size: Size) {
        Log.d(TAG, "maxSize: width = ${size.width}-height = ${size.height}")
        // Sizes go in as bare integers. For example, a 320x480 Size becomes
        // mraid.setMaxSize(320,480);.
        injectJavaScript("mraid.setMaxSize(${size.width},${size.height});")
    }

    fun setPlacementType(type: PlacementType) {
        injectJavaScript("mraid.setPlacementType('$type');")
    }


    fun setCurrentPosition(position: AdPosition) {
        // Arguments are sent in the order left, top, width, height. setDefaultPosition uses the
        // same order.
        injectJavaScript("mraid.setCurrentPosition(${position.left}, ${position.top}, ${position.size.width}, ${position.size.height});")
    }

    fun setDefaultPosition(position: AdPosition) {
        injectJavaScript("mraid.setDefaultPosition(${position.left}, ${position.top}, ${position.size.width}, ${position.size.height});")
    }

    fun fireReadyEvent() {
        injectJavaScript("mraid.fireReadyEvent();")
    }

    fun setExpandSize(size: Size) {
        injectJavaScript("mraid.setExpandSize(${size.width}, ${size.height});")
    }

    fun fireViewableChangeEvent(visibility: Boolean) {
        // The Boolean is sent as a bare true or false literal.
        injectJavaScript("mraid.fireViewableChangeEvent(${visibility});")
    }

    fun setScreenSize(size: Size) {
        injectJavaScript("mraid.setScreenSize(${size.width}, ${size.height});")
    }

    /**
     * Tells the page which features mraid.supports() answers true for; an empty call does nothing.
     */
    fun setSupportedFeature(vararg feature: SupportedNativeFeature) {
        if (feature.isNotEmpty()) {
            // Each value is quoted and the values are comma-joined, so two features give
            // ['a','b'].
            val featureInline = feature.joinToString(",") { "'$it'" }
            injectJavaScript("mraid.setSupportedFeatures([$featureInline]);")
        }
    }


    // Метод для внедрения JavaScript-кода
    private fun injectJavaScript(script: String, function: ((String) -> Unit)? = null) {
        // WebView requires evaluateJavascript to be called on the UI thread. No caller passes a
        // callback, so the result is discarded. When a callback is given, double quotes are
        // stripped from the result first.
        webView.evaluateJavascript(script) { scriptResult ->
            function?.invoke(scriptResult.replace("\"", ""))
        }
    }
}
