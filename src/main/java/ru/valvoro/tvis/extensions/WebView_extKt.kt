/*
 * Runs script in the WebView's page via a posted javascript: URL.
 */
@file:JvmName("WebView_extKt")

package ru.valvoro.tvis.extensions

import android.webkit.WebView

internal fun WebView.executeJs(js: String) {
    post { loadUrl("javascript:$js") }
}
