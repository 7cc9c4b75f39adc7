/*
 * Waits the configured delay after player start, then starts the repeating force capping checker
 * with the config URL and reload interval.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.delay

import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig

internal suspend fun ValvoroTVPlayerFragment.waitAndSetupForceCapping(
	remoteConfig: RemoteConfig
) {
	delay(remoteConfig.forcedCappingConfigLoadAfterPlayerStartMsec)

	setupForceCappingCheckerJob(
		url = remoteConfig.forcedCappingConfigUrl,
		timeout = remoteConfig.forcedCappingConfigReloadAfterMsec
	)
}
