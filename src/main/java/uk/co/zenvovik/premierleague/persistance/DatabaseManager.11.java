package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import uk.co.zenvovik.premierleague.model.LWAsset;
import uk.co.zenvovik.premierleague.model.NfcOffer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;

/**
 * SQLiteOpenHelper holding the queries for NFC offers, assets and sticker walls. Every method
 * opens the database through the helper and closes its own cursors.
 */
public class DatabaseManager extends SQLiteOpenHelper{

    /*
        NFC OFFERS
     */
    public ArrayList<Sticker> getFriendStickersInNfcOffers(int offer_id){
        Map<Sticker, Long> stickers = getStickersInNfcOffers(offer_id, OfferSide.RECEIVED_OFFER.getValue());
        // Order follows the HashMap key set and is not defined.
        ArrayList<Sticker> nfc_stickers = new ArrayList<>(stickers.keySet());
        return nfc_stickers;
    }
    public ArrayList<Sticker> getUserStickersInNfcOffers(int offer_id){
        Map<Sticker,Long> stickers = getStickersInNfcOffers(offer_id, OfferSide.MY_OFFER.getValue());
        ArrayList<Sticker> nfc_stickers = new ArrayList<>(stickers.keySet());
        return nfc_stickers;
    }
    /**
     * Returns each offer sticker mapped to its NFCOfferStickers row id, so callers can update or
     * delete that exact row. Stickers that compare equal share one key, so the later row's id
     * wins. Any exception leaves the map holding only the rows read so far.
     */
    private Map<Sticker, Long> getStickersInNfcOffers(long offer_id,int nfc_offer_side) {
        Cursor c = null;
        Map<Sticker,Long> stickers = new HashMap<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT os.id, os.sid, os.count FROM NFCOfferStickers os " +
                    "WHERE os.nfc_offer_db_id = ? AND os.nfc_offer_side = ?";

            c = db.rawQuery(selectQuery, new String[]{String.valueOf(offer_id), String.valueOf(nfc_offer_side)});
            if (c != null) {
                // On an empty cursor moveToFirst fails and getCount is 0, so the body adds nothing
                // and moveToNext ends the loop.
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        Sticker nfc_sticker = new Sticker();
                        // The row id is read as an int and widened to long.
                        long db_id = c.getInt(0);
                        nfc_sticker.setStickerId(c.getLong(1));
                        nfc_sticker.setCount(c.getLong(2));
                        stickers.put(nfc_sticker,db_id);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception sex) {
        } finally {

            if (c != null) {
                c.close();
            }
        }

        Cursor cc = null;

        // Each sticker is filled from StickersInfo by its sid. With no matching row it keeps only
        // its id and count, and a failure for one sticker does not stop the rest.
        for (Sticker localSticker : stickers.keySet()){
            try {
                SQLiteDatabase dbc = this.getReadableDatabase();
                String selectCountQuery = "SELECT si.name, si.birth, si.description, si.aid, " +
                        "si.picture_url_path, si.number, si.appearances, si.goals, si.yellow_cards, " +
                        "si.red_cards, si.country, si.teams, si.seasons, si.champions_league, " +
                        "si.cup_uefa, si.cups_cup, si.main_league, si.leagues, " +
                        "si.cup0, si.cup1, " +
                        "si.location, si.capacity, " +
                        "si.prob_type " +
                        "FROM StickersInfo si WHERE sid = ?";

                cc = dbc.rawQuery(selectCountQuery, new String[] { String.valueOf(localSticker.getStickerId()) });
                if (cc != null) {
                    cc.moveToFirst();
                    if (cc.getCount() > 0) {
                        localSticker.setName(cc.getString(0));
                        localSticker.setBirth(cc.getInt(1));
                        localSticker.setDescription(cc.getString(2));
                        localSticker.setAlbumId(cc.getInt(3));
                        localSticker.setPicturePath(cc.getString(4));
                        localSticker.setNumber(cc.getInt(5));
                        localSticker.setAppearance(cc.getInt(6));
                        localSticker.setGoals(cc.getInt(7));
                        localSticker.setYellowCards(cc.getInt(8));
                        localSticker.setRedCards(cc.getInt(9));
                        localSticker.setCountry(cc.getString(10));
                        localSticker.setTeams(cc.getInt(11));
                        localSticker.setSeasons(cc.getInt(12));
                        localSticker.setChampionsLeague(cc.getInt(13));
                        localSticker.setCupUefa(cc.getInt(14));
                        localSticker.setCupsCup(cc.getInt(15));
                        localSticker.setMainLeague(cc.getInt(16));
                        localSticker.setLeagues(cc.getInt(17));
                        localSticker.setCup0(cc.getInt(18));
                        localSticker.setCup1(cc.getInt(19));
                        localSticker.setLocation(cc.getString(20));
                        localSticker.setCapacity(cc.getInt(21));
                        localSticker.setProbabilityType(ProbabilityType.fromInteger(cc.getInt(22)));
                    }
                }
            } catch (Exception sex) {
            } finally {
                if (cc != null) {
                    cc.close();
                }
            }

        }

        return stickers;
    }
    public void deleteNfcOffer(int offer_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("NFCOffers", "id = ?", new String[]{String.valueOf(offer_id)});
    }
    public void deleteNfcOfferByExchangeId(String exchange_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLite LIKE matches ASCII letters case-insensitively and treats % and _ in exchange_id
        // as wildcards, so this can remove more than one offer.
        db.delete("NFCOffers", "nfc_offer_id like ?", new String[]{String.valueOf(exchange_id)});
    }
    /**
     * The offer row goes in first. Its new row id links the sticker rows, which are written only
     * when the insert did not return -1.
     */
    public boolean insertNfcOffer(NfcOffer nfcOffer, User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("nfc_offer_id", nfcOffer.getOfferId());
        values.put("friend_mail", nfcOffer.getFriendEmail());
        values.put("initiator_mail", nfcOffer.getInitiatorEmail());
        // The side is worked out from the initiator email, not stored on the offer.
        values.put("nfc_offer_side", getNfcOfferSide(nfcOffer.getInitiatorEmail(), user));

        long rvalid = db.insert("NFCOffers", null, values);

        if(rvalid != -1){
            updateUserStickersInNfcOffers(rvalid,nfcOffer.getUserStickers());
            updateFriendStickersInNfcOffers(rvalid,nfcOffer.getFriendStickers());
        }

        return (rvalid != -1);
    }
    private void updateUserStickersInNfcOffers(long offer_id, List<Sticker> nfc_stickers) {
        updateStickersInNfcOffers(offer_id,OfferSide.MY_OFFER.getValue(),nfc_stickers);
    }
    private void updateFriendStickersInNfcOffers(long offer_id, List<Sticker> nfc_stickers) {
        updateStickersInNfcOffers(offer_id,OfferSide.RECEIVED_OFFER.getValue(),nfc_stickers);
    }
    private void updateStickersInNfcOffers(long offer_id,int nfc_offer_side,List<Sticker> stickers){

        SQLiteDatabase db = this.getWritableDatabase();
        // Old rows are read before any write, so stickers inserted below are not mistaken for
        // existing ones.
        Map<Sticker,Long> oldStickers = getStickersInNfcOffers(offer_id,nfc_offer_side);

        for(Sticker nfc_sticker : stickers){
            ContentValues values = new ContentValues();
            values.put("nfc_offer_db_id", offer_id);
            values.put("nfc_offer_side", nfc_offer_side);
            values.put("sid", nfc_sticker.getStickerId());
            values.put("count", nfc_sticker.getCount());

            // Matching goes through Sticker equals and hashCode against the keys built from stored
            // rows.
            if(oldStickers.containsKey(nfc_sticker)){
                db.update("NFCOfferStickers",values,"id = ?",
                        new String[] {String.valueOf(oldStickers.get(nfc_sticker))});
                // Removing the match leaves only unmatched rows in oldStickers for the delete pass
                // below.
                oldStickers.remove(nfc_sticker);
            } else{
                db.insert("NFCOfferStickers",null,values);
            }
        }

        // rows left over are no longer part of the offer
        for(Sticker nfc_sticker : oldStickers.keySet()){
            db.delete("NFCOfferStickers", "id = ?",
                    new String[]{String.valueOf(oldStickers.get(nfc_sticker))});
        }
    }

    private int getNfcOfferSide(String initiator_mail, User user) {
        if(user.getEmail() != null && !user.getEmail().equals("")) {
            if (initiator_mail == null) {
                return OfferSide.UNKNOWN.getValue();
            } else if (user.getEmail().toUpperCase().equals(initiator_mail.toUpperCase())) {
                return OfferSide.MY_OFFER.getValue();
            } else {
                return OfferSide.RECEIVED_OFFER.getValue();
            }
        }

        return OfferSide.UNKNOWN.getValue();
    }

    public void setNfcOfferProcessing(int offer_id, boolean processing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0.
        values.put("nfc_offer_processing", processing ? 1 : 0);
        db.update("NFCOffers", values, "id = ?", new String[]{String.valueOf(offer_id)});
    }

    /*
        ASSETS
     */
    public void updateAssets(ArrayList<LWAsset> lw_assets) {
        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<LWAsset> old_assets = getAssets();

        for(LWAsset asset : lw_assets) {
            ContentValues values = new ContentValues();

            values.put("asset_id", asset.getAssetId());
            values.put("image_url", asset.getImageUrl());
            // image_path is rebuilt from the incoming URL and asset id on every call, not kept
            // from the stored row.
            values.put("image_path", EncryptingHelper.md5(asset.getImageUrl(), asset.getAssetId()) + ".jpg");
            values.put("credits", asset.getCredits());
            values.put("newStickers", asset.getNewStickers());
            values.put("mult4Stck", asset.getMult4Stck());
            values.put("mult4Crdt", asset.getMult4Crdt());
            values.put("ft", asset.getFt());
            values.put("prob", asset.getProb());

            // indexOf relies on LWAsset equals. remove then drops the first equal entry, so it is
            // not deleted afterwards.
            int index = old_assets.indexOf(asset);
            if(index >= 0){
                db.update("LWAsset", values, "asset_id = ?", new String[]{String.valueOf(old_assets.get(index).getAssetId())});
                old_assets.remove(asset);
            } else{
                db.insert("LWAsset",null,values);
            }
        }

        for(LWAsset asset : old_assets) {
            db.delete("LWAsset", "asset_id = ?", new String[]{String.valueOf(asset.getAssetId())});
        }
    }

    public LWAsset getAssetById(int asset_id){
        Cursor c = null;
        LWAsset lw_asset = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // With no row the method returns null. If several rows match, the last one wins.
            // Errors are not caught here, unlike the NFC and wall readers.
            String selectQuery = "SELECT * FROM LWAsset WHERE asset_id = ?";
            c = db.rawQuery(selectQuery, new String[] {String.valueOf(asset_id)});
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        lw_asset = new LWAsset();
                        // Indexes follow the table's column order under SELECT *, with asset_id at
                        // 1 after the column at 0. Reordering the table columns breaks all three
                        // asset readers.
                        lw_asset.setAssetId(c.getInt(1));
                        lw_asset.setImageUrl(c.getString(2));
                        lw_asset.setImagePath(c.getString(3));
                        lw_asset.setCredits(c.getInt(4));
                        lw_asset.setNewStickers(c.getInt(5));
                        lw_asset.setMult4Stck(c.getInt(6));
                        lw_asset.setMult4Crdt(c.getInt(7));
                        lw_asset.setFt(c.getString(8));
                        lw_asset.setProb(c.getInt(9));
                    }
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lw_asset;
    }
    public ArrayList<LWAsset> getAssets() {
        Cursor c = null;
        ArrayList<LWAsset> lw_assets = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM LWAsset ORDER BY asset_id";
            c = db.rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        LWAsset lw_asset = new LWAsset();
                        lw_asset.setAssetId(c.getInt(1));
                        lw_asset.setImageUrl(c.getString(2));
                        lw_asset.setImagePath(c.getString(3));
                        lw_asset.setCredits(c.getInt(4));
                        lw_asset.setNewStickers(c.getInt(5));
                        lw_asset.setMult4Stck(c.getInt(6));
                        lw_asset.setMult4Crdt(c.getInt(7));
                        lw_asset.setFt(c.getString(8));
                        lw_asset.setProb(c.getInt(9));
                        lw_assets.add(lw_asset);
                    }
                }while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lw_assets;
    }
    public Map<Integer, LWAsset> getAssetsMap() {
        Cursor c = null;
        Map<Integer, LWAsset> lw_assets = new HashMap<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM LWAsset ORDER BY asset_id";
            c = db.rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        LWAsset lw_asset = new LWAsset();
                        lw_asset.setAssetId(c.getInt(1));
                        lw_asset.setImageUrl(c.getString(2));
                        lw_asset.setImagePath(c.getString(3));
                        lw_asset.setCredits(c.getInt(4));
                        lw_asset.setNewStickers(c.getInt(5));
                        lw_asset.setMult4Stck(c.getInt(6));
                        lw_asset.setMult4Crdt(c.getInt(7));
                        lw_asset.setFt(c.getString(8));
                        lw_asset.setProb(c.getInt(9));
                        // Keyed by asset_id, so a duplicate id keeps the last row read.
                        lw_assets.put(c.getInt(1),lw_asset);
                    }
                }while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lw_assets;
    }
    public List<ImageRequest> getAssetImages() {
        Cursor c = null;
        List<ImageRequest> asset_images = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT image_url, image_path FROM LWAsset";
            c = db.rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        // Every stored asset image is requested as PRIMARY and FIRST_CLASS.
                        // setCataloged(false) follows on each request.
                        ImageRequest imageRequest = new ImageRequest(c.getString(0), c.getString(1), ImageRequest.ImagePriority.PRIMARY, false, ImageRequest.RequestClassification.FIRST_CLASS);
                        imageRequest.setCataloged(false);
                        asset_images.add(imageRequest);
                    }
                } while(c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return asset_images;
    }

    public int checkStickerWallById(int sid) {
        Cursor c = null;
        // -1 means no wall for this sid. It is also returned when the query fails.
        int sw_id = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT id FROM StickerWall WHERE sid = ?";
            c = db.rawQuery(selectQuery, new String[] {String.valueOf(sid)});
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0) {
                    // Only the first matching row is used.
                    sw_id = c.getInt(0);
                }
            }
        } catch(Exception sex) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return sw_id;
    }
    /**
     * Each wall is loaded with its rows, and each row with its cells, through extra queries while
     * this cursor stays open. An exception anywhere keeps the walls already collected and drops
     * the rest.
     */
    public ArrayList<StickerWall> getAllStickerWalls() {
        Cursor c = null;
        ArrayList<StickerWall> stickers_walls = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM StickerWall";
            c = db.rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        StickerWall stickerWall = new StickerWall();
                        stickerWall.setSid(c.getInt(1));
                        stickerWall.setNumOfRows(c.getInt(2));
                        stickerWall.setVer(c.getInt(3));
                        // Claimed and synced are stored as 1 or 0. Any other value reads as false.
                        stickerWall.setClaimed(c.getInt(4) == 1);
                        stickerWall.setName(c.getString(5));
                        stickerWall.setSort(c.getInt(6));
                        stickerWall.setCount4Cripto(c.getInt(7));
                        stickerWall.setSynced((c.getInt(8) == 1));

                        stickerWall.setRows(getWallRows(stickerWall.getSid()));

                        for(WallRow row : stickerWall.getRows()) {
                            row.setCells(getWallRowCells(stickerWall.getSid(), row.getRowId()));
                        }

                        stickers_walls.add(stickerWall);
                    }
                } while(c.moveToNext());
            }
        } catch(Exception sex) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return stickers_walls;
    }
    public ArrayList<StickerWall> getAllUnsyncedStickerWalls() {
        Cursor c = null;
        ArrayList<StickerWall> stickers_walls = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Only walls with synced stored as 0 are returned. A wall holding any value other than
            // 0 or 1 is skipped here and still reads as unsynced in getAllStickerWalls.
            String selectQuery = "SELECT * FROM StickerWall WHERE synced = 0";
            c = db.rawQuery(selectQuery, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        StickerWall stickerWall = new StickerWall();
                        stickerWall.setSid(c.getInt(1));
                        stickerWall.setNumOfRows(c.getInt(2));
                        stickerWall.setVer(c.getInt(3));
                        stickerWall.setClaimed(c.getInt(4) == 1);
                        stickerWall.setName(c.getString(5));
                        stickerWall.setSort(c.getInt(6));
                        stickerWall.setCount4Cripto(c.getInt(7));
                        stickerWall.setSynced((c.getInt(8) == 1));

                        stickerWall.setRows(getWallRows(stickerWall.getSid()));

                        for(WallRow row : stickerWall.getRows()) {
                            row.setCells(getWallRowCells(stickerWall.getSid(), row.getRowId()));
                        }

                        stickers_walls.add(stickerWall);
                    }
                } while(c.moveToNext());
            }
        } catch(Exception sex) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return stickers_walls;
    }

}
