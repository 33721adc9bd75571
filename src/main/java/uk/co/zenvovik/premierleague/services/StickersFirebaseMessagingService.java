/*
 * Receives Firebase Cloud Messaging messages and turns any notification payload into a system
 * notification that opens MainActivity. onMessageReceived only logs a data payload. When a
 * notification part is present, its body text goes to showNotification, which builds the
 * notification and posts it under a constant id. Because the id never changes, each new message
 * replaces the previous notification instead of stacking beside it.
 */
package uk.co.zenvovik.premierleague.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.MainActivity;
import uk.co.zenvovik.premierleague.utils.Log;

public class StickersFirebaseMessagingService extends FirebaseMessagingService {

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.services.StickersFirebaseMessagingService";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(LOG_TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(LOG_TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(LOG_TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }

    }


    private void showNotification(String message) {
        Intent intent = MainActivity.newIntent(this);

        // Asks that any existing task be cleared when MainActivity is launched from the
        // notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 3 is fixed, so every message maps to the same PendingIntent slot, and
        // FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                3,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The large icon bitmap is decoded again for every message shown.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_ic_notification_large);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // With auto-cancel set, tapping dismisses the notification. On devices with an LED, the
        // lights blink green, 3000 ms on and 3000 ms off.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setTicker(getResources().getString(R.string.notification_ticker))
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(getResources().getString(R.string.notification_title))
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.GREEN, 3000, 3000)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Posting under the same constant id replaces any notification already shown by this
        // method.
        notificationManager.notify(Constants.GENERAL_NOTIFICATION_ID, notificationBuilder.build());
    }
}
