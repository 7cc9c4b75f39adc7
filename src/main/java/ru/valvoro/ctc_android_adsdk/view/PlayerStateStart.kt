package ru.valvoro.ctc_android_adsdk.view

import tv.valvoro.ads.listeners.AdViewListener

/**
 * Passed to the view's listeners so each one is told the ad started.
 */
internal class PlayerStateStart(private val view: VASTVideoView) : Function1<AdViewListener, Unit> {
    override fun invoke(listener: AdViewListener) {
        return listener.onAdStart(view)
    }
}
