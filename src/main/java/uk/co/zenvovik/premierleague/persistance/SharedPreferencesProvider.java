/*
 * Keeps one process-wide wrapper around a private SharedPreferences file that stores a timestamp
 * and a JSON string. Callers get the singleton from getInstance and must call init with a Context
 * before any getter or setter, because mPref stays null until then and every accessor dereferences
 * it. Writes use apply, so they are queued asynchronously rather than written to disk before the
 * setter returns.
 */
package uk.co.zenvovik.premierleague.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SharedPreferencesProvider {
    private static SharedPreferencesProvider instance;
    private SharedPreferences mPref = null;
    private static final String SHARED_PREFERENCES_NAME = "DefaultSharedPreferences";
    private static final String HUMMER_DATE = "hummerDateKey";
    private static final String WORLD_CUP_TABLE = "worldCupTable";

    private SharedPreferencesProvider() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SharedPreferencesProvider getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesProvider();
        }
        return instance;
    }

    public void init(Context context) {
        mPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    public void setHummerDate(long hummerDateInMiliseconds) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong(HUMMER_DATE, hummerDateInMiliseconds);
        editor.apply();
    }

    public Date getHummerDate() {
        // -1 marks a missing key, so an absent date falls back to the current time, and a stored
        // value of -1 reads the same way.
        long hummerDate = mPref.getLong(HUMMER_DATE, -1);
        if (hummerDate == -1) {
            return new Date();
        }
        return new Date(hummerDate);
    }

    public String getWorldCupTable() {
        // Returns null until a table has been stored.
        return mPref.getString(WORLD_CUP_TABLE, null);
    }

    public void setWorldCupTable(String worldCupTableJson) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(WORLD_CUP_TABLE, worldCupTableJson);
        editor.apply();
    }
}
