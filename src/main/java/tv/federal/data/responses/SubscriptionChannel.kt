/*
 * Channel entry of a subscription that also serves as an item in a channel list, where it takes
 * one span and reports the channel item type. Equality and the hash draw on the same six fields,
 * which keeps them consistent with each other. Parcelling writes the sources as a count followed
 * by each element through writeParcelable, and the Creator reads everything back in the same
 * order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import tv.federal.data.models.ChannelListItem
import tv.federal.domain.entities.ISubscriptionChannel

/**
 * Channel inside a subscription; each source is parcelled polymorphically so Valvoro and Webview
 * sources keep their concrete class.
 */
class SubscriptionChannel(
    override val id: Int,
    override val name: String,
    override val logo: String,
    override val sources: List<IChannelSource>,
    val logoPreview: String,
    val sortOrder: Int,
    @SerializedName("category")
    override val categoryID: Int
) : ISubscriptionChannel {

    override fun getSpanSize(): Int =
        1
    override fun getItemType(): ChannelListItem.Type =
        ChannelListItem.Type.channel

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match rather than an is-check, so an instance of a subclass never equals
        // a SubscriptionChannel.
        if (javaClass != other?.javaClass) return false

        other as SubscriptionChannel

        if (id != other.id) return false
        if (name != other.name) return false
        if (logo != other.logo) return false
        // List equality compares element by element, so the sources must be in the same order, and
        // it relies on each source's own equals.
        if (sources != other.sources) return false
        if (logoPreview != other.logoPreview) return false
        if (sortOrder != other.sortOrder) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields compared in equals with the usual multiplier of 31, so equal objects
        // get equal hashes.
        var result = id
        result = 31 * result + name.hashCode()
        result = 31 * result + logo.hashCode()
        result = 31 * result + sources.hashCode()
        result = 31 * result + logoPreview.hashCode()
        result = 31 * result + sortOrder
        return result
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(logo)
        parcel.writeInt(sources.size)
        // writeParcelable stores each source's class name before its data, which is what lets
        // readParcelable find the matching CREATOR on the way back.
        sources.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeString(logoPreview)
        parcel.writeInt(sortOrder)
        parcel.writeInt(categoryID)
    }

    class Creator : Parcelable.Creator<SubscriptionChannel> {
        override fun createFromParcel(source: Parcel): SubscriptionChannel {
            val id = source.readInt()
            val name = source.readString() as String
            val logo = source.readString() as String
            // The count read here decides how many sources follow, matching the size written
            // before them.
            val size = source.readInt()
            val sources = mutableListOf<IChannelSource?>()
            (0 until size).mapTo(sources) {
                // This class's loader resolves the stored class names; readParcelable is typed
                // nullable, hence the nullable list that is cast to List<IChannelSource> when the
                // object is built.
                source.readParcelable(SubscriptionChannel::class.java.classLoader)
            }
            val logoPreview = source.readString() as String
            val sortOrder = source.readInt()
            val categoryID = source.readInt()
            @Suppress("UNCHECKED_CAST")
            return SubscriptionChannel(
                id,
                name,
                logo,
                sources as List<IChannelSource>,
                logoPreview,
                sortOrder,
                categoryID
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<SubscriptionChannel>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
