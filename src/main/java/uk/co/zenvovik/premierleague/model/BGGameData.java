/*
 * Carries the data of one burn request, namely version, burned count, sticker ids to burn, coach
 * sid and a key, and flattens it into an Android Parcel and back. writeToParcel and the Parcel
 * constructor must read and write the same fields in the same order, because a Parcel holds values
 * with no names, and any mismatch shifts every later read. CREATOR is the hook Android uses to
 * rebuild instances from a parcel.
 */
package uk.co.zenvovik.premierleague.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BGGameData implements Parcelable {
    private int mVersion;
    private int mNumberOfBurned;
    /**
     * Starts as an empty array so a freshly built object writes a zero-length array instead of
     * null.
     */
    private long[] mStickersForBurn = new long[0];
    private Long mCoachSid;
    private String mKey;

    public static final Creator<BGGameData> CREATOR = new Creator<BGGameData>() {
        @Override
        public BGGameData createFromParcel(Parcel in) {
            return new BGGameData(in);
        }

        @Override
        public BGGameData[] newArray(int size) {
            return new BGGameData[size];
        }
    };

    public BGGameData() {
    }

    /**
     * Rebuilds an instance field by field; createLongArray reads the length-prefixed array that
     * writeLongArray produced.
     */
    protected BGGameData(Parcel in) {
        mVersion = in.readInt();
        mNumberOfBurned = in.readInt();
        mCoachSid = in.readLong();
        // same order as writeToParcel
        mKey = in.readString();
        mStickersForBurn = in.createLongArray();
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }

    public int getNumberOfBurned() {
        return mNumberOfBurned;
    }

    public void setNumberOfBurned(int numberOfBurned) {
        this.mNumberOfBurned = numberOfBurned;
    }

    public long[] getStickersForBurn() {
        return mStickersForBurn;
    }

    public void setStickersForBurn(long[] stickersForBurn) {
        this.mStickersForBurn = stickersForBurn;
    }

    public Long getCoachSid() {
        return mCoachSid;
    }

    public void setCoachSid(Long coachSid) {
        this.mCoachSid = coachSid;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVersion);
        dest.writeInt(mNumberOfBurned);
        dest.writeLong(mCoachSid);
        dest.writeString(mKey);
        dest.writeLongArray(mStickersForBurn);
    }
}
