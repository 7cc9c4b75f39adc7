/*
 * Applies a fetched remote config to the fragment, in a fixed order. It schedules delayed force
 * capping, fills and completes the player configuration, then sets up tracking and cast discovery.
 * It updates the ad id, arms the buffering timeout, starts the player, and ends with the audience
 * measurement update and the watermark.
 */
package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.util.Loggi

internal suspend fun ValvoroTVPlayerFragment.initializePlayerFromRemoteConfig(
	scope: CoroutineScope,
	remoteConfig: RemoteConfig,
	configUrl: String,
) {
	if (remoteConfig.isForcedCappingEnabled) {
		// Cancelling the earlier job first keeps a single delayed capping setup alive when a
		// config is applied again.
		beforeForceCappingCheckJob?.cancel()

		beforeForceCappingCheckJob = scope.launch {
			waitAndSetupForceCapping(remoteConfig = remoteConfig)
		}
	}

	// This must run before tracking setup, which reads playerConfiguration.tracking.
	playerConfiguration.populateWithRemoteConfig(remoteConfig, apiMustacheResolver)

	Loggi.d("$remoteConfig")

	playerConfiguration.setConfigurationComplete()

	initValvoroTracker(trackingConfig = playerConfiguration.tracking)

	valvoroStatisticTracker?.sdkConfigUrl = configUrl
	valvoroStatisticTracker?.setEpgId(playerConfiguration.epgId)

	cafSender = remoteConfig.cafSender

	cafScannerJob?.cancel()
	cafScannerJob = scope.launch(context = Dispatchers.Main) {
		startCafDiscovery()
	}

	// This call is awaited on the IO dispatcher, so the player starts only after the ad id update
	// returns.
	withContext(Dispatchers.IO) {
		updateAdFoxLpdid()
	}

	playerConfiguration.errorIfNoFirstPlayOrAdAfterMsec?.let { errorIfNoFirstPlayOrAdAfterMsec ->
		setupBufferingTimeoutChecker(
			timeout = errorIfNoFirstPlayOrAdAfterMsec.toInt()
		)
	}

	initializePlayer()

	updateMediahills(isStart = true)
	initWatermark(watermark = remoteConfig.watermark)
}
