/*
 * Channel source that holds a page url and reports that it carries an ad. Its parcel holds only
 * the url, which is rebuilt through CREATOR when SubscriptionChannel reads its sources.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

class WebviewSource(
    val url: String
) : IChannelSource {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
    }

    override fun hasAd() = true

    class Creator : Parcelable.Creator<WebviewSource> {
        override fun createFromParcel(source: Parcel) = WebviewSource(source.readString() as String)
        override fun newArray(size: Int) = arrayOfNulls<WebviewSource>(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
