/*
 * Keeps the app's local SQLite copy of the signed-in user's data and the sticker catalogue, and
 * maps table rows to and from the model objects. One shared helper instance builds the newest
 * schema on a fresh install and applies stepwise migrations on upgrade; every other method opens
 * the readable or writable database through that same helper. Many update methods sync a table to
 * a list from the caller: they load the stored rows, update those the model's equals matches,
 * insert the rest and delete stored rows left unmatched. Rows are read by column position, so the
 * getters depend on the column order fixed by the schema and by the migrations. Stickers, offers
 * and friend requests changed on the device are marked LOCAL_UPDATED and returned by the getLocal
 * queries unless flagged as processing, while server syncs write SERVER_UPDATED.
 */
package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.BurnStickerType;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.ContactRanking;
import uk.co.zenvovik.premierleague.model.FriendActivityLevel;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.LWAsset;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.NfcOffer;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.RankType;
import uk.co.zenvovik.premierleague.model.RowCell;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.model.UserNotification;
import uk.co.zenvovik.premierleague.model.UserNotificationType;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.image.request.ImageRequest;
import uk.co.zenvovik.premierleague.utils.image.request.ImageWithCropRequest;

/**
 * SQLiteOpenHelper subclass reached only through getInstance, so all callers share one helper and
 * therefore one cached database object. Methods call getReadableDatabase or getWritableDatabase
 * each time instead of holding a handle, and they close every cursor they open in a finally block.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance; the Context given on that first call is the one the helper
     * keeps for its whole life.
     */
    private static DatabaseManager instance;
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade with both when the stored one is lower. A new schema step needs a new case in
     * onUpgrade and the same change in onCreate, because a fresh install runs onCreate only and
     * never runs the migration steps.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "StickersDB";
    /**
     * Tag for the log calls in updateNewBag, insertPurchase and confirmPurchase.
     */
    private static String LOG_TAG = DatabaseManager.class.getName();

 /**
  * Private so that getInstance is the only way to build the helper; the null factory makes SQLite
  * use its default cursor factory.
  */
 private DatabaseManager(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

   /**
    * Synchronized so two threads making the first call at the same time still end up with one
    * helper. After the first call the argument is ignored and the stored instance is returned.
    */
   public static synchronized DatabaseManager getInstance(Context c) {
    if (instance == null) {
      instance = new DatabaseManager(c);
    }
    return instance;
  }

 /**
  * Runs only when the database file does not exist yet and builds the current schema in one go.
  * The column order of each CREATE TABLE is the order the positional getters read, so a new column
  * has to go at the end here and be appended by a migration in the same position.
  */
 @Override
  public void onCreate(SQLiteDatabase db) {
    // UserInfo: updateUser inserts a row only when getFirstUserId finds none, and every other user
    // method addresses the row by that id, so the table holds one account. The seven version
    // columns hold the sync versions set by the updateVersion methods; pushy_token is the one
    // nullable column.
    db.execSQL("CREATE TABLE UserInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL, email TEXT NOT NULL, password TEXT NOT NULL, token TEXT NOT NULL, credits_silver INTEGER NOT NULL, credits_gold INTEGER NOT NULL, image TEXT NOT NULL, image_path TEXT NOT NULL, time_left INTEGER NOT NULL, every_n_min INTEGER NOT NULL, next_bag TEXT NOT NULL, version INTEGER NOT NULL, stickers_version INTEGER NOT NULL, offers_version INTEGER NOT NULL, friends_version INTEGER NOT NULL, friend_requests_version INTEGER NOT NULL, notifications_version INTEGER NOT NULL, main_version INTEGER NOT NULL, pushy_token TEXT)");
    // Stickers: the user's owned stickers, one row per sid in normal use, with count, placed flag
    // and album id. Positions 0 to 7 are read by the sticker getters; local_status and
    // sticker_is_processing drive getLocalStickers.
    db.execSQL("CREATE TABLE Stickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL, count INTEGER NOT NULL, placed INTEGER NOT NULL, left INTEGER NOT NULL, top INTEGER NOT NULL, aid INTEGER NOT NULL, type TEXT NOT NULL,local_status TEXT NOT NULL,sticker_is_processing INTEGER DEFAULT(0))");
    // UserOffers: offer_side holds an OfferSide value worked out from the e-mails, offer_viewed is
    // 0 or 1, and status and local_status hold enum names. Positions 0 to 8 are read by the offer
    // getters.
    db.execSQL("CREATE TABLE UserOffers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_id TEXT NOT NULL,sender_mail TEXT NOT NULL,receiver_mail TEXT NOT NULL,status TEXT NOT NULL,time_stamp TEXT,offer_side INTEGER NOT NULL,local_status TEXT NOT NULL,offer_viewed INTEGER DEFAULT(0),offer_is_processing INTEGER DEFAULT(0))");
    // OffersStickers: the stickers of each offer; offer_side tells the received list of an offer
    // from the user's own list, so one offer_db_id can have rows for both sides.
    db.execSQL("CREATE TABLE OffersStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_db_id INTEGER NOT NULL,offer_side INTEGER NOT NULL,sid INTEGER NOT NULL, count INTEGER NOT NULL,FOREIGN KEY(offer_db_id) REFERENCES UserOffers(id))");
    // UserFriends: the friend list. points, i_need, friend_need, activity_level and status come
    // from the server sync; entry_created holds the System.currentTimeMillis() of the first insert
    // of the friend.
    db.execSQL("CREATE TABLE UserFriends (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,email TEXT NOT NULL,image TEXT NOT NULL,image_path TEXT NOT NULL,image_full TEXT,points INTEGER DEFAULT(0),i_need INTEGER NOT NULL DEFAULT(0),friend_need INTEGER NOT NULL DEFAULT(0),activity_level INTEGER NOT NULL DEFAULT(0),status INTEGER DEFAULT(0),entry_created BIGINT)");
    // UserFriendRequests: both parties of a request with their images. request_side is a
    // FriendRequestSide value; local_request_action holds an action name or an empty string after
    // a server sync.
    db.execSQL("CREATE TABLE UserFriendRequests (id INTEGER PRIMARY KEY AUTOINCREMENT,requestID INTEGER NOT NULL, sender_username TEXT NOT NULL,sender_email TEXT NOT NULL,sender_image TEXT NOT NULL,sender_image_path TEXT NOT NULL,sender_image_full TEXT,receiver_username TEXT NOT NULL,receiver_email TEXT NOT NULL,receiver_image TEXT NOT NULL,receiver_image_path TEXT NOT NULL,receiver_image_full TEXT,request_side INTEGER NOT NULL,local_request_action TEXT NOT NULL,local_status TEXT NOT NULL,request_is_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE UserNotifications (id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,notification_id TEXT NOT NULL)");
    // StickersInfo: the sticker catalogue, 44 columns at positions 0 to 43 with prob_type last.
    // Queries that join Stickers onto it with SELECT * find the Stickers columns from position 44
    // on.
    db.execSQL("CREATE TABLE StickersInfo (id INTEGER PRIMARY KEY AUTOINCREMENT,version REAL NOT NULL,sid INTEGER NOT NULL,name TEXT NOT NULL,birth INTEGER NOT NULL,description TEXT NOT NULL,picture TEXT NOT NULL,picture_full TEXT NOT NULL,picture_low_res TEXT NOT NULL,aid INTEGER NOT NULL,type TEXT NOT NULL,picture_url TEXT NOT NULL,picture_url_path TEXT NOT NULL,picture_crop_x TEXT NOT NULL,picture_crop_y TEXT NOT NULL,picture_crop_width TEXT NOT NULL,picture_crop_height TEXT NOT NULL,picture_credits TEXT NOT NULL,picture_credits_loc TEXT NOT NULL,picture_full_height TEXT NOT NULL,picture_full_width TEXT NOT NULL,picture_background TEXT NOT NULL,idi_in_album TEXT NOT NULL,left INTEGER NOT NULL,top INTEGER NOT NULL,number INTEGER NOT NULL,appearances INTEGER NOT NULL,goals INTEGER NOT NULL,yellow_cards INTEGER NOT NULL,red_cards INTEGER NOT NULL,country TEXT NOT NULL,teams INTEGER NOT NULL,seasons INTEGER NOT NULL,champions_league INTEGER NOT NULL,cup_uefa INTEGER NOT NULL,cups_cup INTEGER NOT NULL,main_league INTEGER NOT NULL,leagues INTEGER NOT NULL,cup0 INTEGER NOT NULL,cup1 INTEGER NOT NULL,location TEXT NOT NULL,capacity INTEGER NOT NULL,audio TEXT NOT NULL,prob_type INTEGER NOT NULL DEFAULT(0) )");
    // Albums: version is REAL and compared with a tolerance in updateAlbums; the *_path columns
    // hold local image file names derived from the URLs.
    db.execSQL("CREATE TABLE Albums (id INTEGER PRIMARY KEY AUTOINCREMENT, version REAL NOT NULL,aid INTEGER NOT NULL,name TEXT NOT NULL,picture TEXT NOT NULL,picture_low_res TEXT NOT NULL,picture_full TEXT NOT NULL,stadium_url TEXT NOT NULL,stadium_url_path TEXT NOT NULL,amblem_url TEXT NOT NULL,amblem_url_path TEXT NOT NULL,sorting INTEGER NOT NULL,empty INTEGER NOT NULL,full INTEGER NOT NULL,background_picture_url TEXT NOT NULL,background_picture_path TEXT NOT NULL )");
    // AlbumStickers: links each sid to the Albums row id (album_db_id) and to the album's own aid.
    db.execSQL("CREATE TABLE AlbumStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,aid INTEGER NOT NULL,album_db_id INTEGER_NOT NULL,FOREIGN KEY(album_db_id) REFERENCES Albums(id))");
    // NewBag: one row per card of the last bag, pointing at the StickersInfo row id, so a sid can
    // appear twice.
    db.execSQL("CREATE TABLE NewBag (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,sticker_info_db_id INTEGER NOT NULL,newSticker INTEGER NOT NULL, FOREIGN KEY(sticker_info_db_id) REFERENCES StickersInfo(id))");
    // FriendStickers: one row per sid, pointing at its StickersInfo row id.
    db.execSQL("CREATE TABLE FriendStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,sticker_info_db_id INTEGER NOT NULL, FOREIGN KEY(sticker_info_db_id) REFERENCES StickersInfo(id))");
    // FriendSearchResult: the last friend search, replaced as a whole by
    // updateFriendsSearchResult.
    db.execSQL("CREATE TABLE FriendSearchResult (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,email TEXT NOT NULL,image TEXT NOT NULL,image_path TEXT NOT NULL,image_full TEXT)");
    // NFCOffers with their sticker rows in NFCOfferStickers, split by nfc_offer_side in the same
    // way as OffersStickers.
    db.execSQL("CREATE TABLE NFCOffers (id INTEGER PRIMARY KEY AUTOINCREMENT,nfc_offer_id TEXT NOT NULL,friend_mail TEXT NOT NULL,initiator_mail TEXT NOT NULL,nfc_offer_side INTEGER NOT NULL,nfc_offer_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE NFCOfferStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,nfc_offer_db_id INTEGER NOT NULL,nfc_offer_side INTEGER NOT NULL,sid INTEGER NOT NULL, count INTEGER NOT NULL,FOREIGN KEY(nfc_offer_db_id) REFERENCES NFCOffers(id))");
    // LWAsset: rows keyed in practice by asset_id, which updateAssets uses for its updates and
    // deletes.
    db.execSQL("CREATE TABLE LWAsset (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER NOT NULL,image_url TEXT NOT NULL,image_path TEXT NOT NULL,credits INTEGER,newStickers INTEGER,mult4Stck INTEGER,mult4Crdt INTEGER,ft TEXT,prob INTEGER)");
    // Invitations: isFBContact separates the two invitation lists, and confirmed marks contact
    // rows that came from updateInvitationsFromServer.
    db.execSQL("CREATE TABLE Invitations (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL, fbId TEXT, isFBContact INTEGER NOT NULL, image_path TEXT, image_url TEXT, email TEXT, confirmed INTEGER NOT NULL DEFAULT(0))");

    // CoachInfo with one row per coach sticker; BurnStickers lists, per CoachInfo row id, the
    // stickers of each type given by sticker_type.
    db.execSQL("CREATE TABLE CoachInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, aid INTEGER NOT NULL, need_to_burn INTEGER NOT NULL DEFAULT(0), number_of_burned INTEGER NOT NULL DEFAULT(0), version INTEGER NOT NULL DEFAULT(0), picture_path TEXT NOT NULL, name TEXT NOT NULL, readyForBurn INTEGER NOT NULL DEFAULT(0), number_of_available INTEGER NOT NULL DEFAULT(0))");
    db.execSQL("CREATE TABLE BurnStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,coach_info_db_id INTEGER NOT NULL,sid INTEGER NOT NULL, sticker_type INTEGER NOT NULL, FOREIGN KEY(coach_info_db_id) REFERENCES CoachInfo(id))");

    // Sticker wall tables: StickerWall is keyed by sid, StickerWallRow by sid and rowId, and
    // StickerWallRowCell is looked up by sid and cId.
    db.execSQL("CREATE TABLE StickerWall (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, numOfRows INTEGER NOT NULL, ver INTEGER NOT NULL, claimed INTEGER NOT NULL, name TEXT, sort INTEGER NOT NULL, count4Cripto INTEGER NOT NULL, synced INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE StickerWallRow (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, rowId INTEGER NOT NULL, numOfElements INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE StickerWallRowCell (id INTEGER PRIMARY KEY AUTOINCREMENT, rowId INTEGER NOT NULL, sid INTEGER NOT NULL, cId INTEGER NOT NULL, w INTEGER NOT NULL, o INTEGER NOT NULL, p INTEGER NOT NULL, b INTEGER NOT NULL, t INTEGER NOT NULL, txt TEXT)");

    // Wallet: stored purchases. order_id is UNIQUE, so a second insert with the same order id
    // fails, and is_confirmed starts at 0.
    db.execSQL("CREATE TABLE Wallet (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT NOT NULL UNIQUE,package_name TEX NOT NULL,product_id TEXT NOT NULL,purchase_time INTEGER NOT NULL,purchase_state TEXT,original_json TEXT,signature TEXT,is_confirmed INTEGER NOT NULL DEFAULT(0),purchase_token TEXT NOT NULL)");
    // PlayerRankings: rank_type and ranking hold the integer values of RankType and
    // ContactRanking.
    db.execSQL("CREATE TABLE PlayerRankings (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,username TEXT NOT NULL,country TEXT NOT NULL,image_url TEXT NOT NULL,point INTEGER NOT NULL DEFAULT(0),rank_type INTEGER NOT NULL DEFAULT(0),ranking INTEGER NOT NULL DEFAULT(0),position INTEGER NOT NULL DEFAULT(0))");
  }

 /**
  * Each pass of the loop moves the schema from version i to i + 1. From version 6 to 11 it runs
  * cases 6, 7, 8, 9 and 10 in that order; each break only leaves the switch, so the loop goes on
  * to the next step.
  */
 @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 1:
                    addColumnViewedInOfferTable(db);
                    break;
                case 2:
                    addColumnProcessingInOfferTable(db);
                    addColumnProcessingInNfcOfferTable(db);
                    addColumnProcessingInFriendRequestTable(db);
                    addColumnProcessingInStickersTable(db);
                    break;
                case 3:
                    addAssetsTable(db);
                    break;
                case 4:
                    // Step 4 creates Invitations without the confirmed column; step 8 adds it, so
                    // an upgraded table ends with the same column order as one built by onCreate.
                    addInvitationsTable(db);
                    break;
                case 5:
                    addStickerWallTable(db);
                    addStickerWallRowTable(db);
                    addStickerWallRowCellTable(db);
                    break;
                case 6:
                    // Both steps append columns at the end of an existing table, the same place
                    // onCreate puts them, so the positional reads work on both paths.
                    alterContactTable(db);
                    alterStickerInfoTable(db);
                    break;
                case 7:
                    // Creates CoachInfo and BurnStickers together because BurnStickers refers to
                    // CoachInfo.
                    createCoachInfoTable(db);
                    createWalletTable(db);
                    break;
                case 8:
                    alterInvitationsTable(db);
                    break;
                case 9:
                  alterFriendsTable(db);
                  break;
                case 10:
                 createPlayerRankings(db);
                 break;
            }
        }
    }

  /**
   * ALTER TABLE ADD appends the column, which puts offer_viewed at position 8 after local_status,
   * where the offer getters read it.
   */
  private void addColumnViewedInOfferTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE UserOffers ADD offer_viewed INTEGER DEFAULT(0)");
    }

    /**
     * Appended after offer_viewed at position 9, matching onCreate.
     */
    private void addColumnProcessingInOfferTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE UserOffers ADD offer_is_processing INTEGER DEFAULT(0)");
    }

  /**
   * SQLite matches table names without regard to case, so this statement alters the NFCOffers
   * table.
   */
  private void addColumnProcessingInNfcOfferTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE NfcOffers ADD nfc_offer_processing INTEGER DEFAULT(0)");
  }

  private void addColumnProcessingInFriendRequestTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriendRequests ADD request_is_processing INTEGER DEFAULT(0)");
  }

  /**
   * Appended at position 9 of Stickers, after local_status, matching onCreate.
   */
  private void addColumnProcessingInStickersTable(SQLiteDatabase db) {
      db.execSQL("ALTER TABLE Stickers ADD sticker_is_processing INTEGER DEFAULT(0)");
  }

  /**
   * Same definition as in onCreate, for databases that predate the table.
   */
  private void addAssetsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE LWAsset (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER NOT NULL,image_url TEXT NOT NULL,image_path TEXT NOT NULL,credits INTEGER,newStickers INTEGER,mult4Stck INTEGER,mult4Crdt INTEGER,ft TEXT,prob INTEGER)");
    }

  /**
   * Created here without confirmed; step 8 adds that column as the last one.
   */
  private void addInvitationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Invitations (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,fbId TEXT,isFBContact INTEGER NOT NULL,image_path TEXT,image_url TEXT,email TEXT)");
    }

  /**
   * The three wall tables come in one step and match the onCreate definitions.
   */
  private void addStickerWallTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE StickerWall (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, numOfRows INTEGER NOT NULL, ver INTEGER NOT NULL, claimed INTEGER NOT NULL, name TEXT, sort INTEGER NOT NULL, count4Cripto INTEGER NOT NULL, synced INTEGER NOT NULL)");
    }

  private void addStickerWallRowTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE StickerWallRow (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, rowId INTEGER NOT NULL, numOfElements INTEGER NOT NULL)");
    }

  private void addStickerWallRowCellTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE StickerWallRowCell (id INTEGER PRIMARY KEY AUTOINCREMENT, rowId INTEGER NOT NULL, sid INTEGER NOT NULL, cId INTEGER NOT NULL, w INTEGER NOT NULL, o INTEGER NOT NULL, p INTEGER NOT NULL, b INTEGER NOT NULL, t INTEGER NOT NULL, txt TEXT)");
    }

  /**
   * Adds the five columns in the order onCreate lists them, so getFriends finds points, i_need,
   * friend_need, activity_level and status at positions 6 to 10.
   */
  private void alterContactTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriends ADD points INTEGER DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD i_need INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD friend_need INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD activity_level INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD status INTEGER DEFAULT(0)");
  }

  /**
   * Appended as column 43, the position every StickersInfo getter reads prob_type from.
   */
  private void alterStickerInfoTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE StickersInfo ADD prob_type INTEGER NOT NULL DEFAULT(0)");
  }

  /**
   * Same definitions as in onCreate; CoachInfo comes first because BurnStickers refers to it.
   */
  private void createCoachInfoTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE CoachInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, aid INTEGER NOT NULL, need_to_burn INTEGER NOT NULL DEFAULT(0), number_of_burned INTEGER NOT NULL DEFAULT(0), version INTEGER NOT NULL DEFAULT(0), picture_path TEXT NOT NULL, name TEXT NOT NULL, readyForBurn INTEGER NOT NULL DEFAULT(0), number_of_available INTEGER NOT NULL DEFAULT(0))");
    db.execSQL("CREATE TABLE BurnStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,coach_info_db_id INTEGER NOT NULL,sid INTEGER NOT NULL, sticker_type INTEGER NOT NULL, FOREIGN KEY(coach_info_db_id) REFERENCES CoachInfo(id))");
  }

  /**
   * Same definition as in onCreate, including the UNIQUE order_id.
   */
  private void createWalletTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE Wallet (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT NOT NULL UNIQUE,package_name TEX NOT NULL,product_id TEXT NOT NULL,purchase_time INTEGER NOT NULL,purchase_state TEXT,original_json TEXT,signature TEXT,is_confirmed INTEGER NOT NULL DEFAULT(0),purchase_token TEXT NOT NULL)");
  }

  /**
   * The default of 0 marks every existing invitation as not confirmed until
   * updateInvitationsFromServer sets it.
   */
  private void alterInvitationsTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE Invitations ADD confirmed INTEGER NOT NULL DEFAULT(0)");
  }

  /**
   * Appended at position 11, where getFriends reads the creation time.
   */
  private void alterFriendsTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriends ADD entry_created BIGINT");
  }

  /**
   * Same definition as in onCreate.
   */
  private void createPlayerRankings(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE PlayerRankings (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,username TEXT NOT NULL,country TEXT NOT NULL,image_url TEXT NOT NULL,point INTEGER NOT NULL DEFAULT(0),rank_type INTEGER NOT NULL DEFAULT(0),ranking INTEGER NOT NULL DEFAULT(0),position INTEGER NOT NULL DEFAULT(0))");
  }

  /**
   * Reads the first UserInfo row into a User and returns null when the table is empty. Numeric
   * columns are fetched as strings and parsed with Long.parseLong; any exception is rethrown
   * unchanged after the cursor is closed.
   */
  public User getUser() {
    try {
      Cursor c = null;
      User u = null;
      try {
        SQLiteDatabase db = this.getReadableDatabase();
        c = db.rawQuery("SELECT * FROM UserInfo", null);
        if (c != null) {
          // moveToFirst has to come before any column read; on an empty table it fails and the
          // count check below leaves u null.
          c.moveToFirst();
        }
        if (c.getCount() > 0) {
          u = new User();
          u.setId(Long.parseLong(c.getString(0)));
          u.setUsername(c.getString(1));
          u.setEmail(c.getString(2));
          u.setPassword(c.getString(3));
          u.setToken(c.getString(4));
          u.setCreditsSilver(Long.parseLong(c.getString(5)));
          u.setCreditsGold(Long.parseLong(c.getString(6)));
          u.setImage(c.getString(7));
          u.setImagePath(c.getString(8));
          u.setTimeLeft(Long.parseLong(c.getString(9)));
          u.setEveryNMin(Long.parseLong(c.getString(10)));
          u.setNextBag(c.getString(11));
          u.setVersion(Long.parseLong(c.getString(12)));
          u.setStickerVersion(Long.parseLong(c.getString(13)));
          u.setOffersVersion(Long.parseLong(c.getString(14)));
          u.setFriendsVersion(Long.parseLong(c.getString(15)));
          u.setFriendsRequestVersion(Long.parseLong(c.getString(16)));
          u.setNotificationVersion(Long.parseLong(c.getString(17)));
          u.setMainVersion(Long.parseLong(c.getString(18)));
          // pushy_token is the only nullable column, so this value can be null.
          u.setPushyToken(c.getString(19));
        }
      } catch (Exception e) {
        u = new User();
        throw e;
      } finally {
        if (null != c)
          c.close();
      }
      return u;
    } catch (Throwable thrown) {
      // The exception reaches the caller as it was thrown, checked or not, although getUser
      // declares no throws clause.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Throws t unchanged, checked or not, without declaring it (as lombok's sneakyThrow does).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }


    /**
     * Returns the token of the first UserInfo row, or an empty string when there is no row.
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
     * Returns the id of the first UserInfo row, or -1 when the table is empty. Every user update
     * uses this id, and updateUser treats -1 as the signal to insert.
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
     * Writes the account fields to the single UserInfo row, inserting the row when none exists.
     */
    public void updateUser(User newUser){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", newUser.getUsername());
        values.put("email", newUser.getEmail());
        // password is NOT NULL in the schema, so a missing password is stored as an empty string.
        String password = newUser.getPassword() == null ? "" : newUser.getPassword();
        values.put("password", password);
        values.put("token", newUser.getToken());
        values.put("credits_silver", newUser.getCreditsSilver());
        values.put("credits_gold", newUser.getCreditsGold());
        values.put("image", newUser.getImage());
        // The image file name is EncryptingHelper.md5 of the image URL plus .jpg, the same rule
        // used for friends, friend requests and search results.
        values.put("image_path", EncryptingHelper.md5(newUser.getImage()) + ".jpg");
        values.put("time_left", newUser.getTimeLeft());
        values.put("every_n_min", newUser.getEveryNMin());
        values.put("next_bag", newUser.getNextBag());
        long firstUser = getFirstUserId();
        // Only a new row gets its sync versions seeded to -1. An update leaves the stored versions
        // untouched, so a re-login does not reset sync progress. Likewise the push token: the
        // server's user never carries one, so an update keeps the stored one.
        if (firstUser < 0) {
            // then insert
            values.put("pushy_token", newUser.getPushyToken());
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

    /**
     * Only updates; with no user row getFirstUserId gives -1 and the WHERE matches nothing. A null
     * password becomes an empty string because of the NOT NULL column.
     */
    public void updateTokenAndPassword(String token, String username, String password){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("token", token);
        password = (password == null) ? "" : password;
        values.put("password", password);
        db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(getFirstUserId()) });
    }

    /**
     * Stores a new push token on the existing row; nothing happens when no user row exists.
     */
    public void updatePushyToken(String pushyToken){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("pushy_token", pushyToken);
        db.update("UserInfo", values, "id = ?",new String[] { String.valueOf(getFirstUserId()) });
    }

    /**
     * Refreshes only the credit, timer and next bag columns, and only when a user row exists, so
     * the token, image and versions stay as they are.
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
     * Resets time_left to the stored every_n_min. getUser returns null when there is no row, and
     * the method then returns without writing.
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
     * field is used as the ContentValues column name; the seven public wrappers below pin it to
     * one of the version columns. With no user row the WHERE id = -1 matches nothing.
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
     * Returns every Stickers row as a Sticker with the owned fields only; catalogue fields are not
     * filled. A type name unknown to StickerType makes valueOf throw, and the exception leaves the
     * method after the cursor is closed.
     */
    public ArrayList<Sticker> getStickers() {
        ArrayList<Sticker> list = new ArrayList<Sticker>();
        String selectQuery = "SELECT * FROM Stickers";
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(selectQuery, null);
            if(c != null) {
                c.moveToFirst();
                // On an empty result moveToFirst fails, the count check skips the body and
                // moveToNext ends the loop, so the list stays empty. The same loop shape is used
                // by the list getters below.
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
                        st.setType(StickerType.valueOf(c.getString(7)));

                        // contains uses Sticker.equals, so a row equal to one already read is
                        // dropped and the first one kept.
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
     * Builds the list of stickers to report to the server in two passes: first the sids of rows
     * marked LOCAL_UPDATED and not being processed, then one query per sid.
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
                        // Kept as strings because they are bound as query arguments below.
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
            // left and top come from the catalogue row for the sid, not from the Stickers row. A
            // sid with no StickersInfo row adds nothing to the result.
            selectQuery = "SELECT left,top FROM StickersInfo WHERE sid = ?";
            c = null;
            try {
                c = getReadableDatabase().rawQuery(selectQuery,
                        new String[] { String.valueOf(id) });
                if(c != null) {
                    c.moveToFirst();
                    if (c.getCount() > 0) {
                        Sticker sticker = new Sticker();
                        // Only row id, sticker id, left and top are set. The other fields keep
                        // Sticker's defaults.
                        Cursor rowCursor = getReadableDatabase().rawQuery("SELECT id FROM Stickers WHERE sid = ?", new String[] { id });
                        if (rowCursor.moveToFirst()) {
                            sticker.setId(rowCursor.getInt(0));
                        }
                        rowCursor.close();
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

    /**
     * stickerId is the Stickers row id (column id), not the sid.
     */
    public void updateStickerLocalStatus(int stickerId, LocalStatus status){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("local_status", status.name());
        db.update("Stickers", values, "id = ?",new String[] { String.valueOf(stickerId) });
    }

    /**
     * While the flag is 1 getLocalStickers skips the row, so a sticker being sent is not picked up
     * again; clearing the flag makes it eligible once more.
     */
    public void setStickerProcessing(int stickerId, boolean isProcessing){
        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("sticker_is_processing", isProcessing ? 1 : 0);
        db.update("Stickers", values, "id = ?",new String[] { String.valueOf(stickerId) });
    }

    /**
     * Looks the sticker up by sid, despite the parameter name, and fills it in two steps: owned
     * fields from Stickers, then catalogue fields from StickersInfo. Returns null when the user
     * has no row for the sid. Exceptions are swallowed, so a failed read leaves whatever was
     * already set.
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
        if (st != null) {
            c = null;
            // Catalogue columns 9, 10, 23 and 24 (aid, type, left, top) are skipped, so the values
            // from the Stickers row stay in place.
            selectQuery = "SELECT * FROM StickersInfo WHERE sid = ?";
            try {
                c = getReadableDatabase()
                        .rawQuery(selectQuery,
                                new String[] { String.valueOf(st.getStickerId()) });
                if(c != null) {
                    c.moveToFirst();
                    if (c.getCount() > 0) {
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
     * Returns the unplaced Stickers rows; left and top are not read and keep Sticker's defaults.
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
     * Same as getAllNonPlacedStickers, limited to one album id.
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
     * Syncs Stickers to the server's list inside one transaction. The catch swallows any error, so
     * setTransactionSuccessful is skipped and endTransaction rolls back every write of the call,
     * leaving the table as it was.
     */
    public void updateStickers(ArrayList<Sticker> stickers) {
        // Read before the transaction starts; this list decides which rows are updated and which
        // are deleted.
        ArrayList<Sticker> oldStickers = getStickers();
        SQLiteDatabase db = getWritableDatabase();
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
                // SERVER_UPDATED drops the row out of getLocalStickers until it is edited on the
                // device again.
                values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));

                // Matched with Sticker.equals; a match is updated by its stored row id, so the row
                // keeps its id.
                int oldIndex = oldStickers.indexOf(sticker);
                if (oldIndex >= 0){
                    // the sticker already exists so just update it
                    db.update("Stickers", values, "id = ?",new String[] { String.valueOf(oldStickers.get(oldIndex).getId()) });
                    // Removing the match leaves in oldStickers only the stored stickers missing
                    // from the new list, which the loop below deletes.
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

            db.setTransactionSuccessful();
        }
        catch (Exception e){

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one offer and, when the insert succeeds, its receiver and sender sticker lists under
     * the new row id. Returns false when the insert fails and writes no sticker rows in that case.
     */
    public boolean insertOffer(Offer offer, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_id", offer.getOfferId());
        values.put("sender_mail", offer.getSender());
        values.put("receiver_mail", offer.getReceiver());
        values.put("status", offer.getStatus().name());
        values.put("time_stamp", offer.getTimeStamp());
        // The side is worked out from the e-mails and the user, not taken from the offer object.
        values.put("offer_side", getOfferSide(offer.getSender(), offer.getReceiver(), user));
        values.put("local_status", offer.getLocalStatus().name());
        // offer_viewed uses the offer object's own side and status; see calculateOfferViewedParam.
        values.put("offer_viewed", calculateOfferViewedParam(offer.getStatus(), offer.getOfferSide()));
        long itemId = db.insert("UserOffers", null, values);
        if (itemId != -1) {
            updateReceiverStickersInOffers(itemId, offer.getReceiverStickers());
            updateSenderStickersInOffers(itemId, offer.getSenderStickers());
        }
        return itemId != -1;
    }

    // Offers not sent by the user that still await an answer are stored as not viewed (0).
    private int calculateOfferViewedParam(OfferStatusType offerStatus, OfferSide offerSide) {
        // Examples: side RECEIVED_OFFER with status PENDING gives 0; side UNKNOWN with NEW also
        // gives 0, because only MY_OFFER is excluded; side MY_OFFER with any status gives 1, and
        // any status other than PENDING, NEW or ALTERED gives 1.
        if (!offerSide.equals(OfferSide.MY_OFFER) && (offerStatus.equals(OfferStatusType.PENDING)
                || offerStatus.equals(OfferStatusType.NEW) || offerStatus.equals(OfferStatusType.ALTERED)))
            return 0;
        return 1;
    }

    /**
     * Changes the status and marks the row LOCAL_UPDATED so getLocalOffers returns it for upload.
     * Returns true when a row with this id was changed.
     */
    public boolean setOfferStatus(int offerDatabaseId, OfferStatusType offerStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", offerStatus.name());
        contentValues.put("local_status", LocalStatus.LOCAL_UPDATED.name());
        long result = db.update("UserOffers", contentValues, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
        return (result > 0);
    }

    /**
     * Returns all offers newest first by row id. Each offer costs two more queries, one per
     * sticker side, and those stickers carry full catalogue details.
     */
    public ArrayList<Offer> getOffers() {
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
                        offer.setTimeStamp(cursor.getString(5));
                        // The row id is the offer_db_id the OffersStickers rows point at.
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

    /**
     * Like getOffers, but the sticker lists hold only sid and the user's own count, and the same
     * database handle is reused for the nested queries.
     */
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

    /**
     * Offers changed on the device and not currently being sent, each with full sticker lists.
     */
    public ArrayList<Offer> getLocalOffers() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ArrayList<Offer> offers = new ArrayList<>();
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


    /**
     * While set to 1 the offer is left out of getLocalOffers.
     */
    public void setOfferProcessing(int offerDatabaseId, boolean isProcessing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_is_processing", isProcessing ? 1 : 0);
        db.update("UserOffers", values, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
    }

    // Get Offer by id
    public Offer getOfferById(int offerDatabaseId){
        // Returns null when no row has this id or when reading fails, since exceptions are
        // swallowed.
        Cursor cursor = null;
        Offer offer = null;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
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
        // Loaded before any write; matches are removed from it so that the loop at the end deletes
        // only offers the server no longer lists.
        ArrayList<Offer> localOffers = getOffers();

        for (Offer offer : offers){
            ContentValues values = new ContentValues();
            values.put("offer_id",offer.getOfferId());
            values.put("sender_mail",offer.getSender());
            values.put("receiver_mail",offer.getReceiver());
            values.put("status", offer.getStatus().name());
            values.put("time_stamp",offer.getTimeStamp());
            values.put("offer_side", getOfferSide(offer.getSender(), offer.getReceiver(), user));
            // SERVER_UPDATED keeps the synced offer out of getLocalOffers.
            values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));
            // Matched with Offer.equals; the stored row id is then used for the update and for its
            // sticker rows.
            int i = localOffers.indexOf(offer);
            if (i < 0){
                long itemId = db.insert("UserOffers", null, values);
                // Sticker rows are attached to the id returned by the insert.
                updateReceiverStickersInOffers(itemId,offer.getReceiverStickers());
                updateSenderStickersInOffers(itemId,offer.getSenderStickers());
            }else {
                db.update("UserOffers", values, "id = ?", new String[]{String.valueOf(localOffers.get(i).getId())});
                updateReceiverStickersInOffers(localOffers.get(i).getId(),offer.getReceiverStickers());
                updateSenderStickersInOffers(localOffers.get(i).getId(),offer.getSenderStickers());
                localOffers.remove(offer);
            }
        }
        //Local offers that don't exist in the passed list.
        for (Offer offer : localOffers){
            db.delete("UserOffers", "id = ?", new String[]{String.valueOf(offer.getId())});
        }
    }

    /**
     * Sets offer_viewed to 1, after which countPendingOffers and havePendingNotViewedOffers no
     * longer count the offer.
     */
    public boolean setOfferViewed(int offerDatabaseId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("offer_viewed", 1);
        long result = db.update("UserOffers", contentValues, "id = ?", new String[]{String.valueOf(offerDatabaseId)});
        return (result != -1);
    }

    /**
     * offerId is the UserOffers row id.
     */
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
        // Finds the stored offer with Offer.equals, rewrites its row, then replaces both sticker
        // lists.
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
        // An offer that is not stored locally is not inserted here and the method returns false.
        if (indexOfOffer < 0){
            result = -1;
        }else {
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
        // update returns the number of changed rows, so every stored offer yields true.
        return result != -1;
    }

    private int getOfferSide(String sender , String receiver, User user){
        if(user.getEmail() == null || user.getEmail().equals(""))
            return OfferSide.UNKNOWN.getValue();
        if(sender == null || receiver == null)
            return OfferSide.UNKNOWN.getValue();
        if(user.getEmail().toUpperCase().equals(sender.toUpperCase()))
            return OfferSide.MY_OFFER.getValue();
        if(user.getEmail().toUpperCase().equals(receiver.toUpperCase()))
            return OfferSide.RECEIVED_OFFER.getValue();
        return OfferSide.UNKNOWN.getValue();
    }

    /**
     * True when any offer has status PENDING, whatever its side or viewed flag; read errors give
     * false.
     */
    public boolean havePendingOffers (){
        Cursor cursor = null;
        boolean havePendingOffers = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Counts offers received by the user with status PENDING, NEW or ALTERED and not yet viewed.
     * Example: three received PENDING offers, one already viewed, give 2. Read errors give 0.
     */
    public int countPendingOffers (){
        Cursor cursor = null;
        int pendingOffers = 0;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Same filter as countPendingOffers without the viewed condition in SQL; the loop checks
     * offer_viewed at position 8 and stops at the first row with 0.
     */
    public boolean havePendingNotViewedOffers (){
        Cursor cursor = null;
        boolean havePendingOffers = false;
        try{
            SQLiteDatabase db = this.getReadableDatabase();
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
        // The RECEIVED_OFFER side value is the key under which updateReceiverStickersInOffers
        // writes this list.
        Map<Sticker, Long> receiverStickers = getStickersInOffers(offerDatabaseId, OfferSide.RECEIVED_OFFER.getValue());
        return new ArrayList<>(receiverStickers.keySet());
    }

    // Returns a list of sender's stickers of the specified offer.
    public ArrayList<Sticker> getSenderStickersInOffers(long offerDatabaseId) {
        Map<Sticker, Long> senderStickers = getStickersInOffers(offerDatabaseId, OfferSide.MY_OFFER.getValue());
        return new ArrayList<>(senderStickers.keySet());
    }

    // Returns a list of receiver's stickers of the specified offer. Only the sticker id and count are returned.
    public ArrayList<Sticker> getReceiverMinimumStickerDetailsInOffers(SQLiteDatabase db, long offerDatabaseId){
        Map<Sticker, Long> receiverStickers = getMinimumStickerDetailsInOffers(db, offerDatabaseId, OfferSide.RECEIVED_OFFER.getValue());
        return new ArrayList<>(receiverStickers.keySet());
    }

    // Returns a list of sender's stickers of the specified offer. Only the sticker id and count are returned.
    public ArrayList<Sticker> getSenderMinimumStickerDetailsInOffers(SQLiteDatabase db, long offerDatabaseId){
        Map<Sticker, Long> senderStickers = getMinimumStickerDetailsInOffers(db,offerDatabaseId, OfferSide.MY_OFFER.getValue());
        return new ArrayList<>(senderStickers.keySet());
    }

    // Returns a list of stickers that were in the specified offer. Only the sticker id and count are returned.
    private Map<Sticker, Long> getMinimumStickerDetailsInOffers (SQLiteDatabase db, long offerDatabaseId, int side){
        // The map's values are OffersStickers row ids; only the sticker objects are returned to
        // callers.
        Map<Sticker, Long> stickers = new HashMap<>();
        Cursor cursor = null;
        try {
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
        // Each count comes from the user's own Stickers row for the sid, not from the offer row; a
        // sid the user does not own keeps the default count.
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

    /**
     * Reads one side of an offer into a map from Sticker to its OffersStickers row id, then fills
     * each sticker's catalogue details with one more query per sticker. Read errors are swallowed,
     * so the map holds whatever was read.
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
                do {
                    if (cursor.getCount() > 0) {
                        Sticker sticker = new Sticker();
                        // The row id becomes the map value that updateStickersInOffers uses to
                        // update or delete the row.
                        long dbId = cursor.getInt(0);
                        sticker.setStickerId(cursor.getLong(1));
                        sticker.setCount(cursor.getLong(2));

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
                cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(sticker.getStickerId()) });
                if (cursor != null) {
                    cursor.moveToFirst();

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
                        // s.count comes from the LEFT JOIN with Stickers, so it replaces the count
                        // read from OffersStickers with the user's own count of that sticker.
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

    public void updateReceiverStickersInOffers(long offerId, ArrayList<Sticker> stickers) {
        updateStickersInOffers(offerId, OfferSide.RECEIVED_OFFER.getValue(), stickers);
    }

    public void updateSenderStickersInOffers(long offerId, ArrayList<Sticker> stickers) {
        updateStickersInOffers(offerId, OfferSide.MY_OFFER.getValue(), stickers);
    }

    /**
     * Syncs one side of an offer to the given list: a sticker found among the stored keys (Sticker
     * equals and hashCode) is updated in place, others are inserted, and stored rows left over are
     * deleted.
     */
    private void updateStickersInOffers(long offerId, int offerSide, ArrayList<Sticker> stickers) {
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
                // Removing the matched key leaves only rows no longer in the list for the delete
                // loop below.
                oldStickers.remove(sticker);
            }
            else {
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
        // The e-mail must match exactly; errors are logged and not rethrown.
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "DELETE FROM UserFriends WHERE email = ?";
        Cursor cursor = null;
        try {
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
        // Number of rows in UserFriends; 0 when the count cannot be read.
        String countQuery = "SELECT COUNT(id) FROM UserFriends";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int result = 0;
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
        // Maps every UserFriends row by position; status 1 becomes online, and the creation time
        // comes from entry_created at position 11.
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

    /**
     * Returns at most 50 friends ordered by points, highest first, with the top three given a
     * ranking.
     */
    public ArrayList<Contact> getFriendsForRank() {
        ArrayList<Contact> friends = new ArrayList<Contact>();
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

        // Example: with two friends the first gets FIRST_PLACE and the second SECOND_PLACE, and no
        // THIRD_PLACE is set; the rest keep Contact's default ranking.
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
        // status = 1 is how updateFriends stores an online contact.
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

    /**
     * Syncs UserFriends to the server's list, matching contacts with Contact.equals, updating
     * matches by row id, inserting new ones and deleting leftovers.
     */
    public void updateFriends(ArrayList<Contact> friends) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;
        ArrayList<Contact> oldFriends = getFriends();

        for (Contact contact: friends)  {
            values = new ContentValues();
            values.put("username", contact.getUsername());
            values.put("email", contact.getEmail());
            values.put("image", contact.getImage());
            // Local image file name: EncryptingHelper.md5 of the image URL plus .jpg.
            String imagePath = EncryptingHelper.md5(contact.getImage()) + ".jpg";
            values.put("image_path", imagePath);
            values.put("image_full", contact.getImageFull());
            values.put("points", contact.getPoints());
            values.put("i_need", contact.getINeed());
            values.put("friend_need", contact.getFriendNeed());
            // A missing activity level is stored as 0, the column default.
            values.put("activity_level", contact.getFriendActivityLevel() != null ? contact.getFriendActivityLevel().getValue() : 0);
            values.put("status", contact.isOnline() ? 1 : 0);

            int oldFriendIndex = oldFriends.indexOf(contact);
            if (oldFriendIndex >= 0) {
                db.update("UserFriends", values, "id = ?",
                        new String[] { String.valueOf(oldFriends.get(oldFriendIndex).getId()) });
                oldFriends.remove(contact);
            }
            else {
                // Set only on insert, so later syncs keep the time the friend was first stored.
                values.put("entry_created", System.currentTimeMillis());
                db.insert("UserFriends", null, values);
            }
        }

        for (Contact deletedFriend: oldFriends) {
            db.delete("UserFriends", "id = ?", new String[] { String.valueOf(deletedFriend.getId()) });
        }
    }

    /**
     * Adds the other party of an accepted request as a friend and returns the new row id or -1.
     * image is written as an empty string because the column is NOT NULL and the request supplies
     * only an image path.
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
        // Every search result is flagged as a remote contact.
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
                        contact.setId(cursor.getInt(0));
                        contact.setUsername(cursor.getString(1));
                        contact.setEmail(cursor.getString(2));
                        contact.setImage(cursor.getString(3));
                        contact.setImagePath(cursor.getString(4));
                        contact.setImageFull(cursor.getString(5));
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
     * Exact e-mail match; errors are logged and not rethrown.
     */
    public void deleteFriendsSearchResultByEmail(String email) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "DELETE FROM FriendSearchResult WHERE email = ?";
        Cursor cursor = null;
        try {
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

    /**
     * Empties the search results; the "1 = 1" WHERE matches every row.
     */
    public void deleteAllFriendSearchResults() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("FriendSearchResult", "1 = 1", new String[] {});
    }

    /* --------------------------------------- Friend Search Result Table ---------------------------------------*/


    public ArrayList<FriendRequest> getFriendRequests() {
        // Shows requests whose local action is ADD or empty; updateFriendsRequests writes the
        // empty string, so rows from the server sync appear, and rows with any other local action
        // are hidden. Newest first.
        ArrayList<FriendRequest> requests = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserFriendRequests WHERE local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='' ORDER BY id DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        request.setId(cursor.getInt(0));
                        request.setRequestId(cursor.getString(1));
                        request.getSender().setUsername(cursor.getString(2));
                        request.getSender().setEmail(cursor.getString(3));
                        request.getSender().setImage(cursor.getString(4));
                        request.getSender().setImagePath(cursor.getString(5));
                        request.getSender().setImageFull(cursor.getString(6));
                        request.getReceiver().setUsername(cursor.getString(7));
                        request.getReceiver().setEmail(cursor.getString(8));
                        request.getReceiver().setImage(cursor.getString(9));
                        request.getReceiver().setImagePath(cursor.getString(10));
                        request.getReceiver().setImageFull(cursor.getString(11));
                        request.setRequestSide(FriendRequestSide.fromInteger(cursor.getInt(12)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /**
     * Received requests that are still open on the device and not being sent, newest first.
     */
    public ArrayList<FriendRequest> getReceivedFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserFriendRequests WHERE request_side=" + FriendRequestSide.RECEIVED_REQUEST.getValue()
                + " AND (local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='') AND request_is_processing=0 ORDER BY id DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        request.setId(cursor.getInt(0));
                        request.setRequestId(cursor.getString(1));
                        request.getSender().setUsername(cursor.getString(2));
                        request.getSender().setEmail(cursor.getString(3));
                        request.getSender().setImage(cursor.getString(4));
                        request.getSender().setImagePath(cursor.getString(5));
                        request.getSender().setImageFull(cursor.getString(6));
                        request.getReceiver().setUsername(cursor.getString(7));
                        request.getReceiver().setEmail(cursor.getString(8));
                        request.getReceiver().setImage(cursor.getString(9));
                        request.getReceiver().setImagePath(cursor.getString(10));
                        request.getReceiver().setImageFull(cursor.getString(11));
                        request.setRequestSide(FriendRequestSide.fromInteger(cursor.getInt(12)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /**
     * Requests the user sent, with the same open and not-processing filter, newest first.
     */
    public ArrayList<FriendRequest> getSentFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserFriendRequests WHERE request_side=" + FriendRequestSide.MY_REQUEST.getValue()
                + " AND (local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='') AND request_is_processing=0 ORDER BY id DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        request.setId(cursor.getInt(0));
                        request.setRequestId(cursor.getString(1));
                        request.getSender().setUsername(cursor.getString(2));
                        request.getSender().setEmail(cursor.getString(3));
                        request.getSender().setImage(cursor.getString(4));
                        request.getSender().setImagePath(cursor.getString(5));
                        request.getSender().setImageFull(cursor.getString(6));
                        request.getReceiver().setUsername(cursor.getString(7));
                        request.getReceiver().setEmail(cursor.getString(8));
                        request.getReceiver().setImage(cursor.getString(9));
                        request.getReceiver().setImagePath(cursor.getString(10));
                        request.getReceiver().setImageFull(cursor.getString(11));
                        request.setRequestSide(FriendRequestSide.fromInteger(cursor.getInt(12)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /**
     * Every stored request with no filter; updateFriendsRequests uses it as the list to match
     * against.
     */
    public ArrayList<FriendRequest> getAllFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserFriendRequests ORDER BY id DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        request.setId(cursor.getInt(0));
                        request.setRequestId(cursor.getString(1));
                        request.getSender().setUsername(cursor.getString(2));
                        request.getSender().setEmail(cursor.getString(3));
                        request.getSender().setImage(cursor.getString(4));
                        request.getSender().setImagePath(cursor.getString(5));
                        request.getSender().setImageFull(cursor.getString(6));
                        request.getReceiver().setUsername(cursor.getString(7));
                        request.getReceiver().setEmail(cursor.getString(8));
                        request.getReceiver().setImage(cursor.getString(9));
                        request.getReceiver().setImagePath(cursor.getString(10));
                        request.getReceiver().setImageFull(cursor.getString(11));
                        request.setRequestSide(FriendRequestSide.fromInteger(cursor.getInt(12)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /**
     * Stores a request created on the device with its action and local status; image paths are
     * stored as given, not derived. Returns the row id cast to int, or -1 when the insert fails.
     */
    public int insertFriendRequest(FriendRequest friendRequest, User user) {
        int rowID = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("requestID", friendRequest.getRequestId());
            values.put("sender_username", friendRequest.getSender().getUsername());
            values.put("sender_email", friendRequest.getSender().getEmail());
            values.put("sender_image", friendRequest.getSender().getImage());
            values.put("sender_image_path", friendRequest.getSender().getImagePath());
            values.put("sender_image_full", friendRequest.getSender().getImageFull());
            values.put("receiver_username", friendRequest.getReceiver().getUsername());
            values.put("receiver_email", friendRequest.getReceiver().getEmail());
            values.put("receiver_image", friendRequest.getReceiver().getImage());
            values.put("receiver_image_path", friendRequest.getReceiver().getImagePath());
            values.put("receiver_image_full", friendRequest.getReceiver().getImageFull());
            values.put("request_side", getRequestSide(friendRequest.getSender(), friendRequest.getReceiver(), user));
            values.put("local_request_action", friendRequest.getLocalRequestAction().name());
            values.put("local_status", friendRequest.getLocalStatus().name());
            rowID = (int) db.insert("UserFriendRequests", null, values);
        } catch (Exception e) {
            // insert failures are reported as -1
        }
        return rowID;
    }

    /**
     * Records a local action on a request inside a transaction. For ACCEPT the other party is also
     * inserted as a friend; getWritableDatabase returns the helper's cached database, so that
     * insert joins this transaction. Returns true only when every step succeeded.
     */
    public boolean updateFriendRequest(FriendRequest friendRequest, LocalFriendRequestAction action) {
        long rowID = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("local_request_action", action.name());
                values.put("local_status", friendRequest.getLocalStatus().name());
                rowID = db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(friendRequest.getId())});
                // rowID is 0 when no request has this id, and the transaction then ends without
                // being marked successful.
                if (rowID > 0) {
                    if (action == LocalFriendRequestAction.ACCEPT) {
                        rowID = insertFriend(friendRequest);
                        // A failed friend insert gives -1, the transaction is not marked
                        // successful, and endTransaction rolls back the status change as well.
                        if (rowID != -1)
                            db.setTransactionSuccessful();
                    } else {
                        db.setTransactionSuccessful();
                    }
                }
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            // update failures are reported through the return value
        }
        return rowID > 0;
    }

    /**
     * requestID is the UserFriendRequests row id.
     */
    public void updateFriendRequestLocalStatus(int requestID, LocalStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("local_status", status.name());
        db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(requestID)});
    }

    /**
     * Requests changed on the device and not being sent, including the local action stored at
     * position 13.
     */
    public ArrayList<FriendRequest> getLocalFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserFriendRequests WHERE local_status='" + LocalStatus.LOCAL_UPDATED + "'"
                + " AND request_is_processing = 0";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        request.setId(cursor.getInt(0));
                        request.setRequestId(cursor.getString(1));
                        request.getSender().setUsername(cursor.getString(2));
                        request.getSender().setEmail(cursor.getString(3));
                        request.getSender().setImage(cursor.getString(4));
                        request.getSender().setImagePath(cursor.getString(5));
                        request.getSender().setImageFull(cursor.getString(6));
                        request.getReceiver().setUsername(cursor.getString(7));
                        request.getReceiver().setEmail(cursor.getString(8));
                        request.getReceiver().setImage(cursor.getString(9));
                        request.getReceiver().setImagePath(cursor.getString(10));
                        request.getReceiver().setImageFull(cursor.getString(11));
                        request.setRequestSide(FriendRequestSide.fromInteger(cursor.getInt(12)));
                        request.setLocalRequestAction(LocalFriendRequestAction.valueOf(cursor.getString(13)));
                        requests.add(request);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return requests;
    }

    /**
     * While set to 1 the request is left out of getLocalFriendRequests and of the received and
     * sent lists.
     */
    public void setFriendRequestProcessing(int requestID, boolean processing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("request_is_processing", processing ? 1 : 0);
        db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(requestID)});
    }

    /**
     * True when any request, of either side, has an ADD or empty local action; read errors give
     * false.
     */
    public boolean haveFriendRequests() {
        String countQuery = "SELECT COUNT(id) FROM UserFriendRequests WHERE local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action=''";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    int count = cursor.getInt(0);
                    if (count > 0)
                        return true;
                }
            }
        } catch (Exception e) {
            // read failures count as no requests
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public int countPendingFriendRequests() {
        String countQuery = "SELECT COUNT(id) FROM UserFriendRequests WHERE (local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='') AND request_side= ? OR request_side= ? ";
        Cursor cursor = null;
        String[] where = new String[]{String.valueOf(FriendRequestSide.RECEIVED_REQUEST.getValue()), String.valueOf(FriendRequestSide.UNKNOWN.getValue())};
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, where);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            // read failures count as zero
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Syncs UserFriendRequests to the server's list, matching with FriendRequest.equals, updating
     * matches by row id, inserting the rest and deleting the leftovers.
     */
    public void updateFriendsRequests(ArrayList<FriendRequest> friendRequests, User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<FriendRequest> friendRequestsDB = getAllFriendRequests();
        for (FriendRequest friendRequest : friendRequests) {
            ContentValues values = new ContentValues();
            values.put("requestID", friendRequest.getRequestId());
            values.put("sender_username", friendRequest.getSender().getUsername());
            values.put("sender_email", friendRequest.getSender().getEmail());
            values.put("sender_image", friendRequest.getSender().getImage());
            values.put("sender_image_path", EncryptingHelper.md5(friendRequest.getSender().getImage()) + ".jpg");
            values.put("sender_image_full", friendRequest.getSender().getImageFull());
            values.put("receiver_username", friendRequest.getReceiver().getUsername());
            values.put("receiver_email", friendRequest.getReceiver().getEmail());
            values.put("receiver_image", friendRequest.getReceiver().getImage());
            values.put("receiver_image_path", EncryptingHelper.md5(friendRequest.getReceiver().getImage()) + ".jpg");
            values.put("receiver_image_full", friendRequest.getReceiver().getImageFull());
            values.put("request_side", getRequestSide(friendRequest.getSender(), friendRequest.getReceiver(), user));
            // An empty action makes the synced request show up in the lists that accept ADD or an
            // empty action.
            values.put("local_request_action", "");
            values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));
            int position = friendRequestsDB.indexOf(friendRequest);
            if (position >= 0) {
                db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(friendRequestsDB.get(position).getId())});
                friendRequestsDB.remove(friendRequest);
            } else {
                db.insert("UserFriendRequests", null, values);
            }
        }
        // rows no longer known to the server are removed
        for (FriendRequest friendRequest : friendRequestsDB) {
            db.delete("UserFriendRequests", "id = ?", new String[]{String.valueOf(friendRequest.getId())});
        }
    }

    /**
     * Same rule as getOfferSide, applied to the contacts' e-mails: a case-insensitive match with
     * the sender gives MY_REQUEST, with the receiver RECEIVED_REQUEST, anything else UNKNOWN.
     */
    private int getRequestSide(Contact sender, Contact receiver, User user) {
        if (user.getEmail() == null || user.getEmail().equals("")) {
            return FriendRequestSide.UNKNOWN.getValue();
        }
        if (sender == null || receiver == null) {
            return FriendRequestSide.UNKNOWN.getValue();
        }
        if (user.getEmail().toUpperCase().equals(sender.getEmail().toUpperCase())) {
            // Is my request
            return FriendRequestSide.MY_REQUEST.getValue();
        }
        if (user.getEmail().toUpperCase().equals(receiver.getEmail().toUpperCase())) {
            // Is a friend request
            return FriendRequestSide.RECEIVED_REQUEST.getValue();
        }
        return FriendRequestSide.UNKNOWN.getValue();
    }


    public ArrayList<UserNotification> getUserNotifications() {
        // Returns every stored notification; type must be a UserNotificationType name, or valueOf
        // throws.
        ArrayList<UserNotification> notifications = new ArrayList<>();
        String sqlQuery = "SELECT * FROM UserNotifications";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        UserNotification notification = new UserNotification();
                        notification.setId(cursor.getInt(0));
                        notification.setType(UserNotificationType.valueOf(cursor.getString(1)));
                        notification.setNotificationId(cursor.getString(2));
                        notifications.add(notification);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Syncs the notifications to the server's list with UserNotification.equals as the match,
     * updating, inserting and deleting in the same way as the other syncs.
     */
    public void updateUserNotifications(ArrayList<UserNotification> notifications) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<UserNotification> notificationsDB = getUserNotifications();
        for (UserNotification notification : notifications) {
            ContentValues values = new ContentValues();
            values.put("type", notification.getType().name());
            values.put("notification_id", notification.getNotificationId());
            int position = notificationsDB.indexOf(notification);
            if (position >= 0) {
                db.update("UserNotifications", values, "id = ?", new String[]{String.valueOf(notificationsDB.get(position).getId())});
                notificationsDB.remove(notification);
            } else {
                db.insert("UserNotifications", null, values);
            }
        }
        // rows no longer known to the server are removed
        for (UserNotification notification : notificationsDB) {
            db.delete("UserNotifications", "id = ?", new String[]{String.valueOf(notification.getId())});
        }
    }


    //
    // Get a list of Stickers Details
    //
    public ArrayList<StickerInfo> getStickersInfo() {
        // Returns the whole catalogue, one StickerInfo per row, dropping rows equal to one already
        // read.
        ArrayList<StickerInfo> result;
        result = new ArrayList<StickerInfo>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM StickersInfo", null);
            if (cursor != null) {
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
        // Looks up the catalogue row for a sid and adds the user's count and placed flag from
        // Stickers. Returns null when the catalogue has no such sid; read errors are swallowed.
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

        if (sticker != null) {
            //
            // Get the count and placement for a sticker with sid
            //
            Cursor cursor2 = null;
            try {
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
     * Syncs the catalogue to the server's list. A stored entry is rewritten only when its version
     * changed, new entries are inserted, and stored entries the list lacks are deleted.
     */
    public void updateStickersInfo(ArrayList<StickerInfo> stickerInfos) {
        ContentValues values;
        SQLiteDatabase database = getWritableDatabase();

        ArrayList<StickerInfo> storedStickersInfo = getStickersInfo();

        for (StickerInfo stickerInfo : stickerInfos) {
            int pos = storedStickersInfo.indexOf(stickerInfo);
            if (pos >= 0) {
                //
                // only update when the version has changed
                if (Math.abs(storedStickersInfo.get(pos).getVersion() - stickerInfo.getVersion()) > 1E-6) {
                    values = new ContentValues();
                    values.put("version", stickerInfo.getVersion());
                    values.put("sid", stickerInfo.getStickerId());
                    values.put("name", stickerInfo.getName());
                    values.put("birth", stickerInfo.getBirth());
                    values.put("description", stickerInfo.getDescription());
                    values.put("picture", stickerInfo.getPicture());
                    values.put("picture_full", stickerInfo.getPictureFull());
                    values.put("picture_low_res", stickerInfo.getPictureLowRes());
                    values.put("aid", stickerInfo.getAlbumId());
                    values.put("type", stickerInfo.getType().name());
                    values.put("picture_url", stickerInfo.getPictureURL());
                    // Local picture file name: EncryptingHelper.md5 of the URL and the sid, plus
                    // .jpg.
                    values.put("picture_url_path", EncryptingHelper.md5(stickerInfo.getPictureURL(), stickerInfo.getStickerId()) + ".jpg");
                    values.put("picture_crop_x", stickerInfo.getPictureCropX());
                    values.put("picture_crop_y", stickerInfo.getPictureCropY());
                    values.put("picture_crop_width", stickerInfo.getPictureCropWidth());
                    values.put("picture_crop_height", stickerInfo.getPictureCropHeight());
                    values.put("picture_credits", stickerInfo.getPictureCredits());
                    values.put("picture_credits_loc", stickerInfo.getPictureCreditsLoc());
                    values.put("picture_full_height", stickerInfo.getPictureFullHeight());
                    values.put("picture_full_width", stickerInfo.getPictureFullWidth());
                    values.put("picture_background", stickerInfo.getPictureBackground());
                    values.put("idi_in_album", stickerInfo.getIniInAlbum());
                    values.put("left", stickerInfo.getLeft());
                    values.put("top", stickerInfo.getTop());
                    values.put("number", stickerInfo.getNumber());
                    values.put("appearances", stickerInfo.getAppearance());
                    values.put("goals", stickerInfo.getGoals());
                    values.put("yellow_cards", stickerInfo.getYellowCards());
                    values.put("red_cards", stickerInfo.getRedCards());
                    values.put("country", stickerInfo.getCountry());
                    values.put("teams", stickerInfo.getTeams());
                    values.put("seasons", stickerInfo.getSeasons());
                    values.put("champions_league", stickerInfo.getChampionsLeague());
                    values.put("cup_uefa", stickerInfo.getCupUefa());
                    values.put("cups_cup", stickerInfo.getCupsCup());
                    values.put("main_league", stickerInfo.getMainLeague());
                    values.put("leagues", stickerInfo.getLeagues());
                    values.put("cup0", stickerInfo.getCup0());
                    values.put("cup1", stickerInfo.getCup1());
                    values.put("location", stickerInfo.getLocation());
                    values.put("capacity", stickerInfo.getCapacity());
                    values.put("audio", stickerInfo.getAudio());
                    values.put("prob_type", stickerInfo.getProbabilityType().getValue());
                    database.update("StickersInfo", values, "id = ?", new String[]{String.valueOf(storedStickersInfo.get(pos).getId())});
                }
                //
                // removed processed item from the stickers list
                //
                storedStickersInfo.remove(stickerInfo);
            } else {
                //
                // Insert a new storedStickersInfo
                //
                values = new ContentValues();
                values.put("version", stickerInfo.getVersion());
                values.put("sid", stickerInfo.getStickerId());
                values.put("name", stickerInfo.getName());
                values.put("birth", stickerInfo.getBirth());
                values.put("description", stickerInfo.getDescription());
                values.put("picture", stickerInfo.getPicture());
                values.put("picture_full", stickerInfo.getPictureFull());
                values.put("picture_low_res", stickerInfo.getPictureLowRes());
                values.put("aid", stickerInfo.getAlbumId());
                values.put("type", stickerInfo.getType().name());
                values.put("picture_url", stickerInfo.getPictureURL());
                values.put("picture_url_path", EncryptingHelper.md5(stickerInfo.getPictureURL(), stickerInfo.getStickerId()) + ".jpg");
                values.put("picture_crop_x", stickerInfo.getPictureCropX());
                values.put("picture_crop_y", stickerInfo.getPictureCropY());
                values.put("picture_crop_width", stickerInfo.getPictureCropWidth());
                values.put("picture_crop_height", stickerInfo.getPictureCropHeight());
                values.put("picture_credits", stickerInfo.getPictureCredits());
                values.put("picture_credits_loc", stickerInfo.getPictureCreditsLoc());
                values.put("picture_full_height", stickerInfo.getPictureFullHeight());
                values.put("picture_full_width", stickerInfo.getPictureFullWidth());
                values.put("picture_background", stickerInfo.getPictureBackground());
                values.put("idi_in_album", stickerInfo.getIniInAlbum());
                values.put("left", stickerInfo.getLeft());
                values.put("top", stickerInfo.getTop());
                values.put("number", stickerInfo.getNumber());
                values.put("appearances", stickerInfo.getAppearance());
                values.put("goals", stickerInfo.getGoals());
                values.put("yellow_cards", stickerInfo.getYellowCards());
                values.put("red_cards", stickerInfo.getRedCards());
                values.put("country", stickerInfo.getCountry());
                values.put("teams", stickerInfo.getTeams());
                values.put("seasons", stickerInfo.getSeasons());
                values.put("champions_league", stickerInfo.getChampionsLeague());
                values.put("cup_uefa", stickerInfo.getCupUefa());
                values.put("cups_cup", stickerInfo.getCupsCup());
                values.put("main_league", stickerInfo.getMainLeague());
                values.put("leagues", stickerInfo.getLeagues());
                values.put("cup0", stickerInfo.getCup0());
                values.put("cup1", stickerInfo.getCup1());
                values.put("location", stickerInfo.getLocation());
                values.put("capacity", stickerInfo.getCapacity());
                values.put("audio", stickerInfo.getAudio());
                values.put("prob_type", stickerInfo.getProbabilityType().getValue());
                database.insert("StickersInfo", null, values);
            }
        }
        //
        // delete unprocessed stickers from the database
        //
        for (StickerInfo sticker : storedStickersInfo) {
            database.delete("StickersInfo", "id = ?", new String[]{String.valueOf(sticker.getId())});
        }
    }

    /**
     * Returns all albums sorted by name, each with its sticker ids and three counts, which costs
     * four more queries per album.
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
                        album.setEmpty(cursor.getInt(12) == 1);
                        album.setFull(cursor.getInt(13) == 1);

                        // The sticker ids are looked up by the Albums row id (position 0), while
                        // the counts use the album's aid (position 2).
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
     * Number of the user's placed stickers with this album id.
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

    /**
     * Number of the user's unplaced stickers with this album id.
     */
    private int countNonPlacedStickersByAlbumId(long id) {
        Cursor cursor = null;
        int count = 0;
        try {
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
     * Counts the user's stickers in the album that are unplaced or held twice or more. Example:
     * unplaced with count 1 counts, placed with count 2 counts, placed with count 1 does not.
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

    /**
     * Looks an album up by its aid, not its row id, and reads only the first match. Read errors
     * are rethrown after the cursor is closed.
     */
    public Album getAlbumById(long albumId) {
        Album album = null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM Albums WHERE aid = ?", new String[] {String.valueOf(albumId)});
            if (cursor != null) {
                // Only the first row is read
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    album = new Album();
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
                    album.setEmpty(cursor.getInt(12) == 1);
                    album.setFull(cursor.getInt(13) == 1);
                    album.setBackgroundPictureURL(cursor.getString(14));
                    album.setBackgroundPicturePath(cursor.getString(15));

                    album.setStickers(getStickersInAlbum(cursor.getInt(0)));
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return album;
    }

    /**
     * Syncs Albums to the server's list and, for every album in it, its AlbumStickers rows.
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

            int index = currentAlbums.indexOf(albumFromWeb);
            if (index >= 0) {
                Album currentAlbum = currentAlbums.get(index);

                // Only update values if the version differs
                if (Math.abs(currentAlbum.getVersion() - albumFromWeb.getVersion()) > 0.000001)
                    db.update("Albums", values, "id = ?",
                            new String[]{String.valueOf(currentAlbums.get(index).getId())});

                updateStickersInAlbum(currentAlbums.get(index).getId(),
                        albumFromWeb.getStickers(), albumFromWeb.getAlbumID());

                // Matches are removed so the final loop deletes only albums the server no longer
                // lists.
                currentAlbums.remove(albumFromWeb);
            } else {
                long albumDbId = db.insert("Albums", null, values);

                updateStickersInAlbum(albumDbId, albumFromWeb.getStickers(), albumFromWeb.getAlbumID());
            }
        }

        for (Album albumToDelete : currentAlbums)
            db.delete("Albums", "id = ?", new String[]{String.valueOf(albumToDelete.getId())});
    }

    /**
     * Returns a map from sid to AlbumStickers row id for one Albums row; if a sid appears twice,
     * the row read last wins. Read errors are rethrown.
     */
    private Map<Long, Long> getStickersMapInAlbum(long albumDbId) {
        Map<Long, Long> mappings = new HashMap<Long, Long>();
        Cursor cursor = null;

        String query = "SELECT id, sid FROM AlbumStickers WHERE album_db_id=" + albumDbId;

        try {
            cursor = getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                cursor.moveToFirst();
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
     * Sticker ids linked to an Albums row id, in HashMap key order.
     */
    public ArrayList<Long> getStickersInAlbum(long albumDbId) {
        Map<Long, Long> mappings = getStickersMapInAlbum(albumDbId);

        return new ArrayList<Long>(mappings.keySet());
    }

    /**
     * Syncs the links of one album: a sid already linked is rewritten in place, a new sid is
     * inserted, and links to sids the list lacks are deleted.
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
     * Number of catalogue rows; read errors give 0.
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
     * Reads the catalogue row with this row id; the loop stops after the first row. Read errors
     * are rethrown.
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
     * Returns the row id of the first catalogue row with this sid, or -1 when none exists.
     * updateNewBag and updateFriendStickers use -1 to skip a sid.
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
        // The StickerInfoDbId of each card, one per NewBag row in table order
        ArrayList<Integer> stickerIds = new ArrayList<Integer>();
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
                        stickerIds.add(cursor.getInt(0));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // One query per bag entry, so two copies of one sticker give two cards, in NewBag order.
        for (int stickerDbId : stickerIds) {
            Sticker sticker = null;
            try {
                if (db == null)
                    db = getReadableDatabase();

                // SELECT * over the join lists the 44 StickersInfo columns first and then the
                // Stickers ones, so s.id is 44, s.sid 45, s.count 46 and s.placed 47.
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
                        // These come from the joined Stickers row; for a sid the user does not own
                        // the joined columns are NULL.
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

            if (sticker != null)
                stickers.add(sticker);
        }

        return stickers;
    }


    /**
     * Reads a catalogue row by row id and adds count and placed from the user's Stickers row for
     * its sid. Returns null when the row id is unknown; read errors are swallowed.
     */
    private Sticker getStickerForDbId(int id){
        final String query = "SELECT * FROM StickersInfo WHERE id = ? ";
        Sticker sticker = null;
        Cursor cursor = null;
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { String.valueOf(id)});
            if(cursor != null){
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

        if(sticker != null){
            final String query2 = "SELECT * FROM Stickers WHERE sid = ?";


            try{
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.rawQuery(query2, new String[] { String.valueOf(sticker.getStickerId())});
                if(cursor != null){
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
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
     * Replaces the whole NewBag table with the given stickers, one row per card in list order.
     * Sids with no StickersInfo row are logged and dropped. An empty list leaves the table empty.
     */
    public void updateNewBag(ArrayList<StickerInfo> stickers){
        ArrayList<StickerInfo> cards = new ArrayList<StickerInfo>();
        ArrayList<Integer> cardDbIds = new ArrayList<Integer>();
        for (StickerInfo sticker : stickers) {
            // Resolving the sid up front means the insert loop below only sees cards that have a
            // catalogue row.
            int stickerDbId = getStickerDbIdForStickerId(sticker.getStickerId());
            if (stickerDbId >= 0) {
                // A sid listed twice (two copies in one pack) gives two NewBag rows.
                cards.add(sticker);
                cardDbIds.add(stickerDbId);
            } else {
                Log.d(LOG_TAG, "Missing sticker sid: " + sticker.getStickerId());
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // The table is emptied before the inserts, so a call always replaces the previous bag.
        db.delete("NewBag", "1 = 1", new String[]{});
        for (int i = 0; i < cards.size(); i++){
            ContentValues values;
            values = new ContentValues();



            values.put("sid", cards.get(i).getStickerId());
            // newSticker holds 1 when the card's isNewPicture is true.
            values.put("newSticker", cards.get(i).isNewPicture() ? 1 : 0);
            values.put("sticker_info_db_id", cardDbIds.get(i));
            db.insert("NewBag", null, values);
        }
    }

    /**
     * Reads the stored catalogue row ids and resolves each one with getStickerForDbId; an id with
     * no catalogue row is skipped.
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
     * Replaces FriendStickers with the given stickers. The map is keyed by sid, so a sid listed
     * twice yields one row, and rows are inserted in HashMap order rather than list order. Sids
     * with no catalogue row are dropped.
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
     * Counts Stickers rows with this sid, not the count column; read errors give 0.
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
     * Exact e-mail match; returns null when no friend has it or the read fails.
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
     * Returns the friend with this row id, or null when none exists or the read fails.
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
     * Stickers the user can trade: placed ones held at least twice and unplaced ones with a count
     * above 0, ordered by album and sid, each then filled with catalogue details by one more
     * query.
     */
    public List<Sticker> getUserDuplicateAndNonPlacedStickers(){
        List<Sticker> stickers = new ArrayList<Sticker>();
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

        for (Sticker sticker : stickers){
            final String query2 = "SELECT * FROM StickersInfo WHERE sid = ?";
            try{
                SQLiteDatabase db = this.getReadableDatabase();
                cursor = db.rawQuery(query2, new String[] { String.valueOf(sticker.getStickerId())});
                if(cursor != null){
                    cursor.moveToFirst();
                    if(cursor.getCount() > 0){
                        // Catalogue columns 9, 10, 23 and 24 are skipped, so aid, type, left and
                        // top keep the values from the Stickers row.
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
     * Placed stickers held at least twice, ordered by album, with catalogue details added per
     * sticker.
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


    /**
     * True when the user has any unplaced sticker row.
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

    /**
     * Same check limited to one album id.
     */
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
     * Returns the number of unplaced sticker rows, not a flag.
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
     * Number of unplaced sticker rows in one album.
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
     * Counts rows that are unplaced or have count 2 or more. Example: rows (unplaced, 1), (placed,
     * 3) and (placed, 1) give 2.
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
     * Number of placed stickers held at least twice.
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
     * Tradeable stickers of one album, with the same filter as
     * getUserDuplicateAndNonPlacedStickers, ordered by sid and filled with catalogue details.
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
                do {
                    if (cursor.getCount() > 0) {
                        // Get Sticker Information
                        Sticker sticker = new Sticker();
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
                // The finally block still closes the cursor before the loop moves on; the failing
                // sticker keeps only its owned fields.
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
     * Placed duplicates ordered by count, largest first, with catalogue details.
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


    /**
     * Lists every catalogue sticker of the album in left order, owned or not, then adds count and
     * placed from Stickers. Unowned stickers keep Sticker's default count and placed values, and
     * the row id is never set.
     */
    public List<Sticker> getAllStickersByAlbumId(final long albumId){
        List<Sticker> stickers = new ArrayList<Sticker>();

        Cursor placedCursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String placedStickersQuery = "SELECT * FROM StickersInfo WHERE aid = ? ORDER BY left ASC";
            placedCursor = sqLiteDatabase.rawQuery(placedStickersQuery, new String[]{String.valueOf(albumId)});
            if (placedCursor != null) {
                placedCursor.moveToFirst();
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
     * Adds a newly owned sticker as one placed copy, taking left, top, album and type from the
     * catalogue. LOCAL_UPDATED makes getLocalStickers report it.
     */
    public void insertSticker(String stickerId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        StickerInfo stickerInfo = getStickerByStickerId(Long.parseLong(stickerId));
        ContentValues values = new ContentValues();
        // The sid is passed as a string; the INTEGER column's affinity stores it as a number when
        // it reads as one.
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
     * Marks the listed sids as placed and LOCAL_UPDATED so they are reported to the server. A sid
     * without a Stickers row changes nothing.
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
     * True when the first Stickers row for the sid has placed = 1; false when the sticker is not
     * owned.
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

    /**
     * One PRIMARY, FIRST_CLASS image request for the user's picture and its local file name.
     */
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

    /**
     * One PRIMARY, FIRST_CLASS image request per friend, from the image URL and its local file
     * name.
     */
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

    /**
     * Two requests per stored request, one for the sender's image and one for the receiver's.
     */
    public List<ImageRequest> getFriendsRequestImages(){
        List<ImageRequest> imagesRequest = new ArrayList<ImageRequest>();

        Cursor cursor = null;
        try{
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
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

    /**
     * One crop request per catalogue image. Crop columns are TEXT and read as ints; owned placed
     * stickers come first and get FIRST_CLASS, the rest SECOND_CLASS. The catalogue version goes
     * with each request.
     */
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

    /**
     * Same count as countStickersInfoRows, but read errors are not swallowed here.
     */
    public int countStickers(){
        int count = 0;

        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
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
     * Three SECONDARY requests per album: stadium, emblem and background picture.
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

    /**
     * One PRIMARY image request per search result.
     */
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
     * Clears the account's data on logout and returns 1. The catalogue tables (StickersInfo,
     * Albums, AlbumStickers), LWAsset, Wallet and PlayerRankings are left as they are.
     */
    public int logoutUser() {
        int result = 0;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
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

    /**
     * NFC offers not flagged as processing, each with the user's and the friend's sticker lists.
     */
    public ArrayList<NfcOffer> getLocalNfcOffers() {
        ArrayList<NfcOffer> localOffers = new ArrayList<NfcOffer>();

        Cursor cursor = null;
        try{
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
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
                        nfcOffer.setUserStickers(getUserStickersInNfcOffers(cursor.getInt(0)));
                        nfcOffer.setFriendStickers(getFriendStickersInNfcOffers(cursor.getInt(0)));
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


    /*
        NFC OFFERS
     */
    public ArrayList<Sticker> getFriendStickersInNfcOffers(int offer_id){
        // The friend's side of an NFC offer is stored under the RECEIVED_OFFER value, the user's
        // under MY_OFFER.
        Map<Sticker, Long> stickers = getStickersInNfcOffers(offer_id, OfferSide.RECEIVED_OFFER.getValue());
        return new ArrayList<>(stickers.keySet());
    }
    public ArrayList<Sticker> getUserStickersInNfcOffers(int offer_id){
        Map<Sticker,Long> stickers = getStickersInNfcOffers(offer_id, OfferSide.MY_OFFER.getValue());
        return new ArrayList<>(stickers.keySet());
    }
    /**
     * Reads one side of an NFC offer into a map from Sticker to NFCOfferStickers row id, then
     * fills catalogue details. Unlike getStickersInOffers, the count stays the one stored with the
     * offer.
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
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        Sticker nfc_sticker = new Sticker();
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

        for (Sticker localSticker : stickers.keySet()){
            try {
                SQLiteDatabase dbc = this.getReadableDatabase();
                String stickerInfoQuery = "SELECT si.name, si.birth, si.description, si.aid, " +
                        "si.picture_url_path, si.number, si.appearances, si.goals, si.yellow_cards, " +
                        "si.red_cards, si.country, si.teams, si.seasons, si.champions_league, " +
                        "si.cup_uefa, si.cups_cup, si.main_league, si.leagues, " +
                        "si.cup0, si.cup1, " +
                        "si.location, si.capacity, " +
                        "si.prob_type " +
                        "FROM StickersInfo si WHERE sid = ?";

                cc = dbc.rawQuery(stickerInfoQuery, new String[] { String.valueOf(localSticker.getStickerId()) });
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
    /**
     * offer_id is the NFCOffers row id.
     */
    public void deleteNfcOffer(int offer_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("NFCOffers", "id = ?", new String[]{String.valueOf(offer_id)});
    }
    public void deleteNfcOfferByExchangeId(String exchange_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // LIKE treats % and _ in the id as wildcards and matches ASCII letters without regard to
        // case.
        db.delete("NFCOffers", "nfc_offer_id like ?", new String[]{String.valueOf(exchange_id)});
    }
    /**
     * Inserts the NFC offer and, when that succeeds, its user and friend sticker lists under the
     * new row id. Returns whether the insert succeeded.
     */
    public boolean insertNfcOffer(NfcOffer nfcOffer, User user) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("nfc_offer_id", nfcOffer.getOfferId());
        values.put("friend_mail", nfcOffer.getFriendEmail());
        values.put("initiator_mail", nfcOffer.getInitiatorEmail());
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
    /**
     * Syncs one side of an NFC offer: a sticker found among the stored keys is updated in place,
     * others are inserted, and stored rows left over are deleted.
     */
    private void updateStickersInNfcOffers(long offer_id,int nfc_offer_side,List<Sticker> stickers){

        SQLiteDatabase db = this.getWritableDatabase();
        Map<Sticker,Long> oldStickers = getStickersInNfcOffers(offer_id,nfc_offer_side);

        for(Sticker nfc_sticker : stickers){
            ContentValues values = new ContentValues();
            values.put("nfc_offer_db_id", offer_id);
            values.put("nfc_offer_side", nfc_offer_side);
            values.put("sid", nfc_sticker.getStickerId());
            values.put("count", nfc_sticker.getCount());

            if(oldStickers.containsKey(nfc_sticker)){
                db.update("NFCOfferStickers",values,"id = ?",
                        new String[] {String.valueOf(oldStickers.get(nfc_sticker))});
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

    /**
     * A blank user e-mail or a null initiator gives UNKNOWN. Otherwise the user as initiator
     * (compared without regard to case) gives MY_OFFER, and any other initiator gives
     * RECEIVED_OFFER.
     */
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

    /**
     * While set to 1 the NFC offer is left out of getLocalNfcOffers.
     */
    public void setNfcOfferProcessing(int offer_id, boolean processing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("nfc_offer_processing", processing ? 1 : 0);
        db.update("NFCOffers", values, "id = ?", new String[]{String.valueOf(offer_id)});
    }

    /*
        ASSETS
     */
    public void updateAssets(ArrayList<LWAsset> lw_assets) {
        // Syncs LWAsset to the given list, matching with LWAsset.equals. Updates and deletes go by
        // asset_id rather than row id, so every row with that asset_id is affected.
        SQLiteDatabase db = this.getWritableDatabase();

        ArrayList<LWAsset> old_assets = getAssets();

        for(LWAsset asset : lw_assets) {
            ContentValues values = new ContentValues();

            values.put("asset_id", asset.getAssetId());
            values.put("image_url", asset.getImageUrl());
            // Local file name: EncryptingHelper.md5 of the URL and asset id, plus .jpg.
            values.put("image_path", EncryptingHelper.md5(asset.getImageUrl(), asset.getAssetId()) + ".jpg");
            values.put("credits", asset.getCredits());
            values.put("newStickers", asset.getNewStickers());
            values.put("mult4Stck", asset.getMult4Stck());
            values.put("mult4Crdt", asset.getMult4Crdt());
            values.put("ft", asset.getFt());
            values.put("prob", asset.getProb());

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

    /**
     * Every matching row is read in turn, so when several share the asset id the last one is
     * returned; null when there is none.
     */
    public LWAsset getAssetById(int asset_id){
        Cursor c = null;
        LWAsset lw_asset = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT * FROM LWAsset WHERE asset_id = ?";
            c = db.rawQuery(selectQuery, new String[] {String.valueOf(asset_id)});
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        lw_asset = new LWAsset();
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
    /**
     * All assets ordered by asset_id; the row id is not kept.
     */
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
    /**
     * Keyed by asset_id; a later row with the same asset_id replaces an earlier one.
     */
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
                        // Each asset image request is marked as not cataloged.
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

    /**
     * Returns the StickerWall row id for a sid, or -1; createOrUprateStickerWall uses -1 to choose
     * insert over update.
     */
    public int checkStickerWallById(int sid) {
        Cursor c = null;
        int sw_id = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT id FROM StickerWall WHERE sid = ?";
            c = db.rawQuery(selectQuery, new String[] {String.valueOf(sid)});
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0) {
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
     * Loads every wall with its rows and each row's cells, with nested queries per wall and row.
     * Read errors are swallowed, so a failure stops the loop and earlier walls are still returned.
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
    /**
     * Same as getAllStickerWalls, limited to walls stored with synced = 0.
     */
    public ArrayList<StickerWall> getAllUnsyncedStickerWalls() {
        Cursor c = null;
        ArrayList<StickerWall> stickers_walls = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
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


    /**
     * id is the wall's sid; returns null when no wall has it or the read fails.
     */
    public StickerWall getStickerWallById(int id) {
        Cursor c = null;
        StickerWall stickerWall = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(
                    "SELECT * FROM StickerWall WHERE sid = ?",
                    new String[]{String.valueOf(id)});
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    stickerWall = new StickerWall();
                    stickerWall.setSid(c.getInt(1));
                    stickerWall.setNumOfRows(c.getInt(2));
                    stickerWall.setVer(c.getInt(3));
                    stickerWall.setClaimed(c.getInt(4) == 1);
                    stickerWall.setName(c.getString(5));
                    stickerWall.setSort(c.getInt(6));
                    stickerWall.setCount4Cripto(c.getInt(7));
                    stickerWall.setSynced(c.getInt(8) == 1);
                }

            }

            if (stickerWall != null) {
                stickerWall.setRows(getWallRows(stickerWall.getSid()));
                for (WallRow row : stickerWall.getRows()) {
                    row.setCells(getWallRowCells(stickerWall.getSid(),
                            row.getRowId()));
                }
            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return stickerWall;
    }

    /**
     * Returns the StickerWallRow row id for the wall sid and rowId, or -1.
     */
    public int checkStickerWallRowById(int id, int rowId) {
        Cursor c = null;
        String q = "SELECT id FROM StickerWallRow WHERE sid = " + id
                + " AND rowId =" + rowId;
        int sid = -1;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    sid = c.getInt(0);
                }

            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return sid;
    }

    /**
     * Rows of one wall, each holding only its rowId and element count.
     */
    public ArrayList<WallRow> getWallRows(int sid) {
        ArrayList<WallRow> rows = new ArrayList<WallRow>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM StickerWallRow WHERE sid = ?",
                    new String[]{String.valueOf(sid)});

            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        WallRow row = new WallRow();
                        row.setRowId(c.getInt(2));
                        row.setNumOfElements(c.getInt(3));
                        rows.add(row);
                    }
                } while (c.moveToNext());

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rows;
    }

    /**
     * Looks a cell up by wall sid and cId only, so a cId identifies a cell within the whole wall
     * regardless of its row. Returns the row id or -1.
     */
    public int checkStickerWallRowCellById(int id, int cId) {
        Cursor c = null;
        String q = "SELECT id FROM StickerWallRowCell WHERE sid = " + id
                + " AND cId =" + cId;
        int rid = -1;
        try {
            SQLiteDatabase db = getReadableDatabase();
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    rid = c.getInt(0);
                }

            }

        } catch (Exception e1) {
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rid;
    }

    /**
     * Cells of one row of a wall, read from positions 3 to 9.
     */
    public ArrayList<RowCell> getWallRowCells(int sid, int rowId) {
        ArrayList<RowCell> rowCells = new ArrayList<RowCell>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        String q = "SELECT * FROM StickerWallRowCell WHERE sid = " + sid
                + " AND rowId = " + rowId;
        try {
            c = db.rawQuery(q, null);

            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        RowCell rowCell = new RowCell();
                        rowCell.setcId(c.getInt(3));
                        rowCell.setW(c.getInt(4));
                        rowCell.setO(c.getInt(5));
                        rowCell.setP(c.getInt(6));
                        rowCell.setB(c.getInt(7));
                        rowCell.setT(c.getInt(8));
                        rowCell.setTxt(c.getString(9));
                        rowCells.add(rowCell);
                    }
                } while (c.moveToNext());

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return rowCells;
    }

    /**
     * Inserts or updates the wall by sid, then does the same for each row and cell. Stored rows
     * and cells that are not in the passed wall stay in the tables.
     */
    public void createOrUprateStickerWall(StickerWall stickerWall) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sid", stickerWall.getSid());
        values.put("numOfRows", stickerWall.getNumOfRows());
        values.put("sort", stickerWall.getSort());
        values.put("ver", stickerWall.getVer());
        values.put("name", stickerWall.getName());
        // Boolean values are bound as 1 or 0, which is what the readers compare with 1.
        values.put("claimed", stickerWall.isClaimed());
        values.put("count4Cripto", stickerWall.getCount4Cripto());
        values.put("synced", stickerWall.isSynced());
        long result = checkStickerWallById(stickerWall.getSid());

        if (result == -1) {
            db.insert("StickerWall", null, values);
        } else {
            db.update("StickerWall", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }

        for (WallRow row : stickerWall.getRows()) {
            createOrUprateStickerWallRow(stickerWall.getSid(), row);
            for (RowCell cell : row.getCells()) {
                createOrUprateStickerWallRowCell(stickerWall.getSid(),
                        row.getRowId(), cell);
            }

        }

    }

    /**
     * Inserts or updates one row, chosen by whether a row with this sid and rowId exists.
     */
    public void createOrUprateStickerWallRow(int sid, WallRow row) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("rowId", row.getRowId());
        values.put("numOfElements", row.getNumOfElements());
        long result = checkStickerWallRowById(sid, row.getRowId());

        if (result == -1) {
            db.insert("StickerWallRow", null, values);
        } else {
            db.update("StickerWallRow", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }
    }

    /**
     * Inserts or updates one cell, chosen by the sid and cId lookup.
     */
    public void createOrUprateStickerWallRowCell(int sid, int rowId,
                                                 RowCell cell) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", sid);
        values.put("rowId", rowId);
        values.put("cId", cell.getcId());
        values.put("w", cell.getW());
        values.put("o", cell.getO());
        values.put("p", cell.getP());
        values.put("b", cell.getB());
        values.put("t", cell.getT());
        values.put("txt", cell.getTxt());
        long result = checkStickerWallRowCellById(sid, cell.getcId());

        if (result == -1) {
            db.insert("StickerWallRowCell", null, values);
        } else {
            db.update("StickerWallRowCell", values, "id = ?",
                    new String[]{String.valueOf(result)});
        }
    }

    /**
     * Syncs the contact invitations, matching with Invitation.equals and updating by fbId.
     * confirmed is not written, so new rows get 0 and stay out of getFBInvitations(false) until
     * updateInvitationsFromServer confirms them.
     */
    public void updateFBInvitations(ArrayList<Invitation> invitations) {
        SQLiteDatabase db = getWritableDatabase();

        // Only contact rows are loaded, so invitations with isFBContact = 0 are never matched or
        // deleted here.
        ArrayList<Invitation> localInvitations = getFBInvitations(true);

        for (Invitation invitation : invitations) {
            ContentValues invitationValues = new ContentValues();
            invitationValues.put("username",
                    invitation.getUsername() == null ? "" : invitation
                            .getUsername());
            invitationValues.put("fbId", invitation.getFbId());
            invitationValues.put("image_path",
                    EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
            invitationValues.put("isFBContact",
                    invitation.isFBContact() ? 1 : 0);
            // image_url is stored after getSecureUrl; image_path is the EncryptingHelper.md5 of
            // the original URL.
            invitationValues.put("image_url", getSecureUrl((invitation.getImageUrl())));

            int index = localInvitations.indexOf(invitation);
            if (index >= 0) {
                db.update(
                        "Invitations",
                        invitationValues,
                        "fbId = ?",
                        new String[]{String.valueOf(localInvitations
                                .get(index).getFbId())});

                localInvitations.remove(invitation);

            } else {
                db.insert("Invitations", null, invitationValues);
            }

        }

        for (Invitation invitationToDelete : localInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(invitationToDelete
                            .getInvitationId())});
        }

    }

    /**
     * Contact invitations, optionally only the confirmed ones. Positions 1, 2, 3 and 5 go to the
     * constructor in that order, and row id, image path and e-mail are set afterwards.
     */
    public ArrayList<Invitation> getFBInvitations(boolean includeNonConfirmed) {

        ArrayList<Invitation> invitations = new ArrayList<Invitation>();

        String query = null;
        if (includeNonConfirmed) {
            query = "SELECT * FROM Invitations WHERE isFBContact=1";
        } else {
            query = "SELECT * FROM Invitations WHERE isFBContact=1 AND confirmed=1";
        }

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        Invitation invitation = new Invitation(c.getString(1),
                                c.getString(2), c.getInt(3) == 1,
                                c.getString(5));
                        invitation.setInvitationId(c.getInt(0));
                        invitation.setImagePath(c.getString(4));
                        invitation.setEmail(c.getString(6));
                        invitations.add(invitation);
                    }

                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return invitations;
    }

    /**
     * Invitations with isFBContact = 0, mapped the same way as in getFBInvitations.
     */
    public ArrayList<Invitation> getSuggestedInvitations() {
        ArrayList<Invitation> invitations = new ArrayList<Invitation>();

        String query = "SELECT * FROM Invitations WHERE isFBContact=0";

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(query, null);
            if (c != null) {
                c.moveToFirst();
                do {
                    if (c.getCount() > 0) {
                        Invitation invitation = new Invitation(c.getString(1),
                                c.getString(2), c.getInt(3) == 1,
                                c.getString(5));
                        invitation.setInvitationId(c.getInt(0));
                        invitation.setImagePath(c.getString(4));
                        invitation.setEmail(c.getString(6));
                        invitations.add(invitation);
                    }

                } while (c.moveToNext());
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return invitations;
    }

    /**
     * Syncs invitations in two passes: first the contact ones, matched by equals, updated by fbId
     * and marked confirmed; then the others, updated by e-mail. Each pass deletes the stored rows
     * of its own kind that the list lacks.
     */
    public void updateInvitationsFromServer(ArrayList<Invitation> invitations) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<Invitation> existedInvitations = getFBInvitations(true);
        for (Invitation invitation : invitations) {

            if (invitation.isFBContact()) {
                ContentValues invitationValues = new ContentValues();
                invitationValues.put("email", invitation.getEmail());
                invitationValues.put("image_path",
                        EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
                invitationValues.put("image_url",
                        getSecureUrl(invitation.getImageUrl()));
                invitationValues.put("isFBContact",
                        invitation.isFBContact() ? 1 : 0);
                invitationValues.put("confirmed", 1);

                int index = existedInvitations.indexOf(invitation);
                if (index >= 0) {
                    db.update("Invitations", invitationValues,
                            "fbId = ?",
                            new String[]{String
                                    .valueOf(existedInvitations.get(index)
                                            .getFbId())});

                    existedInvitations.remove(invitation);

                } else {
                    // Username and fbId are written only on insert; an update keeps the stored
                    // ones.
                    invitationValues.put("username", invitation
                            .getUsername() == null ? "" : invitation.getUsername());
                    invitationValues.put("fbId", invitation.getFbId());
                    db.insert("Invitations", null, invitationValues);
                }
            }

        }

        for (Invitation notValid : existedInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(notValid.getInvitationId())});
        }

        // Reloaded after the first pass so the second pass matches only non-contact rows.
        existedInvitations = getSuggestedInvitations();

        for (Invitation invitation : invitations) {

            if (!invitation.isFBContact()) {
                ContentValues invitationValues = new ContentValues();
                invitationValues.put("username", invitation
                        .getUsername() == null ? "" : invitation.getUsername());
                invitationValues.put("fbId", invitation.getFbId());
                invitationValues.put("image_path",
                        EncryptingHelper.md5(invitation.getImageUrl()) + ".jpg");
                invitationValues.put("isFBContact",
                        invitation.isFBContact() ? 1 : 0);
                invitationValues.put("image_url",
                        getSecureUrl(invitation.getImageUrl()));
                invitationValues.put("email", invitation.getEmail());

                int index = existedInvitations.indexOf(invitation);
                if (index >= 0) {

                    db.update("Invitations", invitationValues,
                            "email = ?", new String[]{String
                                    .valueOf(existedInvitations.get(index)
                                            .getEmail())});

                    existedInvitations.remove(invitation);

                } else {
                    db.insert("Invitations", null, invitationValues);
                }

            }
        }

        for (Invitation notValid : existedInvitations) {
            db.delete("Invitations", "id = ?",
                    new String[]{String.valueOf(notValid.getInvitationId())});
        }

    }

    /**
     * Deletes every invitation whose e-mail is in the list.
     */
    public void deleteInvitationsByEmails(ArrayList<String> emails) {
        SQLiteDatabase db = getWritableDatabase();
        for (String email : emails) {
            db.delete("Invitations", "email = ?",
                    new String[]{email});
        }
    }

    /**
     * Counts suggestions plus confirmed contact invitations, so unconfirmed contact rows are not
     * counted.
     */
    public int countInvitations() {
        SQLiteDatabase db = getReadableDatabase();
        int count = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(id) FROM Invitations WHERE "
                    + "(isFBContact=0 OR (isFBContact=1 AND confirmed=1))", null);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    count = c.getInt(0);
                }

            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return count;
    }

    // Inserts an "s" after the first four characters of a URL not starting with "https"
    private String getSecureUrl(String url) {
        String newUrl = "";
        if (!url.startsWith("https") && url.length() > 5) {
            newUrl = url.substring(0, 4) + "s" + url.substring(4);
        } else {
            newUrl = url;
        }
        return newUrl;

    }

    /**
     * Syncs CoachInfo with the given coaches, matching with BGCoachItem.equals and updating by
     * sid. Picture path and name are copied from the catalogue entry of the coach's sid.
     */
    public void updateCoachList(ArrayList<BGCoachItem> coachItems,
                                @Nullable String coachId) {
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<BGCoachItem> items = getCoachList();
        for (BGCoachItem item : coachItems) {
            StickerInfo sticker = getStickerByStickerId(item.getStickerId());
            // A coach whose sid has no catalogue entry is neither written nor removed from items,
            // so with a null coachId its stored row is deleted below.
            if (sticker != null) {
                ContentValues values = new ContentValues();
                values.put("sid", item.getStickerId());
                values.put("aid", item.getAlbumId());
                values.put("need_to_burn", item.getNeedToBurn());
                values.put("number_of_burned", item.getNumberOfBurned());
                // number_of_available is the size of the item's available sticker list.
                values.put("number_of_available", item
                        .getAvailableStickers().size());
                values.put("version", item.getVersion());
                values.put("picture_path", sticker.getPicturePath());
                values.put("name", sticker.getName());
                values.put("readyForBurn", item.isReadyForBurn() ? 1 : 0);

                int index = items.indexOf(item);
                if (index >= 0) {

                    db.update("CoachInfo", values, "sid = ?",
                            new String[]{String.valueOf(items.get(index)
                                    .getStickerId())});

                    items.remove(item);

                } else {
                    db.insert("CoachInfo", null, values);
                }
            }

        }
        // A null coachId means the list is complete and leftovers are deleted; otherwise stored
        // coaches not in the list are kept.
        if (coachId == null) {
            for (BGCoachItem notValid : items) {
                db.delete("CoachInfo", "id = ?",
                        new String[]{String.valueOf(notValid.getCoachId())});
            }
        }

    }

    /**
     * For each given coach already stored, syncs its burned and available stickers under the
     * stored CoachInfo row id. Coaches not stored are skipped.
     */
    public void updateBurnedAndAvailableStickers(
            ArrayList<BGCoachItem> coachItems) {
        getWritableDatabase();
        ArrayList<BGCoachItem> items = getCoachList();
        for (BGCoachItem item : coachItems) {
            int index = items.indexOf(item);
            if (index >= 0) {

                long coachId = items.get(index).getCoachId();
                updateBurnedStickersForCoach(coachId, item.getBurnedStickers());
                updateAvailableStickersForCoach(coachId,
                        item.getAvailableStickers());

            }

        }

    }

    /** Get list of coaches
     *
     * @return List of coaches
     */
    public ArrayList<BGCoachItem> getCoachList() {
        // Maps every CoachInfo row; readyForBurn is true for any non-zero value.
        Cursor cursor = null;
        ArrayList<BGCoachItem> coachInfos = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM CoachInfo", null);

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

    /** Get list of burned stickers by coach id
     *
     * @param coachId Coach id
     * @return List of burned stickers
     */
    public ArrayList<Sticker> getBurnedStickersForCoach(long coachId) {
        ArrayList<Sticker> stickerList = new ArrayList<>();
        // The BURNED code selects the BurnStickers rows of this type.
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
        // Keys are matched with Sticker equals and hashCode; each row stores only the coach row
        // id, the type code and the sid.
        Map<Sticker, Long> dbStickers = getStickersForCoach(coachId, type);
        ContentValues values;
        SQLiteDatabase db = this.getWritableDatabase();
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
        for (Sticker k: keys) {

            // Delete id from db
            String where = "id = ?";
            String[] whereArgs = {String.valueOf(dbStickers.get(k))};
            db.delete("BurnStickers", where, whereArgs);
        }
    }

    // Get stickers of the given type from db for coach with coachId
    private Map<Sticker, Long> getStickersForCoach(long coachId, int type) {
        // Reads the sids of one coach and type into a map from Sticker to BurnStickers row id,
        // then fills catalogue details. The count comes from the user's Stickers row through the
        // LEFT JOIN.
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
        // Returns null when the sid has no catalogue entry or no CoachInfo row. When several
        // CoachInfo rows share the sid the last one read is used. The catalogue entry and both
        // sticker lists are attached.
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

            return coachItem;
        }

        return null;
    }

    /** Get coaches with fewer than 15 burned stickers, with their burned stickers
     *
     * @return List of coaches (number of burned stickers < 15)
     */
    public ArrayList<BGCoachItem> getNonBurnedCoachListForFriendStickers() {
        // Coaches with fewer than 15 burned stickers, each with its burned stickers loaded by
        // nested queries while the outer cursor is still open.
        Cursor cursor = null;
        ArrayList<BGCoachItem> coachInfos = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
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
        // Stores a completed purchase with is_confirmed left at 0, so it shows in
        // getAllActivePurchases. A repeated order id breaks the UNIQUE constraint, insert returns
        // -1 and the method returns false.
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
            id = db.insert("Wallet", null, values);
        } catch (Exception e) {
            Log.d(LOG_TAG, "insertPurchase exception " + e);
        }

        isPurchaseInserted = id != -1;
        return isPurchaseInserted;
    }

    /** Get not consumed products from Wallet
     *
     * @return List of unconfirmed products
     */
    public List<Purchase> getAllActivePurchases() {
        // Rebuilds each unconfirmed purchase from its stored JSON (position 6) and signature
        // (position 7). A JSON parse failure is caught and ends the read, returning the purchases
        // built so far.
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
        // Returns the purchase rebuilt from the last row with this order id, or null when none
        // exists or the JSON cannot be parsed.
        Purchase purchase = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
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
            return purchase;

        } catch (Exception exp) {
            // Ignore and return what was read so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return purchase;
    }

    /** Delete purchase with given @orderId
     *
     * @param orderId Purchase's order id
     */
    public void deletePurchaseByOrderId(String orderId) {
        // Removes the purchase with this order id; at most one row, because order_id is UNIQUE.
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "order_id = ?";
        String[] whereArgs = {orderId};
        db.delete("Wallet", where, whereArgs);
    }

    /** Delete all confirmed products from Wallet
     *
     */
    public void deleteConfirmedPurchases() {
        // Removes every purchase marked confirmed.
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "is_confirmed = 1";
        db.delete("Wallet", where, null);
    }

    /** Delete purchase with given @purchaseToken
     *
     * @param purchaseToken Purchase token
     */
    public void deletePurchaseByToken(String purchaseToken) {
        // Removes purchases with this purchase token.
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
        // The strings "1" and "0" are stored as integers by the INTEGER column's affinity, so
        // queries on is_confirmed = 1 and = 0 find them.
        values.put("is_confirmed", isConfirmed ? "1" : "0");

        try {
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
        // Confirmed purchases rebuilt from JSON and signature, dropping a purchase equal to one
        // already added.
        List<Purchase> purchases = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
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
        // Syncs PlayerRankings to the fetched list, matching with PlayerRank.equals, updating
        // matches by row id, inserting new players and deleting players the list lacks.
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
            // Enums are stored as their integer values and turned back into enums with fromInteger
            // in getPlayerRankings.
            values.put("rank_type", player.getRankType().getValue());
            values.put("ranking", player.getContactRanking().getValue());
            values.put("position", player.getPosition());

            int i = playersInDb.indexOf(player);
            if (i >= 0) {
                // Update it
                String where = "id = ?";
                String[] whereArgs = {String.valueOf(playersInDb.get(i).getId())};
                db.update("PlayerRankings", values, where, whereArgs);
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
        // Maps every PlayerRankings row, converting rank_type and ranking back into enums.
        Cursor cursor = null;
        ArrayList<PlayerRank> playerRankings = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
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
