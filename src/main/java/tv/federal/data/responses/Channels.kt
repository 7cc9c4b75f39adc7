/*
 * Bundle of settings, channels, categories and user, flattened into a parcel in that fixed order.
 * Each list is prefixed with its size. Elements are written by calling their own writeToParcel
 * directly, without a class header, so Creator must read each element back with that exact class's
 * CREATOR and in the same sequence.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

class Channels(
    val settings: Settings,
    val channels: List<Channel>,
    val categories: List<CategoryResponse>,
    val user: User
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        settings.writeToParcel(parcel, flags)
        parcel.writeInt(channels.size)
        channels.forEach { it.writeToParcel(parcel,flags) }
        parcel.writeInt(categories.size)
        categories.forEach { it.writeToParcel(parcel, flags) }
        user.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channels> = Creator()
    }

    class Creator : Parcelable.Creator<Channels> {
        /**
         * Reads the fields in the order writeToParcel wrote them. Reading out of order would shift
         * every value that follows.
         */
        override fun createFromParcel(parcel: Parcel): Channels {
            val settings = Settings.CREATOR.createFromParcel(parcel)
            val channels = mutableListOf<Channel>()
            val channelsListSize = parcel.readInt()
            // A size of zero yields an empty list.
            repeat(channelsListSize) {
                channels.add(Channel.CREATOR.createFromParcel(parcel))
            }
            val categories = mutableListOf<CategoryResponse>()
            val categoryListSize = parcel.readInt()
            repeat(categoryListSize) {
                categories.add((CategoryResponse.CREATOR.createFromParcel(parcel)))
            }
            val user = User.CREATOR.createFromParcel(parcel)

            return Channels(settings, channels, categories, user)
        }

        override fun newArray(i: Int): Array<Channels?> {
            return arrayOfNulls(i)
        }
    }
}
