package ru.valvoro.ctc_android_adsdk.view

fun VASTVideoView.notifyLoading(value: Boolean) {
    // The tracking listener is told first, then the overlay; either is skipped when null.
    settings?.vastTrackingListener?.onBuffering(value)

    vastViewOverlay?.isLoading(value)
}
