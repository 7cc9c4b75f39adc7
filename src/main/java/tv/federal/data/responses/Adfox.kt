/*
 * Holds a list of items, each pairing a channel id with a URL, read from JSON through Gson
 * annotations and passed between components as a Parcelable. The outer class writes its list with
 * writeTypedList and rebuilds it with createTypedArrayList using DataItem's creator, so the two
 * sides must stay paired. Each item writes its int and then its string, and reads them back in
 * that order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Adfox(val items: List<DataItem>) : Parcelable {
    /**
     * Reads the list written by writeToParcel. The assertion fails if the parcel holds a null
     * list.
     */
    constructor(parcel: Parcel) : this(parcel.createTypedArrayList(DataItem.CREATOR)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses an is-check, so subclasses may compare equal. List equality depends on order and
        // relies on DataItem.equals.
        if (other !is Adfox) return false

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    override fun toString(): String {
        return "Adfox(items=$items)"
    }

    /**
     * The JSON key "id" fills channelID.
     */
    class DataItem(@SerializedName("id") val channelID: Int, val url: String): Parcelable {
        /**
         * Arguments are evaluated left to right, so the int is read before the string, which
         * matches writeToParcel.
         */
        constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString()!!) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(channelID)
            parcel.writeString(url)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DataItem) return false

            if (channelID != other.channelID) return false
            if (url != other.url) return false

            return true
        }

        override fun hashCode(): Int {
            var result = channelID
            result = 31 * result + url.hashCode()
            return result
        }

        override fun toString(): String {
            return "DataItem(channelID=$channelID, url=$url)"
        }

        companion object CREATOR : Parcelable.Creator<DataItem> {
            override fun createFromParcel(parcel: Parcel): DataItem {
                return DataItem(parcel)
            }

            override fun newArray(size: Int): Array<DataItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Adfox> {
        override fun createFromParcel(parcel: Parcel): Adfox {
            return Adfox(parcel)
        }

        override fun newArray(size: Int): Array<Adfox?> {
            return arrayOfNulls(size)
        }
    }
}
