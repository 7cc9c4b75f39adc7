package ru.valvoro.ctc_android_adsdk.view

import tv.valvoro.ads.listeners.AdViewListener

/**
 * Invoked once per listener by multicast to report an ad error for this view.
 */
internal class AdErrorNotifier(val view: VASTVideoView) : (AdViewListener) -> Unit {
    override fun invoke(it: AdViewListener) {
        it.onAdError(view)
    }
}
