package uk.co.zenvovik.premierleague.persistance;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import uk.co.zenvovik.premierleague.model.User;

/**
 * Owns the single SQLite helper for "StickersDB". onCreate builds the full schema for
 * DATABASE_VERSION, and onUpgrade replays one step per version, so both paths must end with the
 * same tables and columns.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static DatabaseManager instance;
    /**
     * Every increment needs a matching case in onUpgrade. At 11, the steps are cases 1 through 10,
     * and the new step for 12 would be case 11.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "StickersDB";
    private static String LOG_TAG = DatabaseManager.class.getName();

 private DatabaseManager(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

   /**
    * Synchronized so two threads calling at once cannot build two helpers on the same file. Only
    * the first caller's Context is used; later arguments are ignored.
    */
   public static synchronized DatabaseManager getInstance(Context c) {
    if (instance == null) {
      instance = new DatabaseManager(c);
    }
    return instance;
  }

 @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE UserInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL, email TEXT NOT NULL, password TEXT NOT NULL, token TEXT NOT NULL, credits_silver INTEGER NOT NULL, credits_gold INTEGER NOT NULL, image TEXT NOT NULL, image_path TEXT NOT NULL, time_left INTEGER NOT NULL, every_n_min INTEGER NOT NULL, next_bag TEXT NOT NULL, version INTEGER NOT NULL, stickers_version INTEGER NOT NULL, offers_version INTEGER NOT NULL, friends_version INTEGER NOT NULL, friend_requests_version INTEGER NOT NULL, notifications_version INTEGER NOT NULL, main_version INTEGER NOT NULL, pushy_token TEXT)");
    db.execSQL("CREATE TABLE Stickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL, count INTEGER NOT NULL, placed INTEGER NOT NULL, left INTEGER NOT NULL, top INTEGER NOT NULL, aid INTEGER NOT NULL, type TEXT NOT NULL,local_status TEXT NOT NULL,sticker_is_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE UserOffers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_id TEXT NOT NULL,sender_mail TEXT NOT NULL,receiver_mail TEXT NOT NULL,status TEXT NOT NULL,time_stamp TEXT,offer_side INTEGER NOT NULL,local_status TEXT NOT NULL,offer_viewed INTEGER DEFAULT(0),offer_is_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE OffersStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,offer_db_id INTEGER NOT NULL,offer_side INTEGER NOT NULL,sid INTEGER NOT NULL, count INTEGER NOT NULL,FOREIGN KEY(offer_db_id) REFERENCES UserOffers(id))");
    db.execSQL("CREATE TABLE UserFriends (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,email TEXT NOT NULL,image TEXT NOT NULL,image_path TEXT NOT NULL,image_full TEXT,points INTEGER DEFAULT(0),i_need INTEGER NOT NULL DEFAULT(0),friend_need INTEGER NOT NULL DEFAULT(0),activity_level INTEGER NOT NULL DEFAULT(0),status INTEGER DEFAULT(0),entry_created BIGINT)");
    db.execSQL("CREATE TABLE UserFriendRequests (id INTEGER PRIMARY KEY AUTOINCREMENT,requestID INTEGER NOT NULL, sender_username TEXT NOT NULL,sender_email TEXT NOT NULL,sender_image TEXT NOT NULL,sender_image_path TEXT NOT NULL,sender_image_full TEXT,receiver_username TEXT NOT NULL,receiver_email TEXT NOT NULL,receiver_image TEXT NOT NULL,receiver_image_path TEXT NOT NULL,receiver_image_full TEXT,request_side INTEGER NOT NULL,local_request_action TEXT NOT NULL,local_status TEXT NOT NULL,request_is_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE UserNotifications (id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,notification_id TEXT NOT NULL)");
    db.execSQL("CREATE TABLE StickersInfo (id INTEGER PRIMARY KEY AUTOINCREMENT,version REAL NOT NULL,sid INTEGER NOT NULL,name TEXT NOT NULL,birth INTEGER NOT NULL,description TEXT NOT NULL,picture TEXT NOT NULL,picture_full TEXT NOT NULL,picture_low_res TEXT NOT NULL,aid INTEGER NOT NULL,type TEXT NOT NULL,picture_url TEXT NOT NULL,picture_url_path TEXT NOT NULL,picture_crop_x TEXT NOT NULL,picture_crop_y TEXT NOT NULL,picture_crop_width TEXT NOT NULL,picture_crop_height TEXT NOT NULL,picture_credits TEXT NOT NULL,picture_credits_loc TEXT NOT NULL,picture_full_height TEXT NOT NULL,picture_full_width TEXT NOT NULL,picture_background TEXT NOT NULL,idi_in_album TEXT NOT NULL,left INTEGER NOT NULL,top INTEGER NOT NULL,number INTEGER NOT NULL,appearances INTEGER NOT NULL,goals INTEGER NOT NULL,yellow_cards INTEGER NOT NULL,red_cards INTEGER NOT NULL,country TEXT NOT NULL,teams INTEGER NOT NULL,seasons INTEGER NOT NULL,champions_league INTEGER NOT NULL,cup_uefa INTEGER NOT NULL,cups_cup INTEGER NOT NULL,main_league INTEGER NOT NULL,leagues INTEGER NOT NULL,cup0 INTEGER NOT NULL,cup1 INTEGER NOT NULL,location TEXT NOT NULL,capacity INTEGER NOT NULL,audio TEXT NOT NULL,prob_type INTEGER NOT NULL DEFAULT(0) )");
    db.execSQL("CREATE TABLE Albums (id INTEGER PRIMARY KEY AUTOINCREMENT, version REAL NOT NULL,aid INTEGER NOT NULL,name TEXT NOT NULL,picture TEXT NOT NULL,picture_low_res TEXT NOT NULL,picture_full TEXT NOT NULL,stadium_url TEXT NOT NULL,stadium_url_path TEXT NOT NULL,amblem_url TEXT NOT NULL,amblem_url_path TEXT NOT NULL,sorting INTEGER NOT NULL,empty INTEGER NOT NULL,full INTEGER NOT NULL,background_picture_url TEXT NOT NULL,background_picture_path TEXT NOT NULL )");
    db.execSQL("CREATE TABLE AlbumStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,aid INTEGER NOT NULL,album_db_id INTEGER_NOT NULL,FOREIGN KEY(album_db_id) REFERENCES Albums(id))");
    db.execSQL("CREATE TABLE NewBag (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,sticker_info_db_id INTEGER NOT NULL,newSticker INTEGER NOT NULL, FOREIGN KEY(sticker_info_db_id) REFERENCES StickersInfo(id))");
    db.execSQL("CREATE TABLE FriendStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,sid INTEGER NOT NULL,sticker_info_db_id INTEGER NOT NULL, FOREIGN KEY(sticker_info_db_id) REFERENCES StickersInfo(id))");
    db.execSQL("CREATE TABLE FriendSearchResult (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,email TEXT NOT NULL,image TEXT NOT NULL,image_path TEXT NOT NULL,image_full TEXT)");
    db.execSQL("CREATE TABLE NFCOffers (id INTEGER PRIMARY KEY AUTOINCREMENT,nfc_offer_id TEXT NOT NULL,friend_mail TEXT NOT NULL,initiator_mail TEXT NOT NULL,nfc_offer_side INTEGER NOT NULL,nfc_offer_processing INTEGER DEFAULT(0))");
    db.execSQL("CREATE TABLE NFCOfferStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,nfc_offer_db_id INTEGER NOT NULL,nfc_offer_side INTEGER NOT NULL,sid INTEGER NOT NULL, count INTEGER NOT NULL,FOREIGN KEY(nfc_offer_db_id) REFERENCES NFCOffers(id))");
    db.execSQL("CREATE TABLE LWAsset (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER NOT NULL,image_url TEXT NOT NULL,image_path TEXT NOT NULL,credits INTEGER,newStickers INTEGER,mult4Stck INTEGER,mult4Crdt INTEGER,ft TEXT,prob INTEGER)");
    db.execSQL("CREATE TABLE Invitations (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL, fbId TEXT, isFBContact INTEGER NOT NULL, image_path TEXT, image_url TEXT, email TEXT, confirmed INTEGER NOT NULL DEFAULT(0))");

    db.execSQL("CREATE TABLE CoachInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, aid INTEGER NOT NULL, need_to_burn INTEGER NOT NULL DEFAULT(0), number_of_burned INTEGER NOT NULL DEFAULT(0), version INTEGER NOT NULL DEFAULT(0), picture_path TEXT NOT NULL, name TEXT NOT NULL, readyForBurn INTEGER NOT NULL DEFAULT(0), number_of_available INTEGER NOT NULL DEFAULT(0))");
    db.execSQL("CREATE TABLE BurnStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,coach_info_db_id INTEGER NOT NULL,sid INTEGER NOT NULL, sticker_type INTEGER NOT NULL, FOREIGN KEY(coach_info_db_id) REFERENCES CoachInfo(id))");

    db.execSQL("CREATE TABLE StickerWall (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, numOfRows INTEGER NOT NULL, ver INTEGER NOT NULL, claimed INTEGER NOT NULL, name TEXT, sort INTEGER NOT NULL, count4Cripto INTEGER NOT NULL, synced INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE StickerWallRow (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, rowId INTEGER NOT NULL, numOfElements INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE StickerWallRowCell (id INTEGER PRIMARY KEY AUTOINCREMENT, rowId INTEGER NOT NULL, sid INTEGER NOT NULL, cId INTEGER NOT NULL, w INTEGER NOT NULL, o INTEGER NOT NULL, p INTEGER NOT NULL, b INTEGER NOT NULL, t INTEGER NOT NULL, txt TEXT)");

    db.execSQL("CREATE TABLE Wallet (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT NOT NULL UNIQUE,package_name TEX NOT NULL,product_id TEXT NOT NULL,purchase_time INTEGER NOT NULL,purchase_state TEXT,original_json TEXT,signature TEXT,is_confirmed INTEGER NOT NULL DEFAULT(0),purchase_token TEXT NOT NULL)");
    db.execSQL("CREATE TABLE PlayerRankings (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,username TEXT NOT NULL,country TEXT NOT NULL,image_url TEXT NOT NULL,point INTEGER NOT NULL DEFAULT(0),rank_type INTEGER NOT NULL DEFAULT(0),ranking INTEGER NOT NULL DEFAULT(0),position INTEGER NOT NULL DEFAULT(0))");
  }

 /**
  * Case i moves the schema from version i to i + 1, and each step runs once when oldVersion <= i <
  * newVersion. Upgrading from 6 to 11 runs cases 6, 7, 8, 9 and 10 in that order, so later steps
  * may rely on tables made by earlier ones.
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
                    addInvitationsTable(db);
                    break;
                case 5:
                    addStickerWallTable(db);
                    addStickerWallRowTable(db);
                    addStickerWallRowCellTable(db);
                    break;
                case 6:
                    alterContactTable(db);
                    alterStickerInfoTable(db);
                    break;
                // BurnStickers references CoachInfo, and both are created in this one step, so
                // neither exists without the other on upgraded installs.
                case 7:
                    createCoachInfoTable(db);
                    createWalletTable(db);
                    break;
                // Invitations gets "confirmed" here rather than in case 4, so the column exists
                // whether the table was made by case 4 or by onCreate.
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
   * ALTER TABLE ADD appends the column at the end of the table. onCreate lists offer_viewed and
   * then offer_is_processing last in UserOffers, so fresh and upgraded tables keep the same column
   * positions.
   */
  private void addColumnViewedInOfferTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE UserOffers ADD offer_viewed INTEGER DEFAULT(0)");
    }

    private void addColumnProcessingInOfferTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE UserOffers ADD offer_is_processing INTEGER DEFAULT(0)");
    }

  private void addColumnProcessingInNfcOfferTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE NfcOffers ADD nfc_offer_processing INTEGER DEFAULT(0)");
  }

  private void addColumnProcessingInFriendRequestTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriendRequests ADD request_is_processing INTEGER DEFAULT(0)");
  }

  private void addColumnProcessingInStickersTable(SQLiteDatabase db) {
      db.execSQL("ALTER TABLE Stickers ADD sticker_is_processing INTEGER DEFAULT(0)");
  }

  private void addAssetsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE LWAsset (id INTEGER PRIMARY KEY AUTOINCREMENT, asset_id INTEGER NOT NULL,image_url TEXT NOT NULL,image_path TEXT NOT NULL,credits INTEGER,newStickers INTEGER,mult4Stck INTEGER,mult4Crdt INTEGER,ft TEXT,prob INTEGER)");
    }

  private void addInvitationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Invitations (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL,fbId TEXT,isFBContact INTEGER NOT NULL,image_path TEXT,image_url TEXT,email TEXT)");
    }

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
   * SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so i_need,
   * friend_need and activity_level need DEFAULT(0) here. Existing rows get 0 in all five columns.
   */
  private void alterContactTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriends ADD points INTEGER DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD i_need INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD friend_need INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD activity_level INTEGER NOT NULL DEFAULT(0)");
    db.execSQL("ALTER TABLE UserFriends ADD status INTEGER DEFAULT(0)");
  }

  /**
   * NOT NULL needs DEFAULT(0) for the same reason. Rows already in StickersInfo get prob_type 0.
   */
  private void alterStickerInfoTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE StickersInfo ADD prob_type INTEGER NOT NULL DEFAULT(0)");
  }

  private void createCoachInfoTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE CoachInfo (id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER NOT NULL, aid INTEGER NOT NULL, need_to_burn INTEGER NOT NULL DEFAULT(0), number_of_burned INTEGER NOT NULL DEFAULT(0), version INTEGER NOT NULL DEFAULT(0), picture_path TEXT NOT NULL, name TEXT NOT NULL, readyForBurn INTEGER NOT NULL DEFAULT(0), number_of_available INTEGER NOT NULL DEFAULT(0))");
    db.execSQL("CREATE TABLE BurnStickers (id INTEGER PRIMARY KEY AUTOINCREMENT,coach_info_db_id INTEGER NOT NULL,sid INTEGER NOT NULL, sticker_type INTEGER NOT NULL, FOREIGN KEY(coach_info_db_id) REFERENCES CoachInfo(id))");
  }

  private void createWalletTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE Wallet (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT NOT NULL UNIQUE,package_name TEX NOT NULL,product_id TEXT NOT NULL,purchase_time INTEGER NOT NULL,purchase_state TEXT,original_json TEXT,signature TEXT,is_confirmed INTEGER NOT NULL DEFAULT(0),purchase_token TEXT NOT NULL)");
  }

  /**
   * DEFAULT(0) is required with NOT NULL, and every invitation stored before this step reads as
   * unconfirmed.
   */
  private void alterInvitationsTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE Invitations ADD confirmed INTEGER NOT NULL DEFAULT(0)");
  }

  /**
   * Has no default, so friend rows from before this step have NULL entry_created. Rows inserted
   * later get NULL too if no value is given.
   */
  private void alterFriendsTable(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE UserFriends ADD entry_created BIGINT");
  }

  private void createPlayerRankings(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE PlayerRankings (id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL,username TEXT NOT NULL,country TEXT NOT NULL,image_url TEXT NOT NULL,point INTEGER NOT NULL DEFAULT(0),rank_type INTEGER NOT NULL DEFAULT(0),ranking INTEGER NOT NULL DEFAULT(0),position INTEGER NOT NULL DEFAULT(0))");
  }

  /**
   * Reads only the first UserInfo row and returns null when the table is empty. Any failure is
   * rethrown after the cursor is closed.
   */
  public User getUser() {
    try {
      Cursor c = null;
      User u = null;
      try {
        SQLiteDatabase db = this.getReadableDatabase();
        // SELECT * is read by position below, so indexes 0 to 19 follow the UserInfo column order
        // in onCreate: id, username, email, password, token, credits_silver, and so on up to
        // pushy_token. Adding or reordering columns there shifts every index.
        c = db.rawQuery("SELECT * FROM UserInfo", null);
        if (c != null) {
          c.moveToFirst();
        }
        if (c.getCount() > 0) {
          u = new User();
          // Numeric columns are read as strings and parsed. They are all NOT NULL in UserInfo, so
          // parseLong never receives null from a row that satisfies the schema.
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
          // pushy_token is the only nullable column in UserInfo, so this may set null.
          u.setPushyToken(c.getString(19));
        }
      } catch (Exception e) {
        u = new User();
        throw e;
      } finally {
        // The cursor is closed on both the normal path and the exception path.
        if (null != c)
          c.close();
      }
      return u;
    } catch (Throwable thrown) {
      throw rethrow$(thrown);
    }
  }
}
