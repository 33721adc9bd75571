package uk.co.zenvovik.premierleague.persistance;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;

/**
 * Read-only queries over the Stickers and StickersInfo tables. Every query closes its cursor in a
 * finally block, so a thrown exception never leaves a cursor open.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * True when at least one Stickers row has placed = 0, whatever its count, so rows with count 0
     * are included here, unlike in getStickersByAlbumId.
     */
    public boolean haveNonPlacedNonDuplicateStickers() {
        Cursor cursor = null;
        try {
            String Query = "SELECT * FROM Stickers s WHERE s.placed = 0";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    return true;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    public boolean haveNonPlacedNonDuplicateStickersByAlbumId(long albumId) {
        Cursor cursor = null;
        try {
            String Query = "SELECT * FROM Stickers s WHERE s.placed = 0 AND s.aid = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, new String[]{"" + albumId});

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    return true;
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Despite the prefix, this returns the number of unplaced rows, and 0 when there are none or
     * the cursor is null.
     */
    public int haveNonPlacedStickers() {
        int count = 0;
        Cursor cursor = null;
        try {
            String Query = "SELECT COUNT(id) FROM Stickers s WHERE s.placed = 0";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                // COUNT always yields exactly one row, so this check never skips the read; an
                // empty table reads 0.
                if (cursor.getCount() > 0) {
                    count = cursor.getInt(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Same count as haveNonPlacedStickers, limited to one album.
     */
    public int haveNonPlacedStickersByAlbumId(long albumId) {
        int count = 0;
        Cursor cursor = null;
        try {
            String Query = "SELECT COUNT(id) FROM Stickers s WHERE s.placed = 0 AND s.aid = ?";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, new String[]{"" + albumId});

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    count = cursor.getInt(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts each row once when it is unplaced or held two or more times. A placed row with count
     * 3 adds 1, and an unplaced row with count 0 also adds 1.
     */
    public int countDuplicateAndNonPlacedStickers() {
        int count = 0;
        Cursor cursor = null;
        try {
            String Query = "SELECT COUNT(id) FROM Stickers s WHERE s.placed = 0 OR count >= 2";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    count = cursor.getInt(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Only placed rows with a count of at least 2; unplaced copies are left out.
     */
    public int countDuplicateStickers() {
        int count = 0;
        Cursor cursor = null;
        try {
            String Query = "SELECT COUNT(id) FROM Stickers s WHERE placed = 1 AND count >= 2";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    count = cursor.getInt(0);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns the album's stickers the user can act on: unplaced ones with at least one copy, and
     * placed ones with a spare copy. A placed sticker with count 1 is left out. Rows come ordered
     * by sid and are then filled in from StickersInfo.
     */
    public List<Sticker> getStickersByAlbumId(long albumId) {
        List<Sticker> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String Query = "SELECT * FROM Stickers" +
                    " WHERE ((placed = 0 AND count > 0) OR (placed = 1 AND count >= 2)) AND aid=?" +
                    " ORDER BY sid";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, new String[]{String.valueOf(albumId)});

            if (cursor != null) {
                cursor.moveToFirst();
                // moveToFirst returns false on an empty result, so the getCount check inside the
                // loop keeps an empty cursor from being read, and moveToNext then ends the loop.
                do {
                    if (cursor.getCount() > 0) {
                        // Get Sticker Information
                        Sticker sticker = new Sticker();
                        // Indexes 0 to 7 follow the column order of Stickers because the query
                        // uses SELECT *, so reordering the table's columns breaks these reads.
                        sticker.setId(cursor.getInt(0));
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));
                        sticker.setPlaced(cursor.getInt(3) == 1);
                        sticker.setLeft(cursor.getLong(4));
                        sticker.setTop(cursor.getLong(5));
                        sticker.setAlbumId(cursor.getLong(6));
                        // valueOf throws on a name not in StickerType, which ends the scan through
                        // the catch below.
                        sticker.setType(StickerType.valueOf(cursor.getString(7)));

                        // Add To list
                        if (!list.contains(sticker)) {
                            list.add(sticker);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Keep the stickers read so far and still load their info
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // One StickersInfo query per sticker. getReadableDatabase returns the helper's cached open
        // database, so the file is not reopened each time.
        for (Sticker sticker : list) {
            Cursor infoCursor = null;
            try {
                String query = "SELECT * FROM StickersInfo WHERE sid = ?";
                SQLiteDatabase infoDb = this.getReadableDatabase();
                infoCursor = infoDb.rawQuery(query, new String[]{String.valueOf(sticker.getStickerId())});

                if (infoCursor != null) {
                    infoCursor.moveToFirst();
                    // Only the first StickersInfo row for a sid is used, and a sticker with no
                    // info row keeps just its Stickers fields.
                    if (infoCursor.getCount() > 0) {
                        // Get Sticker Information
                        sticker.setVersion(infoCursor.getDouble(1));
                        // Indexes follow the StickersInfo column order; columns 0, 2, 9, 10, 23
                        // and 24 are not read.
                        sticker.setName(infoCursor.getString(3));
                        sticker.setBirth(infoCursor.getLong(4));
                        sticker.setDescription(infoCursor.getString(5));
                        sticker.setPicture(infoCursor.getString(6));
                        sticker.setPictureFull(infoCursor.getString(7));
                        sticker.setPictureLowRes(infoCursor.getString(8));
                        sticker.setPictureURL(infoCursor.getString(11));
                        sticker.setPicturePath(infoCursor.getString(12));
                        sticker.setPictureCropX(infoCursor.getString(13));
                        sticker.setPictureCropY(infoCursor.getString(14));
                        sticker.setPictureCropWidth(infoCursor.getString(15));
                        sticker.setPictureCropHeight(infoCursor.getString(16));
                        sticker.setPictureCredits(infoCursor.getString(17));
                        sticker.setPictureCreditsLoc(infoCursor.getString(18));
                        sticker.setPictureFullHeight(infoCursor.getString(19));
                        sticker.setPictureFullWidth(infoCursor.getString(20));
                        sticker.setPictureBackground(infoCursor.getString(21));
                        sticker.setIniInAlbum(infoCursor.getString(22));
                        sticker.setNumber(infoCursor.getInt(25));
                        sticker.setAppearance(infoCursor.getInt(26));
                        sticker.setGoals(infoCursor.getInt(27));
                        sticker.setYellowCards(infoCursor.getInt(28));
                        sticker.setRedCards(infoCursor.getInt(29));
                        sticker.setCountry(infoCursor.getString(30));
                        sticker.setTeams(infoCursor.getInt(31));
                        sticker.setSeasons(infoCursor.getInt(32));
                        sticker.setChampionsLeague(infoCursor.getInt(33));
                        sticker.setCupUefa(infoCursor.getInt(34));
                        sticker.setCupsCup(infoCursor.getInt(35));
                        sticker.setMainLeague(infoCursor.getInt(36));
                        sticker.setLeagues(infoCursor.getInt(37));
                        sticker.setCup0(infoCursor.getInt(38));
                        sticker.setCup1(infoCursor.getInt(39));
                        sticker.setLocation(infoCursor.getString(40));
                        sticker.setCapacity(infoCursor.getInt(41));
                        sticker.setAudio(infoCursor.getString(42));
                        sticker.setProbabilityType(ProbabilityType.fromInteger(infoCursor.getInt(43)));
                    }
                }
            } catch (Exception e) {
                // A failure skips only the rest of this sticker's info fields. Setters that
                // already ran stay applied, and the sticker stays in the list.
                continue;
            } finally {
                if (infoCursor != null) {
                    infoCursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Placed stickers held at least twice, most copies first, with no set order among equal
     * counts. Rows and info are loaded the same way as in getStickersByAlbumId.
     */
    public List<Sticker> getUserPlacedDuplicateStickers() {
        List<Sticker> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            String Query = "SELECT * FROM Stickers WHERE count >= 2 AND placed = 1 ORDER BY count DESC";
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(Query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        // Get Sticker Information
                        Sticker sticker = new Sticker();
                        // Indexes 0 to 7 follow the Stickers column order, as in
                        // getStickersByAlbumId.
                        sticker.setId(cursor.getInt(0));
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));
                        sticker.setPlaced(cursor.getInt(3) == 1);
                        sticker.setLeft(cursor.getLong(4));
                        sticker.setTop(cursor.getLong(5));
                        sticker.setAlbumId(cursor.getLong(6));
                        sticker.setType(StickerType.valueOf(cursor.getString(7)));

                        // Add To list
                        if (!list.contains(sticker)) {
                            list.add(sticker);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Keep the stickers read so far and still load their info
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (Sticker sticker : list) {
            Cursor infoCursor = null;
            try {
                String query = "SELECT * FROM StickersInfo WHERE sid = ?";
                SQLiteDatabase infoDb = this.getReadableDatabase();
                infoCursor = infoDb.rawQuery(query, new String[]{String.valueOf(sticker.getStickerId())});

                if (infoCursor != null) {
                    infoCursor.moveToFirst();
                    if (infoCursor.getCount() > 0) {
                        // Get Sticker Information
                        sticker.setVersion(infoCursor.getDouble(1));
                        sticker.setName(infoCursor.getString(3));
                        sticker.setBirth(infoCursor.getLong(4));
                        sticker.setDescription(infoCursor.getString(5));
                        sticker.setPicture(infoCursor.getString(6));
                        sticker.setPictureFull(infoCursor.getString(7));
                        sticker.setPictureLowRes(infoCursor.getString(8));
                        sticker.setPictureURL(infoCursor.getString(11));
                        sticker.setPicturePath(infoCursor.getString(12));
                        sticker.setPictureCropX(infoCursor.getString(13));
                        sticker.setPictureCropY(infoCursor.getString(14));
                        sticker.setPictureCropWidth(infoCursor.getString(15));
                        sticker.setPictureCropHeight(infoCursor.getString(16));
                        sticker.setPictureCredits(infoCursor.getString(17));
                        sticker.setPictureCreditsLoc(infoCursor.getString(18));
                        sticker.setPictureFullHeight(infoCursor.getString(19));
                        sticker.setPictureFullWidth(infoCursor.getString(20));
                        sticker.setPictureBackground(infoCursor.getString(21));
                        sticker.setIniInAlbum(infoCursor.getString(22));
                        sticker.setNumber(infoCursor.getInt(25));
                        sticker.setAppearance(infoCursor.getInt(26));
                        sticker.setGoals(infoCursor.getInt(27));
                        sticker.setYellowCards(infoCursor.getInt(28));
                        sticker.setRedCards(infoCursor.getInt(29));
                        sticker.setCountry(infoCursor.getString(30));
                        sticker.setTeams(infoCursor.getInt(31));
                        sticker.setSeasons(infoCursor.getInt(32));
                        sticker.setChampionsLeague(infoCursor.getInt(33));
                        sticker.setCupUefa(infoCursor.getInt(34));
                        sticker.setCupsCup(infoCursor.getInt(35));
                        sticker.setMainLeague(infoCursor.getInt(36));
                        sticker.setLeagues(infoCursor.getInt(37));
                        sticker.setCup0(infoCursor.getInt(38));
                        sticker.setCup1(infoCursor.getInt(39));
                        sticker.setLocation(infoCursor.getString(40));
                        sticker.setCapacity(infoCursor.getInt(41));
                        sticker.setAudio(infoCursor.getString(42));
                        sticker.setProbabilityType(ProbabilityType.fromInteger(infoCursor.getInt(43)));
                    }
                }
            } catch (Exception e) {
                continue;
            } finally {
                if (infoCursor != null) {
                    infoCursor.close();
                }
            }
        }

        return list;
    }
}
