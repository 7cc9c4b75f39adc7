/*
 * Subscription offer parsed from JSON by Gson, where the key product_id fills productID, that can
 * also be passed between Android components as a Parcel. The writer and the Creator must agree on
 * field order: three strings, the cost, then the optional channel list.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Subscription(
    @SerializedName("product_id")
    val productID: String,
    val title: String,
    val desc: String,
    val cost: Int,
    val channels: List<SubscriptionChannel>?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productID)
        parcel.writeString(title)
        parcel.writeString(desc)
        parcel.writeInt(cost)
        // The list is prefixed by a presence flag so that null comes back as null, not as an empty
        // list: two channels write 1, 2 and two channel bodies, while a null list writes only 0.
        channels?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            // Bodies carry no class name, so the reader rebuilds them with
            // SubscriptionChannel.CREATOR directly.
            it.forEach { item -> item.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
    }

    class Creator : Parcelable.Creator<Subscription> {
        override fun createFromParcel(source: Parcel): Subscription {
            return Subscription(
                source.readString() as String,
                source.readString() as String,
                source.readString() as String,
                source.readInt(),
                if (source.readInt() != 0) {
                    val size = source.readInt()
                    val array = mutableListOf<SubscriptionChannel>()
                    for (i in 0 until size)
                        array.add(SubscriptionChannel.CREATOR.createFromParcel(source))
                    array
                } else
                    null
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<Subscription>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }


}
