/*
 * Holds the user's ip, country and city and moves them through a Parcel as three strings in that
 * fixed order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

class User(
    val ip: String,
    val country: String,
    val city: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ip)
        parcel.writeString(country)
        parcel.writeString(city)
    }

    class Creator : Parcelable.Creator<User> {
        override fun createFromParcel(source: Parcel): User {
            // Reads must follow the write order, and a null string in the parcel makes the as
            // String cast throw.
            return User(
                source.readString() as String,
                source.readString() as String,
                source.readString() as String
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<User>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
