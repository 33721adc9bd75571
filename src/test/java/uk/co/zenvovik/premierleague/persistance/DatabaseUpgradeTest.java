package uk.co.zenvovik.premierleague.persistance;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An install at schema version 1 must end, through onUpgrade, with the tables and columns that
 * onCreate makes. The version-1 schema is derived from the steps: the tables that a step creates
 * did not exist yet, and the columns that a step adds were not there yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /** Tables made by the CREATE steps of onUpgrade (cases 3, 4, 5, 7 and 10). */
    private static final List<String> CREATED_BY_STEPS = Arrays.asList("LWAsset", "Invitations",
            "StickerWall", "StickerWallRow", "StickerWallRowCell", "CoachInfo", "BurnStickers",
            "Wallet", "PlayerRankings");
    /** Columns added by the ALTER steps to tables that existed at version 1 (cases 1, 2, 6, 9). */
    private static final Map<String, List<String>> ADDED_BY_STEPS = new LinkedHashMap<>();
    static {
        ADDED_BY_STEPS.put("UserOffers", Arrays.asList("offer_viewed", "offer_is_processing"));
        ADDED_BY_STEPS.put("NFCOffers", Arrays.asList("nfc_offer_processing"));
        ADDED_BY_STEPS.put("UserFriendRequests", Arrays.asList("request_is_processing"));
        ADDED_BY_STEPS.put("Stickers", Arrays.asList("sticker_is_processing"));
        ADDED_BY_STEPS.put("UserFriends", Arrays.asList("points", "i_need", "friend_need",
                "activity_level", "status", "entry_created"));
        ADDED_BY_STEPS.put("StickersInfo", Arrays.asList("prob_type"));
    }

    @Before
    @After
    public void resetSingleton() throws Exception {
        DatabaseManagerTest.resetInstance();
    }

    @Test
    public void upgradeFromVersion1EndsWithTheOnCreateSchemaAndKeepsPendingRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase fresh = DatabaseManager.getInstance(app).getReadableDatabase();
        Map<String, List<String>> expected = schema(fresh);
        Map<String, String> createSql = new TreeMap<>();
        try (Cursor c = fresh.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) {
                createSql.put(c.getString(0), c.getString(1));
            }
        }
        DatabaseManagerTest.resetInstance();
        app.deleteDatabase("StickersDB");

        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("StickersDB"), null);
        for (Map.Entry<String, String> table : createSql.entrySet()) {
            if (!CREATED_BY_STEPS.contains(table.getKey())) {
                v1.execSQL(table.getValue());
            }
        }
        for (Map.Entry<String, List<String>> table : ADDED_BY_STEPS.entrySet()) {
            for (String column : table.getValue()) {
                v1.execSQL("ALTER TABLE " + table.getKey() + " DROP COLUMN " + column);
            }
        }
        // A received offer accepted on the device but not yet sent, stored before the upgrade.
        v1.execSQL("INSERT INTO UserOffers (offer_id, sender_mail, receiver_mail, status, offer_side,"
                + " local_status) VALUES ('o1', 'bob@x.com', 'me@x.com', 'NEW', 2, 'LOCAL_UPDATED')");
        v1.setVersion(1);
        v1.close();

        DatabaseManager upgraded = DatabaseManager.getInstance(app);
        SQLiteDatabase db = upgraded.getReadableDatabase();
        assertEquals(11, db.getVersion());
        Map<String, List<String>> actual = schema(db);
        assertEquals(expected.keySet(), actual.keySet());
        for (String table : expected.keySet()) {
            assertEquals(table, expected.get(table), actual.get(table));
        }
        // The added flags default to 0 for old rows: still pending, not viewed, not processing.
        assertEquals(1, upgraded.getLocalOffers().size());
        assertEquals(1, upgraded.countPendingOffers());
    }

    /** Table name to its columns as "cid name type notnull default pk", in table order. */
    private static Map<String, List<String>> schema(SQLiteDatabase db) {
        Map<String, List<String>> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (t.moveToNext()) {
                List<String> columns = new ArrayList<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) {
                        columns.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
                                + c.getString(3) + " " + c.getString(4) + " " + c.getString(5));
                    }
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }
}
