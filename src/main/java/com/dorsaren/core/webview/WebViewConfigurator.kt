package com.dorsaren.core.webview

import android.annotation.SuppressLint
import android.webkit.WebView

/**
 * Sets the WebView up for the page script: JavaScript on and the bridge registered under
 * [BRIDGE_NAME].
 */
class WebViewConfigurator(
    private val bridge: JavaScriptBridge,
    private val webView: WebView
) {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun configure() {
        webView.settings.javaScriptEnabled = true
        // The page reaches the bridge as window.androidBridge. Only methods annotated
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME)
    }

    companion object {
        /**
         * The page script looks the bridge up by this name, so renaming it cuts the page off.
         */
        const val BRIDGE_NAME = "androidBridge"
    }
}
