/*
 * Carries the key and value strings across a Parcel: writeToParcel writes the key then the value,
 * the Parcel constructor reads them back in that order, and CREATOR calls that constructor to
 * rebuild entries.
 */
package uk.co.zenvovik.premierleague.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One titled paragraph of the terms and conditions, sent to the screen as a Parcelable list.
 */
public class LegalDataEntry implements Parcelable {
    private String mKey;
    private String mValue;

    /**
     * Android looks up this public static field by name to unparcel entries.
     */
    public static final Creator<LegalDataEntry> CREATOR = new Creator<LegalDataEntry>() {
        @Override
        public LegalDataEntry createFromParcel(Parcel in) {
            return new LegalDataEntry(in);
        }

        @Override
        public LegalDataEntry[] newArray(int size) {
            // The array's slots start as null.
            return new LegalDataEntry[size];
        }
    };

    /**
     * Leaves both strings null until the setters run.
     */
    public LegalDataEntry() {
    }

    /**
     * Same order as writeToParcel.
     */
    protected LegalDataEntry(Parcel in) {
        mKey = in.readString();
        mValue = in.readString();
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mValue);
    }
}
