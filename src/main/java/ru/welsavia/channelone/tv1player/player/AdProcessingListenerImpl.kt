/*
 * Turns each stage of ad processing for one ad type into player state changes, statistic tracker
 * events and completion callbacks. On start it switches the player into ad state and tracks the
 * creative. On end, error or no-banner it reports the outcome. Only start, end and unwrap errors
 * reach the completion callbacks, and start reaches them only for prerolls, midrolls and
 * pauserolls.
 */
package ru.welsavia.channelone.tv1player.player

import android.view.KeyEvent

import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.util.Loggi

import tv.valvoro.ads.entries.AdData
import tv.valvoro.ads.listeners.AdProcessingListener

internal class AdProcessingListenerImpl(
    private val adType: AdType,
    private val player: ModernValvoroTVPlayer,
    private val completionCallbacksListener: CompletionCallbacks,
) : AdProcessingListener() {

    override fun onStartPlayingAd(ad: AdData) {
        Loggi.w("$adType $ad is start playing")

        // Called for every ad type, before tracking, including the types the when below ignores.
        player.changeStatePlayerForStartAd(adType)

        player.valvoroStatisticTracker?.creativeStart(player.mapAdDataToAdTrackingData(ad, adType))

        // Other ad types fall to the empty else branch and get no heartbeat handling or
        // onAdStarted callback.
        when (adType) {
            AdType.PREROLL -> {
                player.updatePrerollLastShowedTime()

                // The heartbeat flag works both ways: prerolls start the TNS heartbeat when it is
                // enabled, while midrolls and pauserolls stop it when it is disabled.
                if (player.playerDataSource.isEnableTnsHeartbeatDuringAds) {
                    player.mHeartbeatTracker?.startHeartbeatTns()
                }

                player.trackFirstPlayOrAdIfNeed()
                completionCallbacksListener.onAdStarted()
            }

            AdType.MIDROLL,
            AdType.PAUSEROLL,
            -> {
                if (!player.playerDataSource.isEnableTnsHeartbeatDuringAds) {
                    player.mHeartbeatTracker?.stopHeartbeatTns()
                }

                completionCallbacksListener.onAdStarted()
            }

            else -> {}
        }

    }

    override fun onEndPlayingAd(ad: AdData) {
        Loggi.d("$adType $ad playing is finished")
        player.valvoroStatisticTracker?.creativeEnd(player.mapAdDataToAdTrackingData(ad, adType))
        completionCallbacksListener.onAdCompleted()
    }

    override fun onEndProcessingAd(ad: AdData) {
        Loggi.d("$adType $ad processing is finished")
        // A null isNoBanner counts as false here.
        player.valvoroStatisticTracker?.adCreativeVastLoaded(ad.isNoBanner == true)
    }

    override fun onCreativeLoaded(ad: AdData) {
        player.valvoroStatisticTracker?.adCreativeLoaded(player.mapAdDataToAdTrackingData(ad, adType))
    }

    override fun onTrackingFailed(ad: AdData) {
        player.valvoroStatisticTracker?.adTrackingFailed(player.mapAdDataToAdTrackingData(ad, adType))
    }

    override fun onGotErrorWhileUnwrap(ad: AdData, error: Throwable) {
        Loggi.w("$adType $ad has wrapping error")
        player.trackCreativeError(player.mapAdDataToAdTrackingData(ad, adType), error)
        // An unwrap error ends this ad for the completion callbacks, which receive only the ad
        // type.
        completionCallbacksListener.onAdError(adType)
    }

    override fun onGotNoBannerWhileUnwrap(ad: AdData) {
        Loggi.w("$adType wrapper $ad has nobanner")
        player.valvoroStatisticTracker?.adCreativeVastLoaded(ad.isNoBanner == true)
    }

    override fun onGotWrapperAd(ad: AdData) {
        Loggi.d("$adType $ad has wrapper")
    }

    fun onKeyPressed(keyCode: Int, event: KeyEvent?) {
        player.adEventsListener.onKeyPressed(keyCode, event)
    }

}
