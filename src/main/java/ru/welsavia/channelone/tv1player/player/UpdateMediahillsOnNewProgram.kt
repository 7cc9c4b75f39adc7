package ru.welsavia.channelone.tv1player.player

/**
 * Passes isStart = false, unlike the initial setup path, which passes true.
 */
internal suspend fun ValvoroTVPlayerFragment.updateMediahillsOnNewProgram() {
	updateMediahills(isStart = false)
}
