/*
 * Queues a javascript: URL via post so the page runs the script.
 */
package ru.valvoro.extensions

import android.webkit.WebView

fun WebView.executeJs(js: String) {
    post {
        loadUrl("javascript:$js")
    }
}
