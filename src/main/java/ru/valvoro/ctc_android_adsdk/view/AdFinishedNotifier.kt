package ru.valvoro.ctc_android_adsdk.view

import tv.valvoro.ads.listeners.AdViewListener

/**
 * Passed to multicast to tell each listener this view's ad finished.
 */
internal class AdFinishedNotifier(val view: VASTVideoView) : (AdViewListener) -> Unit {
    override fun invoke(it: AdViewListener) {
        it.onAdFinished(view)
    }
}
