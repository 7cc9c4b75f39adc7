/*
 * Channel entry that serves both as a list item, with one span and type channel, and as a
 * Parcelable. A parcel holds id, name, logo, the source count, each source written with its class,
 * and finally the category id. Creator reads the same fields in the same order. Equality and hash
 * cover id, name, logo and sources.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import tv.federal.data.models.ChannelListItem
import tv.federal.domain.entities.IChannel

class Channel(
    override val id: Int,
    override val name: String,
    override val logo: String,
    override val sources: List<IChannelSource>,
    @SerializedName("category") override val categoryID: Int
): Parcelable, IChannel {
    override fun getItemType(): ChannelListItem.Type =
        ChannelListItem.Type.channel

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Channel

        if (id != other.id) return false
        if (name != other.name) return false
        if (logo != other.logo) return false
        if (sources != other.sources) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + logo.hashCode()
        result = 31 * result + sources.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getSpanSize(): Int =
        1

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(logo)
        // The count comes first so the reader knows how many sources to read back.
        parcel.writeInt(sources.size)
        // writeParcelable records each source's class name, which lets readParcelable pick the
        // matching concrete creator.
        sources.forEach { parcel.writeParcelable(it,flags) }
        parcel.writeInt(categoryID)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = Creator()
    }

    class Creator : Parcelable.Creator<Channel> {
         override fun createFromParcel(parcel: Parcel): Channel {
             val id = parcel.readInt()
             val name = parcel.readString()
             val logo = parcel.readString()
             val sizeSources = parcel.readInt()
             val sources = ArrayList<IChannelSource>().apply {
                 for (i in 0 until sizeSources)
                     // Uses this class's loader to find the source classes. The list keeps the
                     // order in which sources were written.
                     add(parcel.readParcelable(Channel::class.java.classLoader))
             }
             val categoryId = parcel.readInt()

             // Name and logo were written from non-null values, so the assertions hold for parcels
             // produced by writeToParcel.
             return Channel(
                 id, name!!, logo!!, sources, categoryId
             )

        }

        override fun newArray(i: Int): Array<Channel?> {
            return arrayOfNulls(i)
        }
    }
}
