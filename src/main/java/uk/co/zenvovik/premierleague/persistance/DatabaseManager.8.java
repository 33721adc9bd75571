package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendActivityLevel;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.Log;

/**
 * Reads and rewrites the sticker, bag and friend tables. Every query uses SELECT * and reads
 * columns by position, so the column order of StickersInfo, Stickers and UserFriends is part of
 * this class's contract. Most readers swallow query errors and return null, an empty list or 0
 * instead.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static String LOG_TAG = DatabaseManager.class.getName();

    /**
     * Builds a full Sticker from the StickersInfo row with this primary key, then adds count and
     * placed from the Stickers row with the same sid. Returns null when no StickersInfo row exists
     * or the first query fails.
     */
    private Sticker getStickerForDbId(int id){
        final String query = "SELECT * FROM StickersInfo WHERE id = ? ";
        Sticker sticker = null;
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { String.valueOf(id)});
            if(cursor != null){
                // On an empty result moveToFirst returns false, and the getCount check then keeps
                // the row unread and sticker null.
                cursor.moveToFirst();
                if(cursor.getCount() > 0){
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
                    // valueOf needs the stored text to match an enum constant name exactly, or it
                    // throws into the catch below.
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
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        // The ownership lookup runs only when the catalogue row was found. Without a Stickers row,
        // count and placed keep the values a new Sticker starts with.
        if(sticker != null){
            final String query2 = "SELECT * FROM Stickers WHERE sid = ?";


            try{
                SQLiteDatabase db = getReadableDatabase();
                // The cursor variable is reused here. The first cursor was already closed in the
                // finally above.
                cursor = db.rawQuery(query2, new String[] { String.valueOf(sticker.getStickerId())});
                if(cursor != null){
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
                        // Column 2 of Stickers is count and column 3 is placed, matching the order
                        // read in the duplicate queries below.
                        sticker.setCount(cursor.getLong(2));
                        sticker.setPlaced(cursor.getInt(3) == 1);
                    }
                }
            }catch(Exception e){

            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }

        return sticker;
    }



    /**
     * Replaces the whole NewBag table with the given stickers. Sids with no StickersInfo row are
     * logged and dropped. An empty list leaves the table empty.
     */
    public void updateNewBag(ArrayList<StickerInfo> stickers){
        Map<Long, Integer> stickerList = new HashMap<Long, Integer>();
        for (StickerInfo sticker : stickers) {
            int stickerDbId = getStickerDbIdForStickerId(sticker.getStickerId());
            // A negative id means the lookup found no StickersInfo row.
            if (stickerDbId >= 0) {
                // The map is keyed by sid, so a sid listed twice produces only one NewBag row.
                stickerList.put(sticker.getStickerId(), stickerDbId);
            } else {
                Log.d(LOG_TAG, "Missing sticker sid: " + sticker.getStickerId());
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // "1 = 1" matches every row, so this clears the table before the inserts.
        db.delete("NewBag", "1 = 1", new String[]{});
        for (Long stickerId : stickerList.keySet()){
            ContentValues values;
            values = new ContentValues();



            values.put("sid", stickerId);
            // With a repeated sid, the flag comes from the first matching entry in the list.
            values.put("newSticker", isNewPicture(stickers, stickerId) ? 1 : 0);
            values.put("sticker_info_db_id", stickerList.get(stickerId));
            db.insert("NewBag", null, values);
        }
    }

    /**
     * Linear scan. Returns false when no entry has this sid.
     */
    private boolean isNewPicture(ArrayList<StickerInfo> stickers, Long stickerId){
        for (StickerInfo sticker : stickers) {
            if (sticker.getStickerId() == stickerId){
                return sticker.isNewPicture();
            }
        }
        return false;
    }

    /**
     * Resolves every FriendStickers row through getStickerForDbId, one lookup per row. Ids that no
     * longer resolve are skipped. This method has no catch, so an error in the first query reaches
     * the caller.
     */
    public ArrayList<Sticker> getFriendStickers(){
        ArrayList<Integer> stickerList = new ArrayList<Integer>();
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();
        String query = "SELECT sticker_info_db_id FROM FriendStickers";
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if(cursor != null){
                cursor.moveToFirst();
                // The do body runs once even on an empty cursor. The getCount check stops that
                // pass from reading a row that isn't there.
                do{
                    if(cursor.getCount() > 0){
                        stickerList.add(cursor.getInt(0));
                    }
                }while (cursor.moveToNext());
            }
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        for (Integer stickerId : stickerList){
            Sticker sticker = getStickerForDbId(stickerId);
            if (sticker != null){
                stickers.add(sticker);
            }
        }
        return stickers;
    }

    /**
     * Same replace-all pattern as updateNewBag, but unknown sids are dropped without logging.
     */
    public void updateFriendStickers(ArrayList<StickerInfo> stickers){
        Map<Long, Integer> stickerList = new HashMap<Long, Integer>();
        for (StickerInfo sticker : stickers){
            int stickerDbId = getStickerDbIdForStickerId(sticker.getStickerId());
            if (stickerDbId >= 0){
                stickerList.put(sticker.getStickerId(), stickerDbId);
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("FriendStickers", "1 = 1", new String[]{});
        for (Long stickerId : stickerList.keySet()){
            ContentValues values;
            values = new ContentValues();
            values.put("sid", stickerId);
            values.put("sticker_info_db_id", stickerList.get(stickerId));
            db.insert("FriendStickers", null, values);
        }
    }

    /**
     * Counts Stickers rows with this sid, not the value in their count column. For example, one
     * row holding count 3 returns 1. Returns 0 on no match or error.
     */
    public long getStickerCount(Long stickerId) {
        long returnValue = 0;
        final String query = "SELECT COUNT(id) FROM Stickers WHERE sid=?";
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { String.valueOf(stickerId)});
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0){
                    returnValue = cursor.getInt(0);
                }
            }
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return returnValue;
    }

    /**
     * Returns null when no friend has exactly this email or the query fails. Only the first
     * matching row is read.
     */
    public Contact getFriendByEmail(String userEmail){
        Contact contact = null;
        final String query = "SELECT * FROM UserFriends WHERE email=?";
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { userEmail });
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0){
                    contact = new Contact();
                    contact.setId(cursor.getInt(0));
                    contact.setUsername(cursor.getString(1));
                    contact.setEmail(cursor.getString(2));
                    contact.setImage(cursor.getString(3));
                    contact.setImagePath(cursor.getString(4));
                    contact.setImageFull(cursor.getString(5));
                    contact.setPoints(cursor.getInt(6));
                    contact.setINeed(cursor.getInt(7));
                    contact.setFriendNeed(cursor.getInt(8));
                    // Column 9 holds the activity level as an integer code. Column 10 is a flag
                    // where only 1 means true.
                    contact.setFriendActivityLevel(FriendActivityLevel.fromInteger(cursor.getInt(9)));
                    contact.setStatus(cursor.getInt(10) == 1);
                    contact.setTimeCreated(cursor.getLong(11));
                }
            }
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Same column mapping as getFriendByEmail, looked up by primary key.
     */
    public Contact getFriendById(int id) {
        Contact contact = null;
        final String query = "SELECT * FROM UserFriends WHERE id=?";
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0){
                    contact = new Contact();
                    contact.setId(cursor.getInt(0));
                    contact.setUsername(cursor.getString(1));
                    contact.setEmail(cursor.getString(2));
                    contact.setImage(cursor.getString(3));
                    contact.setImagePath(cursor.getString(4));
                    contact.setImageFull(cursor.getString(5));
                    contact.setPoints(cursor.getInt(6));
                    contact.setINeed(cursor.getInt(7));
                    contact.setFriendNeed(cursor.getInt(8));
                    contact.setFriendActivityLevel(FriendActivityLevel.fromInteger(cursor.getInt(9)));
                    contact.setStatus(cursor.getInt(10) == 1);
                    contact.setTimeCreated(cursor.getLong(11));
                }
            }
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Owned stickers that can be traded or still need placing. An example is a placed sticker with
     * count 2 (one in the album and one spare), or an unplaced one with count 1. A placed sticker
     * with count 1 is left out.
     */
    public List<Sticker> getUserDuplicateAndNonPlacedStickers(){
        List<Sticker> stickers = new ArrayList<Sticker>();
        // The sort puts stickers in album order, then by sid within each album.
        final String query = "SELECT * FROM Stickers WHERE (placed = 1 AND count >= 2) OR (placed = 0 AND count > 0) ORDER BY aid, sid";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query,null);
            if(cursor != null){
                cursor.moveToFirst();
                do{
                    if(cursor.getCount() > 0){
                        Sticker sticker = new Sticker();
                        sticker.setId(cursor.getInt(0));
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));
                        sticker.setPlaced(cursor.getInt(3) == 1);
                        sticker.setLeft(cursor.getLong(4));
                        sticker.setTop(cursor.getLong(5));
                        sticker.setAlbumId(cursor.getLong(6));
                        // Stickers columns are read in this order: id, sid, count, placed, left,
                        // top, aid, type.
                        sticker.setType(StickerType.valueOf(cursor.getString(7)));

                        // contains relies on Sticker.equals, so whether repeated rows are dropped
                        // depends on how that method compares stickers.
                        if (!stickers.contains(sticker)){
                            stickers.add(sticker);
                        }
                    }
                }while (cursor.moveToNext());
            }
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        // A second pass fills in catalogue details by sid. Columns 0, 2, 9, 10, 23 and 24 are
        // skipped, so id, sid, album, type and position stay as read from Stickers.
        for (Sticker sticker : stickers){
            final String query2 = "SELECT * FROM StickersInfo WHERE sid = ?";
            try{
                SQLiteDatabase db = this.getReadableDatabase();
                // A sticker with no StickersInfo row stays in the list with only its Stickers
                // fields set.
                cursor = db.rawQuery(query2, new String[] { String.valueOf(sticker.getStickerId())});
                if(cursor != null){
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
                        sticker.setVersion(cursor.getDouble(1));
                        sticker.setName(cursor.getString(3));
                        sticker.setBirth(cursor.getLong(4));
                        sticker.setDescription(cursor.getString(5));
                        sticker.setPicture(cursor.getString(6));
                        sticker.setPictureFull(cursor.getString(7));
                        sticker.setPictureLowRes(cursor.getString(8));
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
            }catch(Exception e){

            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return stickers;
    }

    /**
     * Only placed stickers with at least one spare, for example count 2 or more. Ordering is by
     * album only, so order within an album is left to SQLite.
     */
    public List<Sticker> getUserDuplicateStickers(){
        List<Sticker> stickers = new ArrayList<Sticker>();
        final String query = "SELECT * FROM Stickers WHERE placed = 1 AND count >= 2 ORDER BY aid";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query,null);
            if(cursor != null){
                cursor.moveToFirst();
                do{
                    if(cursor.getCount() > 0){
                        Sticker sticker = new Sticker();
                        sticker.setId(cursor.getInt(0));
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));
                        sticker.setPlaced(cursor.getInt(3) == 1);
                        sticker.setLeft(cursor.getLong(4));
                        sticker.setTop(cursor.getLong(5));
                        sticker.setAlbumId(cursor.getLong(6));
                        sticker.setType(StickerType.valueOf(cursor.getString(7)));
                        if (!stickers.contains(sticker)){
                            stickers.add(sticker);
                        }
                    }
                }while (cursor.moveToNext());
            }
        }catch(Exception e){

        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        // Same catalogue fill as in getUserDuplicateAndNonPlacedStickers, with the same columns
        // skipped.
        for (Sticker sticker : stickers){
            final String query2 = "SELECT * FROM StickersInfo WHERE sid = ?";
            try{
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.rawQuery(query2, new String[] { String.valueOf(sticker.getStickerId())});
                if(cursor != null){
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
                        sticker.setVersion(cursor.getDouble(1));
                        sticker.setName(cursor.getString(3));
                        sticker.setBirth(cursor.getLong(4));
                        sticker.setDescription(cursor.getString(5));
                        sticker.setPicture(cursor.getString(6));
                        sticker.setPictureFull(cursor.getString(7));
                        sticker.setPictureLowRes(cursor.getString(8));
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
            }catch(Exception e){

            }finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }
        return stickers;
    }


}
