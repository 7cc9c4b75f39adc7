package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource

// Waits for the first EPG request before starting playback, then keeps polling the EPG API
internal suspend fun loadEpgThenStart(
    epgProvider: EpgProvider?,
    player: ModernValvoroTVPlayer,
    source: PlayerDataSource
) {
    if (epgProvider != null) {
        // Suspends until the first EPG request finishes, so playback starts with EPG data; without
        // a provider it starts at once.
        epgProvider.firstOnceRequest()
    }
    player.startAfterEpgUpdate(source)
    // Polling begins only after playback start was requested.
    epgProvider?.startEpgApiRequestLoop()
}
