package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

// Prepares the pause-roll ad and records whether it has creatives
internal suspend fun preparePauseRollCreatives(
    hasCreatives: Ref.BooleanRef,
    currentAd: VtvAdSdkSync
) {
    // Written through the shared ref so the caller can read the result afterwards.
    hasCreatives.element = currentAd.prepareAd()
}
