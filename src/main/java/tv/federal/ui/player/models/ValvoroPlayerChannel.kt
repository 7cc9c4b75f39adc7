package tv.federal.ui.player.models

/**
 * Player model built from a channel's Valvoro source; configUrl is the source's config value.
 */
class ValvoroPlayerChannel(
    override val id: Int, val channelName: String, val channelLogo: String, val configUrl: String, val hasMoreSource: Boolean
) : IPlayerChannel
