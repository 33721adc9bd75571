/*
 * Carries one game session's values between Android components as a Parcelable: credits, count, a
 * sticker array, game id, a field list, turns, win amounts, a key and a speed. writeToParcel and
 * the Parcel constructor must write and read the fields in the same order and with the same types,
 * because a Parcel holds no field names. CREATOR is what the platform calls to rebuild an instance
 * or an array of them.
 */
package uk.co.zenvovik.premierleague.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LWGameData implements Parcelable {
    private int mCredit;
    private int mCount;
    /**
     * Starts as an empty array rather than null, so writeLongArray gets a real array even when no
     * stickers were set.
     */
    private long[] mStickers = new long[0];
    private String mGameId;
    /**
     * Created up front because the Parcel constructor fills it with readList, which adds to an
     * existing list rather than creating one.
     */
    private List<Integer> mFields = new ArrayList<>();
    private int mTurns;
    private float mServerTurns;
    private int mWinCredits;
    private int mWinStickers;
    private String mKey;
    private float mSpeed;

    public LWGameData() {
    }

    /**
     * Reads in the same order writeToParcel writes: credit, count, gameId, key, turns,
     * serverTurns, winCredits, winStickers, speed, then the array and the list. Reordering only
     * one side would shift every later value into the wrong field.
     */
    protected LWGameData(Parcel in) {
        mCredit = in.readInt();
        mCount = in.readInt();
        mGameId = in.readString();
        mKey = in.readString();
        mTurns = in.readInt();
        mServerTurns = in.readFloat();
        mWinCredits = in.readInt();
        mWinStickers = in.readInt();
        mSpeed = in.readFloat();
        mStickers = in.createLongArray();
        // Integer's class loader is passed so the list's boxed values can be read back.
        in.readList(mFields, Integer.class.getClassLoader());
    }

    public static final Creator<LWGameData> CREATOR = new Creator<LWGameData>() {
        @Override
        public LWGameData createFromParcel(Parcel in) {
            return new LWGameData(in);
        }

        @Override
        public LWGameData[] newArray(int size) {
            return new LWGameData[size];
        }
    };

    public int getCredit() {
        return mCredit;
    }

    public void setCredit(int credit) {
        mCredit = credit;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public long[] getStickers() {
        return mStickers;
    }

    public void setStickers(long[] stickers) {
        mStickers = stickers;
    }

    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public List<Integer> getFields() {
        return mFields;
    }

    public void setFields(List<Integer> fields) {
        mFields = fields;
    }

    public int getTurns() {
        return mTurns;
    }

    public float getServerTurns() {
        return mServerTurns;
    }

    public void setTurns(int turns) {
        mTurns = turns;
    }

    public void setServerTurns(float serverTurns) {
        mServerTurns = serverTurns;
    }

    public int getWinCredits() {
        return mWinCredits;
    }

    public void setWinCredits(int winCredits) {
        mWinCredits = winCredits;
    }

    public int getWinStickers() {
        return mWinStickers;
    }

    public void setWinStickers(int winStickers) {
        mWinStickers = winStickers;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public float getSpeed() {
        return(mSpeed);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCredit);
        dest.writeInt(mCount);
        dest.writeString(mGameId);
        dest.writeString(mKey);
        dest.writeInt(mTurns);
        dest.writeFloat(mServerTurns);
        dest.writeInt(mWinCredits);
        dest.writeInt(mWinStickers);
        dest.writeFloat(mSpeed);
        dest.writeLongArray(mStickers);
        // writeList tags each element with its type, so the list must hold values Parcel can
        // write, here Integers.
        dest.writeList(mFields);
    }
}
