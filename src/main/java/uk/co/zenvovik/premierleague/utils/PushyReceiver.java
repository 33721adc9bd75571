/*
 * Handles push messages that arrive as broadcasts carrying "type" and "body" extras. onReceive
 * first makes sure UpdateService runs. getNotification then parses the body as JSON, drops the
 * message unless its "userId" equals the stored user's email, and picks the text, request code and
 * action key from the type. For a matching user it broadcasts GENERAL_UPDATE, unless the type is
 * Tapkanje or a tap-request body fails to parse. When an action key was chosen, it builds a
 * notification that opens MainActivity and sends it as an ordered broadcast for
 * NotificationReceiver to post.
 */
package uk.co.zenvovik.premierleague.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.MainActivity;

public class PushyReceiver extends BroadcastReceiver {
    private static String LOG_TAG = PushyReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the extras are checked, so every push, even one later dropped, starts
        // UpdateService if it is not already running.
        startService(context);
        String dataType = intent.getStringExtra("type");
        String dataContent = intent.getStringExtra("body");
        Log.d(LOG_TAG, "dataType: " + dataType);
        Log.d(LOG_TAG, "dataContent: " + dataContent);
        // Without both extras nothing is shown or broadcast.
        if (dataContent != null && dataType != null) {
            getNotification(context, dataType, dataContent);
        }
    }

    private void getNotification(Context context, String notificationType, String notificationData) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        String notificationText = "";
        String notificationIntentKey = "";
        // only tap requests forward their data with the background notification
        String backgroundNotificationData = null;
        Intent notificationIntent;
        PendingIntent pendingIntent = null;
        PendingIntent acceptPendingIntent = null;
        PendingIntent rejectPendingIntent = null;
        String notificationTitle = context.getResources().getString(R.string.app_name);
        // Default id, kept for "General" and for unknown types; the other cases below set their
        // own.
        int requestCode = Constants.GENERAL_NOTIFICATION_ID;
        notificationIntent = MainActivity.newIntent(context.getApplicationContext());
        // Clearing the task makes a tap start MainActivity in a fresh task. The type and raw body
        // travel with the intent, and "intent_executable" is added once the action key is known.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("intent_type", notificationType);
        notificationIntent.putExtra("intent_data", notificationData);

        String notificationUser = "";
        JSONObject dataJSON = null;
        // A body that is not JSON or has no "userId" is only logged here; notificationUser keeps
        // its initial value and dataJSON may stay null.
        try {
            dataJSON = new JSONObject(notificationData);
            notificationUser = dataJSON.getString("userId");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getNotification: notificationType: " + notificationType + " " + e.getMessage(), e);
        }

        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        User user = dbManager.getUser();
        // A message addressed to another user is logged and dropped. With no stored user, nothing
        // happens except an error log.
        if (user != null && user.getEmail().equals(notificationUser)) {
            switch (notificationType) {
                case "Status":
                    if (user == null) {
                        return;
                    }
                    Log.d(LOG_TAG, "user.getFriendsVersion: " + user.getFriendsVersion() +
                            " user.getFriendsRequestVersion: " + user.getFriendsRequestVersion() +
                            " user.getOffersVersion:" + user.getOffersVersion());
                    int offersVersion = 0;
                    int friendsVersion = 0;
                    int friendRequestsVersion = 0;
                    // The versions are read in turn, so a missing key stops the reads and leaves
                    // that version and every later one at 0. For example, a missing "friends" key
                    // leaves friends and friendRequests at 0 even though offers was already read.
                    try {
                        offersVersion = dataJSON.getJSONObject("versions").getInt("offers");
                        friendsVersion = dataJSON.getJSONObject("versions").getInt("friends");
                        friendRequestsVersion = dataJSON.getJSONObject("versions").getInt("friendRequests");
                        Log.d(LOG_TAG, "offerVersion: " + offersVersion + " friendVersion: " + friendsVersion + " friendRequestVersion: " + friendRequestsVersion);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getNotification: notificationType: " + notificationType + " " + e.getMessage(), e);
                    }
                    // A version of 0 means not supplied and never triggers. The first differing
                    // version wins, in the order friends, friend requests, offers. Example: stored
                    // friends 3, payload friends 3, stored requests 4, payload requests 5 picks
                    // the friend-request branch even if offers also changed. When none differ the
                    // key stays empty, so no notification is built, but GENERAL_UPDATE is still
                    // sent.
                    if (friendsVersion != 0 && user.getFriendsVersion() != friendsVersion) {
                        requestCode = Constants.MATES_NOTIFICATION_ID;
                        notificationText = context.getResources().getString(R.string.friend_status_notification_text);
                        notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_MATE_NOTIFICATION";
                    } else if (friendRequestsVersion != 0 && user.getFriendsRequestVersion() != friendRequestsVersion) {
                        requestCode = Constants.MATES_NOTIFICATION_ID;
                        notificationText = context.getResources().getString(R.string.friend_request_status_notification_text);
                        notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_MATE_NOTIFICATION";
                        // Only new friend requests set the "show_mates_hover" preference;
                        // friend-list changes share this id and key but not the flag.
                        updateShowMatesHover(context);
                    } else if (offersVersion != 0 && user.getOffersVersion() != offersVersion) {
                        requestCode = Constants.OFFERS_NOTIFICATION_ID;
                        notificationText = context.getResources().getString(R.string.offer_status_notification_text);
                        notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_OFFER_NOTIFICATION";
                    } else {
                        notificationText = "";
                    }
                    break;
                case "FreeBag":
                    // Apart from userId, no field of the body is read for this type.
                    requestCode = Constants.NEW_PACK_NOTIFICATION_ID;
                    notificationText = context.getResources().getString(R.string.new_bag_notification_text);
                    notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION";
                    break;
                case "Tap_request":
                    JSONObject notificationJSON = null;
                    String notificationGameStatus = null;
                    String againstName = "";
                    try {
                        notificationJSON = new JSONObject(notificationData);
                        againstName = notificationJSON.getString("againstName");
                        notificationGameStatus = notificationJSON.getString("gameStatus");
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "getNotification: notificationType: " + notificationType + " " + e.getMessage(), e);
                    }

                    // Returns here only when the body fails to parse at all. If it parses but
                    // lacks a field, gameStatus stays null, the CREATED branch is skipped and only
                    // GENERAL_UPDATE is sent.
                    if (notificationJSON == null) {
                        return;
                    }

                    // Set for every parsed tap request, but it reaches showBackgroundNotification
                    // only when the CREATED branch chooses an action key.
                    backgroundNotificationData = notificationData;
                    // Only a newly created game gets a notification; any other status leaves the
                    // key empty.
                    if ("CREATED".equals(notificationGameStatus)) {
                        notificationText = context.getResources().getString(R.string.tap_request_notification_text, againstName);

                        Intent rejectRequestIntent = new Intent(context, TapGameRequestReceiver.class);
                        rejectRequestIntent.setAction("uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION");
                        rejectRequestIntent.putExtra("REQUEST_CODE", Constants.TAP_NOTIFICATION_ID);
                        rejectRequestIntent.putExtra("intent_data", notificationData);
                        // Both button intents target TapGameRequestReceiver with the full body and
                        // the same TAP_NOTIFICATION_ID the notification is posted under. Their
                        // different actions keep the two PendingIntents apart even if getUniqueInt
                        // returns the same value for both.
                        rejectPendingIntent = PendingIntent.getBroadcast(context, getUniqueInt(), rejectRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        Intent acceptRequestIntent = new Intent(context, TapGameRequestReceiver.class);
                        acceptRequestIntent.setAction("uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION");
                        acceptRequestIntent.putExtra("REQUEST_CODE", Constants.TAP_NOTIFICATION_ID);
                        acceptRequestIntent.putExtra("intent_data", notificationData);
                        acceptPendingIntent = PendingIntent.getBroadcast(context, getUniqueInt(), acceptRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        requestCode = Constants.TAP_NOTIFICATION_ID;
                        notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_TAP_REQ_NOTIFICATION";
                    }
                    break;
                // Returns before the GENERAL_UPDATE broadcast, so this type has no effect beyond
                // the service start in onReceive.
                case "Tapkanje":
                    return;
                case "General":
                    notificationText = context.getResources().getString(R.string.new_status_notification_text);
                    notificationIntentKey = "uk.co.zenvovik.premierleague.SHOW_GENERAL_NOTIFICATION";
                    break;
            }

            // Sent for every matching message that gets this far, including a Status with no
            // version change and unknown types, which leave the switch with an empty key.
            BroadcastHelper.sendBroadcastMessage(context, "uk.co.zenvovik.premierleague.GENERAL_UPDATE");
            if (!notificationIntentKey.isEmpty()) {
                notificationIntent.putExtra("intent_executable", notificationIntentKey);
                // FLAG_CANCEL_CURRENT replaces any matching pending intent, so a tap delivers the
                // extras of the latest message.
                pendingIntent = PendingIntent.getActivity(context, getUniqueInt(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher);

                NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setLargeIcon(bm)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationText)
                        .setLights(Color.RED, 1000, 1000)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_MAX).setAutoCancel(true);

                // Vibration is set only in vibrate-only ringer mode on a device with a vibrator.
                // The pattern waits 0 ms, vibrates 400, pauses 250 and vibrates 400.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                        && vibrator.hasVibrator()) {
                    b.setVibrate(new long[]{0, 400, 250, 400});
                }

                // Only a CREATED tap request sets both intents, so every other message gets no
                // buttons.
                if (acceptPendingIntent != null && rejectPendingIntent != null) {
                    b.addAction(R.drawable.ic_clear_grey600_36dp,
                            context.getString(R.string.reject_button), rejectPendingIntent);
                    b.addAction(R.drawable.ic_done_grey600_36dp,
                            context.getString(R.string.accept_button), acceptPendingIntent);
                }

                showBackgroundNotification(context, notificationIntentKey, requestCode, b.build(), backgroundNotificationData);
            }
        } else if (user != null) {
            Log.w(LOG_TAG, "WRONG NOTIFICATION - notification_user: " + notificationUser + " app user: " + user.getEmail());
        } else {
            Log.e(LOG_TAG, "DB user is NULL");
        }
    }

    /**
     * Wraps the notification in a broadcast whose action is the chosen key. The permission string
     * limits delivery to receivers that hold it. The initial result RESULT_OK lets
     * NotificationReceiver post the notification unless a receiver earlier in the order changes
     * the result code.
     */
    private void showBackgroundNotification(Context context, String receiverActionKey, int requestCode, Notification notification, String notificationData) {
        // send broadcast message
        Intent intent = new Intent(receiverActionKey);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        if (notificationData != null) {
            intent.putExtra("NOTIFICATION_DATA", notificationData);
        }
        context.sendOrderedBroadcast(intent, "uk.co.zenvovik.premierleague.PRIVATE",
                null, null, Activity.RESULT_OK, null, null);
    }

    private void updateShowMatesHover(Context context) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(
                "stickersSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEdit = appSharedPrefs.edit();
        sharedPrefsEdit.putBoolean("show_mates_hover", true);
        // commit writes synchronously, so the flag is stored before the notification broadcast
        // goes out.
        sharedPrefsEdit.commit();
    }

    private void startService(Context context) {
        try {
            // A failure in the running check or in startService is logged and swallowed, so the
            // push is still processed.
            if (!ServiceTools.isServiceRunning(context, UpdateService.class)) {
                Log.i(LOG_TAG, "Starting service " + UpdateService.class.getName() + "...");
                context.startService(new Intent(context, UpdateService.class));
                Log.i(LOG_TAG, "Service " + UpdateService.class.getName() + " is started!");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "startService - " + UpdateService.class.getName() + " - " + e.getMessage(), e);
        }
    }

    private int getUniqueInt() {
        // Masking to the low 28 bits keeps the value non-negative: 0x123456789 ms gives 0x3456789.
        // Calls within the same millisecond return the same value.
        return (int) (System.currentTimeMillis() & 0xfffffff);
    }
}
