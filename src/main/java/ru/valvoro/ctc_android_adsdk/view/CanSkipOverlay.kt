package ru.valvoro.ctc_android_adsdk.view

/**
 * Same gate as closing: a null settings or skippable ad lets value through.
 */
fun VASTVideoView.canSkipOverlay(value: Boolean) =
    vastViewOverlay?.canSkip(settings?.isAdSkippable() != false && value)
