/*
 * App settings from the JSON response: ad, statistics, rating-window, subscription and update
 * sections, some under renamed keys. In a parcel, ad, stats and rating go through writeParcelable
 * with class headers. Subscriptions are written as a count followed by raw entries, and update
 * settings are raw too. Creator reads them back in the same order, using the matching method for
 * each.
 */
package tv.federal.data.responses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Settings(
    val ad: Ad,
    @SerializedName("stat") val stats: Stats,
    @SerializedName("ratingWindow") val rating: Rating,
    val subscriptions: List<Subscription>,
    @SerializedName("update") val updateSettings: UpdateSettings
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeParcelable pairs with readParcelable in Creator. Switching only one side to a raw
        // write would misalign the parcel.
        parcel.writeParcelable(ad, flags)
        parcel.writeParcelable(stats, flags)
        parcel.writeParcelable(rating, flags)
        parcel.writeInt(subscriptions.size)
        subscriptions.forEach { it.writeToParcel(parcel, flags) }
        updateSettings.writeToParcel(parcel, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Settings> = Creator()
    }

    class Creator : Parcelable.Creator<Settings> {
        override fun createFromParcel(parcel: Parcel): Settings {
            val ad = parcel.readParcelable<Ad>(Settings::class.java.classLoader)
            val stats = parcel.readParcelable<Stats>(Settings::class.java.classLoader)
            val rating = parcel.readParcelable<Rating>(Settings::class.java.classLoader)
            val subscriptions = ArrayList<Subscription>().apply {
                // The range bound reads the count once, before any subscription is read, so the
                // loop consumes exactly that many entries.
                for (i in 0 until parcel.readInt()) add(Subscription.CREATOR.createFromParcel(parcel))
            }
            val updateSettings = UpdateSettings.CREATOR.createFromParcel(parcel)

            return Settings(
                ad, stats, rating, subscriptions, updateSettings
            )
        }

        override fun newArray(i: Int): Array<Settings?> {
            return arrayOfNulls(i)
        }
    }
}
