package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.NfcOffer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;
import uk.co.zenvovik.premierleague.utils.image.request.ImageWithCropRequest;

/**
 * The helper keeps its database connection open between calls. Methods here close their cursors
 * but never the database.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * Returns the album's stickers from the StickersInfo catalogue, merged with the user's count
     * and placed state from Stickers. Errors are swallowed, so an empty or partial list can mean a
     * failed read.
     */
    public List<Sticker> getAllStickersByAlbumId(final long albumId){
        List<Sticker> stickers = new ArrayList<Sticker>();

        Cursor placedCursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            // Columns are read by position below, so the StickersInfo column order must match
            // indexes 2 to 43. Rows come back sorted by the left value, and the returned list
            // keeps that order.
            String placedStickersQuery = "SELECT * FROM StickersInfo WHERE aid = ? ORDER BY left ASC";
            placedCursor = sqLiteDatabase.rawQuery(placedStickersQuery, new String[]{String.valueOf(albumId)});
            if (placedCursor != null) {
                placedCursor.moveToFirst();
                // On an empty result, moveToFirst fails and getCount is 0, so the body is skipped
                // and moveToNext ends the loop. The same pattern is used in every loop below.
                do {
                    if (placedCursor.getCount() > 0) {
                        Sticker sticker = new Sticker();
                        sticker.setStickerId(placedCursor.getLong(2));
                        sticker.setName(placedCursor.getString(3));
                        sticker.setBirth(placedCursor.getLong(4));
                        sticker.setDescription(placedCursor.getString(5));
                        sticker.setPicture(placedCursor.getString(6));
                        sticker.setPictureFull(placedCursor.getString(7));
                        sticker.setPictureLowRes(placedCursor.getString(8));
                        sticker.setAlbumId(placedCursor.getLong(9));
                        sticker.setType(StickerType.valueOf(placedCursor.getString(10)));
                        sticker.setPictureURL(placedCursor.getString(11));
                        sticker.setPicturePath(placedCursor.getString(12));
                        sticker.setPictureCropX(placedCursor.getString(13));
                        sticker.setPictureCropY(placedCursor.getString(14));
                        sticker.setPictureCropWidth(placedCursor.getString(15));
                        sticker.setPictureCropHeight(placedCursor.getString(16));
                        sticker.setPictureCredits(placedCursor.getString(17));
                        sticker.setPictureCreditsLoc(placedCursor.getString(18));
                        sticker.setPictureFullHeight(placedCursor.getString(19));
                        sticker.setPictureFullWidth(placedCursor.getString(20));
                        sticker.setPictureBackground(placedCursor.getString(21));
                        sticker.setIniInAlbum(placedCursor.getString(22));
                        sticker.setLeft(placedCursor.getLong(23));
                        sticker.setTop(placedCursor.getLong(24));
                        sticker.setNumber(placedCursor.getInt(25));
                        sticker.setAppearance(placedCursor.getInt(26));
                        sticker.setGoals(placedCursor.getInt(27));
                        sticker.setYellowCards(placedCursor.getInt(28));
                        sticker.setRedCards(placedCursor.getInt(29));
                        sticker.setCountry(placedCursor.getString(30));
                        sticker.setTeams(placedCursor.getInt(31));
                        sticker.setSeasons(placedCursor.getInt(32));
                        sticker.setChampionsLeague(placedCursor.getInt(33));
                        sticker.setCupUefa(placedCursor.getInt(34));
                        sticker.setCupsCup(placedCursor.getInt(35));
                        sticker.setMainLeague(placedCursor.getInt(36));
                        sticker.setLeagues(placedCursor.getInt(37));
                        sticker.setCup0(placedCursor.getInt(38));
                        sticker.setCup1(placedCursor.getInt(39));
                        sticker.setLocation(placedCursor.getString(40));
                        sticker.setCapacity(placedCursor.getInt(41));
                        sticker.setAudio(placedCursor.getString(42));
                        int probabilityTypeRaw = placedCursor.getInt(43);
                        ProbabilityType probabilityType = ProbabilityType.fromInteger(probabilityTypeRaw);
                        sticker.setProbabilityType(probabilityType);

                        // A row equal to one already in the list, as judged by Sticker.equals, is
                        // dropped, so the first one in left order is kept.
                        if(!stickers.contains(sticker)){
                            stickers.add(sticker);
                        }
                    }
                } while (placedCursor.moveToNext());
            }
        } catch (Exception ex) {
        } finally {
            if (placedCursor != null) {
                placedCursor.close();
            }
        }

        // This runs after the StickersInfo cursor is closed and issues one query per sticker. If a
        // sticker has no Stickers row, or its query fails, its count and placed fields are left as
        // the Sticker object holds them, and the other stickers are still processed.
        for(Sticker sticker : stickers){
            Cursor stickerCursor = null;
            try {
                SQLiteDatabase sqLiteDatabase = getReadableDatabase();
                String stickersQuery = "SELECT * FROM Stickers WHERE sid = ?";
                stickerCursor = sqLiteDatabase.rawQuery(stickersQuery, new String[]{String.valueOf(sticker.getStickerId())});
                if (stickerCursor != null) {
                    stickerCursor.moveToFirst();
                    if (stickerCursor.getCount() > 0) {
                        sticker.setCount(stickerCursor.getLong(2));
                        // Only a stored value of exactly 1 counts as placed.
                        sticker.setPlaced(stickerCursor.getInt(3) == 1);
                    }
                }
            } catch (Exception ex) {

            } finally {
                if (stickerCursor != null) {
                    stickerCursor.close();
                }
            }
        }

        return stickers;
    }

    /**
     * stickerId must be a decimal number; Long.parseLong throws otherwise. Position, album and
     * type are copied from the catalogue entry. The new row starts with a count of 1, already
     * placed, and marked LOCAL_UPDATED.
     */
    public void insertSticker(String stickerId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        StickerInfo stickerInfo = getStickerByStickerId(Long.parseLong(stickerId));
        ContentValues values = new ContentValues();
        values.put("sid", stickerId);
        values.put("count", 1);
        values.put("placed", 1);
        values.put("left", stickerInfo.getLeft());
        values.put("top", stickerInfo.getTop());
        values.put("aid", stickerInfo.getAlbumId());
        values.put("type", stickerInfo.getType().name());
        values.put("local_status", LocalStatus.LOCAL_UPDATED.name());
        sqLiteDatabase.insert("Stickers", null, values);
    }

    /**
     * Each id is updated as its own statement. An id with no Stickers row changes nothing, and a
     * failure partway leaves the earlier ids updated.
     */
    public void placeStickers(List<String> stickerIds) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        for(String stickerId : stickerIds) {
            ContentValues values = new ContentValues();
            values.put("placed", 1);
            values.put("local_status", LocalStatus.LOCAL_UPDATED.name());
            sqLiteDatabase.update("Stickers", values, "sid = ?", new String[]{stickerId});
        }
    }

    /**
     * Returns false when the sticker has no row or its placed value is anything other than 1.
     * Query exceptions are not caught here.
     */
    public boolean checkIsStickerPlaced(final long stickerId){
        Cursor stickerCursor = null;
        boolean isStickerPlaced = false;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String stickersQuery = "SELECT placed FROM Stickers s WHERE s.sid = ?";
            stickerCursor = sqLiteDatabase.rawQuery(stickersQuery, new String[]{String.valueOf(stickerId)});
            if (stickerCursor != null) {
                stickerCursor.moveToFirst();
                if (stickerCursor.getCount() > 0) {
                    if(stickerCursor.getInt(0) == 1){
                        isStickerPlaced = true;
                    }
                }
            }
        } finally {
            if (stickerCursor != null) {
                stickerCursor.close();
            }
        }
        return isStickerPlaced;
    }

    public List<ImageRequest> getUserImage() {
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "SELECT image, image_path FROM UserInfo";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        ImageRequest imageRequest = new ImageRequest(cursor.getString(0), cursor.getString(1),
                                ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagesRequest;
    }

    public List<ImageRequest> getFriendsImages(){
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try{
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "SELECT image, image_path FROM UserFriends";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            do {
               if (cursor.getCount() > 0) {
                   ImageRequest imageRequest = new ImageRequest(cursor.getString(0), cursor.getString(1),
                           ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                   imagesRequest.add(imageRequest);
               }
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagesRequest;
    }

    public List<ImageRequest> getFriendsRequestImages(){
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try{
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            // Each row yields two requests, sender first and then receiver, so the list has twice
            // as many entries as rows.
            String sql = "SELECT sender_image, sender_image_path, receiver_image, receiver_image_path FROM UserFriendRequests";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        ImageRequest imageRequest = new ImageRequest(cursor.getString(0), cursor.getString(1),
                                ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                        imageRequest = new ImageRequest(cursor.getString(2), cursor.getString(3),
                                ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagesRequest;
    }

    public List<ImageRequest> getStickersImages(){
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "SELECT si.picture_url, si.picture_url_path, si.picture_crop_x, si.picture_crop_y" +
                    ", si.picture_crop_width, si.picture_crop_height, s.placed, si.version" +
                    " FROM StickersInfo AS si LEFT JOIN Stickers AS s ON si.sid = s.sid ORDER BY s.placed DESC";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        // Only placed == 1 gets FIRST_CLASS. Unplaced stickers and stickers
                        // without a row both get SECOND_CLASS. The crop values are read as ints
                        // and version as a double.
                        ImageWithCropRequest imageRequest = new ImageWithCropRequest(cursor.getString(0), cursor.getString(1),
                                ImageRequest.ImagePriority.SECONDARY, cursor.getInt(2), cursor.getInt(3),
                                cursor.getInt(4), cursor.getInt(5), true,
                                cursor.getInt(6) == 1 ? ImageRequest.RequestClassification.FIRST_CLASS :
                                        ImageRequest.RequestClassification.SECOND_CLASS, cursor.getDouble(7));
                        imagesRequest.add(imageRequest);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagesRequest;
    }

    public int countStickers(){
        int count = 0;

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            // COUNT always returns exactly one row, and rows whose id is NULL are not counted.
            String sql = "SELECT COUNT(id) FROM StickersInfo";
            cursor = sqLiteDatabase.rawQuery(sql, null);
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
     * Each album yields three requests in a fixed order: stadium, emblem, then background. The
     * list therefore holds three entries per album row.
     */
    public List<ImageRequest> getAlbumsImages() {
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "SELECT stadium_url, stadium_url_path, amblem_url, amblem_url_path, background_picture_url, " +
                         "background_picture_path FROM Albums";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        ImageRequest imageRequest = new ImageRequest(cursor.getString(0), cursor.getString(1),
                                ImageRequest.ImagePriority.SECONDARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                        imageRequest = new ImageRequest(cursor.getString(2), cursor.getString(3),
                                ImageRequest.ImagePriority.SECONDARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                        imageRequest = new ImageRequest(cursor.getString(4), cursor.getString(5),
                                ImageRequest.ImagePriority.SECONDARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imagesRequest;
    }

    public List<ImageRequest> getSearchFriendsImages(){
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "SELECT image, image_path FROM FriendSearchResult";
            cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        ImageRequest imageRequest = new ImageRequest(cursor.getString(0), cursor.getString(1),
                                ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imagesRequest.add(imageRequest);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imagesRequest;
    }

    /**
     * Clears every user-specific table, leaving the StickersInfo and Albums catalogue in place.
     * Each delete runs on its own with no transaction, so an exception partway leaves the earlier
     * tables already empty and propagates to the caller. The method always returns 1 when it
     * completes.
     */
    public int logoutUser() {
        int result = 0;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        // The "1 = 1" clause with no arguments matches every row.
        sqLiteDatabase.delete("UserInfo", "1 = 1", new String[] {});
        sqLiteDatabase.delete("Stickers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("OffersStickers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("UserOffers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("UserFriends", "1 = 1", new String[] {});
        sqLiteDatabase.delete("FriendSearchResult", "1 = 1", new String[] {});
        sqLiteDatabase.delete("UserFriendRequests", "1 = 1", new String[] {});
        sqLiteDatabase.delete("UserNotifications", "1 = 1", new String[] {});
        sqLiteDatabase.delete("NewBag", "1 = 1", new String[] {});
        sqLiteDatabase.delete("FriendStickers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("NFCOfferStickers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("NFCOffers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("Invitations", "1 = 1", new String[] {});
        sqLiteDatabase.delete("CoachInfo", "1 = 1", new String[] {});
        sqLiteDatabase.delete("BurnStickers", "1 = 1", new String[] {});
        sqLiteDatabase.delete("StickerWall", "1 = 1", new String[] {});
        sqLiteDatabase.delete("StickerWallRow", "1 = 1", new String[] {});
        sqLiteDatabase.delete("StickerWallRowCell", "1 = 1", new String[] {});
        result = 1;

        return result;
    }

    public ArrayList<NfcOffer> getLocalNfcOffers() {
        ArrayList<NfcOffer> localOffers = new ArrayList<NfcOffer>();

        Cursor cursor = null;
        try{
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            // Only offers whose nfc_offer_processing is 0 are returned.
            String offersQuery = "SELECT * FROM NFCOffers WHERE nfc_offer_processing = 0";
            cursor = sqLiteDatabase.rawQuery(offersQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        NfcOffer nfcOffer = new NfcOffer();
                        nfcOffer.setId(cursor.getInt(0));
                        nfcOffer.setOfferId(cursor.getString(1));
                        nfcOffer.setFriendEmail(cursor.getString(2));
                        nfcOffer.setInitiatorEmail(cursor.getString(3));
                        // Both sticker lists are loaded by separate queries keyed on the offer's
                        // row id in column 0, while this cursor is still open.
                        nfcOffer.setUserStickers(getUserStickersInNfcOffers(cursor.getInt(0)));
                        nfcOffer.setFriendStickers(getFriendStickersInNfcOffers(cursor.getInt(0)));
                        // Column 4 holds the offer side as an integer, mapped through
                        // OfferSide.fromInteger.
                        OfferSide offerSide = OfferSide.fromInteger(cursor.getInt(4));
                        nfcOffer.setOfferSide(offerSide);
                        localOffers.add(nfcOffer);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return localOffers;
    }
}
