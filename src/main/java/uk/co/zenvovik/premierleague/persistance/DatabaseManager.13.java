package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.BurnStickerType;
import uk.co.zenvovik.premierleague.model.ContactRanking;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.RankType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.Log;

public class DatabaseManager extends SQLiteOpenHelper {
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.persistance.DatabaseManager";

    /** Get list of coaches
     *
     * @return List of coaches
     */
    public ArrayList<BGCoachItem> getCoachList() {
        Cursor cursor = null;
        ArrayList<BGCoachItem> coachInfos = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM CoachInfo", null);

            if (cursor != null) {
                // On an empty result moveToFirst fails and getCount() is 0, so nothing is added
                // and the loop ends at moveToNext; with rows, the first row is read before the
                // first moveToNext.
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        BGCoachItem coachInfo = new BGCoachItem();
                        // Columns are read by position from SELECT *, so this mapping holds only
                        // while CoachInfo keeps its column order.
                        coachInfo.setCoachId(cursor.getInt(0));
                        coachInfo.setStickerId(cursor.getLong(1));
                        coachInfo.setAlbumId(cursor.getLong(2));
                        coachInfo.setNeedToBurn(cursor.getInt(3));
                        coachInfo.setNumberOfBurned(cursor.getInt(4));
                        coachInfo.setVersion(cursor.getInt(5));
                        coachInfo.setPicturePath(cursor.getString(6));
                        coachInfo.setName(cursor.getString(7));
                        // A stored value of 0 means not ready; any other value means ready.
                        coachInfo.setReadyForBurn(cursor.getInt(8) != 0);
                        coachInfo.setNumberOfAvailable(cursor.getInt(9));

                        coachInfos.add(coachInfo);
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Errors from opening or reading the database are not caught here and reach the caller.
        return coachInfos;
    }

    /** Get list of burned stickers by coach id
     *
     * @param coachId Coach id
     * @return List of burned stickers
     */
    public ArrayList<Sticker> getBurnedStickersForCoach(long coachId) {
        ArrayList<Sticker> stickerList = new ArrayList<>();
        // Key order of the map is not defined, so the returned list has no guaranteed order.
        Map<Sticker, Long> stickers = getStickersForCoach(coachId, BurnStickerType.BURNED.getCode());
        Set<Sticker> keys = stickers.keySet();

        for (Sticker k: keys) {
            stickerList.add(k);
        }
        return stickerList;
    }

    /** Get list of available stickers by coach id
     *
     * @param coachId Coach id
     * @return List of available stickers
     */
    public ArrayList<Sticker> getAvailableStickersForCoach(long coachId) {
        ArrayList<Sticker> stickerList = new ArrayList<>();
        Map<Sticker, Long> stickers = getStickersForCoach(coachId, BurnStickerType.AVAILABLE.getCode());
        Set<Sticker> keys = stickers.keySet();

        for (Sticker k: keys) {
            stickerList.add(k);
        }
        return stickerList;
    }

    // Update the burned stickers to local db for coach
    public void updateBurnedStickersForCoach(long coachId, ArrayList<Sticker> stickers) {
        updateStickersForCoach(coachId, BurnStickerType.BURNED.getCode(), stickers);
    }

    // Update the available stickers to local db for coach
    public void updateAvailableStickersForCoach(long coachId, ArrayList<Sticker> stickers) {
        updateStickersForCoach(coachId, BurnStickerType.AVAILABLE.getCode(), stickers);
    }

    // Update the stickers to local db for coach with type
    private void updateStickersForCoach(long coachId, int type, ArrayList<Sticker> stickers) {
        // This keeps the rows for this coach and type equal to the given list: matches are
        // updated, new ones inserted, and rows left unmatched are deleted below. Matching uses
        // Sticker's own equality.
        Map<Sticker, Long> dbStickers = getStickersForCoach(coachId, type);
        ContentValues values;
        SQLiteDatabase db = this.getWritableDatabase();
        // Each write commits on its own, so a failure partway leaves earlier writes in place. A
        // sticker that appears twice in the list is updated the first time and inserted the second
        // time, because its match has already been removed.
        for (Sticker sticker: stickers) {
            values = new ContentValues();
            values.put("coach_info_db_id", coachId); // current coach
            values.put("sticker_type", type); // sticker type
            values.put("sid", sticker.getStickerId()); // sticker id
            // Check if it is previously saved or not
            if (dbStickers.containsKey(sticker)) {
                // Update it
                String where = "id = ?";
                String[] whereArgs = {String.valueOf(dbStickers.get(sticker))};
                // The row keeps its primary key; only the coach, type and sticker id are written
                // again.
                db.update("BurnStickers", values, where, whereArgs);
                // Remove from the old list
                dbStickers.remove(sticker);
            } else {
                // Insert new data
                db.insert("BurnStickers", null, values);
            }
        }

        // Remove the stickers swapped
        Set<Sticker> keys = dbStickers.keySet();
        // An empty input list deletes every stored row of this coach and type.
        for (Sticker k: keys) {

            // Delete id from db
            String where = "id = ?";
            String[] whereArgs = {String.valueOf(dbStickers.get(k))};
            db.delete("BurnStickers", where, whereArgs);
        }
    }

    // Get stickers of the given type from db for coach with coachId
    private Map<Sticker, Long> getStickersForCoach(long coachId, int type) {
        // Each sticker maps to its BurnStickers row id, which updates and deletes need.
        Map<Sticker, Long> stickers = new HashMap<Sticker, Long>();
        Cursor cursor = null;
        Cursor cursorStickers = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String query = "SELECT bs.id, bs.sid FROM BurnStickers bs "
                    + "WHERE bs.coach_info_db_id = ? AND bs.sticker_type = ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(coachId), String.valueOf(type)});

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        Sticker sticker = new Sticker();
                        // The row id is read with getInt and widened to long.
                        long id = cursor.getInt(0);
                        sticker.setStickerId(cursor.getLong(1));
                        stickers.put(sticker, id);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception exp) {
            // Ignore and keep what was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Set<Sticker> keys = stickers.keySet();
        // This runs one extra query per sticker to fill in its details.
        for (Sticker k: keys) {
            try {
                String queryStickers = "SELECT si.name, si.birth, si.description, si.aid, si.picture_url_path, si.number, "
                        + "si.appearances, si.goals, si.yellow_cards, "
                        + "si.red_cards, si.country, si.teams, "
                        + "si.seasons, si.champions_league, si.cup_uefa, "
                        + "si.cups_cup, si.main_league, si.leagues, "
                        + "si.cup0, si.cup1, si.location, "
                        + "si.capacity, s.count, "
                        + "si.picture_url, si.picture_crop_x, si.picture_crop_y, "
                        + "si.picture_crop_width, si.picture_crop_height, si.prob_type "
                        + "FROM StickersInfo si "
                        + "LEFT JOIN Stickers AS s ON si.sid = s.sid "
                        + "WHERE si.sid = ?";
                cursorStickers = db.rawQuery(queryStickers, new String[]{String.valueOf(k.getStickerId())});

                if (cursorStickers != null) {
                    cursorStickers.moveToFirst();

                    // If a sticker has no StickersInfo row, only its sticker id is set.
                    if (cursorStickers.getCount()>0) {
                        // Process your resultset here
                        k.setName(cursorStickers.getString(0));
                        k.setBirth(cursorStickers.getInt(1));
                        k.setDescription(cursorStickers.getString(2));
                        k.setAlbumId(cursorStickers.getInt(3));
                        k.setPicturePath(cursorStickers.getString(4));
                        k.setNumber(cursorStickers.getInt(5));
                        k.setAppearance(cursorStickers.getInt(6));
                        k.setGoals(cursorStickers.getInt(7));
                        k.setYellowCards(cursorStickers.getInt(8));
                        k.setRedCards(cursorStickers.getInt(9));
                        k.setCountry(cursorStickers.getString(10));
                        k.setTeams(cursorStickers.getInt(11));
                        k.setSeasons(cursorStickers.getInt(12));
                        k.setChampionsLeague(cursorStickers.getInt(13));
                        k.setCupUefa(cursorStickers.getInt(14));
                        k.setCupsCup(cursorStickers.getInt(15));
                        k.setMainLeague(cursorStickers.getInt(16));
                        k.setLeagues(cursorStickers.getInt(17));
                        k.setCup0(cursorStickers.getInt(18));
                        k.setCup1(cursorStickers.getInt(19));
                        k.setLocation(cursorStickers.getString(20));
                        k.setCapacity(cursorStickers.getInt(21));
                        k.setCount(cursorStickers.getInt(22));
                        k.setPictureURL(cursorStickers.getString(23));
                        k.setPictureCropX(cursorStickers.getString(24));
                        k.setPictureCropY(cursorStickers.getString(25));
                        k.setPictureCropWidth(cursorStickers.getString(26));
                        k.setPictureCropHeight(cursorStickers.getString(27));
                        k.setProbabilityType(ProbabilityType.fromInteger(cursorStickers.getInt(28)));
                    }
                }

            } catch (Exception exp) {
                // Ignore and continue with the next sticker
            } finally {
                // The cursor is closed on every pass, so each sticker's query gets a fresh one.
                if (cursorStickers != null) {
                    cursorStickers.close();
                }
            }
        }

        return stickers;
    }

    /** Get coach info item of given @stickerId.
     *  If it belongs to a coach, get burned stickers and available stickers of that coach.
     *
     * @param stickerId Sticker id
     * @return Coach item, or null if there is none
     */
    public BGCoachItem getCoachItemByStickerId(long stickerId) {
        Sticker stickerInfo = getStickerByStickerId(stickerId);
        // Look up the coach only if the sticker exists
        if (stickerInfo != null) {
            BGCoachItem coachItem = null;
            Cursor cursor = null;
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                String queryStickers = "SELECT * "
                        + "FROM CoachInfo ci "
                        + "WHERE ci.sid = ?";
                // If several coaches share this sticker id, the last row read wins.
                cursor = db.rawQuery(queryStickers, new String[]{String.valueOf(stickerId)});

                if (cursor != null) {
                    cursor.moveToFirst();

                    do {
                        if (cursor.getCount() > 0) {
                            // Process your resultset here
                            coachItem = new BGCoachItem();
                            coachItem.setCoachId(cursor.getInt(0));
                            coachItem.setStickerId(cursor.getLong(1));
                            coachItem.setAlbumId(cursor.getLong(2));
                            coachItem.setNeedToBurn(cursor.getInt(3));
                            coachItem.setNumberOfBurned(cursor.getInt(4));
                            coachItem.setVersion(cursor.getInt(5));
                            coachItem.setPicturePath(cursor.getString(6));
                            coachItem.setName(cursor.getString(7));
                            coachItem.setReadyForBurn(cursor.getInt(8) != 0);
                            coachItem.setNumberOfAvailable(cursor.getInt(9));
                            coachItem.setStickerInfo(stickerInfo);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception exp) {
                // Ignore and keep what was read so far
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Attach burned and available stickers of the coach
            if (coachItem != null) {
                ArrayList<Sticker> burnedStickers = getBurnedStickersForCoach(coachItem.getCoachId());
                coachItem.setBurnedStickers(burnedStickers);
                ArrayList<Sticker> availableStickers = getAvailableStickersForCoach(coachItem.getCoachId());
                coachItem.setAvailableStickers(availableStickers);
            }

            // Null when the sticker exists but no coach row refers to it.
            return coachItem;
        }

        // Null when the sticker id is unknown.
        return null;
    }

    /** Get coaches with fewer than 15 burned stickers, with their burned stickers
     *
     * @return List of coaches (number of burned stickers < 15)
     */
    public ArrayList<BGCoachItem> getNonBurnedCoachListForFriendStickers() {
        Cursor cursor = null;
        ArrayList<BGCoachItem> coachInfos = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Coaches with exactly 15 burned stickers are left out.
            cursor = db.rawQuery("SELECT * FROM CoachInfo WHERE number_of_burned < 15", null);

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        BGCoachItem coachInfo = new BGCoachItem();
                        coachInfo.setCoachId(cursor.getInt(0));
                        coachInfo.setStickerId(cursor.getLong(1));
                        coachInfo.setAlbumId(cursor.getLong(2));
                        coachInfo.setNeedToBurn(cursor.getInt(3));
                        coachInfo.setNumberOfBurned(cursor.getInt(4));
                        coachInfo.setVersion(cursor.getInt(5));
                        coachInfo.setPicturePath(cursor.getString(6));
                        coachInfo.setName(cursor.getString(7));
                        coachInfo.setReadyForBurn(cursor.getInt(8) != 0);
                        coachInfo.setNumberOfAvailable(cursor.getInt(9));
                        // This nested query runs while the outer cursor is still open, once per
                        // coach.
                        ArrayList<Sticker> burnedStickers = getBurnedStickersForCoach(cursor.getInt(0));
                        coachInfo.setBurnedStickers(burnedStickers);

                        coachInfos.add(coachInfo);
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return coachInfos;
    }

    /** Insert products which completed purchase to Wallet
     *
     * @param purchase Purchase object of completed purchase
     * @return isPurchaseInserted or not
     */
    public boolean insertPurchase(Purchase purchase) {
        // This starting value is always replaced by the insert result below.
        boolean isPurchaseInserted = true;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_id", purchase.getOrderId());
        values.put("package_name", purchase.getPackageName());
        values.put("product_id", purchase.getSku());
        values.put("purchase_time", purchase.getPurchaseTime());
        values.put("original_json", purchase.getOriginalJson());
        values.put("signature", purchase.getSignature());
        values.put("purchase_token", purchase.getPurchaseToken());

        long id = -1;

        try {
            // insert returns -1 when the row is not written; thrown errors are logged and count as
            // a failed insert too.
            id = db.insert("Wallet", null, values);
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertPurchase exception " + e);
        }

        // For example, a returned row id of 3 gives true and -1 gives false.
        isPurchaseInserted = id != -1;
        return isPurchaseInserted;
    }

    /** Get not consumed products from Wallet
     *
     * @return List of unconfirmed products
     */
    public List<Purchase> getAllActivePurchases() {
        List<Purchase> activePurchases = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT * FROM Wallet WHERE is_confirmed = 0";
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        Purchase purchase = new Purchase(cursor.getString(6), cursor.getString(7));
                        // Rows that Purchase.equals treats as equal are added only once.
                        if (!activePurchases.contains(purchase)) {
                            activePurchases.add(purchase);
                        }
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception exp) {
            // Ignore and return what was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return activePurchases;
    }

    /** Get purchase with given @orderId
     *
     * @param orderId Product's order id
     * @return Purchase
     */
    public Purchase getPurchaseByOrderId(String orderId) {
        Purchase purchase = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // If several rows share the order id, the last one read is returned.
            cursor = db.rawQuery("SELECT * FROM Wallet w WHERE w.order_id = ?", new String[]{orderId});

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        purchase = new Purchase(cursor.getString(6), cursor.getString(7));
                    }
                } while (cursor.moveToNext());
            }
            // The finally block still closes the cursor after this return.
            return purchase;

        } catch (Exception exp) {
            // Ignore and return what was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when no row matched or reading failed before the first row.
        return purchase;
    }

    /** Delete purchase with given @orderId
     *
     * @param orderId Purchase's order id
     */
    public void deletePurchaseByOrderId(String orderId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "order_id = ?";
        String[] whereArgs = {orderId};
        db.delete("Wallet", where, whereArgs);
    }

    /** Delete all confirmed products from Wallet
     *
     */
    public void deleteConfirmedPurchases() {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "is_confirmed = 1";
        db.delete("Wallet", where, null);
    }

    /** Delete purchase with given @purchaseToken
     *
     * @param purchaseToken Purchase token
     */
    public void deletePurchaseByToken(String purchaseToken) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "purchase_token = ?";
        String[] whereArgs = {purchaseToken};
        db.delete("Wallet", where, whereArgs);
    }

    /** Set confirmed or not
     *  confirmed true is updated as '1' in db
     *  otherwise '0'
     *
     * @param orderId Order id of related product
     * @param isConfirmed Indicator of purchased product is confirmed or not
     */
    public void confirmPurchase(String orderId, boolean isConfirmed) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The flag is written as the text "1" or "0".
        values.put("is_confirmed", isConfirmed ? "1" : "0");

        try {
            // Failures are logged and not reported to the caller.
            db.update("Wallet", values,
                    "order_id = ?", new String[] {orderId});
        } catch (Exception e) {
            Log.e(LOG_TAG, "confirmPurchase exception: " + e);
        }
    }

    /** Get all confirmed products from Wallet
     *
     * @return List of confirmed products
     */
    public List<Purchase> getAllConfirmedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Same column and duplicate rules as for active purchases.
            String query = "SELECT * FROM Wallet WHERE is_confirmed = 1";
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        Purchase purchase = new Purchase(cursor.getString(6), cursor.getString(7));
                        if (!purchases.contains(purchase)) {
                            purchases.add(purchase);
                        }
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception exp) {
            // Ignore and return what was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return purchases;
    }

    /** Update local db's player rankings with newly fetched ones
     * @param players List of player rankings
     *
     */
    public void updatePlayerRankings(ArrayList<PlayerRank> players) {
        // This keeps PlayerRankings equal to the given list: matches are updated, new players
        // inserted, and rows left over are deleted below. Matching uses PlayerRank's own equality.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        ArrayList<PlayerRank> playersInDb = getPlayerRankings();

        for (PlayerRank player: players) {
            values = new ContentValues();
            values.put("user_id", player.getUserId());
            values.put("username", player.getUsername());
            values.put("country", player.getCountry());
            values.put("image_url", player.getcUrl());
            values.put("point", player.getPoint());
            values.put("rank_type", player.getRankType().getValue());
            values.put("ranking", player.getContactRanking().getValue());
            values.put("position", player.getPosition());

            // indexOf compares with equals, so the stored row's id comes from the matched element,
            // not from the incoming object.
            int i = playersInDb.indexOf(player);
            if (i >= 0) {
                // Update it
                String where = "id = ?";
                String[] whereArgs = {String.valueOf(playersInDb.get(i).getId())};
                db.update("PlayerRankings", values, where, whereArgs);
                // The argument is a PlayerRank, so this removes the first equal element rather
                // than an index.
                playersInDb.remove(player);
            } else {
                // new player
                db.insert("PlayerRankings", null, values);
            }
        }

        // Remove the not existed players
        for (PlayerRank p: playersInDb) {
            // Delete id from db
            String where = "id = ?";
            String[] whereArgs = {String.valueOf(p.getId())};
            db.delete("PlayerRankings", where, whereArgs);
        }
    }

    /** Get player rankings from local db
     *
     * @return ArrayList of PlayerRank
     */
    public ArrayList<PlayerRank> getPlayerRankings() {
        Cursor cursor = null;
        ArrayList<PlayerRank> playerRankings = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Columns are read by position, so the mapping depends on the PlayerRankings column
            // order; errors reach the caller.
            cursor = db.rawQuery("SELECT * FROM PlayerRankings", null);

            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount()>0) {
                        // Process your resultset here
                        PlayerRank playerRank = new PlayerRank();
                        playerRank.setId(cursor.getInt(0));
                        playerRank.setUserId(cursor.getString(1));
                        playerRank.setUsername(cursor.getString(2));
                        playerRank.setCountry(cursor.getString(3));
                        playerRank.setcUrl(cursor.getString(4));
                        playerRank.setPoint(cursor.getInt(5));
                        playerRank.setRankType(RankType.fromInteger(cursor.getInt(6)));
                        playerRank.setContactRanking(ContactRanking.fromInteger(cursor.getInt(7)));
                        playerRank.setPosition(cursor.getInt(8));

                        playerRankings.add(playerRank);
                    }
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return playerRankings;
    }


}
