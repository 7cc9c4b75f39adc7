/*
 * Bundles two stats configurations, Gpm and Adfox, and passes them between components as nested
 * Parcelables. Stats writes each child with writeParcelable, which records the class so
 * readParcelable can find the matching CREATOR through the class loader given. Gpm instead writes
 * its Data entries with writeTypedList, which stores only the list size and each element's fields,
 * so the reading side must name Data.CREATOR. Every constructor reads fields in the order its
 * writeToParcel writes them.
 */
package tv.federal.data.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Settings for Gpm and Adfox stats
 */
public class Stats implements Parcelable {
    private final Gpm gpm;
    /**
     * Both children go through writeParcelable, so Adfox must implement Parcelable with its own
     * CREATOR.
     */
    private final Adfox adfox;

    protected Stats(Parcel in) {
        // Each readParcelable uses the nested class's loader so that the class name written in the
        // parcel resolves to the right CREATOR; a child written as null reads back as null.
        gpm = in.readParcelable(Gpm.class.getClassLoader());
        adfox = in.readParcelable(Adfox.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(gpm, flags);
        dest.writeParcelable(adfox, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stats> CREATOR = new Creator<Stats>() {
        @Override
        public Stats createFromParcel(Parcel in) {
            return new Stats(in);
        }

        @Override
        public Stats[] newArray(int size) {
            return new Stats[size];
        }
    };

    public Gpm getGpm() {
        return gpm;
    }

    public Adfox getAdfox() {
        return adfox;
    }

    public static class Gpm implements Parcelable {
        private String server;
        private List<Data> data;

        protected Gpm(Parcel in) {
            server = in.readString();
            // createTypedArrayList rebuilds the list with Data.CREATOR and pairs with
            // writeTypedList below; changing one without the other would break the parcel format.
            data = in.createTypedArrayList(Data.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(server);
            dest.writeTypedList(data);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Gpm> CREATOR = new Creator<Gpm>() {
            @Override
            public Gpm createFromParcel(Parcel in) {
                return new Gpm(in);
            }

            @Override
            public Gpm[] newArray(int size) {
                return new Gpm[size];
            }
        };

        public String getServer() {
            return server;
        }

        /**
         * Returns the raw List, so callers must cast the elements to Data themselves.
         */
        public List getData() {
            return data;
        }

        public static class Data implements Parcelable {
            private int id;
            private int catid;
            private int vcid;
            private int vcver;
            private int dvtp;
            private String accountName;
            private String tmsecName;

            /**
             * Reads five ints and then two strings, matching writeToParcel; the five int fields
             * share a type, so a reorder here would shift values between fields without any error.
             */
            protected Data(Parcel in) {
                id = in.readInt();
                catid = in.readInt();
                vcid = in.readInt();
                vcver = in.readInt();
                dvtp = in.readInt();
                accountName = in.readString();
                tmsecName = in.readString();
            }

            public int getId() {
                return id;
            }

            public int getCatid() {
                return catid;
            }

            public int getVcid() {
                return vcid;
            }

            public int getVcver() {
                return vcver;
            }

            public int getDvtp() {
                return dvtp;
            }

            public String getAccountName() {
                return accountName;
            }

            public String getTmsecName() {
                return tmsecName;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(id);
                dest.writeInt(catid);
                dest.writeInt(vcid);
                dest.writeInt(vcver);
                dest.writeInt(dvtp);
                dest.writeString(accountName);
                dest.writeString(tmsecName);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<Data> CREATOR = new Creator<Data>() {
                @Override
                public Data createFromParcel(Parcel in) {
                    return new Data(in);
                }

                @Override
                public Data[] newArray(int size) {
                    return new Data[size];
                }
            };
        }
    }
}
