/*
 * Reports a request for an ad creative to the statistic tracker, doing nothing when no tracker is
 * set.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.player.model.AdType

import tv.valvoro.ads.entries.AdData

internal suspend fun ModernValvoroTVPlayer.trackAdRequest(adData: AdData, adType: AdType) {
    valvoroStatisticTracker?.creativeRequest(mapAdDataToAdTrackingData(adData, adType))
}
