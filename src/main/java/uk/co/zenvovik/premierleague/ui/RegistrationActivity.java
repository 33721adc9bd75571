/*
 * Validates the sign-up form, sends the register request as a broadcast and waits for the answer,
 * which also comes as broadcasts. attemptRegistration raises the busy indicator before sending,
 * and customBroadcastActionReceived ends the wait in one of three ways: it closes the page on
 * login, shows a refusal, or shows a request error. mConnectingDialog doubles as the
 * pending-request flag, so code 21 errors are shown only while a registration is awaited. The
 * register button follows the network state through connectionStateChanged, and onDestroy drops
 * the indicator and the receiver.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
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
import uk.co.zenvovik.premierleague.utils.AccountUtils;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ErrorParser;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.LoginRegistrationError;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

/**
 * Registration page, opened by LoginActivity for a result. It asks the update service to register
 * the typed user; the service then logs the new user in, and on UpdateService.USER_IS_LOGGED the
 * page closes with RESULT_OK, so that LoginActivity returns RESULT_OK as well.
 */
public class RegistrationActivity extends BaseActivity implements IActivityWithBusyIndicator {

    private static String LOG_TAG = RegistrationActivity.class.getCanonicalName();

    /**
     * UpdateService error codes: the register request got no usable answer, or the user was
     * registered but the user's data could not be fetched afterwards.
     */
    private static final int REGISTER_REQUEST_ERROR_CODE = 12;
    private static final int USER_INFO_REQUEST_ERROR_CODE = 21;

    private EditText mUsernameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;
    private Button mRegisterButton;
    private TextView mErrorMessageTextView;

    /**
     * Non-null only between setBusyIndicator and dismissBusyIndicator, so it also tells whether a
     * request is being awaited.
     */
    private ProgressDialog mConnectingDialog;
    private Handler mBusyIndicatorTimerTaskHandler;
    /**
     * Written by connectionStateChanged before the UI-thread runnable reads it.
     */
    private boolean mNetworkConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mUsernameView = (EditText) findViewById(R.id.username);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mConfirmPasswordView = (EditText) findViewById(R.id.confirm_password);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mErrorMessageTextView = (TextView) findViewById(R.id.msg_error);

        // Registering is enabled only while a network is present; connectionStateChanged keeps
        // it in sync.
        mNetworkConnected = StickersApplication.getNetworkType() != NetworkHelper.NetworkType.NoNetwork;
        mRegisterButton.setEnabled(mNetworkConnected);

        // Subscribes to the three actions that customBroadcastActionReceived handles.
        registerReceiver(getBroadcastActions());
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog and its timer before the window goes away, so neither outlives the
        // page.
        dismissBusyIndicator();
        unregisterReceiver();
        super.onDestroy();
    }

    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.USER_IS_LOGGED");
        actions.add("UpdateService.REGISTRATION_FAILED");
        actions.add("AnyRequest.REQUEST_ERROR");
        return actions;
    }

    /**
     * Register button: checks the fields, then sends the registration request to the update
     * service. Only the first error found is shown.
     */
    public void attemptRegistration(View view) {
        // Clears the previous attempt's messages, so only errors from this attempt remain.
        mErrorMessageTextView.setText("");
        mUsernameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        String username = mUsernameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        // Passwords are trimmed as well, so " abc " is checked and sent as "abc".
        String password = mPasswordView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        View focusView = null;

        // checkUserProfileDetails accepts an empty password (the profile page's "no change"), so
        // a new account's password is also checked for being empty.
        LoginRegistrationError error = AccountUtils.checkUserProfileDetails(username, password,
                confirmPassword);

        // Checks run in form order: username, email, password, confirmation. With a bad email and
        // a mismatched confirmation, only the email error shows until the next tap.
        if (error == LoginRegistrationError.INVALID_USERNAME) {
            mUsernameView.setError(getString(R.string.error_invalid_username));
            focusView = mUsernameView;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        } else if (error == LoginRegistrationError.INVALID_PASSWORD || password.isEmpty()) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
        } else if (error == LoginRegistrationError.PASS_CONFIRMATION_FAILURE) {
            mConfirmPasswordView.setError(getString(R.string.error_invalid_confirm_password));
            focusView = mConfirmPasswordView;
        }

        if (focusView != null) {
            // Puts the cursor on the failing field and sends nothing.
            focusView.requestFocus();
            return;
        }

        // Raised before sending, so an answer that comes back quickly already finds
        // mConnectingDialog set.
        setBusyIndicator();

        HashMap<String, String> extras = new HashMap<>();
        extras.put("RequestLogin.USERNAME_ID", username);
        extras.put("RequestLogin.MAIL_ID", email);
        extras.put("RequestLogin.PASSWORD_ID", password);
        // The answer comes back later as USER_IS_LOGGED, REGISTRATION_FAILED or REQUEST_ERROR.
        BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_REGISTER_USER", extras);
    }

    /**
     * Shows the text as given; callers turn error ids or resources into text first.
     */
    private void showError(String message) {
        dismissBusyIndicator();
        mErrorMessageTextView.setText(message);
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();

        if (action.equals("UpdateService.USER_IS_LOGGED")) {
            // Dismissed before finish so the progress dialog is not left attached to a closed
            // window.
            dismissBusyIndicator();
            setResult(RESULT_OK);
            finish();
        }

        // The server refused the registration, for example for a mail already in use.
        if (action.equals("UpdateService.REGISTRATION_FAILED")) {
            // ErrorParser turns the server's error id into the text shown.
            showError(ErrorParser.parse(this, intent.getStringExtra("AnyRequest.ERROR_ID")));
            Log.e(LOG_TAG, "REGISTRATION_FAILED - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
        }

        if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // A missing or non-numeric code makes Integer.valueOf throw NumberFormatException;
            // codes other than 12 and 21 are ignored.
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));

            // Code 12 is shown whatever the dialog state.
            if (errorCode == REGISTER_REQUEST_ERROR_CODE) {
                showError(getString(R.string.error_registration_no_response));
                Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            } else if (errorCode == USER_INFO_REQUEST_ERROR_CODE && mConnectingDialog != null) {
                showError(getString(R.string.error_registration_user_info));
                Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        }
    }

    @Override
    protected void connectionStateChanged(boolean isNetworkConnected) {
        mNetworkConnected = isNetworkConnected;
        // runOnUiThread applies the change on the UI thread, which views require, whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                mRegisterButton.setEnabled(mNetworkConnected);
            }
        });
    }

    /**
     * Nothing to refresh on this page.
     */
    @Override
    protected void notifyAdapterItemChanged(int position) {
    }

    @Override
    public void setBusyIndicator() {
        // The one-minute timer closes the indicator if no answer comes; a new request restarts it.
        if (mBusyIndicatorTimerTaskHandler != null) {
            // Cancels the earlier timer, so a second tap leaves one timer rather than two.
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
        }
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);

        // Reuses an open dialog, so repeated taps don't stack dialogs.
        if (mConnectingDialog == null) {
            mConnectingDialog = WidgetsUtils.createProgressDialog(this);
        }
    }

    @Override
    public void dismissBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            // Nulling both makes later calls no-ops and marks that no request is pending.
            mBusyIndicatorTimerTaskHandler = null;
        }

        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {
        // A timeout only hides the indicator; no error message is shown.
        dismissBusyIndicator();
    }
}
