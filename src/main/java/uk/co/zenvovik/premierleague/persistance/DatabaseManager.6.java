package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;

/**
 * SQLite access for albums and stickers. Reads map columns by position, so each reader must match
 * its table's column order.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    //
    // Get a list of Stickers Details
    //
    public ArrayList<StickerInfo> getStickersInfo() {
        // Column indices below follow the StickersInfo table's column order from SELECT *, so
        // adding or reordering columns shifts every getter. Rows that compare equal to one already
        // collected are dropped, so only the first of them is kept.
        ArrayList<StickerInfo> result;
        result = new ArrayList<StickerInfo>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM StickersInfo", null);
            if (cursor != null) {
                // On an empty cursor moveToFirst returns false but the do body still runs once;
                // the getCount check stops it from reading a row that is not there.
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        StickerInfo stickerInfo = new StickerInfo();
                        stickerInfo.setId(cursor.getInt(0));
                        stickerInfo.setVersion(cursor.getDouble(1));
                        stickerInfo.setStickerId(cursor.getLong(2));
                        stickerInfo.setName(cursor.getString(3));
                        stickerInfo.setBirth(cursor.getLong(4));
                        stickerInfo.setDescription(cursor.getString(5));
                        stickerInfo.setPicture(cursor.getString(6));
                        stickerInfo.setPictureFull(cursor.getString(7));
                        stickerInfo.setPictureLowRes(cursor.getString(8));
                        stickerInfo.setAlbumId(cursor.getLong(9));
                        // valueOf throws for a type name with no matching constant or for null;
                        // here nothing catches it, so it leaves this method after the cursor is
                        // closed.
                        stickerInfo.setType(StickerType.valueOf(cursor.getString(10)));
                        stickerInfo.setPictureURL(cursor.getString(11));
                        stickerInfo.setPicturePath(cursor.getString(12));
                        stickerInfo.setPictureCropX(cursor.getString(13));
                        stickerInfo.setPictureCropY(cursor.getString(14));
                        stickerInfo.setPictureCropWidth(cursor.getString(15));
                        stickerInfo.setPictureCropHeight(cursor.getString(16));
                        stickerInfo.setPictureCredits(cursor.getString(17));
                        stickerInfo.setPictureCreditsLoc(cursor.getString(18));
                        stickerInfo.setPictureFullHeight(cursor.getString(19));
                        stickerInfo.setPictureFullWidth(cursor.getString(20));
                        stickerInfo.setPictureBackground(cursor.getString(21));
                        stickerInfo.setIniInAlbum(cursor.getString(22));
                        stickerInfo.setLeft(cursor.getInt(23));
                        stickerInfo.setTop(cursor.getInt(24));
                        stickerInfo.setNumber(cursor.getInt(25));
                        stickerInfo.setAppearance(cursor.getInt(26));
                        stickerInfo.setGoals(cursor.getInt(27));
                        stickerInfo.setYellowCards(cursor.getInt(28));
                        stickerInfo.setRedCards(cursor.getInt(29));
                        stickerInfo.setCountry(cursor.getString(30));
                        stickerInfo.setTeams(cursor.getInt(31));
                        stickerInfo.setSeasons(cursor.getInt(32));
                        stickerInfo.setChampionsLeague(cursor.getInt(33));
                        stickerInfo.setCupUefa(cursor.getInt(34));
                        stickerInfo.setCupsCup(cursor.getInt(35));
                        stickerInfo.setMainLeague(cursor.getInt(36));
                        stickerInfo.setLeagues(cursor.getInt(37));
                        stickerInfo.setCup0(cursor.getInt(38));
                        stickerInfo.setCup1(cursor.getInt(39));
                        stickerInfo.setLocation(cursor.getString(40));
                        stickerInfo.setCapacity(cursor.getInt(41));
                        stickerInfo.setAudio(cursor.getString(42));
                        stickerInfo.setProbabilityType(ProbabilityType.fromInteger(cursor.getInt(43)));

                        if (!result.contains(stickerInfo)) {
                            result.add(stickerInfo);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    //
    // Get a sticker with sid
    //

    public Sticker getStickerByStickerId(long stickerId) {
        Cursor cursor = null;
        Sticker sticker = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM StickersInfo WHERE sid = ?", new String[]{String.valueOf(stickerId)});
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
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A null result means no StickersInfo row has this sid, and it skips the count lookup.
        if (sticker != null) {
            //
            // Get the count and placement for a sticker with sid
            //
            Cursor cursor2 = null;
            try {
                // Count and placement come from the Stickers table by position: column 2 is read
                // as the count and column 3 as the placed flag, where 1 means placed. With no
                // matching row the sticker keeps its defaults.
                cursor2 = getReadableDatabase().rawQuery("SELECT * FROM Stickers WHERE sid = ?", new String[]{String.valueOf(sticker.getStickerId())});
                if (cursor2 != null) {
                    cursor2.moveToFirst();
                    if (cursor2.getCount() > 0) {
                        sticker.setCount(cursor2.getLong(2));
                        sticker.setPlaced(cursor2.getInt(3) == 1);

                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
        return sticker;
    }

    /**
     * Brings StickersInfo in line with the given list: changed versions are updated, unknown items
     * inserted, and rows missing from the list deleted. Each write runs on its own, with no
     * surrounding transaction.
     */
    public void updateStickersInfo(ArrayList<StickerInfo> filers) {
        ContentValues values;
        SQLiteDatabase database = getWritableDatabase();

        // This snapshot is the list of rows still waiting to be matched; each match is taken out
        // of it, and whatever is left after the loop gets deleted.
        ArrayList<StickerInfo> element = getStickersInfo();

        // Matching uses ArrayList.indexOf, so it relies on StickerInfo.equals; whatever fields
        // equals compares decide whether an incoming item updates an existing row or is inserted
        // as a new one.
        for (StickerInfo filer : filers) {
            int pos = element.indexOf(filer);
            if (pos >= 0) {
                //
                // only update when the version has changed
                if (Math.abs(element.get(pos).getVersion() - filer.getVersion()) > 1E-6) {
                    values = new ContentValues();
                    values.put("version", filer.getVersion());
                    values.put("sid", filer.getStickerId());
                    values.put("name", filer.getName());
                    values.put("birth", filer.getBirth());
                    values.put("description", filer.getDescription());
                    values.put("picture", filer.getPicture());
                    values.put("picture_full", filer.getPictureFull());
                    values.put("picture_low_res", filer.getPictureLowRes());
                    values.put("aid", filer.getAlbumId());
                    values.put("type", filer.getType().name());
                    values.put("picture_url", filer.getPictureURL());
                    // The stored file name is derived from the URL and sticker id on every insert
                    // or update, so a changed URL yields a new file name.
                    values.put("picture_url_path", EncryptingHelper.md5(filer.getPictureURL(), filer.getStickerId()) + ".jpg");
                    values.put("picture_crop_x", filer.getPictureCropX());
                    values.put("picture_crop_y", filer.getPictureCropY());
                    values.put("picture_crop_width", filer.getPictureCropWidth());
                    values.put("picture_crop_height", filer.getPictureCropHeight());
                    values.put("picture_credits", filer.getPictureCredits());
                    values.put("picture_credits_loc", filer.getPictureCreditsLoc());
                    values.put("picture_full_height", filer.getPictureFullHeight());
                    values.put("picture_full_width", filer.getPictureFullWidth());
                    values.put("picture_background", filer.getPictureBackground());
                    values.put("idi_in_album", filer.getIniInAlbum());
                    values.put("left", (long) filer.getLeft());
                    values.put("top", (long) filer.getTop());
                    values.put("number", filer.getNumber());
                    values.put("appearances", filer.getAppearance());
                    values.put("goals", filer.getGoals());
                    values.put("yellow_cards", filer.getYellowCards());
                    values.put("red_cards", filer.getRedCards());
                    values.put("country", filer.getCountry());
                    values.put("teams", filer.getTeams());
                    values.put("seasons", filer.getSeasons());
                    values.put("champions_league", filer.getChampionsLeague());
                    values.put("cup_uefa", filer.getCupUefa());
                    values.put("cups_cup", filer.getCupsCup());
                    values.put("main_league", filer.getMainLeague());
                    values.put("leagues", filer.getLeagues());
                    values.put("cup0", filer.getCup0());
                    values.put("cup1", filer.getCup1());
                    values.put("location", filer.getLocation());
                    values.put("capacity", filer.getCapacity());
                    values.put("audio", filer.getAudio());
                    values.put("prob_type", filer.getProbabilityType().getValue());
                    // The row is chosen by the local id of the stored match, not by anything on
                    // the incoming item, so the primary key never changes on update.
                    database.update("StickersInfo", values, "id = ?", new String[]{String.valueOf(element.get(pos).getId())});
                }
                //
                // removed processed item from the stickers list
                //
                element.remove(filer);
            } else {
                //
                // Insert a new element
                //
                values = new ContentValues();
                values.put("version", filer.getVersion());
                values.put("sid", filer.getStickerId());
                values.put("name", filer.getName());
                values.put("birth", filer.getBirth());
                values.put("description", filer.getDescription());
                values.put("picture", filer.getPicture());
                values.put("picture_full", filer.getPictureFull());
                values.put("picture_low_res", filer.getPictureLowRes());
                values.put("aid", filer.getAlbumId());
                values.put("type", filer.getType().name());
                values.put("picture_url", filer.getPictureURL());
                values.put("picture_url_path", EncryptingHelper.md5(filer.getPictureURL(), filer.getStickerId()) + ".jpg");
                values.put("picture_crop_x", filer.getPictureCropX());
                values.put("picture_crop_y", filer.getPictureCropY());
                values.put("picture_crop_width", filer.getPictureCropWidth());
                values.put("picture_crop_height", filer.getPictureCropHeight());
                values.put("picture_credits", filer.getPictureCredits());
                values.put("picture_credits_loc", filer.getPictureCreditsLoc());
                values.put("picture_full_height", filer.getPictureFullHeight());
                values.put("picture_full_width", filer.getPictureFullWidth());
                values.put("picture_background", filer.getPictureBackground());
                values.put("idi_in_album", filer.getIniInAlbum());
                values.put("left", (long) filer.getLeft());
                values.put("top", (long) filer.getTop());
                values.put("number", filer.getNumber());
                values.put("appearances", filer.getAppearance());
                values.put("goals", filer.getGoals());
                values.put("yellow_cards", filer.getYellowCards());
                values.put("red_cards", filer.getRedCards());
                values.put("country", filer.getCountry());
                values.put("teams", filer.getTeams());
                values.put("seasons", filer.getSeasons());
                values.put("champions_league", filer.getChampionsLeague());
                values.put("cup_uefa", filer.getCupUefa());
                values.put("cups_cup", filer.getCupsCup());
                values.put("main_league", filer.getMainLeague());
                values.put("leagues", filer.getLeagues());
                values.put("cup0", filer.getCup0());
                values.put("cup1", filer.getCup1());
                values.put("location", filer.getLocation());
                values.put("capacity", filer.getCapacity());
                values.put("audio", filer.getAudio());
                values.put("prob_type", filer.getProbabilityType().getValue());
                database.insert("StickersInfo", null, values);
            }
        }
        //
        // delete unprocessed stickers from the database
        //
        for (StickerInfo sticker : element) {
            // Reaching here means the row had no equal item in the incoming list, so a call with
            // an empty list deletes every StickersInfo row.
            database.delete("StickersInfo", "id = ?", new String[]{String.valueOf(sticker.getId())});
        }
    }

    /**
     * Albums come back sorted by name; each one costs four extra queries for its stickers and
     * counts.
     */
    public ArrayList<Album> getAlbums() {
        ArrayList<Album> result;
        result = new ArrayList<Album>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM Albums ORDER BY name", null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        Album album = new Album();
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

                        // The sticker list is looked up by the local row id (column 0), while the
                        // three counts below use the album id (column 2).
                        album.setStickers(getStickersInAlbum(cursor.getInt(0)));
                        album.setNumberOfPlacedStickers(countPlacedStickersByAlbumId(cursor.getInt(2)));
                        album.setNumberOfNonPlacedStickers(countNonPlacedStickersByAlbumId(cursor.getInt(2)));
                        album.setNumberOfDuplicateAndNonPlacedStickers(countDuplicateAndNonPlacedStickersByAlbumId(cursor.getInt(2)));
                        album.setBackgroundPictureURL(cursor.getString(14));
                        album.setBackgroundPicturePath(cursor.getString(15));

                        result.add(album);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * COUNT always yields exactly one row, so the zero default only remains if the cursor is null.
     */
    private int countPlacedStickersByAlbumId(long id) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(id) FROM Stickers  WHERE aid = ? AND placed = 1", new String[]{String.valueOf(id)});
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

    private int countNonPlacedStickersByAlbumId(long id) {
        Cursor cursor = null;
        int count = 0;
        try {
            // Together with the placed count this covers only rows whose placed value is exactly 0
            // or 1.
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(id) FROM Stickers s WHERE s.placed = 0 AND s.aid = ?", new String[]{String.valueOf(id)});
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
     * Each sticker row is counted once even when both conditions hold; a row with placed 0 and
     * count 3 adds 1, not 2.
     */
    public int countDuplicateAndNonPlacedStickersByAlbumId(long id) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(id) FROM Stickers  WHERE aid = ? AND ( placed = 0 OR count >=2)", new String[]{String.valueOf(id)});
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

}
