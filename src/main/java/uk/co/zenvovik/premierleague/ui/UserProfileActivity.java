/*
 * Lets the signed-in user edit their username and password, change their profile picture from the
 * camera or gallery, share a profile link and log out. Every server action is requested by sending
 * a broadcast and finished when a reply broadcast arrives. onCreate loads the stored user from
 * DatabaseManager and closes the screen if there is none, then registers for the actions from
 * getBroadcastActions. customBroadcastActionReceived dispatches each reply by action name,
 * dismissing the busy dialog and reloading the form from the database. Profile update, share-link
 * and logout requests show the busy dialog first, and the Done button's enabled state follows
 * network connectivity.
 */
package uk.co.zenvovik.premierleague.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.utils.AccountUtils;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ErrorParser;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.LoginRegistrationError;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class UserProfileActivity extends BaseActivity
        implements IActivityWithBusyIndicator {

    private static String LOG_TAG = UserProfileActivity.class.getCanonicalName();
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
     * photo-source dialog opens whichever way the user answers.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 0;

    private DatabaseManager dbManager;

    /**
     * Busy dialog most recently created by setBusyIndicator; the reference is kept after
     * dismissal, so later dismiss calls act on the same old dialog.
     */
    private ProgressDialog mConnectingDialog;

    private TextInputEditText mUsernameView;
    private TextInputEditText mOldPasswordView;
    private TextInputEditText mNewPasswordView;
    private TextInputEditText mConfirmPasswordView;
    private TextInputLayout mNewPasswordViewWrapper;
    private TextInputLayout mConfirmPasswordViewWrapper;

    private RelativeLayout mTakePhotoView;
    private ImageView mProfileImageView;
    private TextView mErrorMessageTextView;
    private TextView mProfileNotificationTextView;
    private RelativeLayout mAppBar;
    private ImageButton mDoneImageButton;

    /**
     * Stored user, loaded in onCreate and reloaded by updateUserData; onCreate finishes the
     * activity when it is null.
     */
    private User mUser;
    /**
     * Seeded from the application's network type in onCreate and updated by
     * connectionStateChanged; it decides whether Done is enabled.
     */
    private boolean mNetworkConnected;
    /**
     * Set once logout is requested, so onStop dismisses the busy dialog as the screen leaves the
     * foreground.
     */
    private boolean mLogout = false;
    /**
     * Starts false, so the first showAppBar call makes the bar visible and the next one hides it
     * again.
     */
    private boolean mAppBarShown;

    /**
     * Click handler that toggles the app bar; XOR with true flips the flag, so alternate calls
     * show and hide the bar.
     */
    public void showAppBar(View view) {
        mAppBarShown ^= true;
        if (mAppBarShown) {
            mAppBar.setVisibility(View.VISIBLE);
        } else {
            mAppBar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the camera permission only when it is not granted yet; in that case the
     * photo-source dialog is opened later from the permission callback instead of here.
     */
    public void openCamera(View view) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            askCameraPermission();
        } else {
            choosePhotoSource();
        }
    }

    private void askCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CAMERA);
    }

    /**
     * An empty grantResults array counts as a denial. On denial a toast warns the user but the
     * dialog still opens, because choosePhotoSource rechecks the permission and just leaves out
     * the take-photo entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePhotoSource();
                } else {
                    final Toast toast = Toast.makeText(this,
                            R.string.camera_permission_warning, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    choosePhotoSource();
                }
            }
        }
    }

    /**
     * Builds the option list at run time: with the camera permission it holds take photo, library
     * and cancel, without it only library and cancel. Because positions shift between these two
     * cases, the click handler matches the tapped item by its text, not its index.
     */
    private void choosePhotoSource() {
        final List<String> dataList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            dataList.add(getResources().getString(R.string.take_photo));
        }
        dataList.add(getResources().getString(R.string.choose_from_library));
        dataList.add(getResources().getString(R.string.cancel_button));

        final CharSequence[] items = dataList.toArray(new CharSequence[dataList.size()]);

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
        alt_bld.setTitle(getResources().getString(R.string.change_user_photo));
        alt_bld.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                {
                    if (items[item].equals(getResources().getString(R.string.take_photo))) {
                        Intent takePictureIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // Launches the capture intent only when some activity can handle it;
                        // otherwise the tap does nothing.
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            // Request code 8 routes the result to the camera branch of
                            // onActivityResult.
                            startActivityForResult(takePictureIntent, 8);
                        }
                    } else if (items[item].equals(
                            getResources().getString(R.string.choose_from_library))) {

                        try {
                            Intent getContentIntent = new Intent(
                                    Intent.ACTION_GET_CONTENT);
                            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            getContentIntent.setType("image/*");
                            // Request code 5 routes the chosen image to the gallery branch of
                            // onActivityResult.
                            startActivityForResult(getContentIntent, 5);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "openChooseProfileImageDialog - " + e.toString(), e);
                        }
                    } else if (items[item].equals(
                            getResources().getString(R.string.cancel_button))) {
                        dialog.dismiss();
                    }
                }
            }
        });
        alt_bld.show();
    }

    /**
     * Handler for the Done button and for the keyboard done action on the confirm-password field.
     * The button is disabled first so a second tap cannot send a duplicate request; it is
     * re-enabled here when validation fails, or later by an error broadcast.
     */
    public void updateProfile(View view) {
        mDoneImageButton.setEnabled(false);
        mErrorMessageTextView.setText("");
        // Reset errors.
        mUsernameView.setError(null);
        mNewPasswordView.setError(null);
        mConfirmPasswordView.setError(null);

        // Store values at the time of the profile update attempt.
        String username = mUsernameView.getText().toString().trim();
        // Trimming means leading or trailing spaces in any field never reach validation or the
        // request.
        String oldPassword = mOldPasswordView.getText().toString().trim();
        String newPassword = mNewPasswordView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Only the three error kinds handled below block the submit; any other result leaves
        // cancel false and the request is sent.
        LoginRegistrationError error = AccountUtils.checkUserProfileDetails(username,
                newPassword, confirmPassword);

        switch (error) {
            case INVALID_USERNAME:
                mUsernameView.setError(getString(R.string.error_invalid_username));
                focusView = mUsernameView;
                cancel = true;
                break;
            case INVALID_PASSWORD:
                // The visibility toggle is turned off while the error is shown; the TextWatcher
                // set in initializeControls turns it back on at the next edit of this field.
                mNewPasswordViewWrapper.setPasswordVisibilityToggleEnabled(false);
                mNewPasswordView.setError(getString(R.string.error_invalid_password));
                focusView = mNewPasswordView;
                cancel = true;
                break;
            case PASS_CONFIRMATION_FAILURE:
                mConfirmPasswordViewWrapper.setPasswordVisibilityToggleEnabled(false);
                mConfirmPasswordView.setError(getString(R.string.error_invalid_confirm_password));
                focusView = mConfirmPasswordView;
                cancel = true;
                break;
        }

        if (cancel) {
            if (focusView != null) {
                // There was an error; don't send the update and focus the first
                // form field with an error.
                focusView.requestFocus();
            }
            mDoneImageButton.setEnabled(true);
        } else {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                currentFocusedView.clearFocus();
            }
            showProgress(true);

            HashMap<String, String> extraInfoMap = new HashMap<>();
            extraInfoMap.put("ChangeUserRequest.NEW_USERNAME_ID", username);
            // An empty new password field becomes null in the request. For example, a user who
            // changes only the username sends the new name, a null new password and the old
            // password.
            extraInfoMap.put("ChangeUserRequest.NEW_PASSWORD_ID",
                    !newPassword.isEmpty() ? newPassword : null);
            extraInfoMap.put("ChangeUserRequest.OLD_PASSWORD_ID", oldPassword);

            // customBroadcastActionReceived dismisses the busy dialog on USER_UPDATED, on a
            // user-info DATABASE_UPDATED, or on REQUEST_ERROR with one of the codes it checks.
            BroadcastHelper.sendBroadcastMessage(this,
                    "Application.REQUEST_CHANGE_USER_DETAILS",
                    extraInfoMap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Connectivity snapshot taken at creation; later changes arrive through
        // connectionStateChanged.
        mNetworkConnected = StickersApplication.getNetworkType()
                != NetworkHelper.NetworkType.NoNetwork;

        // Views are bound before the receiver is registered on the next line, because the
        // broadcast handlers write to them.
        initializeControls();

        registerReceiver(getBroadcastActions());

        // Devices without a camera hide the take-photo area entirely.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            mTakePhotoView.setVisibility(View.GONE);
        }

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // With no stored user there is nothing to edit, so the screen closes; the return stops
        // onCreate before the views are filled from a null user.
        if (mUser == null) {
            finish();
            return;
        }
        // Done starts enabled only when a network is available.
        mDoneImageButton.setEnabled(mNetworkConnected);
        mUsernameView.setText(mUser.getUsername());
        // Moves the cursor to the end of the username so typing appends rather than inserts at the
        // start.
        mUsernameView.setSelection(mUsernameView.getText().length());
        mOldPasswordView.setText(mUser.getPassword());
        // The stored photo loads only when a path is recorded and the file still exists in the
        // image folder; otherwise the view keeps its default background.
        if (!mUser.getImagePath().isEmpty()
                && FileUtils.fileExistsInImageFolder(mUser.getImagePath(), false)) {
            // The background is made transparent before the photo is loaded into the view.
            mProfileImageView.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.transparent));
            String filePath = FileUtils.getFullFilePath(mUser.getImagePath(), false);

            Uri uri = Uri.fromFile(new File(filePath));

            // Picasso decodes the file asynchronously and scales it to 660 by 375 pixels before
            // setting it into the view.
            Picasso.with(this)
                    .load(uri)
                    .resize(660, 375)
                    .into(mProfileImageView);
        }
    }

    private void initializeControls() {
        mTakePhotoView = (RelativeLayout) findViewById(R.id.take_photo_view);
        mProfileImageView = (ImageView) findViewById(R.id.profile_image);
        mDoneImageButton = (ImageButton) findViewById(R.id.done_button);
        mUsernameView = (TextInputEditText) findViewById(R.id.username);
        mOldPasswordView = (TextInputEditText) findViewById(R.id.old_password);
        mNewPasswordViewWrapper = (TextInputLayout) findViewById(R.id.new_password_widget);
        mNewPasswordView = (TextInputEditText) findViewById(R.id.new_password);
        // beforeTextChanged runs before every edit, so any typing in the new password field turns
        // the visibility toggle back on after updateProfile disabled it.
        mNewPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mNewPasswordViewWrapper.setPasswordVisibilityToggleEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mConfirmPasswordViewWrapper =
                (TextInputLayout) findViewById(R.id.confirm_password_widget);
        mConfirmPasswordView = (TextInputEditText) findViewById(R.id.confirm_password);
        mConfirmPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mConfirmPasswordViewWrapper.setPasswordVisibilityToggleEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Pressing done on the keyboard submits the form just as the Done button does; returning
        // true consumes that action, while other actions return false and get default handling.
        mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    updateProfile(textView);
                    return true;
                }
                return false;
            }
        });

        mAppBar = (RelativeLayout) findViewById(R.id.app_bar);

        mErrorMessageTextView = (TextView) findViewById(R.id.msg_error);

        mProfileNotificationTextView = (TextView) findViewById(R.id.profile_notification_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getInvites runs on every resume with the database and the badge view; a later
        // RESPONSE_GET_INVITATIONS broadcast refreshes the same badge.
        getInvites(dbManager, mProfileNotificationTextView);
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {

    }

    @Override
    protected void notifyAdapterItemChanged(int itemPosition) {

    }

    /**
     * The receiver is removed before the dialog is dismissed, so no broadcast reaches the handlers
     * during teardown; a dialog still showing after onDestroy would leak its window.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver();
        dismissBusyIndicator();
        super.onDestroy();
    }

    /**
     * The busy dialog is dismissed on stop only after a logout request; in every other case it
     * stays as it is across stop and restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mLogout) {
            showProgress(false);
        }
    }

    /**
     * The button change is posted with runOnUiThread, so this can be invoked from any thread; the
     * field is written first so the Runnable reads the newest value.
     */
    @Override
    protected void connectionStateChanged(boolean isNetworkConnected) {
        mNetworkConnected = isNetworkConnected;
        runOnUiThread(new Runnable() {
            public void run() {
                mDoneImageButton.setEnabled(mNetworkConnected);
            }
        });
    }

    /**
     * Dispatches on the action string through separate if blocks; each action name matches only
     * one block.
     */
    @Override
    protected void customBroadcastActionReceived(Intent intent) {

        final String action = intent.getAction();

        // DATABASE_UPDATED carries an UPDATED_ID extra naming what changed; only the user-info
        // kind is handled here.
        if (action.equals("UpdateService.DATABASE_UPDATED")
                && intent.getExtras().getString("DatabaseUpdated.UPDATED_ID")
                .equals("DatabaseUpdated.USER_INFO_UPDATED")) {
            showProgress(false);
            updateUserData();
        }

        // Offline mode ends any wait and disables Done until connectionStateChanged reports a
        // connection again.
        if (action.equals("UpdateService.OFFLINE_MODE")) {
            showProgress(false);
            mDoneImageButton.setEnabled(false);
        }

        if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // For codes 7, 8 and 10 the busy dialog closes, Done is re-enabled and the parsed
            // error message is shown; code 8 also plays the action sound. The code is parsed from
            // a string extra at each comparison.
            if (Integer.valueOf(
                    intent.getStringExtra("AnyRequest.ERROR_CODE")) == 7
                    || Integer.valueOf(
                    intent.getStringExtra("AnyRequest.ERROR_CODE")) == 8
                    || Integer.valueOf(
                    intent.getStringExtra("AnyRequest.ERROR_CODE")) == 10) {
                showProgress(false);
                if (Integer.valueOf(
                        intent.getStringExtra("AnyRequest.ERROR_CODE")) == 8) {
                    SoundService soundService = StickersApplication.getSoundService();
                    if (soundService != null) {
                        soundService.playEffect(R.raw.general_action);
                    }
                }
                mDoneImageButton.setEnabled(true);
                mErrorMessageTextView.setText(
                        ErrorParser.parse(this,
                                intent.getStringExtra("AnyRequest.ERROR_ID")));
                Log.e(LOG_TAG,
                        "REQUEST_ERROR - "
                        + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }

            // For code 24 the busy dialog is closed and the error logged, with no message shown on
            // screen.
            if (Integer.valueOf(
                    intent.getStringExtra("AnyRequest.ERROR_CODE")) == 24) {
                showProgress(false);
                Log.e(LOG_TAG,
                        "SHARE_LINK_ERROR REQUEST_ERROR - "
                        + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        }

        // The logout reply closes this screen through logoutUser, returning RESULT_OK to the
        // caller.
        if (action.equals("UpdateService.USER_LOGOUT_DONE")) {
            logoutUser();
        }
        // After a successful update the form is reloaded from the database, and the confirmation
        // sound plays only if a sound service exists.
        if (action.equals("UpdateService.USER_UPDATED")) {
            showProgress(false);
            updateUserData();
            SoundService soundService = StickersApplication.getSoundService();
            if (soundService != null) {
                soundService.playEffect(R.raw.general_action);
            }
        }
        // Only share links of type R, the type shareContent requests, open the share sheet.
        if (action.equals("UpdateService.SHARE_LINK_ACQUIRED")
                && intent.getStringExtra("UpdateService.SHARE_LINK_TYPE")
                .equals("R")) {
            showProgress(false);
            String playerDeepLink =
                    intent.getStringExtra("UpdateService.SHARE_LINK_RESULT_DATA");
            startShareContent(playerDeepLink,
                    intent.getStringExtra("UpdateService.SHARE_LINK_ID"));
            Log.i(LOG_TAG, playerDeepLink);
        }
        if (action.equals("UpdateService.RESPONSE_GET_INVITATIONS")) {
            updatePendingInvitationsBadge(dbManager, mProfileNotificationTextView);
        }
    }

    /**
     * Both branches save the new bitmap under a timestamped name, show it at once, then broadcast
     * the saved file's full path as a picture-change request. A save failure is logged and the
     * view is left unchanged; results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;
        String imageFilename;
        switch (requestCode) {
            // Image chosen from the gallery
            case 5:
                if (resultCode == RESULT_OK) {
                    try {
                        // The chosen image is resolved to a file path and decoded with the sizes
                        // 300 and 188.
                        bitmap = BitmapHelper.createBitmapFromAbsolutePath(
                                FileUtils.getPathFromChooseFileDialog(this, data.getData()),
                                300, 188);

                        // Create the path where we will save the image
                        imageFilename = "UserPhoto_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";

                        try {
                            // Save the bitmap
                            FileUtils.saveImageInImageFolder(bitmap, imageFilename, false, 60);

                            // Update the user image view
                            mProfileImageView.setImageBitmap(bitmap);

                            HashMap<String, String> extraInfoMap = new HashMap<>();
                            extraInfoMap.put("ChangeUserRequest.NEW_USER_IMAGE_PATH_ID",
                                    FileUtils.getFullFilePath(imageFilename, false));
                            BroadcastHelper.sendBroadcastMessage(UserProfileActivity.this,
                                    "Application.REQUEST_CHANGE_USER_PICTURE",
                                    extraInfoMap);

                        } catch (IOException e) {
                            //Error saving image
                            Log.e(LOG_TAG, "onActivityResult - saving image failed: " + e.toString(), e);
                        }

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onActivityResult" + e.toString(), e);
                    }
                }
                break;
            // Photo taken with the camera
            case 8:
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle extras = data.getExtras();
                        // ACTION_IMAGE_CAPTURE without an output URI returns only a small
                        // thumbnail in the data extra, so that thumbnail is what gets saved.
                        bitmap = (Bitmap) extras.get("data");

                        // A missing thumbnail skips saving and the broadcast without any message.
                        if (bitmap != null) {
                            // Create the path where we will save the image
                            imageFilename = "UserPhoto_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpeg";

                            try {
                                // Save the bitmap
                                FileUtils.saveImageInImageFolder(bitmap, imageFilename, false, 100);

                                // Update the user image view
                                mProfileImageView.setImageBitmap(bitmap);

                                HashMap<String, String> extraInfoMap = new HashMap<>();
                                extraInfoMap.put("ChangeUserRequest.NEW_USER_IMAGE_PATH_ID",
                                        FileUtils.getFullFilePath(imageFilename, false));
                                BroadcastHelper.sendBroadcastMessage(UserProfileActivity.this,
                                        "Application.REQUEST_CHANGE_USER_PICTURE",
                                        extraInfoMap);

                            } catch (IOException e) {
                                //Error saving image
                                Log.e(LOG_TAG, "onActivityResult - saving image failed: " + e.toString(), e);
                            }

                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "onActivityResult" + e.toString(), e);
                    }
                }
                break;
        }

    }

    public void openSettings(View view) {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * These names match the actions tested in customBroadcastActionReceived and are passed to
     * registerReceiver in onCreate.
     */
    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.OFFLINE_MODE");
        actions.add("UpdateService.DATABASE_UPDATED");
        actions.add("UpdateService.USER_LOGOUT_DONE");
        actions.add("UpdateService.USER_UPDATED");
        actions.add("UpdateService.SHARE_LINK_ACQUIRED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("UpdateService.RESPONSE_GET_INVITATIONS");
        return actions;
    }

    /**
     * Returns RESULT_OK with an empty intent and closes the screen.
     */
    private void logoutUser() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The database is read on the calling thread and only the view updates are posted to the UI
     * thread; a null user leaves the form untouched.
     */
    private void updateUserData() {
        mUser = dbManager.getUser();
        if (mUser == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                mUsernameView.setText(mUser.getUsername());
                mUsernameView.setSelection(mUsernameView.getText().length());
                mOldPasswordView.setText(mUser.getPassword());
            }
        });
    }

    /**
     * mLogout is set before the request so onStop dismisses the dialog later; the screen closes
     * when USER_LOGOUT_DONE arrives.
     */
    public void logoutAndCloseApplication(View view) {
        mLogout = true;
        showProgress(true);
        BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_LOGOUT");
    }

    private void showProgress(final boolean show) {
        if (show) {
            setBusyIndicator();
        } else {
            dismissBusyIndicator();
        }
    }

    @Override
    public void setBusyIndicator() {
        // Each call creates a new dialog, after dismissing the previously created one.
        dismissBusyIndicator();
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator() {
        // Does nothing before the first dialog is created.
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
    }

    /**
     * Requests a type R share link with an empty id; a SHARE_LINK_ACQUIRED reply of type R passes
     * the result to startShareContent, and error code 24 ends the wait.
     */
    public void shareContent(View view) {
        showProgress(true);
        HashMap<String, String> extraInfoMap = new HashMap<>();
        extraInfoMap.put("UpdateService.SHARE_LINK_ID", "");
        extraInfoMap.put("UpdateService.SHARE_LINK_TYPE", "R");
        BroadcastHelper.sendBroadcastMessage(
                this, "UpdateService.REQUEST_SHARE_LINK", extraInfoMap);
    }

    /**
     * Builds a plain-text send intent whose text is the fixed share address followed by the id and
     * the link value, then lets the user pick the target app; any failure is only logged. If the
     * reply's id is empty, the path ends in R// followed by the link value.
     */
    private void startShareContent(String nb, String teamId) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getText(R.string.share_profile_message_text));
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    "http://share.backend.example:8080/stickers-prem/getFBPost/R/"
                    + teamId + "/" + nb);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getResources().getText(R.string.share_profile_title)));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString(), e);
        }
    }

}
