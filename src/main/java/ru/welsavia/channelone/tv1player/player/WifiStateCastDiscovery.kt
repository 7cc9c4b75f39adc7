/*
 * Extension that starts cast discovery on the fragment using its cafSender.
 */
package ru.welsavia.channelone.tv1player.player

internal suspend fun ValvoroTVPlayerFragment.startCastDiscoveryFromWifi() {
    startCastDiscovery(cafSender)
}
