package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.TrackingEvent

/**
 * Tracks the midpoint event first, then notifies every listener with the view.
 */
internal class PreparePlayerMidpoint(private val item: VASTVideoView.PlayerItem, private val view: VASTVideoView) : Function0<Unit> {
    override fun invoke() {
        item.track(TrackingEvent.EventType.midpoint)
        view.multicast { it.onAdMidpoint(view) }
    }
}
