/*
 * Suspend helpers that play a mid-roll ad within a LongRef's time and finish the slot.
 */
package ru.welsavia.channelone.tv1player.player

import kotlin.jvm.internal.Ref
import ru.welsavia.channelone.tv1player.ad.VtvAdSdkSync

suspend fun VtvAdSdkSync.playMidRollAd(freeTimeForAdMsec: Ref.LongRef) {
    playAd(freeTimeForAdMsec.element)
}

internal suspend fun ModernValvoroTVPlayer.finishMidRollSlotAfterWindup() {
    finishMidRollSlot()
}
