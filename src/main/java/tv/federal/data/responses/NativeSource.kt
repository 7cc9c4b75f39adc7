/*
 * Stream source with optional low- and high-quality URLs, an optional default stream type and two
 * flags, and it always reports ads. The parcel layout is both URL strings, then a 0/1 marker
 * followed by the enum name only when a default is set, then the two flags as 0/1 ints. Creator
 * reads these back in the same order.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable

class NativeSource (
    val streamSQ: String?,
    val streamHQ: String?,
    private val defaultStream: StreamType?,
    val startAsValvoro: Boolean,
    val sendStats: Boolean
): IChannelSource {
    override fun hasAd(): Boolean = true

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(streamSQ)
        parcel.writeString(streamHQ)
        // The marker tells the reader whether an enum name follows. A 0 means no name was written.
        if (defaultStream == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeString(defaultStream.name)
        }
        parcel.writeInt(if (startAsValvoro) 1 else 0)
        parcel.writeInt(if (sendStats) 1 else 0)
    }

    enum class StreamType {
        SQ, HQ
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NativeSource> = Creator()
    }

    class Creator: Parcelable.Creator<NativeSource> {
        override fun createFromParcel(parcel: Parcel): NativeSource {
            // Named arguments are evaluated in the order written here, and that order must match
            // the write order.
            return NativeSource(
                streamSQ = parcel.readString(),
                streamHQ = parcel.readString(),
                defaultStream = if (parcel.readInt() == 0) null else StreamType.valueOf(parcel.readString()),
                startAsValvoro = parcel.readInt() != 0,
                sendStats = parcel.readInt() != 0
            )
        }

        override fun newArray(i: Int): Array<NativeSource?> {
            return arrayOfNulls(i)
        }

    }
}
