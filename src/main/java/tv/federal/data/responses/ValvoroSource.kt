/*
 * Channel source that holds a config string and reports no ad. It parcels just that one string, so
 * that readParcelable in SubscriptionChannel can rebuild it through CREATOR.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

class ValvoroSource(
    val config: String
) : IChannelSource {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(config)
    }

    override fun hasAd() = false

    class Creator : Parcelable.Creator<ValvoroSource> {
        override fun createFromParcel(source: Parcel) = ValvoroSource(source.readString() as String)
        override fun newArray(size: Int) = arrayOfNulls<ValvoroSource>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
