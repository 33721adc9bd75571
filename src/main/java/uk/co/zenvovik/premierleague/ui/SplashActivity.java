/*
 * Runs at launch. onCreate initialises Google Mobile Ads and Facebook app events, registers two
 * receivers and starts an IntentLauncher thread. That thread starts UpdateService, waits two
 * seconds, requests missing storage permissions on Android 6.0 and later, then asks the service to
 * validate the user's token. The service answers with a local USER_IS_LOGGED or OFFLINE_MODE
 * broadcast, or with a permission-restricted VALIDATION_FAILED broadcast. Each handler stores the
 * logged flag and opens MainActivity, and mAppIsStarting lets only the first answer do so.
 */
package uk.co.zenvovik.premierleague.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.utils.Log;

public class SplashActivity extends Activity {

    public static final int PERMISSIONS_REQUEST = 0;

    private static String LOG_TAG = SplashActivity.class.getCanonicalName();
    private SharedPreferences sharedPref;


    private boolean broadcastReceiverIsRegistered = false;
    /**
     * Set once startApplication runs. Each handler checks it, so broadcasts after the first answer
     * do nothing.
     */
    private boolean mAppIsStarting = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        AppEventsLogger.activateApp(getApplication());
        sharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);

        IntentFilter filter = new IntentFilter("UpdateService.VALIDATION_FAILED");
        // Priority 999 runs this receiver ahead of lower-priority receivers of an ordered
        // broadcast. The permission argument limits delivery to senders holding that permission.
        filter.setPriority(999);
        registerReceiver(mOnValidationFailed, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        registerReceiver();

        IntentLauncher launcher = new IntentLauncher();
        launcher.start();
    }

    @Override
    protected void onDestroy() {
        // The local receiver is unregistered only if registerReceiver actually registered it.
        if(broadcastReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        unregisterReceiver(mOnValidationFailed);
        super.onDestroy();
    }

    /**
     * Starts UpdateService with no action. A failure is logged and the launcher carries on to the
     * wait.
     */
    private void StartUpdateService() {
        try
        {
            Log.i(this.getClass().getName(), "Starting update service ...");
            Intent anyServiceIntent = new Intent(getApplicationContext(), UpdateService.class);
            getApplicationContext().startService(anyServiceIntent);
        }
        catch (Exception ex)
        {
            Log.e("StartService " + this.getClass().getName(), ex.toString());
        }
    }

    /**
     * Runs on the IntentLauncher thread. Only permissions not yet granted are requested. When both
     * are already granted, validation starts at once; otherwise it waits for
     * onRequestPermissionsResult.
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissions.size() > 0) {
            String[] mRequestPermissions = permissions.toArray(new String[permissions.size()]);
            if (android.os.Build.VERSION.SDK_INT < 23)
                ActivityCompat.requestPermissions(this, mRequestPermissions, PERMISSIONS_REQUEST);
            else
                requestPermissions(mRequestPermissions, PERMISSIONS_REQUEST);
        } else {
            startUserValidation();
        }
    }

    private void startApplication() {
        // Set before MainActivity starts, so a broadcast arriving during the switch cannot start
        // it a second time.
        mAppIsStarting = true;
        startActivity(MainActivity.newIntent(SplashActivity.this));
        finish();
    }

    private class IntentLauncher extends Thread {
        @Override
        /**
         * Starts the update service, waits a moment, then checks permissions or starts user validation.
         */
        public void run() {
            try {
                StartUpdateService();
                // Keeps the splash on screen for two seconds and gives the service that long to
                // start before the next step.
                Thread.sleep(2000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions();
                } else {
                    startUserValidation();
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, is logged, and the remaining
                // steps of run are skipped.
                Log.e(LOG_TAG, "IntentLauncher - " + e.toString(), e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startUserValidation() {
        // Sent with a start of UpdateService: a broadcast is lost if the service is not running
        // yet (a start slower than the wait above).
        getApplicationContext().startService(new Intent(getApplicationContext(), UpdateService.class)
                .setAction("Application.REQUEST_TOKEN_VALIDATION"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                boolean isPermitted = true;
                // A single denied entry marks the whole request as refused.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isPermitted = false;
                    }
                }

                // An empty result array, as when the request is interrupted, also counts as
                // refused.
                if (grantResults.length > 0 && isPermitted) {
                    startUserValidation();
                } else {
                    // The dialog sets no buttons, so validation resumes only when the dialog is
                    // cancelled, for instance with the back key. The app then continues without
                    // the permissions.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);

                    alert.setTitle(R.string.permissions_denied_title);
                    alert.setMessage(R.string.permissions_denied_message);
                    alert.setCancelable(true);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startUserValidation();
                        }
                    });
                    alert.show();
                }
            }
        }
    }

    private BroadcastReceiver mOnValidationFailed = new BroadcastReceiver() {

        // setResultCode sets the ordered broadcast's result code to 0 for the receivers that run
        // after this one.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Validation failure clears the logged flag and opens the app anyway, unless the app
            // is already starting.
            setResultCode(0);
            if (!mAppIsStarting) {
                setUserLogged(false);
                startApplication();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // USER_IS_LOGGED also marks the user validated application-wide before storing the
            // flag; OFFLINE_MODE stores false.
            if (action.equals("UpdateService.USER_IS_LOGGED")) {
                if (!mAppIsStarting) {
                    StickersApplication.setUserValidated(true);
                    setUserLogged(true);
                    startApplication();
                }
            }

            if (action.equals("UpdateService.OFFLINE_MODE")) {
                if (!mAppIsStarting) {
                    setUserLogged(false);
                    startApplication();
                }
            }
        }
    };

    /**
     * Synchronized and guarded by broadcastReceiverIsRegistered, so a second call does not
     * register the local receiver twice.
     */
    private synchronized void registerReceiver() {
        if(!broadcastReceiverIsRegistered) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("UpdateService.USER_IS_LOGGED");
            filter.addAction("UpdateService.OFFLINE_MODE");
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Stored under "userLogged" in the same preferences file that SettingsActivity uses. commit
     * writes it before startApplication runs.
     */
    public void setUserLogged(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("userLogged", value);
        editor.commit();
    }
}
