/*
 * Shows the signed-in user's friends and friend requests on one pager tab and invitation
 * candidates on another, building both as flat header-separated lists from the local database.
 * onCreate loads the contacts and requests, turns them into mMateList through addItemsToMatesList,
 * builds mInvitationList, then wires the two fragments to a ViewPager and registers a local
 * broadcast receiver. Row taps and long presses come back through onItemClick and onItemLongClick,
 * which write friend-request changes to the database and broadcast request actions for the
 * background update service. Replies and database-change broadcasts from that service rebuild the
 * lists and notify the fragment adapters. getMateList and getInvitationList hand out the same list
 * objects that are cleared and refilled on each rebuild.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.ui.adapter.ViewPagerAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * Acts as its own page-change listener, as the busy-indicator host that owns the progress dialog,
 * and as the click target for rows of both lists.
 */
public class FriendsActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, IActivityWithBusyIndicator, IClickableRecyclerWithAction {

    /**
     * Item index of the only entry in the long-press dialog built by createFriendDialog, so a tap
     * on that entry arrives there as i == 0.
     */
    public static final int FRIEND_DELETE = 0;

    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.FriendsActivity";
    /**
     * Keeps the local receiver from being registered or unregistered twice; set by
     * registerReceiver and cleared in onDestroy.
     */
    private boolean broadcastReceiverIsRegistered = false;
    /**
     * Handler holding the pending auto-dismiss timer from setBusyIndicator; null while no timer is
     * pending.
     */
    private Handler mBusyIndicatorTimerTaskHandler;
    private DatabaseManager dbManager;
    private List<Contact> mContactList = new ArrayList<Contact>();
    /**
     * Display list for the friends tab: received-request rows, contact rows and sent-request rows
     * in that order, each section led by a header row.
     */
    private List<FriendWrapper> mMateList = new ArrayList<FriendWrapper>();
    private List<FriendRequest> mSentFriendRequestList = new ArrayList<FriendRequest>();
    private List<FriendRequest> mReceivedFriendRequestList = new ArrayList<FriendRequest>();

    /**
     * Display list for the find-friends tab: a header and rows for Graph invitations, then a
     * header and rows for suggested invitations.
     */
    private List<Invitation> mInvitationList = new ArrayList<Invitation>();
    /**
     * Image paths of everyone placed in the mates list; paths are added but never removed, and an
     * image-downloaded broadcast refreshes the friends adapter only when its id is in here.
     */
    private List<String> mMatesImagePaths = new ArrayList<String>();
    /**
     * Progress dialog of the busy indicator; non-null from setBusyIndicator until
     * dismissBusyIndicator runs.
     */
    private ProgressDialog mConnectingDialog;
    private ImageButton mBackButton;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * The no-Wi-Fi dialog, kept so a repeated request does not open a second one and so the close
     * broadcast can dismiss it.
     */
    private AlertDialog alertDialog;
    private FriendsFragment mFriendsFragment;
    private FindFriendsFragment mFindFriendsFragment;
    private SharedPreferences mSharedPref;
    private IntroManager mIntroManager;
    /**
     * Limits the back-button intro step in processFriendRequest to one showing per activity
     * instance.
     */
    private boolean mIntroShown;
    /**
     * The signed-in user; onCreate finishes the activity when the database has none, so
     * processFriendRequest reads its fields without a null check.
     */
    private User mUser;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning straight after finish skips the layout and the receiver registration;
        // onDestroy still runs and copes, because the receiver flag stays false and both
        // busy-indicator fields stay null.
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();
        if (mUser == null) {
            this.finish();
            return;
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mSharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        mIntroManager = IntroManager.getInstance(this);
        // The three source lists and both display lists are filled before setContentView, so the
        // pager is set up over data that is already in place.
        mContactList = dbManager.getFriends();
        mSentFriendRequestList = dbManager.getSentFriendRequests();
        mReceivedFriendRequestList = dbManager.getReceivedFriendRequests();
        addItemsToMatesList();
        generateInvitationList();

        setContentView(R.layout.activity_friends);

        // After recreation the fragment manager restores the pager fragments; reuse those instances.
        mFriendsFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), FriendsFragment.class, new FriendsFragment());
        mFindFriendsFragment = ViewPagerAdapter.restored(getSupportFragmentManager(), FindFriendsFragment.class, new FindFriendsFragment());

        mBackButton = (ImageButton) findViewById(R.id.back_content_button);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Needs both fragment fields to be set first, since setupViewPager adds them to the
        // adapter as pages 0 and 1.
        setupViewPager(mViewPager);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // setupWithViewPager below rebuilds the tabs from the adapter's page titles, which carry
        // the same two title strings.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.tab_title_friends)));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.tab_title_find_friends));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);

        // The receiver is registered before getInvites runs, so any response broadcast that
        // follows finds this activity listening.
        registerReceiver();
        getInvites(dbManager,null);
    }

    /**
     * With a Graph access token, fetches the user's friends, stores them as invitations and then
     * broadcasts the invitations request. Without a token, only the broadcast is sent. Any parsing
     * error is printed, and then nothing is stored but the broadcast is still sent.
     */
    public void getInvites(final DatabaseManager inDbManager, final TextView inTextView)
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            // The Graph request runs asynchronously, so the callback fires later, after getInvites
            // has returned.
            GraphRequest request = GraphRequest.newMyFriendsRequest(
                    accessToken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray inJsonArray, GraphResponse response) {
                            try {
                                ArrayList<Invitation> invitations = new ArrayList<>();
                                // Reads the "data" array from the raw response object rather than
                                // from the inJsonArray argument; each entry must carry id, name
                                // and picture.data.url, and a missing key throws into the catch,
                                // discarding the whole batch.
                                JSONArray rawName = response.getJSONObject().getJSONArray("data");
                                for (int i = 0; i < rawName.length(); i++) {
                                    Invitation invitation = new Invitation();
                                    invitation.setFbId(((JSONObject)rawName.get(i)).getString("id"));
                                    invitation.setUsername(((JSONObject)rawName.get(i)).getString("name"));
                                    invitation.setImageUrl(((JSONObject)rawName.get(i)).getJSONObject("picture").getJSONObject("data").getString("url"));
                                    invitation.setIsFBContact(true);
                                    invitations.add(invitation);
                                }
                                // The invitations are stored before the broadcast goes out, so
                                // whatever handles the broadcast can read the new rows from the
                                // database.
                                inDbManager.updateFBInvitations(invitations);
                                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
                            } catch(Exception e) {
                                e.printStackTrace();
                                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // The picture field is requested so each entry holds the nested picture.data.url read
            // in the callback.
            parameters.putString("fields", "id,name,link,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }
        else
        {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_NO_UPDATE");
        }
    }

    /**
     * Builds mMateList with up to three sections, each header added only when its source list is
     * non-empty. Example: 2 received, 0 contacts, 1 sent gives received header, request A, request
     * B marked last, sent header and the sent request, 5 rows in all.
     */
    private void addItemsToMatesList() {
        // Sorting comes first so the contact section is laid out in comparator order.
        sortContacts();

        // Cleared in place rather than replaced, so any holder of the list from getMateList sees
        // the rebuild.
        mMateList.clear();

        if (mReceivedFriendRequestList.isEmpty() == false) {
            FriendWrapper header = new FriendWrapper();
            header.setIsFriend(false);
            header.setIsHeader(true);
            header.setIsReceivedFriendRequest(true);
            mMateList.add(header);

            for (Iterator<FriendRequest> iterator = mReceivedFriendRequestList.iterator(); iterator.hasNext(); ) {
                FriendRequest friendRequest = iterator.next();
                FriendWrapper item = new FriendWrapper(friendRequest);
                // The last received row is marked last only when another section follows it.
                if (iterator.hasNext() == false && (mContactList.isEmpty() == false || mSentFriendRequestList.isEmpty() == false)) {
                    item.setLastElement(true);
                }

                mMateList.add(item);
            }
        }

        if (mContactList.isEmpty() == false) {
            FriendWrapper header = new FriendWrapper();
            header.setIsFriend(true);
            header.setIsHeader(true);
            mMateList.add(header);

            for (Iterator<Contact> iterator = mContactList.iterator(); iterator.hasNext(); ) {
                Contact contact = iterator.next();
                FriendWrapper item = new FriendWrapper(contact);
                // The last contact row is marked only when the sent section follows; sent rows are
                // never marked.
                if (iterator.hasNext() == false && mSentFriendRequestList.isEmpty() == false) {
                    item.setLastElement(true);
                }
                mMateList.add(item);
            }
        }

        if (mSentFriendRequestList.isEmpty() == false) {
            FriendWrapper header = new FriendWrapper();
            header.setIsFriend(false);
            header.setIsHeader(true);
            header.setIsReceivedFriendRequest(false);
            mMateList.add(header);

            for (FriendRequest friendRequest : mSentFriendRequestList) {
                FriendWrapper item = new FriendWrapper(friendRequest);
                mMateList.add(item);
            }
        }
        // Runs after all three source lists are set, so the paths cover every person just listed.
        addMateImagePaths();
    }

    /**
     * Sorts contacts in descending order on a chain of keys: online status, then getINeed, then
     * activity level, then getFriendNeed, each later key used only on a tie.
     */
    private void sortContacts() {
        Collections.sort(mContactList, new Comparator<Contact>() {
            @Override
            public int compare(Contact contact1, Contact contact2) {
                // Subtracting contact1's flag from contact2's puts online contacts first. Example:
                // A online, B offline gives compare(A, B) = 0 - 1 = -1, so A comes before B.
                int orderByOnline = (contact2.isOnline() ? 1 : 0) - (contact1.isOnline() ? 1 : 0);
                if (orderByOnline == 0) {
                    //If the users are on the same level, by whether they have what I need
                    orderByOnline = contact2.getINeed() - contact1.getINeed();
                }
                if (orderByOnline == 0) {
                    //If the users are on the same level, by their activity level
                    orderByOnline = contact2.getFriendActivityLevel().getValue() - contact1.getFriendActivityLevel().getValue();
                }
                if (orderByOnline == 0) {
                    // Contacts equal on all four keys return 0, and Collections.sort is stable, so
                    // they keep the order the database returned.
                    orderByOnline = contact2.getFriendNeed() - contact1.getFriendNeed();
                }
                return orderByOnline;
            }
        });
    }


    /**
     * Adds each image path once, checking received requests, then sent requests, then contacts;
     * contains is a linear search, so the cost grows with the square of the list size.
     */
    private void addMateImagePaths() {
        for (IMateWrapper received : mReceivedFriendRequestList) {
            if (mMatesImagePaths.contains(received.getImagePath()) == false) {
                mMatesImagePaths.add(received.getImagePath());
            }
        }
        for (IMateWrapper sent : mSentFriendRequestList) {
            if (mMatesImagePaths.contains(sent.getImagePath()) == false) {
                mMatesImagePaths.add(sent.getImagePath());
            }
        }
        for (IMateWrapper contact : mContactList) {
            if (mMatesImagePaths.contains(contact.getImagePath()) == false) {
                mMatesImagePaths.add(contact.getImagePath());
            }
        }
    }

    /**
     * Handles the local broadcasts registered in registerReceiver, choosing its work by the intent
     * action.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("UpdateService.DATABASE_UPDATED")) {
                // The sub-type extra decides which change happened; friend and friend-request
                // updates both rebuild the mates list, and only the request update plays the sound
                // effect.
                String updateType = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");
                if (updateType.equals("DatabaseUpdated.FRIENDS_UPDATED")) {
                    updateFriendsList();
                } else if (updateType.equals("DatabaseUpdated.FRIENDS_REQUESTS_UPDATED")) {
                    SoundService soundService = StickersApplication.getSoundService();
                    if (soundService != null) {
                        soundService.playEffect(R.raw.general_action);
                    }
                    updateFriendsList();
                }

            } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
                // Codes 1, 3, 5 and 13 close the busy indicator, play the sound and log the error
                // id; the code extra is parsed again for each comparison, and a code outside every
                // group here does nothing.
                if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 1 || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 3
                        || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 5 || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 13) {
                    dismissBusyIndicator();
                    SoundService soundService = StickersApplication.getSoundService();
                    if (soundService != null) {
                        soundService.playEffect(R.raw.general_action);
                    }
                    Log.e(LOG_TAG, "FRIEND REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
                }
                // Codes 2, 4, 6 and 14 play the sound and show the offer-error toast, but leave
                // any busy indicator open.
                if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 4 || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 2
                        || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 6 || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 14) {
                    SoundService soundService = StickersApplication.getSoundService();
                    if (soundService != null) {
                        soundService.playEffect(R.raw.general_action);
                    }
                    Toast toast = Toast.makeText(FriendsActivity.this, R.string.offer_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    Log.e(LOG_TAG, "OFFER REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
                }
                // Code 30 closes any busy indicator and shows the invite-error toast.
                if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 30) {
                    showProgress(false);
                    Toast toast = Toast.makeText(FriendsActivity.this, R.string.invite_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
                }
                // Code 41 closes any busy indicator and shows the delete-friend error toast.
                if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 41) {
                    showProgress(false);
                    Toast toast = Toast.makeText(FriendsActivity.this, R.string.delete_friend_error, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
                }
            } else if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
                String imageNameId = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
                // Only images of people in the mates list refresh the friends adapter;
                // runOnUiThread runs the refresh at once when already on the main thread and posts
                // it otherwise.
                if (mMatesImagePaths.contains(imageNameId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mFriendsFragment != null && mFriendsFragment.getAdapter() != null) {
                                mFriendsFragment.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
                }
            } else if (action.equals("UpdateService.REQUEST_NO_WI_FI_DIALOG")) {
                displayNoWiFiDialog();
            } else if (action.equals("UpdateService.RESPONSE_SEND_INVITATIONS")) {
                // A successful send closes the busy indicator opened by sendFriendRequests, shows
                // a toast and rebuilds the invitation list.
                FriendsActivity.this.showProgress(false);
                Toast toast = Toast.makeText(FriendsActivity.this, R.string.invite_success, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                updateInvitationsList();
            } else if (action.equals("UpdateService.RESPONSE_GET_INVITATIONS")) {

                // Rebuilds the invitation list from the database, which the service side is
                // expected to have updated before replying.
                generateInvitationList();
            } else if (action.equals("Application.CLOSE_NO_WI_FI_DIALOG")) {
                closeNoWiFiDialog();
            } else if (action.equals("UpdateService.RESPONSE_DELETE_FRIEND")) {
                // A confirmed deletion reloads all three source lists from the database and
                // rebuilds the mates list.
                updateFriendsList();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters only when registerReceiver ran, which is not the case when onCreate finished
        // early for a missing user.
        if (broadcastReceiverIsRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }
        // dismissBusyIndicator leaves the dialog of a finishing activity open, so it is closed here.
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        // Still needed after the direct dismiss above, to cancel the pending timer and null both
        // busy-indicator fields.
        dismissBusyIndicator();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the NDEF push message leaves this screen with nothing to share over NFC.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            mNfcAdapter.setNdefPushMessage(null, this);
        }

        // Checked on each resume, so the update service is restarted if it stopped while this
        // screen was away.
        startService();

        IntentFilter filter = new IntentFilter("uk.co.zenvovik.premierleague.SHOW_MATE_NOTIFICATION");
        // Registered only between onResume and onPause, and only for senders holding the app's
        // private permission, so the notification is suppressed only while this screen is in the
        // foreground.
        registerReceiver(mOnShowNotification, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        // Preferences and the intro manager are fetched again on each resume, replacing the
        // instances from onCreate.
        mSharedPref = getSharedPreferences("stickersSharedPrefs", Context.MODE_PRIVATE);
        mIntroManager = IntroManager.getInstance(this);

        // Clears any mates notification already posted, since the user is now looking at the mates
        // screen.
        removeNotification(Constants.MATES_NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mOnShowNotification);
    }

    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            //If we're in the Mates screen, don't show the notification
            Log.i(LOG_TAG, "canceling notification");
            // Setting RESULT_CANCELED as the result of the ordered broadcast lets later receivers
            // see that this screen handled it.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Cancels the posted notification with the given id; nothing happens when none is showing.
     */
    private void removeNotification(int notificationId) {
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * The private startService() overloads Context.startService; the inner call passes an Intent
     * and so reaches the Context method. Any exception is logged and swallowed, so onResume still
     * completes.
     */
    private void startService() {
        try {
            if (!ServiceTools.isServiceRunning(this, UpdateService.class)) {
                Log.i(LOG_TAG, "Starting service " + UpdateService.class.getName() + "...");
                this.startService(new Intent(this, UpdateService.class));
                Log.i(LOG_TAG, "Service " + UpdateService.class.getName() + " is started!");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "startService - " + UpdateService.class.getName() + " - " + e.getMessage(), e);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // A limit of 1 keeps the neighbouring page alive, so with two pages both fragments stay in
        // memory while either is shown.
        viewPager.setOffscreenPageLimit(1);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(mFriendsFragment, getResources().getString(R.string.tab_title_friends));
        adapter.addFragment(mFindFriendsFragment, getResources().getString(R.string.tab_title_find_friends));

        viewPager.setAdapter(adapter);
    }

    /**
     * synchronized plus the flag keeps a second call from adding a duplicate registration; every
     * action in this filter is handled in broadcastReceiver.
     */
    private synchronized void registerReceiver() {
        if (!broadcastReceiverIsRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UpdateService.REQUEST_NO_WI_FI_DIALOG");
            intentFilter.addAction("Application.CLOSE_NO_WI_FI_DIALOG");
            intentFilter.addAction("AnyRequest.REQUEST_ERROR");
            intentFilter.addAction("UpdateService.DATABASE_UPDATED");
            intentFilter.addAction("ImageService.IMAGE_DOWNLOADED");
            intentFilter.addAction("UpdateService.RESPONSE_SEND_INVITATIONS");
            intentFilter.addAction("UpdateService.RESPONSE_GET_INVITATIONS");
            intentFilter.addAction("UpdateService.RESPONSE_DELETE_FRIEND");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            broadcastReceiverIsRegistered = true;
        }
    }

    private void closeNoWiFiDialog() {
        //If dialog is open, close it (wi-fi became on)
        if (alertDialog != null) {
			Log.i(LOG_TAG, "No wi fi Dialog dismissed ");
            // A finishing activity skips the dismiss, yet the field is cleared either way so a
            // later displayNoWiFiDialog can build a new dialog.
            if (isFinishing() == false) {
                alertDialog.dismiss();
            }
            alertDialog = null;
        }
    }


    /**
     * Only delegates to generateInvitationList after a successful send.
     */
    private void updateInvitationsList()
    {
        generateInvitationList();
    }

    /**
     * Builds mInvitationList with a Graph section and a suggested section, each header added only
     * when its source list is non-empty. Example: 3 Graph invitations and 0 suggested give a
     * header and 3 rows, none marked last.
     */
    private void generateInvitationList()
    {
        // Cleared in place, so the list object returned by getInvitationList stays the same.
        mInvitationList.clear();

        ArrayList<Invitation> faceBookInvites = dbManager.getFBInvitations(false);
        ArrayList<Invitation> suggestedInvites = dbManager.getSuggestedInvitations();


        if (faceBookInvites.isEmpty() == false) {
            Invitation header = new Invitation();
            // Header rows get an id from a random UUID's hash so they carry an id like the data
            // rows.
            header.setInvitationId(UUID.randomUUID().hashCode());
            header.setIsFBContact(true);
            header.setIsHeader(true);
            mInvitationList.add(header);

            for (Iterator<Invitation> iterator = faceBookInvites.iterator(); iterator.hasNext(); ) {

                Invitation object = iterator.next();
                // The last Graph row is marked last only when the suggested section follows it.
                if (iterator.hasNext() == false && suggestedInvites.isEmpty() == false) {
                    object.setLast(true);
                }
                mInvitationList.add(object);
            }
        }



        if (suggestedInvites.isEmpty() == false) {
            Invitation header = new Invitation();
            header.setInvitationId(UUID.randomUUID().hashCode());
            header.setIsFBContact(false);
            header.setIsHeader(true);
            mInvitationList.add(header);

            for (Invitation object : suggestedInvites) {
                mInvitationList.add(object);
            }
        }

        // On the first call from onCreate the fragment has no adapter yet, so the guard skips the
        // notify and the lists are read when the page is created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFindFriendsFragment != null && mFindFriendsFragment.getAdapter() != null) {
                    mFindFriendsFragment.getAdapter().notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Shows at most one no-Wi-Fi dialog at a time and only when the application reports this
     * activity as running.
     */
    private void displayNoWiFiDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        if (StickersApplication.isFriendsActivityRunning()) {

            final Context finalContext = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(R.string.no_wifi_dialog_title);
            // The dialog cannot be cancelled by back or outside taps, so one of the two buttons
            // always sends a result broadcast.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.no_wifi_positive_action, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> additionalData = new HashMap<String, String>();
                    // The positive button reports "false" and the negative button reports "true"
                    // in the same result extra.
                    additionalData.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "false");
                    BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", additionalData);
                }
            });
            builder.setNegativeButton(R.string.no_wifi_negative_action, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HashMap<String, String> additionalData = new HashMap<String, String>();
                    additionalData.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "true");
                    BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", additionalData);
                }
            });
            builder.setMessage(R.string.no_wifi_dialog_question);
            // The field keeps the shown dialog; after a button closes it, isShowing turns false so
            // a later request can open a new one.
            alertDialog = builder.show();
        }
    }

    /**
     * The three page-change callbacks do nothing; switching tabs needs no extra work here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Takes a View so it fits the signature of a view click handler, then finishes like the back
     * key.
     */
    public void goBack(View v) {
        goBack();
    }

    private void goBack() {
        finish();
    }

    @Override
    public void setBusyIndicator() {
        // Auto-dismiss timer of 60000 ms, i.e. 60 s. The progress dialog is created only if none
        // is showing. An earlier timer is removed first.
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
        }
        // The timer dismisses the indicator on its own after the delay if no reply closes it
        // first.
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);
        if (mConnectingDialog == null) {
            mConnectingDialog = WidgetsUtils.createProgressDialog(this);
        }
    }

    /**
     * Cancels the pending timer, then dismisses the progress dialog unless the activity is
     * finishing; both fields are nulled either way, so the next setBusyIndicator builds a fresh
     * dialog.
     */
    @Override
    public void dismissBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            mBusyIndicatorTimerTaskHandler = null;
        }
        if (mConnectingDialog != null) {
            if (isFinishing() == false) {
                mConnectingDialog.dismiss();
            }
            mConnectingDialog = null;
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {
        // Hops to the main thread and then waits 100 ms on the main looper before dismissing, so
        // the dismiss runs on the main thread whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                    }
                }, 100L);
            }
        });
    }

    /**
     * Maps the flag onto the two busy-indicator methods.
     */
    private void showProgress(boolean show) {
        if (show) {
            setBusyIndicator();
        } else {
            dismissBusyIndicator();
        }
    }

    @Override
    public boolean isActivityWithIntro() {
        // Reports this screen as one that takes part in the intro flow.
        return true;
    }

    public void searchFriends(View v) {
        Intent intent = new Intent();
        intent.setClass(FriendsActivity.this, SearchFriendsActivity.class);
        startActivity(intent);
    }

    /**
     * Offers three choices by text; a tap is matched by comparing the item text with the string
     * resources, not by index.
     */
    public void shareWithFacebook(View v) {
        final List<CharSequence> items = new ArrayList<CharSequence>();
        items.add(getResources().getString(R.string.send_message_option));
        items.add(getResources().getString(R.string.post_to_fb_option));
        items.add(getResources().getString(R.string.cancel_button));

        CharSequence[] shareWithFacebookChooser = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder shareWithFacebookDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
        shareWithFacebookDialogBuilder.setTitle(getResources().getString(R.string.share_fb_title));
        shareWithFacebookDialogBuilder.setItems(shareWithFacebookChooser, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (items.get(i).equals(getResources().getString(R.string.send_message_option))) {
                    final MessageDialog messageDialog = new MessageDialog(FriendsActivity.this);

                    // When the message dialog cannot show a link, the store listing for the app
                    // package is opened instead; the web listing is the fallback when no app
                    // handles the market scheme.
                    if (messageDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("http://www.sticker-app.example/share.html"))
                                .build();
                        messageDialog.show(FriendsActivity.this, content);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.orca")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
                        }
                    }
                } else if (items.get(i).equals(getResources().getString(R.string.post_to_fb_option))) {
                    final ShareDialog shareDialog = new ShareDialog(FriendsActivity.this);

                    // When the share dialog cannot show a link, the tap does nothing further.
                    if (shareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("http://www.sticker-app.example/share.html"))
                                .build();
                        shareDialog.show(FriendsActivity.this, content);
                    }
                } else if (items.get(i).equals(getResources().getString(R.string.cancel_button))) {
                    if (isFinishing() == false) {
                        dialogInterface.dismiss();
                    }
                }
            }
        });
        shareWithFacebookDialogBuilder.show();
    }

    /**
     * Returns the live list that addItemsToMatesList rebuilds in place.
     */
    public List<FriendWrapper> getMateList() {
        return mMateList;
    }

    @Override
    public void onItemClick(int positionClicked, RecyclerViewAction recyclerViewAction) {

        // The invite action indexes mInvitationList and every other action indexes mMateList; the
        // size check drops positions from a stale view, and header rows never trigger an action.
        if(recyclerViewAction == RecyclerViewAction.INVITE_FRIEND_REQUEST) {
            if(mInvitationList.size() > positionClicked) {
                Invitation selectedInvitation = mInvitationList.get(positionClicked);

                if(selectedInvitation.isHeader() == false){
                    sendFriendRequests(selectedInvitation);

                }
            }
        } else {
            // Example: with the five-row list from addItemsToMatesList, position 0 is the received
            // header and is ignored, while position 1 sends request A to processFriendRequest.
            if(mMateList.size() > positionClicked) {
                FriendWrapper objClicked = mMateList.get(positionClicked);


                if (objClicked.isHeader() == false) {
                    if (recyclerViewAction == RecyclerViewAction.SEND_FRIEND_REQUEST) {
                        processFriendRequest(objClicked, LocalFriendRequestAction.ADD);
                    } else if (recyclerViewAction == RecyclerViewAction.ACCEPT_FRIEND_REQUEST) {
                        processFriendRequest(objClicked, LocalFriendRequestAction.ACCEPT);
                    } else if (recyclerViewAction == RecyclerViewAction.REJECT_FRIEND_REQUEST) {
                        processFriendRequest(objClicked, LocalFriendRequestAction.REJECT);
                    } else if (recyclerViewAction == RecyclerViewAction.CANCEL_FRIEND_REQUEST) {
                        processFriendRequest(objClicked, LocalFriendRequestAction.CANCEL);
                    } else if (recyclerViewAction == RecyclerViewAction.FRIEND_STICKER_EXCHANGE) {
                        startOffer(objClicked);
                    }
                }
            }
        }
    }

    /**
     * Raises the busy indicator, which is closed by the send reply, by error code 30 or by the 60
     * s timer; the email list holds the one invitation's address.
     */
    private void sendFriendRequests (Invitation invitation) {
        showProgress(true);

        ArrayList<String> emails = new ArrayList<>();
        emails.add(invitation.getEmail());
        BroadcastHelper.sendBroadcastMessage(this.getApplicationContext(), "UpdateService.REQUEST_SEND_INVITATIONS", "UpdateService.SEND_INVITATIONS_EMAIL_LIST", emails);
    }

    private void startOffer(FriendWrapper friendClicked) {
        Intent intent = new Intent();
        //Set friend in Intent data
        intent.putExtra("selected_friend_id", friendClicked.getDBId());
        // The sticker id extra carries Constants.INVALID_STICKER_ID rather than a real sticker id.
        intent.putExtra("selected_sticker_id", Constants.INVALID_STICKER_ID);
        intent.setClass(FriendsActivity.this, TabbedMakeOfferActivity.class);
        startActivity(intent);
    }

    /**
     * Writes the change to the local database first and broadcasts the matching service request
     * only when that write succeeded.
     */
    private void processFriendRequest(FriendWrapper friendClicked, LocalFriendRequestAction localFriendRequestAction) {
        setBusyIndicator();
        FriendRequest friendRequestToProcess = null;
        if (localFriendRequestAction == LocalFriendRequestAction.ADD) {
            // ADD builds a new request with the user as sender and the clicked row as receiver;
            // the other actions convert the clicked row's existing request.
            friendRequestToProcess = new FriendRequest();
            friendRequestToProcess.setLocalStatus(LocalStatus.LOCAL_UPDATED);
            friendRequestToProcess.setLocalRequestAction(localFriendRequestAction);
            Contact sender = new Contact();
            sender.setUsername(mUser.getUsername());
            sender.setEmail(mUser.getEmail());
            sender.setImage(mUser.getImage());
            sender.setImagePath(mUser.getImagePath());
            sender.setImageFull(mUser.getImage());
            Contact receiver = new Contact();
            receiver.setUsername(friendClicked.getUsername());
            receiver.setEmail(friendClicked.getEmail());
            receiver.setImagePath(friendClicked.getImagePath());
            friendRequestToProcess.setSender(sender);
            friendRequestToProcess.setReceiver(receiver);
        } else {
            friendRequestToProcess = friendClicked.convertToFriendRequest();
            friendRequestToProcess.setLocalStatus(LocalStatus.LOCAL_UPDATED);
            friendRequestToProcess.setLocalRequestAction(localFriendRequestAction);

            // The back-button intro step shows only while the intro is running, not yet shown in
            // this instance, and with an intro catalog size of exactly 2.
            if (isIntroRunning() && mIntroShown == false && mIntroManager.getIntroCatalogSize() == 2) {
                mIntroShown = true;
                final float scale = getResources().getDisplayMetrics().density;
                // Converts 17 dp to pixels; at density 2.0 that is 34 px, applied as a negative x
                // and y offset.
                int yOffset = Math.round(17 * scale);
                IntroData.IntroDataBuilder dataBuilder = new IntroData.IntroDataBuilder(IntroStage.FRIEND_BACK_INTRO, this).
                        introViewId(R.id.back_content_button).
                        introTitleResourceId(R.string.intro_friend_back_title).
                        introTextResourceId(R.string.intro_friend_back_text).
                        introXOffset((int) -yOffset).
                        introYOffset((int) -yOffset);
                showcaseDialogTutorial(dataBuilder.createIntroData());
            }
        }
        boolean operationPerformed = false;
        if (friendRequestToProcess != null) {
            if (localFriendRequestAction == LocalFriendRequestAction.ADD) {
                long rowInsertResult = dbManager.insertFriendRequest(friendRequestToProcess, mUser);
                // An insert result of -1 is treated as a failed write, so no broadcast is sent.
                if (rowInsertResult != -1) {
                    operationPerformed = true;
                }
            } else {
                operationPerformed = dbManager.updateFriendRequest(friendRequestToProcess, localFriendRequestAction);
            }
        }
        // The indicator is closed here because the database work above runs synchronously on this
        // thread.
        dismissBusyIndicator();
        if (operationPerformed) {
            // The list is rebuilt from the database before the broadcast, so the row shows the
            // local change without waiting for the service.
            updateFriendsList();
            String actionToPerform = "";
            if (localFriendRequestAction == LocalFriendRequestAction.ACCEPT) {
                actionToPerform = "UpdateService.REQUEST_ACCEPT_FRIEND";
            } else if (localFriendRequestAction == LocalFriendRequestAction.CANCEL) {
                actionToPerform = "UpdateService.REQUEST_CANCEL_FRIEND";
            } else if (localFriendRequestAction == LocalFriendRequestAction.REJECT) {
                actionToPerform = "UpdateService.REQUEST_REJECT_FRIEND";
            } else if (localFriendRequestAction == LocalFriendRequestAction.ADD) {
                actionToPerform = "UpdateService.REQUEST_ADD_FRIEND";

            }
            BroadcastHelper.sendBroadcastMessage(FriendsActivity.this, actionToPerform);
        }
    }

    /**
     * Replaces the three source lists with fresh database reads, rebuilds mMateList in place and
     * notifies the friends adapter on the main thread.
     */
    private void updateFriendsList() {
        mContactList = dbManager.getFriends();
        mSentFriendRequestList = dbManager.getSentFriendRequests();
        mReceivedFriendRequestList = dbManager.getReceivedFriendRequests();
        addItemsToMatesList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFindFriendsFragment != null && mFriendsFragment.getAdapter() != null) {
                    mFriendsFragment.getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public List<Invitation> getInvitationList() {
        return mInvitationList;
    }


    @Override
    public boolean isIntroRunning() {
        // Reads the "intro_running" flag from the shared preferences, defaulting to false when it
        // was never stored.
        return mSharedPref.getBoolean("intro_running", false);
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    @Override
    public void onItemLongClick(FriendWrapper clickedFriend)
    {
        createFriendDialog(clickedFriend);
    }

    /**
     * Builds a one-item dialog titled with the friend's username; choosing delete only broadcasts
     * a delete request with the friend's email, and the list changes when the service replies with
     * RESPONSE_DELETE_FRIEND.
     */
    private void createFriendDialog(final FriendWrapper inFriend)
    {
        final List<CharSequence> items = new ArrayList<CharSequence>();
        items.add(getString(R.string.delete_friend_message));

        CharSequence[] shareWithFacebookChooser = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder shareWithFacebookDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
        shareWithFacebookDialogBuilder.setTitle(inFriend.getUsername());
        shareWithFacebookDialogBuilder.setItems(shareWithFacebookChooser, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == FRIEND_DELETE) {
                    HashMap<String, String> additionalParams = new HashMap<String, String>();
                    additionalParams.put("UpdateService.FRIEND_REQUEST_MAIL_ID", inFriend.getEmail());
                    BroadcastHelper.sendBroadcastMessage(FriendsActivity.this, "UpdateService.REQUEST_DELETE_FRIEND", additionalParams);
                }
            }
        });
        shareWithFacebookDialogBuilder.show();
    }

    /**
     * Hands the built intro data to the intro manager obtained in onCreate or onResume.
     */
    public void showcaseDialogTutorial(IntroData introData){

        mIntroManager.showIntro(introData);
    }



}
