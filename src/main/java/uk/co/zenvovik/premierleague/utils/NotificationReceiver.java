/*
 * Posts a ready-built Notification carried in an ordered broadcast, using the "REQUEST_CODE" extra
 * as the notification id. It does nothing if a receiver earlier in the order changed the result
 * code away from RESULT_OK.
 */
package uk.co.zenvovik.premierleague.utils;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NotificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // check if the broadcast message is canceled
        Log.i(LOG_TAG, "received result: " + getResultCode());
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }

        // The id defaults to 0 when the extra is absent, and posting again with the same id
        // replaces the notification already shown.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = intent.getParcelableExtra("NOTIFICATION");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(requestCode, notification);
    }
}
