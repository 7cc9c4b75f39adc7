/*
 * App update instructions from the server, with Gson mapping link_app and app_version onto the
 * Kotlin names, carried across components as a Parcel. The two flags are written as ints before
 * the two strings, and the Creator reads them back in that order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UpdateSettings(
    val needUpdate: Boolean,
    val canSkip: Boolean,
    @SerializedName("link_app")
    val linkApp: String,
    @SerializedName("app_version")
    val newAppVersion: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans go out as 1 or 0; the reader treats any nonzero value as true.
        parcel.writeInt(if (needUpdate) 1 else 0)
        parcel.writeInt(if (canSkip) 1 else 0)
        parcel.writeString(linkApp)
        parcel.writeString(newAppVersion)
    }

    class Creator : Parcelable.Creator<UpdateSettings> {
        override fun createFromParcel(source: Parcel): UpdateSettings {
            return UpdateSettings(
                source.readInt() != 0,
                source.readInt() != 0,
                source.readString() as String,
                source.readString() as String
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<UpdateSettings>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
