package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

// The block whose duration is measured as the ad loading time
internal suspend fun prepareAdForLoadingTime(
    adsExist: Ref.BooleanRef,
    currentAd: VtvAdSdkSync
) {
    // The flag is set inside the measured block, so it is valid after measuring.
    adsExist.element = currentAd.prepareAd()
}
