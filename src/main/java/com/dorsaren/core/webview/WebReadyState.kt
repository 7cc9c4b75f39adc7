package com.dorsaren.core.webview

/**
 * How far the page has come: it may receive messages once it has asked for its config, and it
 * takes segments once it has sent its own config with a buffer size above zero.
 */
class WebReadyState {
    @Volatile
    var isReadyForMessages: Boolean = false
        private set

    @Volatile
    private var readyForSegments = false

    fun onConfigRequested() {
        isReadyForMessages = true
    }

    /**
     * A later config with a zero buffer turns segments off again. Nothing ever resets
     * isReadyForMessages.
     */
    fun onConfigReceived(bufferSizeIsZero: Boolean) {
        readyForSegments = !bufferSizeIsZero
    }

    fun isReadyForSegments(): Boolean = readyForSegments
}
