/*
 * Ends the pre-roll ad slot by handing off to the player's suspending finish step.
 */
package ru.welsavia.channelone.tv1player.player

internal suspend fun completePreRollSlot(player: ModernValvoroTVPlayer) {
    player.finishPreRollSlot()
}
