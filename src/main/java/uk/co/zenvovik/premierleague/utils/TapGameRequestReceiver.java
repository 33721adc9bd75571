/*
 * Handles the accept and reject actions from a tap-game request notification. It places the
 * request's intent_data under one key and makes sure UpdateService gets the request. It does this
 * either by starting the service with the action and data, or, when the service already runs, by a
 * broadcast. For an accept it also opens MainActivity with the same data. In every case it then
 * cancels the notification whose id came in REQUEST_CODE.
 */
package uk.co.zenvovik.premierleague.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import java.util.HashMap;

import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.MainActivity;

public class TapGameRequestReceiver extends BroadcastReceiver {

    //---------------------------------------------------------------------------------------------
    // BroadcastReceiver methods
    //---------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String requestIntentData = intent.getStringExtra("intent_data");
        HashMap<String, String> data = new HashMap<>();
        data.put("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA", requestIntentData);
        // UpdateService gets the broadcast only while it runs; one that does not run yet (the
        // app was closed) is started with the request instead.
        boolean serviceRunning = ServiceTools.isServiceRunning(context, UpdateService.class);
        if (!serviceRunning) {
            context.startService(new Intent(context, UpdateService.class).setAction(action)
                    .putExtra("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA", requestIntentData));
        }
        // For a reject with the service not yet running, the startService call above already
        // carried the request, so nothing else is sent.
        if (action.equals("uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION"))
        {
            if (serviceRunning) {
                BroadcastHelper.sendBroadcastMessage(context, "uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION", data);
            }
        } else  if (action.equals("uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION"))
        {
            // The flags start MainActivity from this non-activity context in a fresh task,
            // replacing any existing one. The two extras tell it to carry out the accept with the
            // request data.
            Intent newIntent = MainActivity.newIntent(context.getApplicationContext());
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("intent_executable","uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION");
            newIntent.putExtra("intent_data",requestIntentData);
            context.getApplicationContext().startActivity(newIntent);
            if (serviceRunning) {
                BroadcastHelper.sendBroadcastMessage(context, "uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION", data);
            }

        }

        // Without the extra the id defaults to 0, so notification 0 is the one cancelled.
        int requestCode = intent.getIntExtra("REQUEST_CODE",0);
        NotificationManagerCompat.from(context).cancel(requestCode);
    }

}
