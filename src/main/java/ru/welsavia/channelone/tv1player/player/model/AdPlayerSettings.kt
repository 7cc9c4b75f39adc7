/*
 * Settings passed to the ad player: quartile, midroll slot duration behaviour, URL click callback,
 * skippable-midroll and multi-VAST flags.
 */
package ru.welsavia.channelone.tv1player.player.model

import ru.welsavia.channelone.tv1player.api.entries.MidrollSlotDurationBehaviour

internal class AdPlayerSettings(
    val adQuartile: AdQuartile,
    val midrollSlotDurationBehaviour: MidrollSlotDurationBehaviour,
    val onURLClick: (URL: String) -> Unit,
    val isMidrollSkippable: Boolean,
    val isUseMultiVast: Boolean,
)
