package ru.welsavia.channelone.tv1player.player

/**
 * Passes videoAlreadyOpened = false, unlike the initial setup path, which passes true.
 */
internal suspend fun ValvoroTVPlayerFragment.updateMediahillsOnNewProgram() {
	updateMediahills(videoAlreadyOpened = false)
}
