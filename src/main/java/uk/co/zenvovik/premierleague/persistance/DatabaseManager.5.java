package uk.co.zenvovik.premierleague.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.model.UserNotification;
import uk.co.zenvovik.premierleague.model.UserNotificationType;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;

/**
 * SQLite store for friend requests and user notifications. Reads return plain lists, and the
 * update methods sync each table to the server's latest list.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    public ArrayList<FriendRequest> getFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        // Pending requests are those with action ADD or with no action yet, which is what server
        // sync writes. Newest rows come first.
        String sqlQuery = "SELECT * FROM UserFriendRequests WHERE local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='' ORDER BY id DESC";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null) {
                // On an empty result moveToFirst fails but the do body still runs once. The
                // getCount check stops it reading from the empty cursor, and moveToNext then ends
                // the loop.
                cursor.moveToFirst();
                do {
                    if (cursor.getCount() > 0) {
                        FriendRequest request = new FriendRequest();
                        // Columns are read by position, so this relies on the table order: id,
                        // requestID, five sender columns, five receiver columns, then request_side
                        // at 12.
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

    public ArrayList<FriendRequest> getReceivedFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        // Only received requests that are still pending and not being processed.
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

    public ArrayList<FriendRequest> getSentFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        // Only requests the user sent that are still pending and not being processed.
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

    public ArrayList<FriendRequest> getAllFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        // Returns every row, whatever its side, action or status. updateFriendsRequests uses this
        // as the set to match against.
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
     * request_side is worked out from the user's email rather than taken from the request. Returns
     * the new row id, narrowed from long to int, or -1.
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
            // Stores the numeric value of FriendRequestSide, which the list queries compare
            // against.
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
     * Runs the status change and, for ACCEPT, insertFriend in one transaction. A -1 from
     * insertFriend leaves the transaction unmarked, so endTransaction rolls back the status change
     * too.
     */
    public boolean updateFriendRequest(FriendRequest friendRequest, LocalFriendRequestAction action) {
        long rowID = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("local_request_action", action.name());
            values.put("local_status", friendRequest.getLocalStatus().name());
            rowID = db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(friendRequest.getId())});
            if (rowID != -1) {
                if (action == LocalFriendRequestAction.ACCEPT) {
                    rowID = insertFriend(friendRequest);
                    if (rowID != -1)
                        db.setTransactionSuccessful();
                } else {
                    db.setTransactionSuccessful();
                }
            }
            db.endTransaction();
        } catch (Exception e) {
            // update failures are reported through the return value
        }
        return rowID != -1;
    }

    /**
     * Changes only local_status and leaves the action and the processing flag as they are.
     */
    public void updateFriendRequestLocalStatus(int requestID, LocalStatus status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("local_status", status.name());
        db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(requestID)});
    }

    public ArrayList<FriendRequest> getLocalFriendRequests() {
        ArrayList<FriendRequest> requests = new ArrayList<>();
        // Selects rows changed on the device and not yet pushed. Rows flagged as processing are
        // skipped so the same change is not sent twice while a send is under way.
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
                        // valueOf needs a stored enum name. Rows reach this query after
                        // updateFriendRequest has written one, and an empty action would throw
                        // IllegalArgumentException here.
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
     * The flag is stored as 1 or 0. While it is 1, the row is left out of the received, sent and
     * local-change queries.
     */
    public void setFriendRequestProcessing(int requestID, boolean processing) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("request_is_processing", processing ? 1 : 0);
        db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(requestID)});
    }

    public boolean haveFriendRequests() {
        // Uses the same pending filter as getFriendRequests but without the side filter.
        String countQuery = "SELECT COUNT(id) FROM UserFriendRequests WHERE local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action=''";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // COUNT always yields one row, so this check only guards against an empty cursor.
                // A query error returns false through the catch.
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
        // AND binds tighter than OR, so this counts received rows whose action is ADD or empty,
        // plus every row with the unknown side, whatever its action.
        String countQuery = "SELECT COUNT(id) FROM UserFriendRequests WHERE (local_request_action='" + LocalFriendRequestAction.ADD +
                "' OR local_request_action='') AND request_side= ? OR request_side= ? ";
        Cursor cursor = null;
        String[] where = new String[]{String.valueOf(FriendRequestSide.RECEIVED_REQUEST.getValue()), String.valueOf(FriendRequestSide.UNKNOWN.getValue())};
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, where);
            if (cursor != null) {
                cursor.moveToFirst();
                // A read error ends in the catch and gives 0.
                if (cursor.getCount() > 0) {
                    int count = cursor.getInt(0);
                    return count;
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
     * Syncs the table to the server's list. Matched rows are updated in place, new ones are
     * inserted, and whatever stays in friendRequestsDB afterwards is deleted. Matching goes
     * through FriendRequest.equals via indexOf and remove.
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
            // The cached file name is the MD5 of the image value plus ".jpg", giving a
            // 32-character hex name such as "<32 hex>.jpg".
            values.put("sender_image_path", EncryptingHelper.md5(friendRequest.getSender().getImage()) + ".jpg");
            values.put("sender_image_full", friendRequest.getSender().getImageFull());
            values.put("receiver_username", friendRequest.getReceiver().getUsername());
            values.put("receiver_email", friendRequest.getReceiver().getEmail());
            values.put("receiver_image", friendRequest.getReceiver().getImage());
            values.put("receiver_image_path", EncryptingHelper.md5(friendRequest.getReceiver().getImage()) + ".jpg");
            values.put("receiver_image_full", friendRequest.getReceiver().getImageFull());
            values.put("request_side", getRequestSide(friendRequest.getSender(), friendRequest.getReceiver(), user));
            // An empty action is treated like ADD by the pending and list queries, so every
            // request written by the server shows as open again.
            values.put("local_request_action", "");
            // SERVER_UPDATED keeps these rows out of getLocalFriendRequests, which selects only
            // LOCAL_UPDATED, so synced rows are not sent back.
            values.put("local_status", String.valueOf(LocalStatus.SERVER_UPDATED));
            int position = friendRequestsDB.indexOf(friendRequest);
            if (position >= 0) {
                db.update("UserFriendRequests", values, "id = ?", new String[]{String.valueOf(friendRequestsDB.get(position).getId())});
                // Removing the match leaves only rows absent from the server list, and the loop
                // below deletes those.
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
     * Decides which side the signed-in user is on by comparing emails case-insensitively. The
     * sender is checked first, so a request from the user to themselves counts as MY_REQUEST. A
     * null or empty user email, or a missing contact, gives UNKNOWN.
     */
    private int getRequestSide(Contact sender, Contact receiver, User user) {
        if (user.getEmail() == null || user.getEmail().equals("")) {
            return FriendRequestSide.UNKNOWN.getValue();
        }
        if (sender == null || receiver == null) {
            return FriendRequestSide.UNKNOWN.getValue();
        }
        // toUpperCase on both sides makes the email comparison case-insensitive.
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


    /**
     * Rows come back in table order with no sorting. Column 1 must hold a UserNotificationType
     * name or valueOf throws.
     */
    public ArrayList<UserNotification> getUserNotifications() {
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
     * Mirrors updateFriendsRequests: match through UserNotification.equals, update or insert each
     * row, then delete the rows the server did not return.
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
                // Removing the match leaves only unmatched rows for the delete loop below.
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

}
