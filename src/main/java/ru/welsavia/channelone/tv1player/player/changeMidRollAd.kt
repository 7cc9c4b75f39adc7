package ru.welsavia.channelone.tv1player.player

import kotlin.math.floor
import ru.welsavia.channelone.tv1player.api.model.AdObject
import ru.welsavia.channelone.tv1player.player.model.AdType

// Switches the current ad to a mid-roll; the slot length is passed in whole seconds
internal suspend fun changeMidRollAd(
    player: ModernValvoroTVPlayer,
    mappedAds: List<AdObject>,
    slotLengthMsec: Long
) {
    // Floor drops partial seconds: 29999 ms gives 29 s and 999 ms gives 0; negatives round down,
    // so -1500 gives -2.
    player.changeCurrentAd(
        AdType.MIDROLL,
        mappedAds,
        floor(slotLengthMsec / 1000.0).toLong()
    )
}
