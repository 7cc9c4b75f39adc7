/*
 * Refreshes the AdFox id from the configured URL through a Retrofit client.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient
import ru.welsavia.channelone.tv1player.providers.AdFoxProvider

internal suspend fun ValvoroTVPlayerFragment.updateAdFoxLpdid(
) {
	// Returns without work while the fragment has no context.
	val appContext = context ?: return

	val adfoxGetIdUrl = playerConfiguration.adfoxGetIdUrl

	AdFoxProvider.updateLpdid(
		context = appContext,
		getIdUrl = adfoxGetIdUrl,
		client = RetrofitSimpleClient.getClient()
	)
}
