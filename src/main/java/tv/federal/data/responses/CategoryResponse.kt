/*
 * Parcelable category whose fields are written and read back in the same order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

/**
 * A channel category from the server, parcelled as id then name.
 */
class CategoryResponse(
    val id: Int,
    val name: String
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The order must match createFromParcel: the int first, then the string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    class Creator : Parcelable.Creator<CategoryResponse> {
        override fun createFromParcel(source: Parcel): CategoryResponse {
            // A null name in the parcel throws at this cast.
            return CategoryResponse(source.readInt(), source.readString() as String)
        }

        override fun newArray(size: Int) = arrayOfNulls<CategoryResponse>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
