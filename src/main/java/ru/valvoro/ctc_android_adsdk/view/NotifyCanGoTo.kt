package ru.valvoro.ctc_android_adsdk.view

/**
 * Passes value through unchanged; nothing happens when there is no overlay.
 */
fun VASTVideoView.notifyCanGoTo(value: Boolean) =
    vastViewOverlay?.canGoto(value)
