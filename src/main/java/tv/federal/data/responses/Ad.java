/*
 * Holds ad settings and carries them between Android components as a Parcelable, with a nested
 * FullScreen block for full-screen ad timing. The constructor and writeToParcel must read and
 * write fields in the same order (FullScreen, provider name, flag, pre-roll tag, mid-roll tag
 * list); changing one side without the other misaligns every field that follows.
 */
package tv.federal.data.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import tv.federal.data.models.FirstAd;
import tv.federal.domain.entities.AdsType;

/**
 * Settings for ADs
 */
public class Ad implements Parcelable {

    private final FullScreen fullScreen;
    private final AdsType provider;
    private final boolean showFirstChannelAd;
    private final String firstChannelPreRollTag;
    /**
     * Created empty so that readStringList has a list to fill in the constructor.
     */
    private final ArrayList<String> firstChannelMidRollTags = new ArrayList<>();

    protected Ad(Parcel in) {
        fullScreen = in.readParcelable(FullScreen.class.getClassLoader());
        // The provider travels as its enum name; a name missing from AdsType makes valueOf throw,
        // and writeToParcel needs a non-null provider because it calls name().
        provider = AdsType.valueOf(in.readString());
        // The boolean is packed as an int, 1 for true and 0 for false, and any nonzero value reads
        // back as true.
        showFirstChannelAd = in.readInt() != 0;
        firstChannelPreRollTag = in.readString();
        in.readStringList(firstChannelMidRollTags);
    }

    public FullScreen getFullScreen() {
        return fullScreen;
    }

    public AdsType getProvider() {
        return provider;
    }

    public boolean isShowFirstChannelAd() {
        return showFirstChannelAd;
    }

    public String getFirstChannelPreRollTag() {
        return firstChannelPreRollTag;
    }

    public ArrayList getFirstChannelMidRollTags() {
        return firstChannelMidRollTags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(fullScreen, flags);
        dest.writeString(provider.name());
        dest.writeInt(showFirstChannelAd ? 1 : 0);
        dest.writeString(firstChannelPreRollTag);
        dest.writeStringList(firstChannelMidRollTags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };


    public static class FullScreen implements Parcelable {

        @SerializedName("first_ad")
        private int firstAd;
        private long time;

        protected FullScreen(Parcel in) {
            firstAd = in.readInt();
            time = in.readLong();
        }

        /**
         * Uses the stored int as an index into FirstAd: 0 gives AFTER_SPLASH, 1 gives
         * AFTER_CHANNEL, and any other value throws ArrayIndexOutOfBoundsException.
         */
        public FirstAd getFirstAd() {
            return FirstAd.values()[firstAd];
        }

        public long getTime() {
            return time;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(firstAd);
            dest.writeLong(time);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FullScreen> CREATOR = new Creator<FullScreen>() {
            @Override
            public FullScreen createFromParcel(Parcel in) {
                return new FullScreen(in);
            }

            @Override
            public FullScreen[] newArray(int size) {
                return new FullScreen[size];
            }
        };
    }

}
