/*
 * Defines a parcelable channel list item with its id, category, name, logo and playback sources.
 */
package tv.federal.domain.entities

import android.os.Parcelable

import tv.federal.data.models.ChannelListItem
import tv.federal.data.responses.IChannelSource

interface IChannel : ChannelListItem, Parcelable {
    val id: Int
    val categoryID: Int
    val name: String
    val logo: String
    val sources: List<IChannelSource>
}
