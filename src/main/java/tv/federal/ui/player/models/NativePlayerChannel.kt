/*
 * Player page model for a channel whose chosen source plays natively, carrying that source, the
 * shared stats and whether more sources exist.
 */
package tv.federal.ui.player.models

import tv.federal.data.responses.NativeSource
import tv.federal.data.responses.Stats
import tv.federal.domain.entities.IChannel

class NativePlayerChannel(val channel: IChannel, val nativeSource: NativeSource, val stats: Stats, val hasMoreSource: Boolean) : IPlayerChannel {
    override val id: Int = channel.id
}
