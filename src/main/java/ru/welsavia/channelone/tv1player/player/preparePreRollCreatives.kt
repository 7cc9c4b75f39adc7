package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

// Prepares the pre-roll ad and records whether any ads exist
internal suspend fun preparePreRollCreatives(
    adsExist: Ref.BooleanRef,
    currentAd: VtvAdSdkSync
) {
    // The caller reads this ref flag to decide whether pre-roll ads follow.
    adsExist.element = currentAd.prepareAd()
}
