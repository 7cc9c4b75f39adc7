package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

// Plays the pre-roll ad, passing the elapsed time in milliseconds
internal suspend fun playPreRollAd(
    currentAd: VtvAdSdkSync,
    elapsedTimeMsec: Long
) {
    // Suspends until playAd returns; the elapsed time is passed on unchanged.
    currentAd.playAd(elapsedTimeMsec)
}
