/*
 * Parcelable channel source that reports whether it carries ads.
 */
package tv.federal.data.responses

import android.os.Parcelable

interface IChannelSource: Parcelable {
    fun hasAd(): Boolean
}
