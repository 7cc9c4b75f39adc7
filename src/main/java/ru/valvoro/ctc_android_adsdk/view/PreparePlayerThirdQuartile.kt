package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.TrackingEvent

/**
 * Tracks the third-quartile event first, then tells all listeners about it.
 */
internal class PreparePlayerThirdQuartile(private val item: VASTVideoView.PlayerItem, private val view: VASTVideoView) : Function0<Unit> {
    override fun invoke() {
        item.track(TrackingEvent.EventType.thirdQuartile)
        view.multicast { it.onAdThirdQuartile(view) }
    }
}
