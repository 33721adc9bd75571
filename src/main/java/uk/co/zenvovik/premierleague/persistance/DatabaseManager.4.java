package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.ContactRanking;
import uk.co.zenvovik.premierleague.model.FriendActivityLevel;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.Log;

public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Loads the stickers of one side of an offer, then fills each one from StickersInfo. If a read
     * fails, the map is returned with whatever was read up to that point.
     */
    private Map<Sticker, Long> getStickersInOffers(long offerId, int offerSide) {
        Map<Sticker, Long> stickers = new HashMap<Sticker, Long>();
        String selectQuery = "SELECT os.id, os.sid, os.count FROM OffersStickers os" +
                " WHERE os.offer_db_id = ? AND os.offer_side = ?";

        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(offerId), String.valueOf(offerSide) });
            if (cursor != null) {
                cursor.moveToFirst();
                // On an empty result the do-while still runs once. The getCount check stops it
                // from reading a row that isn't there, and moveToNext then ends the loop.
                do {
                    if (cursor.getCount() > 0) {
                        Sticker sticker = new Sticker();
                        long dbId = cursor.getInt(0);
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));

                        // Keys are Sticker objects, so updateStickersInOffers finds an existing
                        // row through this map's containsKey. Matching therefore follows Sticker's
                        // own equality. The value is the row id used for the later update or
                        // delete.
                        stickers.put(sticker, dbId);
                    }
                } while(cursor.moveToNext());
            }
        }
        catch (Exception e) {
            // ignored: the offer is returned without the stickers that could not be read
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        //add sticker info
        for (Sticker sticker: stickers.keySet())  {
            selectQuery = "SELECT si.name, si.birth, si.description, si.aid, si.picture_url_path, si.number" +
                    ", si.appearances, si.goals, si.yellow_cards, si.red_cards, si.country" +
                    ", si.teams, si.seasons, si.champions_league, si.cup_uefa, si.cups_cup" +
                    ", si.main_league, si.leagues, si.cup0, si.cup1" +
                    ", si.location, si.capacity, s.count, si.picture_url" +
                    ", si.picture_crop_x, si.picture_crop_y, si.picture_crop_width" +
                    ", si.picture_crop_height, si.prob_type" +
                    " FROM StickersInfo si" +
                    " LEFT JOIN Stickers AS s ON si.sid = s.sid" +
                    " WHERE si.sid = ?";
            try {
                // One query runs per sticker. The cursor variable is reused, and the finally block
                // below closes it on every pass.
                cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(sticker.getStickerId()) });
                if (cursor != null) {
                    cursor.moveToFirst();

                    // With no StickersInfo row, the sticker keeps only its id and its count from
                    // the offer.
                    if (cursor.getCount() > 0) {
                        sticker.setName(cursor.getString(0));
                        sticker.setBirth(cursor.getInt(1));
                        sticker.setDescription(cursor.getString(2));
                        sticker.setAlbumId(cursor.getInt(3));
                        sticker.setPicturePath(cursor.getString(4));
                        sticker.setNumber(cursor.getInt(5));
                        sticker.setAppearance(cursor.getInt(6));
                        sticker.setGoals(cursor.getInt(7));
                        sticker.setYellowCards(cursor.getInt(8));
                        sticker.setRedCards(cursor.getInt(9));
                        sticker.setCountry(cursor.getString(10));
                        sticker.setTeams(cursor.getInt(11));
                        sticker.setSeasons(cursor.getInt(12));
                        sticker.setChampionsLeague(cursor.getInt(13));
                        sticker.setCupUefa(cursor.getInt(14));
                        sticker.setCupsCup(cursor.getInt(15));
                        sticker.setMainLeague(cursor.getInt(16));
                        sticker.setLeagues(cursor.getInt(17));
                        sticker.setCup0(cursor.getInt(18));
                        sticker.setCup1(cursor.getInt(19));
                        sticker.setLocation(cursor.getString(20));
                        sticker.setCapacity(cursor.getInt(21));
                        // This replaces the count read from OffersStickers with the count from the
                        // joined Stickers row. The join is a LEFT JOIN, so that value can be null
                        // when no Stickers row exists.
                        sticker.setCount(cursor.getInt(22));
                        sticker.setPictureURL(cursor.getString(23));
                        sticker.setPictureCropX(cursor.getString(24));
                        sticker.setPictureCropY(cursor.getString(25));
                        sticker.setPictureCropWidth(cursor.getString(26));
                        sticker.setPictureCropHeight(cursor.getString(27));
                        sticker.setProbabilityType(ProbabilityType.fromInteger(cursor.getInt(28)));
                    }
                }
            }
            catch (Exception e) {
                // ignored: the sticker keeps only its id and count
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return stickers;
    }

    /**
     * This replaces the received side of the offer with the given list.
     */
    public void updateReceiverStickersInOffers(long offerId, ArrayList<Sticker> stickers) {
        updateStickersInOffers(offerId, OfferSide.RECEIVED_OFFER.getValue(), stickers);
    }

    /**
     * This replaces the sender's side of the offer with the given list.
     */
    public void updateSenderStickersInOffers(long offerId, ArrayList<Sticker> stickers) {
        updateStickersInOffers(offerId, OfferSide.MY_OFFER.getValue(), stickers);
    }

    private void updateStickersInOffers(long offerId, int offerSide, ArrayList<Sticker> stickers) {
        // The current rows are read before any write so that their ids are known. After the loop,
        // whatever is left in this map is a row that is no longer wanted.
        Map<Sticker, Long> oldStickers = getStickersInOffers(offerId, offerSide);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = null;

        for (Sticker sticker: stickers) {
            values = new ContentValues();
            values.put("offer_db_id", offerId);
            values.put("offer_side", offerSide);
            values.put("sid", sticker.getStickerId());
            values.put("count", sticker.getCount());

            if (oldStickers.containsKey(sticker)) {
                db.update("OffersStickers", values, "id = ?",
                        new String[] { String.valueOf(oldStickers.get(sticker)) });
                // Removing the match leaves only unmatched rows in the map, and the loop below
                // deletes exactly those. If two entries of the list are equal, the second one
                // finds no key and is inserted as a new row.
                oldStickers.remove(sticker);
            }
            else {
                // Stickers that had no row for this offer and side are added.
                db.insert("OffersStickers", null, values);
            }
        }

        for (Sticker stickerToDelete: oldStickers.keySet()) {
            db.delete("OffersStickers", "id = ?",
                    new String[]{String.valueOf(oldStickers.get(stickerToDelete))});
        }
    }

    /* --------------------------------------- User Friends Table ---------------------------------------*/
    public void deleteFriendByEmail(String email) {
        // Deletes every row with this email. Failures are logged and not thrown.
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "DELETE FROM UserFriends WHERE email = ?";
        Cursor cursor = null;
        try {
            // Bind arguments must not be null. A null email makes rawQuery throw, and that
            // exception is caught and logged below, so nothing is deleted.
            cursor = db.rawQuery(selectQuery, new String[] { email });
            // the statement only runs once the cursor is moved
            if (cursor != null)
                cursor.moveToFirst();

        }
        catch (Exception e) {
            Log.e("deleteFriendByEmail", e.toString(), e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    //get number of friends
    public int countFriends() {
        // COUNT always yields exactly one row, so result is 0 only when the table has no rows with
        // an id.
        String countQuery = "SELECT COUNT(id) FROM UserFriends";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int result = 0;
        // There is no catch, so a failing query reaches the caller, while the cursor is still
        // closed.
        try {
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    result = cursor.getInt(0);
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    //get all friends
    public ArrayList<Contact> getFriends() {
        ArrayList<Contact> friends = new ArrayList<Contact>();
        String selectQuery = "SELECT * FROM UserFriends";
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        Contact contact = new Contact();
                        // Columns are read by position from SELECT *, in this order: id, username,
                        // email, image, image_path, image_full, points, i_need, friend_need,
                        // activity_level, status, and a creation time. Reordering the table's
                        // columns changes what lands in each field.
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
                        // Only a stored 1 counts as online. updateFriends writes 1 or 0.
                        contact.setStatus(cursor.getInt(10) == 1);
                        contact.setTimeCreated(cursor.getLong(11));

                        friends.add(contact);
                    }
                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return friends;
    }

    public ArrayList<Contact> getFriendsForRank() {
        ArrayList<Contact> friends = new ArrayList<Contact>();
        // This returns at most the 50 highest scorers. Friends with equal points come back in no
        // guaranteed order.
        String selectQuery = "SELECT * FROM UserFriends ORDER BY points DESC LIMIT 50";
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        Contact contact = new Contact();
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

                        friends.add(contact);
                    }
                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        // Only the first three places get a ranking. If there are fewer rows, only those that
        // exist are ranked, and an empty list is returned unchanged.
        if (friends.size() > 0) {
            friends.get(0).setRanking(ContactRanking.FIRST_PLACE);
            if (friends.size() > 1) {
                friends.get(1).setRanking(ContactRanking.SECOND_PLACE);
                if (friends.size() > 2)
                    friends.get(2).setRanking(ContactRanking.THIRD_PLACE);
            }
        }

        return friends;
    }

    public ArrayList<Contact> getOnlineFriends() {
        ArrayList<Contact> friends = new ArrayList<Contact>();
        String selectQuery = "SELECT * FROM UserFriends WHERE status=1";
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        Contact contact = new Contact();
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

                        friends.add(contact);
                    }
                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return friends;
    }

    public void updateFriends(ArrayList<Contact> friends) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        ArrayList<Contact> oldFriends = getFriends();

        for (Contact contact: friends)  {
            values = new ContentValues();
            values.put("username", contact.getUsername());
            values.put("email", contact.getEmail());
            values.put("image", contact.getImage());
            // The cached file name is the md5 of the image value plus ".jpg". The same image
            // always maps to the same name.
            String imagePath = EncryptingHelper.md5(contact.getImage()) + ".jpg";
            values.put("image_path", imagePath);
            values.put("image_full", contact.getImageFull());
            values.put("points", contact.getPoints());
            values.put("i_need", contact.getINeed());
            values.put("friend_need", contact.getFriendNeed());
            // A missing activity level is stored as 0.
            values.put("activity_level", contact.getFriendActivityLevel() != null ? contact.getFriendActivityLevel().getValue() : 0);
            values.put("status", contact.isOnline() ? 1 : 0);

            // indexOf matches on Contact's own equality, not on id. A matched row keeps its id and
            // its entry_created, because entry_created is set only on insert.
            int oldFriendIndex = oldFriends.indexOf(contact);
            if (oldFriendIndex >= 0) {
                db.update("UserFriends", values, "id = ?",
                        new String[] { String.valueOf(oldFriends.get(oldFriendIndex).getId()) });
                // Removing the matched friend leaves only the friends absent from the new list,
                // and the loop below deletes them. The list is loaded once, so two equal contacts
                // in the input give one update and one insert.
                oldFriends.remove(contact);
            }
            else {
                // The creation time is written only for new rows, so updating a friend keeps the
                // original value.
                values.put("entry_created", System.currentTimeMillis());
                db.insert("UserFriends", null, values);
            }
        }

        for (Contact deletedFriend: oldFriends) {
            db.delete("UserFriends", "id = ?", new String[] { String.valueOf(deletedFriend.getId()) });
        }
    }

    /**
     * Returns the new row id, or -1 if the insert fails or throws. Only name, email, image path
     * and creation time are set, and image is stored as an empty string.
     */
    public long insertFriend(FriendRequest friendRequest) {
        long id = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("username", friendRequest.getName());
            values.put("email", friendRequest.getEmail());
            values.put("image", "");
            values.put("image_path", friendRequest.getImagePath());
            values.put("entry_created", System.currentTimeMillis());

            id = db.insert("UserFriends", null, values);
        }
        catch (Exception e) {
            // ignored: -1 is returned
        }

        return id;
    }
    /* --------------------------------------- User Friends Table ---------------------------------------*/

    /* --------------------------------------- Friend Search Result Table ---------------------------------------*/
    public ArrayList<Contact> getFriendsSearchResult() {
        ArrayList<Contact> friends = new ArrayList<Contact>();
        String selectQuery = "SELECT * FROM FriendSearchResult";
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        Contact contact = new Contact();
                        // Only the first six columns are read, so points, needs, activity and
                        // status keep the Contact defaults.
                        contact.setId(cursor.getInt(0));
                        contact.setUsername(cursor.getString(1));
                        contact.setEmail(cursor.getString(2));
                        contact.setImage(cursor.getString(3));
                        contact.setImagePath(cursor.getString(4));
                        contact.setImageFull(cursor.getString(5));
                        // Every contact read from this table is marked as remote.
                        contact.setRemoteContact(true);

                        friends.add(contact);
                    }
                } while(cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return friends;
    }

    public void updateFriendsSearchResult(ArrayList<Contact> friends) {
        SQLiteDatabase db = this.getWritableDatabase();
        //Delete all
        db.delete("FriendSearchResult", "1 = 1", new String[] {});

        ContentValues values;
        ArrayList<Contact> oldFriends = getFriendsSearchResult();

        for (Contact contact: friends)  {
            values = new ContentValues();
            values.put("username", contact.getUsername());
            values.put("email", contact.getEmail());
            values.put("image", contact.getImage());
            String imagePath = EncryptingHelper.md5(contact.getImage()) + ".jpg";
            values.put("image_path", imagePath);
            values.put("image_full", contact.getImageFull());

            int oldSearchResultIndex = oldFriends.indexOf(contact);
            if (oldSearchResultIndex >= 0) {
                db.update("FriendSearchResult", values, "id = ?",
                        new String[] { String.valueOf(oldFriends.get(oldSearchResultIndex).getId()) });
                oldFriends.remove(contact);
            }
            else {
                db.insert("FriendSearchResult", null, values);
            }
        }

        for (Contact deletedFriend: oldFriends) {
            db.delete("FriendSearchResult", "id = ?", new String[] { String.valueOf(deletedFriend.getId()) });
        }
    }

    /**
     * Deletes every search result with this email. Failures are logged and not thrown.
     */
    public void deleteFriendsSearchResultByEmail(String email) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "DELETE FROM FriendSearchResult WHERE email = ?";
        Cursor cursor = null;
        try {
            // A null email throws inside rawQuery and is only logged, so nothing is deleted.
            cursor = db.rawQuery(selectQuery, new String[] { email });
            // the statement only runs once the cursor is moved
            if (cursor != null)
                cursor.moveToFirst();

        }
        catch (Exception e) {
            Log.e("deleteFSRByEmail", e.toString(), e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void deleteAllFriendSearchResults() {
        SQLiteDatabase db = this.getWritableDatabase();

        // This where clause matches every row. SQLiteDatabase.delete also deletes all rows when
        // given a null where clause.
        db.delete("FriendSearchResult", "1 = 1", new String[] {});
    }

    /* --------------------------------------- Friend Search Result Table ---------------------------------------*/

}
