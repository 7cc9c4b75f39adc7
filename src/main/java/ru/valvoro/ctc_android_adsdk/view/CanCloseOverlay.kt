package ru.valvoro.ctc_android_adsdk.view

/**
 * Close is allowed only when value is true and settings do not forbid skipping; null settings
 * count as skippable.
 */
fun VASTVideoView.canCloseOverlay(value: Boolean) =
    vastViewOverlay?.canClose(settings?.isAdSkippable() != false && value)
