package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;

public class DatabaseManager extends SQLiteOpenHelper {

    public boolean insertOffer(Offer offer, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_id", offer.getOfferId());
        values.put("sender_mail", offer.getSender());
        values.put("receiver_mail", offer.getReceiver());
        values.put("status", offer.getStatus().name());
        values.put("time_stamp", offer.getTimeStamp());
        values.put("offer_side", getOfferSide(offer.getSender(), offer.getReceiver(), user));
        values.put("local_status", offer.getLocalStatus().name());
        values.put("offer_viewed", calculateOfferViewedParam(offer.getStatus(), offer.getOfferSide()));
        long itemId = db.insert("UserOffers", null, values);
        // Sticker rows are written only once the offer row exists, because they are linked through
        // its new row id.
        if (itemId != -1) {
            updateReceiverStickersInOffers(itemId, offer.getReceiverStickers());
            updateSenderStickersInOffers(itemId, offer.getSenderStickers());
        }
        return itemId != -1;
    }

    // Offers not sent by the user that still await an answer are stored as not viewed (0).
    private int calculateOfferViewedParam(OfferStatusType offerStatus, OfferSide offerSide) {
        // Any side other than MY_OFFER counts here, so RECEIVED_OFFER or UNKNOWN with NEW gives 0,
        // MY_OFFER with PENDING gives 1, and RECEIVED_OFFER with any other status gives 1.
        if (!offerSide.equals(OfferSide.MY_OFFER) && (offerStatus.equals(OfferStatusType.PENDING)
                || offerStatus.equals(OfferStatusType.NEW) || offerStatus.equals(OfferStatusType.ALTERED)))
            return 0;
        return 1;
    }

    public boolean setOfferStatus(int offerDatabaseId, OfferStatusType offerStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", offerStatus.name());
        // Marking the row LOCAL_UPDATED is what makes getLocalOffers return it for sending.
        contentValues.put("local_status", LocalStatus.LOCAL_UPDATED.name());
        long result = db.update("UserOffers", contentValues, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
        return (result != -1);
    }

    public ArrayList<Offer> getOffers() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<Offer> offers = new ArrayList<>();
        try{
            // Columns are read by position from SELECT *, so they follow the UserOffers table
            // order: 0 id, 1 offer_id, 2 sender_mail, 3 receiver_mail, 4 status, 5 time_stamp, 6
            // offer_side, 8 offer_viewed; reordering the table breaks every reader here.
            cursor = db.rawQuery("SELECT * FROM UserOffers ORDER BY id DESC",null);
            if(cursor != null) {
                cursor.moveToFirst();
                do {
                    // moveToFirst on an empty cursor still enters the do-while once, and this
                    // check keeps that pass from reading a row, so an empty table yields an empty
                    // list.
                    if(cursor.getCount() > 0) {
                        Offer offer = new Offer();
                        offer.setId(cursor.getInt(0));
                        offer.setOfferId(cursor.getString(1));
                        offer.setSender(cursor.getString(2));
                        offer.setReceiver(cursor.getString(3));
                        offer.setStatus(OfferStatusType.valueOf(cursor.getString(4)));
                        offer.setTimeStamp(cursor.getString(5));
                        offer.setReceiverStickers(getReceiverStickersInOffers(cursor.getInt(0)));
                        offer.setSenderStickers(getSenderStickersInOffers(cursor.getInt(0)));
                        offer.setOfferSide(OfferSide.fromInteger(cursor.getInt(6)));
                        offer.setOfferViewed(cursor.getInt(8) == 1);
                        offers.add(offer);
                    }
                }while(cursor.moveToNext());
            }

        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return offers;
    }

    public ArrayList<Offer> getOffersWithMinimalStickerDetails() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<Offer> offers = new ArrayList<>();
        try{
            cursor = db.rawQuery("SELECT * FROM UserOffers ORDER BY id DESC",null);
            if(cursor != null) {
                cursor.moveToFirst();
                do {
                    if(cursor.getCount() > 0) {
                        Offer offer = new Offer();
                        offer.setId(cursor.getInt(0));
                        offer.setOfferId(cursor.getString(1));
                        offer.setSender(cursor.getString(2));
                        offer.setReceiver(cursor.getString(3));
                        offer.setStatus(OfferStatusType.valueOf(cursor.getString(4)));
                        // The open readable database is passed on so the sticker lookups reuse it.
                        offer.setReceiverStickers(getReceiverMinimumStickerDetailsInOffers(db, cursor.getInt(0)));
                        offer.setSenderStickers(getSenderMinimumStickerDetailsInOffers(db, cursor.getInt(0)));
                        offer.setTimeStamp(cursor.getString(5));
                        offer.setOfferSide(OfferSide.fromInteger(cursor.getInt(6)));
                        offer.setOfferViewed(cursor.getInt(8) == 1);
                        offers.add(offer);
                    }
                }while(cursor.moveToNext());
            }

        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return offers;
    }

    public ArrayList<Offer> getLocalOffers() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<Offer> offers = new ArrayList<>();
        // Picks offers changed on this device that are not already being sent;
        // setOfferProcessing(id, true) takes an offer out of this result until it is reset to 0.
        String query = "SELECT * FROM UserOffers WHERE local_status='" + LocalStatus.LOCAL_UPDATED + "' AND offer_is_processing = 0";
        try{
            cursor = db.rawQuery(query,null);
            if(cursor != null) {
                cursor.moveToFirst();
                do {
                    if(cursor.getCount() > 0) {
                        Offer offer = new Offer();
                        offer.setId(cursor.getInt(0));
                        offer.setOfferId(cursor.getString(1));
                        offer.setSender(cursor.getString(2));
                        offer.setReceiver(cursor.getString(3));
                        offer.setStatus(OfferStatusType.valueOf(cursor.getString(4)));
                        offer.setTimeStamp(cursor.getString(5));
                        offer.setReceiverStickers(getReceiverStickersInOffers(cursor.getInt(0)));
                        offer.setSenderStickers(getSenderStickersInOffers(cursor.getInt(0)));
                        offer.setOfferSide(OfferSide.fromInteger(cursor.getInt(6)));
                        offer.setOfferViewed(cursor.getInt(8) == 1);
                        offers.add(offer);
                    }
                }while(cursor.moveToNext());
            }

        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
        return offers;
    }


    public void setOfferProcessing(int offerDatabaseId, boolean isProcessing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Stored as 1 or 0 because getLocalOffers compares offer_is_processing with 0.
        values.put("offer_is_processing", isProcessing ? 1 : 0);
        db.update("UserOffers", values, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
    }

    // Get Offer by id
    public Offer getOfferById(int offerDatabaseId){
        Cursor cursor = null;
        Offer offer = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // Returns null when no row has this id or when the query throws.
            cursor = db.rawQuery("SELECT * FROM UserOffers WHERE id=?",new String[]{String.valueOf(offerDatabaseId)});
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0) {
                    offer = new Offer();
                    offer.setId(cursor.getInt(0));
                    offer.setOfferId(cursor.getString(1));
                    offer.setSender(cursor.getString(2));
                    offer.setReceiver(cursor.getString(3));
                    offer.setStatus(OfferStatusType.valueOf(cursor.getString(4)));
                    offer.setTimeStamp(cursor.getString(5));
                    offer.setReceiverStickers(getReceiverStickersInOffers(cursor.getInt(0)));
                    offer.setSenderStickers(getSenderStickersInOffers(cursor.getInt(0)));
                    offer.setOfferViewed(cursor.getInt(8) == 1);
                    offer.setOfferSide(OfferSide.fromInteger(cursor.getInt(6)));
                }
            }
        }catch (Exception e){

        }finally {
            if (cursor != null)
                cursor.close();
        }
        return offer;
    }

    /**
     * Synchronises the local offers with the passed list: offers already stored are updated, new ones are inserted
     * and local offers missing from the list are deleted.
     * @param user: currently logged in user.
     * **/
    public void updateOffers (ArrayList<Offer> offers, User user){
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Offer> localOffers = getOffers();

        for (Offer offer : offers){
            ContentValues values = new ContentValues();
            values.put("offer_id",offer.getOfferId());
            values.put("sender_mail",offer.getSender());
            values.put("receiver_mail",offer.getReceiver());
            values.put("status", offer.getStatus().name());
            values.put("time_stamp",offer.getTimeStamp());
            values.put("offer_side", getOfferSide(offer.getSender(), offer.getReceiver(), user));
            // Offers written from this list are marked SERVER_UPDATED, which keeps them out of
            // getLocalOffers until a local change sets LOCAL_UPDATED again; offer_viewed is not
            // written, so an updated row keeps its current flag.
            values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));
            // Matching uses Offer.equals against the offers already stored, so whatever equals
            // compares decides whether a row is updated in place or inserted as new.
            int i = localOffers.indexOf(offer);
            if (i < 0){
                long itemId = db.insert("UserOffers", null, values);
                updateReceiverStickersInOffers(itemId,offer.getReceiverStickers());
                updateSenderStickersInOffers(itemId,offer.getSenderStickers());
            }else {
                db.update("UserOffers", values, "id = ?", new String[]{String.valueOf(localOffers.get(i).getId())});
                updateReceiverStickersInOffers(localOffers.get(i).getId(),offer.getReceiverStickers());
                updateSenderStickersInOffers(localOffers.get(i).getId(),offer.getSenderStickers());
                // Removing the matched offer here is what leaves localOffers holding only rows the
                // passed list no longer contains, so the delete loop below must run after this
                // loop, never before.
                localOffers.remove(offer);
            }
        }
        //Local offers that don't exist in the passed list.
        for (Offer offer : localOffers){
            db.delete("UserOffers", "id = ?", new String[]{String.valueOf(offer.getId())});
        }
    }

    public boolean setOfferViewed(int offerDatabaseId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Once set to 1 the offer no longer counts in countPendingOffers or
        // havePendingNotViewedOffers.
        contentValues.put("offer_viewed", 1);
        long result = db.update("UserOffers", contentValues, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
        return (result != -1);
    }

    public void updateOfferLocalStatus (int offerId, LocalStatus localStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_status", localStatus.name());
        db.update("UserOffers", contentValues, "id = ?", new String[]{String.valueOf(offerId)});
    }

    /**Updates both outgoing and incoming sticker lists of the passed offer.
     * @param offer: offer that has new outgoing and incoming sticker lists.
     * @param user: currently logged in user.
     * Instead of a list of stickers replace, this method deletes the current lists and insert the new list in the database.
    */
    public boolean alterOffer (Offer offer, User user){
        SQLiteDatabase db = this.getWritableDatabase();
        int indexOfOffer = -1;
        ArrayList<Offer> localOffers = getOffers();

        ContentValues values = new ContentValues();
        values.put("offer_id",offer.getOfferId());
        values.put("sender_mail",offer.getSender());
        values.put("receiver_mail",offer.getReceiver());
        values.put("status", offer.getStatus().name());
        values.put("time_stamp",offer.getTimeStamp());
        values.put("offer_side", getOfferSide(offer.getSender(), offer.getReceiver(), user));
        values.put("local_status", offer.getLocalStatus().name());
        values.put("offer_viewed", calculateOfferViewedParam(offer.getStatus(), offer.getOfferSide()));
        indexOfOffer = localOffers.indexOf(offer);
        int result;
        // An offer not stored locally is not inserted; nothing is written and false is returned.
        if (indexOfOffer < 0){
            result = -1;
        }else {
            // Old sticker rows of both sides are deleted by their OffersStickers row id, the map
            // value, before the new lists are inserted, so the stored lists are replaced rather
            // than merged.
            result = db.update("UserOffers", values, "id = ?", new String[]{String.valueOf(localOffers.get(indexOfOffer).getId())});
            //Deleting offer stickers from DB.
            Map<Sticker, Long> stickers = getStickersInOffers(localOffers.get(indexOfOffer).getId(), OfferSide.RECEIVED_OFFER.getValue());
            for(Sticker sticker : stickers.keySet()){
                db.delete("OffersStickers", "id = ?", new String[]{String.valueOf(stickers.get(sticker))});
            }

            stickers = getStickersInOffers(localOffers.get(indexOfOffer).getId(), OfferSide.MY_OFFER.getValue());
            for(Sticker sticker : stickers.keySet()){
                db.delete("OffersStickers", "id = ?", new String[]{String.valueOf(stickers.get(sticker))});
            }

            //Re-inserting the new stickers in the database.
            updateReceiverStickersInOffers(localOffers.get(indexOfOffer).getId(),offer.getReceiverStickers());
            updateSenderStickersInOffers(localOffers.get(indexOfOffer).getId(),offer.getSenderStickers());
        }
        return result != -1;
    }

    private int getOfferSide(String sender , String receiver, User user){
        // With no user email or a missing sender or receiver the side cannot be decided and
        // UNKNOWN is stored.
        if(user.getEmail() == null || user.getEmail().equals(""))
            return OfferSide.UNKNOWN.getValue();
        if(sender == null || receiver == null)
            return OfferSide.UNKNOWN.getValue();
        // Emails are compared ignoring case, and the sender is checked first, so an offer whose
        // sender and receiver are both the user counts as MY_OFFER.
        if(user.getEmail().toUpperCase().equals(sender.toUpperCase()))
            return OfferSide.MY_OFFER.getValue();
        if(user.getEmail().toUpperCase().equals(receiver.toUpperCase()))
            return OfferSide.RECEIVED_OFFER.getValue();
        return OfferSide.UNKNOWN.getValue();
    }

    public boolean havePendingOffers (){
        Cursor cursor = null;
        boolean havePendingOffers = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // Only PENDING offers are counted here, from either side, and whether they were viewed
            // is ignored.
            cursor = db.rawQuery("SELECT COUNT(id) FROM UserOffers WHERE status=?",
                    new String[]{ String.valueOf(OfferStatusType.PENDING)});
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0) {
                    if(cursor.getInt(0) > 0)
                        havePendingOffers = true;
                }
            }
        }catch (Exception e){

        }finally {
            if (cursor != null)
                cursor.close();
        }
        return havePendingOffers;
    }

    public int countPendingOffers (){
        Cursor cursor = null;
        int pendingOffers = 0;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // Counts only received offers in PENDING, NEW or ALTERED with offer_viewed 0, the same
            // rows calculateOfferViewedParam stores as 0 and setOfferViewed later sets to 1.
            cursor = db.rawQuery("SELECT COUNT(id) FROM UserOffers WHERE status IN (?, ?, ?) AND offer_side=? AND offer_viewed=0",
                    new String[]{ String.valueOf(OfferStatusType.PENDING),String.valueOf(OfferStatusType.NEW),String.valueOf(OfferStatusType.ALTERED), String.valueOf(OfferSide.RECEIVED_OFFER.getValue())});
            if(cursor != null){
                cursor.moveToFirst();
                if(cursor.getCount() > 0) {
                    pendingOffers = cursor.getInt(0);
                }
            }
        }catch (Exception e){

        }finally {
            if (cursor != null)
                cursor.close();
        }
        return pendingOffers;
    }

    public boolean havePendingNotViewedOffers (){
        Cursor cursor = null;
        boolean havePendingOffers = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            // Same filter as countPendingOffers, but the viewed flag is checked per row and the
            // loop stops at the first unviewed one, so the result matches a count above zero.
            cursor = db.rawQuery("SELECT * FROM UserOffers WHERE status IN (?, ?, ?) AND offer_side=?",
                    new String[]{ String.valueOf(OfferStatusType.PENDING),String.valueOf(OfferStatusType.NEW),String.valueOf(OfferStatusType.ALTERED), String.valueOf(OfferSide.RECEIVED_OFFER.getValue())});
            if(cursor != null){
                cursor.moveToFirst();
                do{
                    if(cursor.getCount() > 0){
                        if(cursor.getInt(8) == 0){
                            havePendingOffers = true;
                            break;
                        }
                    }
                }while(cursor.moveToNext());
            }
        }catch (Exception e){

        }finally {
            if (cursor != null)
                cursor.close();
        }
        return havePendingOffers;
    }

    // Returns a list of receiver's stickers of the specified offer.
    public ArrayList<Sticker> getReceiverStickersInOffers(long offerDatabaseId) {
        // In OffersStickers the offer_side value names the list: RECEIVED_OFFER rows are the
        // receiver's stickers and MY_OFFER rows the sender's.
        Map<Sticker, Long> senderStickers = getStickersInOffers(offerDatabaseId, OfferSide.RECEIVED_OFFER.getValue());
        // The list comes from HashMap keys, so its order is not the order stored, and stickers
        // equal under Sticker.equals appear only once.
        ArrayList<Sticker> stickers = new ArrayList<>(senderStickers.keySet());
        return stickers;
    }

    // Returns a list of sender's stickers of the specified offer.
    public ArrayList<Sticker> getSenderStickersInOffers(long offerDatabaseId) {
        Map<Sticker, Long> senderStickers = getStickersInOffers(offerDatabaseId, OfferSide.MY_OFFER.getValue());
        ArrayList<Sticker> stickers = new ArrayList<>(senderStickers.keySet());
        return stickers;
    }

    // Returns a list of receiver's stickers of the specified offer. Only the sticker id and count are returned.
    public ArrayList<Sticker> getReceiverMinimumStickerDetailsInOffers(SQLiteDatabase db, long offerDatabaseId){
        Map<Sticker, Long> senderStickers = getMinimumStickerDetailsInOffers(db, offerDatabaseId, OfferSide.RECEIVED_OFFER.getValue());
        ArrayList<Sticker> stickers = new ArrayList<>(senderStickers.keySet());
        return stickers;
    }

    // Returns a list of sender's stickers of the specified offer. Only the sticker id and count are returned.
    public ArrayList<Sticker> getSenderMinimumStickerDetailsInOffers(SQLiteDatabase db, long offerDatabaseId){
        Map<Sticker, Long> senderStickers = getMinimumStickerDetailsInOffers(db,offerDatabaseId, OfferSide.MY_OFFER.getValue());
        ArrayList<Sticker> stickers = new ArrayList<>(senderStickers.keySet());
        return stickers;
    }

    // Returns a list of stickers that were in the specified offer. Only the sticker id and count are returned.
    private Map<Sticker, Long> getMinimumStickerDetailsInOffers (SQLiteDatabase db, long offerDatabaseId, int side){
        Map<Sticker, Long> stickers = new HashMap<>();
        Cursor cursor = null;
        try {
            // First pass gathers each OffersStickers row id and sticker id; counts are looked up
            // per sticker afterwards from the Stickers table.
            cursor = db.rawQuery("SELECT os.id, os.sid" +
                            " FROM OffersStickers os" +
                            " WHERE os.offer_db_id = ?" +
                            " AND os.offer_side = ?"
                    , new String[]{ String.valueOf(offerDatabaseId), String.valueOf(side) });
            if(cursor != null) {
                cursor.moveToFirst();
                do{
                    if(cursor.getCount() > 0){
                        Sticker sticker = new Sticker();
                        // The OffersStickers row id is kept as the map value so callers can delete
                        // that exact row.
                        long id = cursor.getInt(0);
                        sticker.setStickerId(cursor.getLong(1));
                        stickers.put(sticker,id);
                    }
                }while(cursor.moveToNext());
            }
        }catch(Exception e){

        }finally {
            if(cursor != null)
                cursor.close();
        }
        Iterator<Sticker> iterator = stickers.keySet().iterator();
        while (iterator.hasNext()){
            Sticker sticker = iterator.next();
            try {
                cursor = db.rawQuery("SELECT s.count" +
                        " FROM Stickers AS s" +
                        " WHERE s.sid = ?"
                        , new String[]{ String.valueOf(sticker.getStickerId()) });
                if(cursor != null) {
                    cursor.moveToFirst();
                    // A sticker with no row in Stickers keeps the count it was created with.
                    if(cursor.getCount() > 0){
                        sticker.setCount(cursor.getInt(0));
                    }
                }
            }catch(Exception ex){

            }finally {
                if(cursor != null)
                    cursor.close();
            }
        }
        return stickers;
    }


}
