/*
 * Repeatedly fetches a forced capping config and applies its maximum bitrate to the player,
 * waiting the reload interval between fetches until the given scope is cancelled.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import ru.welsavia.channelone.tv1player.util.CappingUtils

internal suspend fun ValvoroTVPlayerFragment.runForceCappingChecker(
	scope: CoroutineScope,
	forcedCappingConfigUrl: String,
	forcedCappingConfigReloadAfterMsec: Long
) {
	// Re-fetches the forced capping config periodically while the scope is alive
	while (scope.isActive) {
		// A null result skips the bitrate update for this round.
		CappingUtils.fetchForceCapping(
			url = forcedCappingConfigUrl,
			onErrorListener = secondaryApiErrorListener
		)?.let { forceCapping ->
			valvoroTVPlayer
				?.setForceCappingBitrate(forceCapping.forcedCappingMaxBitrateKbps)
		}

		delay(forcedCappingConfigReloadAfterMsec)
	}
}
