package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;

public class DatabaseManager extends SQLiteOpenHelper {

    public Album getAlbumById(long albumId) {
        Album album = null;
        Cursor cursor = null;
        try {
            // Looks up by the album id from the web ("aid"), not by the row id. Returns null when
            // no row matches.
            cursor = getReadableDatabase().rawQuery("SELECT * FROM Albums WHERE aid = ?", new String[] {String.valueOf(albumId)});
            if (cursor != null) {
                // Only the first row is read
                cursor.moveToFirst();
                // moveToFirst returns false on an empty result, so the row count guards the reads.
                if (cursor.getCount() > 0) {
                    album = new Album();
                    // Indexes follow the column order of the Albums table. Inserting or reordering
                    // columns there shifts every index below.
                    album.setId(cursor.getInt(0));
                    album.setVersion(cursor.getDouble(1));
                    album.setAlbumID(cursor.getInt(2));
                    album.setName(cursor.getString(3));
                    album.setPicture(cursor.getString(4));
                    album.setPictureLowRes(cursor.getString(5));
                    album.setPictureFull(cursor.getString(6));
                    album.setStadiumURL(cursor.getString(7));
                    album.setStadiumURLPath(cursor.getString(8));
                    album.setAmblemURL(cursor.getString(9));
                    album.setAmblemURLPath(cursor.getString(10));
                    album.setSorting(cursor.getInt(11));
                    album.setEmpty(cursor.getInt(12) == 0);
                    album.setFull(cursor.getInt(13) == 0);
                    album.setBackgroundPictureURL(cursor.getString(14));
                    album.setBackgroundPicturePath(cursor.getString(15));

                    // Stickers are keyed by the row id in column 0, not by the album id from the
                    // web.
                    album.setStickers(getStickersInAlbum(cursor.getInt(0)));
                }
            }
        } catch (Exception ex) {
            // Rethrown unchanged. The finally block still closes the cursor.
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return album;
    }

    /**
     * Syncs Albums with the web list. Matched albums are updated, new ones inserted, and stored
     * albums missing from the list are deleted. Sticker mappings are synced for every album in the
     * list.
     */
    public void updateAlbums(ArrayList<Album> albums) {
        SQLiteDatabase db = getWritableDatabase();

        // Load the current albums already in the DB
        ArrayList<Album> currentAlbums = getAlbums();

        for (Album albumFromWeb : albums) {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("version", albumFromWeb.getVersion());
            values.put("aid", albumFromWeb.getAlbumID());
            values.put("name", albumFromWeb.getName());
            values.put("picture", albumFromWeb.getPicture());
            values.put("picture_low_res", albumFromWeb.getPictureLowRes());
            values.put("background_picture_url", albumFromWeb.getBackgroundPictureURL());
            // The local file name is rebuilt from the URL on every sync, so it stays in step with
            // the URL stored beside it.
            values.put("background_picture_path",
                    EncryptingHelper.md5(albumFromWeb.getBackgroundPictureURL(), albumFromWeb.getAlbumID()) + ".jpg");
            values.put("picture_full", albumFromWeb.getPictureFull());
            values.put("stadium_url", albumFromWeb.getStadiumURL());
            values.put("stadium_url_path",
                    EncryptingHelper.md5(albumFromWeb.getStadiumURL(), albumFromWeb.getAlbumID()) + ".jpg");
            values.put("amblem_url", albumFromWeb.getAmblemURL());
            values.put("amblem_url_path",
                    EncryptingHelper.md5(albumFromWeb.getAmblemURL(), albumFromWeb.getAlbumID()) + ".jpg");
            values.put("sorting", albumFromWeb.getSorting());
            values.put("empty", albumFromWeb.isEmpty() ? 1 : 0);
            values.put("full", albumFromWeb.isFull() ? 1 : 0);

            // Matching uses Album.equals. remove below relies on the same equality, so both must
            // agree on which stored album is meant.
            int index = currentAlbums.indexOf(albumFromWeb);
            if (index >= 0) {
                Album currentAlbum = currentAlbums.get(index);

                // Only update values if the version differs
                if (Math.abs(currentAlbum.getVersion() - albumFromWeb.getVersion()) > 0.000001)
                    db.update("Albums", values, "id = ?",
                            new String[]{String.valueOf(currentAlbums.get(index).getId())});

                // Sticker mappings are synced even when the version is unchanged.
                updateStickersInAlbum(currentAlbums.get(index).getId(),
                        albumFromWeb.getStickers(), albumFromWeb.getAlbumID());

                // Removing the match leaves only stale albums in currentAlbums for the delete
                // loop.
                currentAlbums.remove(albumFromWeb);
            } else {
                // insert returns the new row id, which becomes album_db_id for its stickers.
                long albumDbId = db.insert("Albums", null, values);

                updateStickersInAlbum(albumDbId, albumFromWeb.getStickers(), albumFromWeb.getAlbumID());
            }
        }

        for (Album albumToDelete : currentAlbums)
            db.delete("Albums", "id = ?", new String[]{String.valueOf(albumToDelete.getId())});
    }

    /**
     * Maps sid to the AlbumStickers row id for one album. If two rows share a sid, the later row
     * read wins and the earlier row id is dropped.
     */
    private Map<Long, Long> getStickersMapInAlbum(long albumDbId) {
        Map<Long, Long> mappings = new HashMap<Long, Long>();
        Cursor cursor = null;

        String query = "SELECT id, sid FROM AlbumStickers WHERE album_db_id=" + albumDbId;

        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // On an empty result the count check skips the read, and moveToNext ends the loop.
                do {
                    if (cursor.getCount() > 0) {
                        mappings.put(cursor.getLong(1), cursor.getLong(0));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return mappings;
    }

    /**
     * Returns sids in HashMap order, not in the stored row order.
     */
    public ArrayList<Long> getStickersInAlbum(long albumDbId) {
        Map<Long, Long> mappings = getStickersMapInAlbum(albumDbId);

        return new ArrayList<Long>(mappings.keySet());
    }

    /**
     * Makes the album's AlbumStickers rows match stickersFromWeb. Existing rows are updated in
     * place, so their ids are kept. For a duplicate sid in stickersFromWeb, only the first updates
     * the existing row. For example, web [5, 5] with stored {5 -> row 10} updates row 10 and
     * inserts one new row.
     */
    public void updateStickersInAlbum(long albumDbId, ArrayList<Long> stickersFromWeb, long albumId) {
        SQLiteDatabase db = getWritableDatabase();
        Map<Long, Long> currentMappings = getStickersMapInAlbum(albumDbId);

        for (Long stickerId : stickersFromWeb)
        {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("sid", stickerId);
            values.put("aid", albumId);
            values.put("album_db_id", albumDbId);

            if (currentMappings.containsKey(stickerId))
            {
                // Sticker mapping is already in the DB, so update it
                db.update("AlbumStickers", values, "id = ?", new String[]{String.valueOf(currentMappings.get(stickerId))});
                // Removing the key marks the row as kept, so the final loop deletes only sids
                // absent from the web list.
                currentMappings.remove(stickerId);
            }
            else
            {
                // Sticker mapping isn't already in the DB, so add it
                db.insert("AlbumStickers", null, values);
            }
        }

        // Everything left in the current mappings we need to delete from the DB
        for (Long stickerId : currentMappings.keySet())
            db.delete("AlbumStickers", "id = ?", new String[]{String.valueOf(currentMappings.get(stickerId))});
    }

    /**
     * Any failure is swallowed and reported as 0 rows.
     */
    public int countStickersInfoRows() {
        int count = 0;
        Cursor cursor = null;
        String query = "SELECT COUNT(id) FROM StickersInfo";
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Returns null when no row has this id. An unknown type name makes StickerType.valueOf throw,
     * and the exception is rethrown.
     */
    private Sticker getStickerInfoForDbId(int stickerDbId) {
        Sticker sticker = null;
        Cursor cursor = null;
        String query = "SELECT * FROM StickersInfo WHERE id = " + stickerDbId;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        sticker = new Sticker();
                        // Indexes 0 to 43 follow the column order of StickersInfo.
                        // getNewBagStickers reads the same positions and must change with it.
                        sticker.setId(cursor.getInt(0));
                        sticker.setVersion(cursor.getDouble(1));
                        sticker.setStickerId(cursor.getLong(2));
                        sticker.setName(cursor.getString(3));
                        sticker.setBirth(cursor.getLong(4));
                        sticker.setDescription(cursor.getString(5));
                        sticker.setPicture(cursor.getString(6));
                        sticker.setPictureFull(cursor.getString(7));
                        sticker.setPictureLowRes(cursor.getString(8));
                        sticker.setAlbumId(cursor.getLong(9));
                        sticker.setType(StickerType.valueOf(cursor.getString(10)));
                        sticker.setPictureURL(cursor.getString(11));
                        sticker.setPicturePath(cursor.getString(12));
                        sticker.setPictureCropX(cursor.getString(13));
                        sticker.setPictureCropY(cursor.getString(14));
                        sticker.setPictureCropWidth(cursor.getString(15));
                        sticker.setPictureCropHeight(cursor.getString(16));
                        sticker.setPictureCredits(cursor.getString(17));
                        sticker.setPictureCreditsLoc(cursor.getString(18));
                        sticker.setPictureFullHeight(cursor.getString(19));
                        sticker.setPictureFullWidth(cursor.getString(20));
                        sticker.setPictureBackground(cursor.getString(21));
                        sticker.setIniInAlbum(cursor.getString(22));
                        sticker.setLeft(cursor.getInt(23));
                        sticker.setTop(cursor.getInt(24));
                        sticker.setNumber(cursor.getInt(25));
                        sticker.setAppearance(cursor.getInt(26));
                        sticker.setGoals(cursor.getInt(27));
                        sticker.setYellowCards(cursor.getInt(28));
                        sticker.setRedCards(cursor.getInt(29));
                        sticker.setCountry(cursor.getString(30));
                        sticker.setTeams(cursor.getInt(31));
                        sticker.setSeasons(cursor.getInt(32));
                        sticker.setChampionsLeague(cursor.getInt(33));
                        sticker.setCupUefa(cursor.getInt(34));
                        sticker.setCupsCup(cursor.getInt(35));
                        sticker.setMainLeague(cursor.getInt(36));
                        sticker.setLeagues(cursor.getInt(37));
                        sticker.setCup0(cursor.getInt(38));
                        sticker.setCup1(cursor.getInt(39));
                        sticker.setLocation(cursor.getString(40));
                        sticker.setCapacity(cursor.getInt(41));
                        sticker.setAudio(cursor.getString(42));
                        sticker.setProbabilityType(ProbabilityType.fromInteger(cursor.getInt(43)));
                        // Only the first matching row is read.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return sticker;
    }

    /**
     * Returns -1 when no row has this sid. With several matches, only the first row read is used.
     */
    private int getStickerDbIdForStickerId(long stickerId) {
        int stickerDbId = -1;
        Cursor cursor = null;
        String query = "SELECT id FROM StickersInfo WHERE sid = " + stickerId;
        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        stickerDbId = cursor.getInt(0);
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return stickerDbId;
    }

    public ArrayList<Sticker> getNewBagStickers() {
        // Pairs go StickerInfoDbId, and isNewSticker
        HashMap<Integer, Boolean> stickerIds = new HashMap<Integer, Boolean>();
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("SELECT sticker_info_db_id, newSticker FROM NewBag", null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        stickerIds.put(cursor.getInt(0), cursor.getInt(1) == 1);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // One query per bag entry. Results come out in HashMap order, not in NewBag order.
        for (int stickerDbId : stickerIds.keySet()) {
            Sticker sticker = null;
            try {
                if (db == null)
                    db = getReadableDatabase();

                // SELECT * returns the 44 StickersInfo columns first, then the Stickers columns.
                // The LEFT JOIN keeps stickers that have no Stickers row.
                cursor = db.rawQuery("SELECT * FROM StickersInfo AS si LEFT JOIN Stickers AS s ON si.sid = s.sid WHERE si.id = ?",
                        new String[] {String.valueOf(stickerDbId)});
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        sticker = new Sticker();
                        sticker.setId(cursor.getInt(0));
                        sticker.setVersion(cursor.getDouble(1));
                        sticker.setStickerId(cursor.getLong(2));
                        sticker.setName(cursor.getString(3));
                        sticker.setBirth(cursor.getLong(4));
                        sticker.setDescription(cursor.getString(5));
                        sticker.setPicture(cursor.getString(6));
                        sticker.setPictureFull(cursor.getString(7));
                        sticker.setPictureLowRes(cursor.getString(8));
                        sticker.setAlbumId(cursor.getLong(9));
                        sticker.setType(StickerType.valueOf(cursor.getString(10)));
                        sticker.setPictureURL(cursor.getString(11));
                        sticker.setPicturePath(cursor.getString(12));
                        sticker.setPictureCropX(cursor.getString(13));
                        sticker.setPictureCropY(cursor.getString(14));
                        sticker.setPictureCropWidth(cursor.getString(15));
                        sticker.setPictureCropHeight(cursor.getString(16));
                        sticker.setPictureCredits(cursor.getString(17));
                        sticker.setPictureCreditsLoc(cursor.getString(18));
                        sticker.setPictureFullHeight(cursor.getString(19));
                        sticker.setPictureFullWidth(cursor.getString(20));
                        sticker.setPictureBackground(cursor.getString(21));
                        sticker.setIniInAlbum(cursor.getString(22));
                        sticker.setLeft(cursor.getInt(23));
                        sticker.setTop(cursor.getInt(24));
                        sticker.setNumber(cursor.getInt(25));
                        sticker.setAppearance(cursor.getInt(26));
                        sticker.setGoals(cursor.getInt(27));
                        sticker.setYellowCards(cursor.getInt(28));
                        sticker.setRedCards(cursor.getInt(29));
                        sticker.setCountry(cursor.getString(30));
                        sticker.setTeams(cursor.getInt(31));
                        sticker.setSeasons(cursor.getInt(32));
                        sticker.setChampionsLeague(cursor.getInt(33));
                        sticker.setCupUefa(cursor.getInt(34));
                        sticker.setCupsCup(cursor.getInt(35));
                        sticker.setMainLeague(cursor.getInt(36));
                        sticker.setLeagues(cursor.getInt(37));
                        sticker.setCup0(cursor.getInt(38));
                        sticker.setCup1(cursor.getInt(39));
                        sticker.setLocation(cursor.getString(40));
                        sticker.setCapacity(cursor.getInt(41));
                        sticker.setAudio(cursor.getString(42));
                        sticker.setProbabilityType(ProbabilityType.fromInteger(cursor.getInt(43)));
                        // Indexes 46 and 47 fall among the Stickers columns that follow the
                        // StickersInfo block. They shift if StickersInfo gains or loses columns.
                        sticker.setCount(cursor.getInt(46));
                        sticker.setPlaced(cursor.getInt(47) == 1);
                    }
                }
            } catch (Exception ex) {
                // A failing row is skipped; whatever was already read is still kept
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Rows that failed to read or were not found are left out, so the result can be
            // shorter than the bag.
            if (sticker != null)
                stickers.add(sticker);
        }

        return stickers;
    }

}
