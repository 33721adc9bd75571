package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;

/**
 * Local store for the single signed-in user (UserInfo) and their sticker collection (Stickers,
 * with details in StickersInfo). Every user method works on the first UserInfo row only.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Returns "" when UserInfo has no row, and only ever reads the first row's token.
     */
    public String getUserToken(){
        String token = "";
        String selectQuery = "SELECT token FROM UserInfo";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    token = c.getString(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return token;
    }

    /**
     * Returns -1 when UserInfo is empty, and callers use that to tell "no user yet" from an
     * existing row. The id is read as a string and parsed into a long.
     */
    private long getFirstUserId(){
        long firstUserId = -1;
        String selectQuery = "SELECT id FROM UserInfo";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if (c != null)
                c.moveToFirst();
            if (c.getCount() > 0) {
                firstUserId = Long.parseLong(c.getString(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return firstUserId;
    }

    /**
     * Upsert of the single user row. Inserts it the first time, otherwise overwrites the fields
     * below in place.
     */
    public void updateUser(User newUser){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", newUser.getUsername());
        values.put("email", newUser.getEmail());
        // A null password is stored as "" so the column always holds a string.
        String password = newUser.getPassword() == null ? "" : newUser.getPassword();
        values.put("password", password);
        values.put("token", newUser.getToken());
        values.put("credits_silver", newUser.getCreditsSilver());
        values.put("credits_gold", newUser.getCreditsGold());
        values.put("image", newUser.getImage());
        // The local file name comes from the image value, as the MD5 of getImage() followed by
        // ".jpg".
        values.put("image_path", EncryptingHelper.md5(newUser.getImage()) + ".jpg");
        values.put("time_left", newUser.getTimeLeft());
        values.put("every_n_min", newUser.getEveryNMin());
        values.put("next_bag", newUser.getNextBag());
        values.put("pushy_token", newUser.getPushyToken());
        long firstUser = getFirstUserId();
        // Only a new row gets its sync versions seeded to -1. An update leaves the stored versions
        // untouched, so a re-login does not reset sync progress.
        if (firstUser < 0) {
            // then insert
            values.put("version", -1);
            values.put("stickers_version", -1);
            values.put("offers_version", -1);
            values.put("friends_version", -1);
            values.put("friend_requests_version", -1);
            values.put("notifications_version", -1);
            values.put("main_version", -1);
            db.insert("UserInfo", null, values);
        } else {
            // then update
            db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(firstUser) });
        }
    }

    public void updateTokenAndPassword(String token, String username, String password){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("token", token);
        password = (password == null) ? "" : password;
        values.put("password", password);
        // When no user row exists, getFirstUserId() gives -1, so this update targets id -1.
        db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(getFirstUserId()) });
    }

    public void updatePushyToken(String pushyToken){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("pushy_token", pushyToken);
        db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(getFirstUserId()) });
    }

    /**
     * Refreshes only credits and bag timing. Nothing is written when no user row exists.
     */
    public void updateBasicUserInfo(User user){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("credits_silver", user.getCreditsSilver());
        values.put("credits_gold", user.getCreditsGold());
        values.put("time_left", user.getTimeLeft());
        values.put("every_n_min", user.getEveryNMin());
        values.put("next_bag", user.getNextBag());
        long firstUser = getFirstUserId();
        if ( firstUser != -1 ){
            db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(firstUser) });
        }
    }

    /**
     * Resets the countdown to one full interval. For example, every_n_min = 30 sets time_left to
     * 30.
     */
    public void setDefaultLeftTime(){
        User u = getUser();
        if (u == null) {
            return;
        }
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("time_left", u.getEveryNMin());
        long firstUser = getFirstUserId();
        if ( firstUser != -1 ){
            db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(firstUser) });
        }
    }

    /**
     * The field is used as a column name. The public wrappers below only pass fixed UserInfo
     * version columns.
     */
    private void updateVersion(String field, long value){
        final SQLiteDatabase db = getWritableDatabase();
        final long firstUser = getFirstUserId();
        final ContentValues values = new ContentValues();
        values.put(field, value);
        db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(firstUser) });
    }

    public void updateVersion(long version){
        updateVersion("version", version);
    }

    public void updateStickerVersion(long version){
        updateVersion("stickers_version", version);
    }

    public void updateOfferVersion(long version){
        updateVersion("offers_version", version);
    }

    public void updateFriendsVersion(long version){
        updateVersion("friends_version", version);
    }

    public void updateFriendRequestsVersion(long version){
        updateVersion("friend_requests_version", version);
    }

    public void updateNotificationsVersion(long version){
        updateVersion("notifications_version", version);
    }

    public void updateMainVersion(long version){
        updateVersion("main_version", version);
    }

    /**
     * SELECT * relies on the table's column order: id, sid, count, placed, left, top, aid, type.
     */
    public ArrayList<Sticker> getStickers() {
        ArrayList<Sticker> list = new ArrayList<Sticker>();
        String selectQuery = "SELECT * FROM Stickers";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if(c != null) {
                // On an empty cursor moveToFirst() fails and getCount() is 0, so the do/while body
                // adds nothing and moveToNext() then ends the loop.
                c.moveToFirst();
                do {
                    if (c.getCount() > 0){
                        Sticker st = new Sticker();
                        st.setId(c.getInt(0));
                        st.setStickerId(c.getLong(1));
                        st.setCount(c.getLong(2));
                        st.setPlaced(c.getInt(3) == 1);
                        st.setLeft(c.getLong(4));
                        st.setTop(c.getLong(5));
                        st.setAlbumId(c.getLong(6));
                        // An unknown type name makes valueOf throw. The exception leaves this
                        // method after the cursor is closed.
                        st.setType(StickerType.valueOf(c.getString(7)));

                        // Duplicates are judged by Sticker.equals, which is the same test
                        // updateStickers uses to match rows.
                        if (!list.contains(st)) {
                            list.add(st);
                        }
                    }
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Two passes. The first collects the sids of stickers changed on the device and not currently
     * being processed. The second reads their position from StickersInfo.
     */
    public ArrayList<Sticker> getLocalStickers() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<Sticker> list = new ArrayList<>();
        // first read all ids of the modified stickers
        String selectQuery = "SELECT sid FROM Stickers WHERE local_status='" + LocalStatus.LOCAL_UPDATED + "' AND sticker_is_processing = 0";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        ids.add("" + c.getInt(0));
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // then get the extra data from sticker info table - only send back left and top
        for (String id : ids){
            selectQuery = "SELECT left,top FROM StickersInfo WHERE sid = ?";
            c = null;
            try {
                c = getReadableDatabase().rawQuery(selectQuery,
                        new String[] { String.valueOf(id) });
                if(c != null) {
                    c.moveToFirst();
                    // A sid with no StickersInfo row is left out of the result.
                    if (c.getCount() > 0) {
                        Sticker sticker = new Sticker();
                        // Only sticker id, left and top are filled in. The other fields keep
                        // Sticker's defaults.
                        sticker.setStickerId(Long.parseLong(id));
                        sticker.setLeft(c.getLong(0));
                        sticker.setTop(c.getLong(1));
                        list.add(sticker);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    public void updateStickerLocalStatus(int stickerId, LocalStatus status){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("local_status", status.name());
        db.update("Stickers", values, "id = ?",new String[] { String.valueOf(stickerId) });
    }

    public void setStickerProcessing(int stickerId, boolean isProcessing){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("sticker_is_processing", isProcessing ? 1 : 0);
        db.update("Stickers", values, "id = ?",new String[] { String.valueOf(stickerId) });
    }

    /**
     * Looks the sticker up by server sid, not by local row id. Returns null when no row is found
     * or the first read fails.
     */
    public Sticker getStickerById(long stickerId) {
        Sticker st = null;
        String selectQuery = "SELECT * FROM Stickers WHERE sid = ?";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(stickerId)});
            if(c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    st = new Sticker();
                    st.setId(c.getInt(0));
                    st.setStickerId(c.getLong(1));
                    st.setCount(c.getLong(2));
                    st.setPlaced(c.getInt(3) == 1);
                    st.setLeft(c.getLong(4));
                    st.setTop(c.getLong(5));
                    st.setAlbumId(c.getLong(6));
                    st.setType(StickerType.valueOf(c.getString(7)));
                }
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Details are loaded only when the Stickers row was found. If StickersInfo has no row, the
        // sticker comes back without them.
        if (st != null) {
            c = null;
            selectQuery = "SELECT * FROM StickersInfo WHERE sid = ?";
            try {
                c = getReadableDatabase()
                        .rawQuery(selectQuery,
                                new String[] { String.valueOf(st.getStickerId()) });
                if(c != null) {
                    c.moveToFirst();
                    if (c.getCount() > 0) {
                        // These indexes follow the StickersInfo column order. Some columns are
                        // skipped, and adding or reordering columns shifts every index after that
                        // point.
                        st.setName(c.getString(3));
                        st.setBirth(c.getLong(4));
                        st.setDescription(c.getString(5));
                        st.setPicture(c.getString(6));
                        st.setPictureFull(c.getString(7));
                        st.setPictureLowRes(c.getString(8));
                        st.setPictureURL(c.getString(11));
                        st.setPicturePath(c.getString(12));
                        st.setPictureCropX(c.getString(13));
                        st.setPictureCropY(c.getString(14));
                        st.setPictureCropWidth(c.getString(15));
                        st.setPictureCropHeight(c.getString(16));
                        st.setPictureCredits(c.getString(17));
                        st.setPictureCreditsLoc(c.getString(18));
                        st.setPictureFullHeight(c.getString(19));
                        st.setPictureFullWidth(c.getString(20));
                        st.setPictureBackground(c.getString(21));
                        st.setIniInAlbum(c.getString(22));
                        st.setNumber(c.getInt(25));
                        st.setAppearance(c.getInt(26));
                        st.setGoals(c.getInt(27));
                        st.setYellowCards(c.getInt(28));
                        st.setRedCards(c.getInt(29));
                        st.setCountry(c.getString(30));
                        st.setTeams(c.getInt(31));
                        st.setSeasons(c.getInt(32));
                        st.setChampionsLeague(c.getInt(33));
                        st.setCupUefa(c.getInt(34));
                        st.setCupsCup(c.getInt(35));
                        st.setMainLeague(c.getInt(36));
                        st.setLeagues(c.getInt(37));
                        st.setCup0(c.getInt(38));
                        st.setCup1(c.getInt(39));
                        st.setLocation(c.getString(40));
                        st.setCapacity(c.getInt(41));
                        st.setAudio(c.getString(42));
                        st.setProbabilityType(ProbabilityType.fromInteger(c.getInt(43)));
                    }
                }
            } catch (Exception e) {

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return st;
    }

    /**
     * Unlike getStickers, left and top (columns 4 and 5) are not read, so those fields keep their
     * defaults.
     */
    public ArrayList<Sticker> getAllNonPlacedStickers() {
        ArrayList<Sticker> list = new ArrayList<Sticker>();
        String selectQuery = "SELECT * FROM Stickers WHERE placed = 0";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if(c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0){
                        Sticker st = new Sticker();
                        st.setId(c.getInt(0));
                        st.setStickerId(c.getInt(1));
                        st.setCount(c.getInt(2));
                        st.setPlaced(c.getInt(3) == 1);
                        st.setAlbumId(c.getInt(6));
                        st.setType(StickerType.valueOf(c.getString(7)));

                        if (!list.contains(st))
                            list.add(st);
                    }
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Same as getAllNonPlacedStickers, restricted to one album id.
     */
    public ArrayList<Sticker> getAllNonPlacedStickersByAlbumId(long albumId) {
        ArrayList<Sticker> list = new ArrayList<Sticker>();
        String selectQuery = "SELECT * FROM Stickers WHERE placed = 0 AND aid = ?";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, new String[]{String.valueOf(albumId)});
            if(c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0){
                        Sticker st = new Sticker();
                        st.setId(c.getInt(0));
                        st.setStickerId(c.getInt(1));
                        st.setCount(c.getInt(2));
                        st.setPlaced(c.getInt(3) == 1);
                        st.setAlbumId(c.getInt(6));
                        st.setType(StickerType.valueOf(c.getString(7)));

                        if (!list.contains(st))
                            list.add(st);
                    }
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Makes the Stickers table match the given server list. Matching rows are updated, new ones
     * are inserted, and rows missing from the list are deleted.
     */
    public void updateStickers(ArrayList<Sticker> stickers) {
        // The current rows are read before the transaction starts. They serve as the match list
        // and, once matches are removed, as the delete list.
        ArrayList<Sticker> oldStickers = getStickers();
        SQLiteDatabase db = getWritableDatabase();
        // All writes share one transaction, so either the whole list is applied or none of it is.
        db.beginTransaction();
        try{
            for(Sticker sticker : stickers){
                ContentValues values = new ContentValues();
                values.put("sid", sticker.getStickerId());
                values.put("count", sticker.getCount());
                values.put("placed", sticker.isPlaced() ? 1 : 0);
                values.put("left", sticker.getLeft());
                values.put("top", sticker.getTop());
                values.put("aid", sticker.getAlbumId());
                values.put("type", sticker.getType().name());
                // Every written row is marked as coming from the server, so getLocalStickers no
                // longer picks it up.
                values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));

                // Matching uses Sticker.equals. The update targets the matched row's local id,
                // because the incoming sticker does not carry it.
                int oldIndex = oldStickers.indexOf(sticker);
                if (oldIndex >= 0){
                    // the sticker already exists so just update it
                    db.update("Stickers", values, "id = ?",new String[] { String.valueOf(oldStickers.get(oldIndex).getId()) });
                    // Removing the match leaves only unmatched rows in oldStickers for the delete
                    // loop below.
                    oldStickers.remove(sticker);
                } else {
                    // the sticker does not exist so just insert it
                    db.insert("Stickers", null, values);
                }
            }
            // remove the rest of the old stickers from the table
            for (Sticker sticker : oldStickers){
                db.delete("Stickers", "id = ?",new String[] { String.valueOf(sticker.getId()) });
            }

            // If anything above throws, the exception is swallowed and this line is skipped, so
            // endTransaction() rolls back every change.
            db.setTransactionSuccessful();
        }
        catch (Exception e){

        }
        finally {
            db.endTransaction();
        }
    }

}
