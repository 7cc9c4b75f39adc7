package ru.valvoro.ctc_android_adsdk.view

import tv.valvoro.ads.listeners.AdViewListener

internal class PlayErrorNotifier(val view: VASTVideoView) : (AdViewListener) -> Unit {
    override fun invoke(it: AdViewListener) {
        it.onAdError(view)
    }
}
