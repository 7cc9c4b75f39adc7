package ru.valvoro.ctc_android_adsdk.view

import tv.valvoro.ads.listeners.AdViewListener

/**
 * Skipping is reported to listeners as a finished ad, not a separate event.
 */
internal class SkipFinished(private val view: VASTVideoView) : Function1<AdViewListener, Unit> {
    override fun invoke(listener: AdViewListener) {
        return listener.onAdFinished(view)
    }
}
