package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

// Measures how long preparing the pre-roll ad takes
internal suspend fun measurePreRollLoading(
    player: ModernValvoroTVPlayer,
    adsExist: Ref.BooleanRef,
    currentAd: VtvAdSdkSync
): Long =
    player.measureAdLoadingTime { prepareAdForLoadingTime(adsExist, currentAd) }
