package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.TrackingEvent

/**
 * Records the first-quartile tracking event before listeners hear of it, so tracking goes first.
 */
internal class PreparePlayerFirstQuartile(private val item: VASTVideoView.PlayerItem, private val view: VASTVideoView) : Function0<Unit> {
    override fun invoke() {
        item.track(TrackingEvent.EventType.firstQuartile)
        view.multicast { it.onAdFirstQuartile(view) }
    }
}
