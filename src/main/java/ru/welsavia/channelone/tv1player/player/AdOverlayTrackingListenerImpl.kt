/*
 * Relays overlay events of one ad type to the player. Buffering and time updates pass to its ad
 * events listener. Skip, close and click are logged and then reported to the statistic tracker in
 * IO coroutines started on the player's scope.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi

import tv.valvoro.ads.listeners.AdOverlayTrackingListener

internal class AdOverlayTrackingListenerImpl(
    private val adType: AdType,
    private val player: ModernValvoroTVPlayer,
) : AdOverlayTrackingListener() {

    override fun onBuffering(isBuffered: Boolean) {
        player.adEventsListener.onBuffering(isBuffered)
    }

    override fun onPlay() {
        Loggi.d("Click on play $adType advert")
    }

    override fun onSkip() {
        Loggi.d("Click on skip $adType advert")
        // The report is built inside the coroutine, so it describes whatever player.currentAd
        // holds when the coroutine runs. With no tracker, nothing is sent.
        player.launch(Dispatchers.IO) {
            player.valvoroStatisticTracker?.creativeSkip(player.mapAdTrackingData(player.currentAd, adType))
        }
    }

    override fun onTimeUpdate(durationSec: Int) {
        player.adEventsListener.heartbeat(durationSec)
    }

    override fun onSizeChanged(left: Double, top: Double, width: Double, height: Double) {
    }

    override fun onExpanded() {
    }

    override fun onClose() {
        Loggi.d("Click on close $adType advert")
        // Closing the ad is tracked the same way as skipping it
        player.launch(Dispatchers.IO) {
            player.valvoroStatisticTracker?.creativeSkip(player.mapAdTrackingData(player.currentAd, adType))
        }
    }

    override fun onGoTo() {
        Loggi.d("Click on $adType advert")
        player.launch(Dispatchers.IO) {
            player.valvoroStatisticTracker?.advertClick(player.mapAdTrackingData(player.currentAd, adType))
        }
        // Runs right after the report is queued, on the calling thread, without waiting for the
        // report to finish.
        player.completionCallbacksListener.onAdPaused()
    }
}
