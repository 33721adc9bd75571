package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ErrorParser;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

/**
 * Login page, opened by MainActivity for a result (request code 1) when no user is logged in.
 * It asks the update service, which BaseActivity starts on resume, to log in with the typed
 * e-mail and password, and returns RESULT_OK once UpdateService.USER_IS_LOGGED arrives, also when
 * the user was logged in through the registration page. Back returns RESULT_CANCELED with data,
 * which closes MainActivity.
 */
public class LoginActivity extends BaseActivity implements IActivityWithBusyIndicator {

    private static String LOG_TAG = LoginActivity.class.getCanonicalName();

    /**
     * Request code of the registration page; it answers RESULT_OK once the new user is logged in.
     */
    private static final int REGISTRATION_REQUEST = 1;

    /**
     * Above the priorities of SplashActivity (999) and MainActivity (777), so this page handles a
     * failed validation first and stops it there.
     */
    private static final int VALIDATION_FAILED_PRIORITY = 1000;

    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mLoginButton;
    private TextView mErrorMessageTextView;

    private ProgressDialog mConnectingDialog;
    private Handler mBusyIndicatorTimerTaskHandler;
    private boolean mNetworkConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mErrorMessageTextView = (TextView) findViewById(R.id.msg_error);

        // Login is enabled only while a network is present; connectionStateChanged keeps it in
        // sync.
        mNetworkConnected = StickersApplication.getNetworkType() != NetworkHelper.NetworkType.NoNetwork;
        mLoginButton.setEnabled(mNetworkConnected);

        registerReceiver(getBroadcastActions());

        // A failed login arrives as an ordered broadcast that only holders of the PRIVATE
        // permission can send.
        IntentFilter filter = new IntentFilter("UpdateService.VALIDATION_FAILED");
        filter.setPriority(VALIDATION_FAILED_PRIORITY);
        registerReceiver(mOnValidationFailed, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);
    }

    @Override
    protected void onDestroy() {
        dismissBusyIndicator();
        unregisterReceiver();
        unregisterReceiver(mOnValidationFailed);
        super.onDestroy();
    }

    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.USER_IS_LOGGED");
        actions.add("AnyRequest.REQUEST_ERROR");
        return actions;
    }

    /**
     * Login button: checks the fields, then sends the login request to the update service.
     */
    public void attemptLogin(View view) {
        mErrorMessageTextView.setText("");
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        View focusView = null;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        } else if (password.isEmpty()) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        setBusyIndicator();

        HashMap<String, String> extras = new HashMap<>();
        extras.put("RequestLogin.MAIL_ID", email);
        extras.put("RequestLogin.PASSWORD_ID", password);
        BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_LOGIN", extras);
    }

    /**
     * Register button: opens the registration page.
     */
    public void openRegistration(View view) {
        Intent intent = new Intent();
        intent.setClass(this, RegistrationActivity.class);
        startActivityForResult(intent, REGISTRATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REGISTRATION_REQUEST && resultCode == RESULT_OK) {
            finishLoggedIn();
        }
    }

    @Override
    public void onBackPressed() {
        // MainActivity closes when a cancelled login returns data.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void finishLoggedIn() {
        dismissBusyIndicator();
        setResult(RESULT_OK);
        finish();
    }

    private void showError(String errorMessage) {
        dismissBusyIndicator();
        mErrorMessageTextView.setText(ErrorParser.parse(this, errorMessage));
        Log.e(LOG_TAG, "login error - " + errorMessage);
    }

    private BroadcastReceiver mOnValidationFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handled here: the lower-priority receivers would only open this page again.
            setResultCode(Activity.RESULT_CANCELED);
            abortBroadcast();

            showError(intent.getStringExtra("AnyRequest.ERROR_ID"));
        }
    };

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();

        if (action.equals("UpdateService.USER_IS_LOGGED")) {
            finishLoggedIn();
        }

        // Code 21 while a login is awaited: the login went through, but the user's data could
        // not be fetched.
        if (action.equals("AnyRequest.REQUEST_ERROR") && mConnectingDialog != null
                && Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 21) {
            showError(intent.getStringExtra("AnyRequest.ERROR_ID"));
        }
    }

    @Override
    protected void connectionStateChanged(boolean isNetworkConnected) {
        mNetworkConnected = isNetworkConnected;
        runOnUiThread(new Runnable() {
            public void run() {
                mLoginButton.setEnabled(mNetworkConnected);
            }
        });
    }

    @Override
    protected void notifyAdapterItemChanged(int position) {
    }

    @Override
    public void setBusyIndicator() {
        // The one-minute timer closes the indicator if no answer comes; a new request restarts it.
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
        }
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);

        if (mConnectingDialog == null) {
            mConnectingDialog = WidgetsUtils.createProgressDialog(this);
        }
    }

    @Override
    public void dismissBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            mBusyIndicatorTimerTaskHandler = null;
        }

        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {
        dismissBusyIndicator();
    }
}
