/*
 * Shows a share preview layout whose controls are not set up yet. onCreate obtains the shared
 * DatabaseManager and registers, through BaseActivity's registerReceiver, for the one action built
 * by getBroadcastActions. When that request-error broadcast arrives, customBroadcastActionReceived
 * logs its error id.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.utils.Log;

public class ShareContentPreviewActivity extends BaseActivity {
    private static String LOG_TAG = ShareContentPreviewActivity.class.getCanonicalName();

    private DatabaseManager dbManager;

    @Override
    protected void connectionStateChanged(boolean connected) {

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        // Only the action listed in getBroadcastActions is handled; any other action reaching this
        // method is ignored.
        if (intent.getAction().equals("AnyRequest.REQUEST_ERROR")) {
            String requestId = intent.getStringExtra("AnyRequest.ERROR_ID");
            Log.e(LOG_TAG, "REQUEST_ERROR - " + requestId);
        }
    }

    @Override
    protected void notifyAdapterItemChanged(int adapterId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        this.setContentView(R.layout.activity_share_content_preview);

        initializeControls();
        this.registerReceiver(getBroadcastActions());
    }

    /**
     * Builds a new list on each call. Adding an action here also needs a matching branch in
     * customBroadcastActionReceived.
     */
    private List<String> getBroadcastActions() {
        List<String> result = new ArrayList<>();

        result.add("AnyRequest.REQUEST_ERROR");
        return result;
    }

    private void initializeControls() {

    }
}
