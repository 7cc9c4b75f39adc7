/*
 * Holds four integer settings for a rating prompt, each named by its JSON key through
 * SerializedName, and passes them between components as a Parcelable.
 */
package tv.federal.data.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Rating implements Parcelable {

    /**
     * Gson fills these fields from the annotated JSON keys, not from the field names, so the
     * annotation values must match the payload.
     */
    @SerializedName("min_rating")
    private int ratingForStore;
    @SerializedName("first_show")
    private int firstShow;
    @SerializedName("first_show_after_close")
    private int showAfterClose;
    @SerializedName("show_after_dontshow")
    private int showAfterNoAsk;

    /**
     * Reads the four ints in exactly the order writeToParcel writes them; because all share one
     * type, a swapped order would not fail but would silently mix up the values.
     */
    protected Rating(Parcel in) {
        ratingForStore = in.readInt();
        firstShow = in.readInt();
        showAfterClose = in.readInt();
        showAfterNoAsk = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ratingForStore);
        dest.writeInt(firstShow);
        dest.writeInt(showAfterClose);
        dest.writeInt(showAfterNoAsk);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Rating> CREATOR = new Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel in) {
            return new Rating(in);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };

    public int getRatingForStore() {
        return ratingForStore;
    }

    public int getFirstShow() {
        return firstShow;
    }

    public int getShowAfterClose() {
        return showAfterClose;
    }

    public int getShowAfterNoAsk() {
        return showAfterNoAsk;
    }
}
