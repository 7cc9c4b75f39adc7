/*
 * Starts cast discovery with the sender stored on the fragment.
 */
package ru.welsavia.channelone.tv1player.player

internal suspend fun ValvoroTVPlayerFragment.startCafDiscovery() {
	val cafSender = cafSender

	startCastDiscovery(cafSender)
}
