package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync
import ru.welsavia.channelone.tv1player.util.Loggi

// Prepares the mid-roll ad ahead of time without playing it
internal suspend fun cacheMidRollAd(currentAd: VtvAdSdkSync) {
    Loggi.i("AdInjection", "Begin cache")
    // The prepareAd result is ignored; this only warms the ad before its slot.
    currentAd.prepareAd()
}
