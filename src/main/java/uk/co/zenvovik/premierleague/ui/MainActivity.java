/*
 * Drives the app's home screen. On first launch it sends the user to the login screen; after that
 * it shows coin balances, a countdown watch for the next free bag, badge counts for stickers,
 * mates, offers and invitations, and a status strip for the sticker image download. Most state
 * arrives as local broadcasts handled in broadcastReceiver, which re-reads DatabaseManager and the
 * "stickersSharedPrefs" preferences and redraws the matching part of the screen. onCreate binds
 * views, registers receivers and picks a login path. onResume refreshes everything and may open
 * screens requested by notification or NFC intents. onDestroy releases the receivers, the Pushy
 * task, the token tracker and the dots timer, and login and profile screens report back through
 * onActivityResult with request codes 1 and 4.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.services.UpdateService;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.PushyRegistrationResult;
import uk.co.zenvovik.premierleague.utils.ServiceTools;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;
import uk.co.zenvovik.premierleague.utils.billing.BillingConstants;
import uk.co.zenvovik.premierleague.utils.billing.BillingManager;
import uk.co.zenvovik.premierleague.utils.billing.IBillingProvider;
import uk.co.zenvovik.premierleague.utils.billing.UpdateListener;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroManager;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * Implements the busy-indicator and billing-provider callbacks used by helper classes, and also
 * takes SKU price details itself, so queryPurchases can pass this activity as the listener.
 */
public class MainActivity extends AppCompatActivity implements IActivityWithBusyIndicator, IBillingProvider, SkuDetailsResponseListener
{
    private static final String LOG_TAG = MainActivity.class.getCanonicalName();
    /**
     * Bundle key under which mConsumedIntent survives recreation, so a notification action already
     * handled is not run again after a rotation or a process restore.
     */
    private final String SAVED_INSTANCE_STATE_CONSUMED_INTENT = "SAVED_INSTANCE_STATE_CONSUMED_INTENT";
    private TextView mGoldCredit;
    private TextView mSilverCredit;
    private ImageView mStickersImageView;
    private ImageView mMatesImageView;
    private ImageView mAlbumImageView;
    private ImageView mOffersImageView;
    private ImageView mWatchImageView;
    private RelativeLayout mAppStatusView;
    private TextView mStateTextView;
    private TextView mCompleteStateTextView;
    private TextView mStickersTextView;
    private TextView mMatesTextView;
    private TextView mAlbumTextView;
    private TextView mOffersTextView;
    private TextView mWatchNotificationTextView;
    private User mUser;

    /**
     * Highest sticker image count known so far. It is seeded from the files on disk in onCreate
     * and only raised by ImageService.IMAGE_DOWNLOADED broadcasts; updateStatusData compares it
     * with totalNumberOfStickers.
     */
    private int numberOfDownloadedStickers;
    /**
     * Last whole percentage shown; setPercentages runs only when the newly computed value differs
     * from it.
     */
    private int mPercentage;
    /**
     * Set once the downloading layout and the dots timer have been started, so later progress
     * broadcasts only update the percentage.
     */
    private boolean mCalledOnce = false;

    private AlphaAnimation mStickersFadeIn;
    private AlphaAnimation mMatesFadeIn;
    private AlphaAnimation mOffersFadeIn;
    private AlphaAnimation mWatchFadeIn;
    private boolean broadcastReceiverIsRegistered;
    /**
     * True once the current launch intent's notification action has run; cleared by onNewIntent
     * and restored from the saved bundle in onCreate.
     */
    private boolean mConsumedIntent = false;
    /**
     * Assumed online until Application.NETWORK_DISCONNECTED arrives. It gates token validation in
     * onResume and chooses the no-connection view in updateStatusData.
     */
    private boolean mHasNetworkConnection = true;
    /**
     * Becomes true on the first image download broadcast; until then updateStatusData shows the
     * preparing view instead of progress.
     */
    private boolean mDownloadStarted = false;
    private DatabaseManager dbManager;
    private SharedPreferences sharedPref;
    /**
     * Milliseconds until the next free bag, derived from User.getTimeLeft() minutes. 0 means a bag
     * is ready, and negative values take their own branch in setWatchImage. The field stays 0
     * until setWatchImage first runs, and getNewStickers treats that as a ready bag.
     */
    private long mTimeToNewBag;
    /**
     * Mirrors the show_mates_hover preference, which openMates sets to false and
     * clearSharedPrefData resets to true; while it is false the mates badge stays hidden.
     */
    private boolean mShowMatesNotification = true;

    /**
     * Persisted as download_completed. Once true, updateStatusData returns at once and setDots
     * clears the dots.
     */
    private boolean mIsDownloadCompleted = false;
    private int totalNumberOfStickers;
    /**
     * Guards startDotsTimer and stopDotsTimer so at most one Timer is live and cancel is only
     * called on one that was started.
     */
    private boolean isTimerRunning = false;
    private Timer mTimer;
    private int mDotsCounter = 0;
    private TextView mDotsTextView;
    private TextView mPercentageTextView;
    private TextView mStickersNotificationTextView;
    private TextView mMatesNotificationTextView;
    private TextView mOffersNotificationTextView;
    /**
     * While false, updateStatusData stops redrawing the status view. It is set from the no-WiFi
     * dialog result broadcast and goes back to true on any WiFi connection.
     */
    private boolean noWiFiApproved = true;
    private RelativeLayout mHeaderLayout;
    private LinearLayout mControlButtonWrapper;
    /**
     * Time of the last basic user info request; onResume sends another only after more than five
     * minutes have passed.
     */
    private long mLastUserUpdateTime = 0;
    /**
     * Friend id handed over by an NFC launch through onNewIntent, where -1 means none. onResume
     * opens ExchangeNFCActivity for it and then resets it to -1, so the exchange screen opens only
     * once.
     */
    private int mSelectedNfcExchangeFriendId = -1;
    private TextView mProfileNotificationTextView;

    private ProgressDialog mConnectingDialog;

    private BillingManager mBillingManager;
    private IntroManager mIntroManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Watch faces for the countdown, 24 entries indexed 0 to 23. setWatchImage picks one by the
     * share of the bag interval that is left; watch_24 also covers out-of-range indexes and
     * watch_25 marks a ready bag.
     */
    private int[] watchImageResources = new int[]
    {
        R.drawable.watch_01,
        R.drawable.watch_02, R.drawable.watch_03,
        R.drawable.watch_04, R.drawable.watch_05,
        R.drawable.watch_06, R.drawable.watch_07,
        R.drawable.watch_08, R.drawable.watch_09,
        R.drawable.watch_10, R.drawable.watch_11,
        R.drawable.watch_12, R.drawable.watch_13,
        R.drawable.watch_14, R.drawable.watch_15,
        R.drawable.watch_16, R.drawable.watch_17,
        R.drawable.watch_18, R.drawable.watch_19,
        R.drawable.watch_20, R.drawable.watch_21,
        R.drawable.watch_22, R.drawable.watch_23,
        R.drawable.watch_24
    };
    /**
     * True while LoginActivity is shown for request code 1, so repeated calls to openLoginPage
     * from onCreate, logout or a failed validation open only one login screen.
     */
    private boolean mLoginPageIsOpened = false;
    /**
     * Set in onPause and cleared in onResume; while it is true, setWatchImage does not play the
     * free-bag sound.
     */
    private boolean isPaused = false;

    public static Intent newIntent(Context context)
    {
        // Explicit intent for this screen, with no extras.
        return new Intent(context, MainActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Activate Facebook Events
        AppEventsLogger.activateApp(getApplication());

        // Restores whether the launch intent's notification action was already handled before the
        // activity was recreated.
        if (savedInstanceState != null)
        {
            mConsumedIntent = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT);
        }

        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Every persistent flag this screen reads or writes lives in this private preferences
        // file.
        sharedPref = getSharedPreferences("stickersSharedPrefs", MODE_PRIVATE);

        mIsDownloadCompleted = sharedPref.getBoolean("download_completed", false);

        // Each Facebook token change is forwarded to the service through updateWithToken; the
        // tracker is stopped in onDestroy.
        accessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                updateWithToken(currentAccessToken);
            }
        };

        //Count stickers in storage folder
        numberOfDownloadedStickers = FileUtils.countStickersInStorage();

        // Animations must exist and views must be bound before the layout listener, the receivers
        // and the user refresh below touch them.
        loadAnimations();
        initializeControls();

        // The header height is only known after layout, so the margin is computed in the first
        // global layout pass. The listener then removes itself, so the margin is computed only
        // once.
        final ViewTreeObserver viewTreeObserver = mHeaderLayout.getViewTreeObserver();

        if (viewTreeObserver.isAlive())
        {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    calculateLinesPadding();
                    removeLayoutListener(mHeaderLayout.getViewTreeObserver(), this);
                }

            });
        }

        // Validation failures arrive as an ordered broadcast. Priority 777 places this receiver
        // ahead of lower-priority ones, and the permission argument limits delivery to senders
        // that hold that permission.
        IntentFilter intentFilter = new IntentFilter("UpdateService.VALIDATION_FAILED");
        intentFilter.setPriority(777);
        registerReceiver(mOnValidationFailed, intentFilter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        // The local receiver stays registered for the whole life of the activity, so updates keep
        // arriving while the screen is paused.
        registerReceiver();

        //Manage the database
        dbManager = DatabaseManager.getInstance(getApplicationContext());

        // Number of stickers in the database, used as the denominator of the download percentage
        // and refreshed on sticker database updates.
        totalNumberOfStickers = dbManager.countStickers();

        // There are three start paths. With a valid Facebook token, the token is sent to the
        // service and the screen is refreshed. With no userLogged flag and no stored user, the
        // login page opens. Otherwise the stored login refreshes the screen, renews Pushy
        // registration, handles any notification action and queries purchases.
        if (isFBUserLoggedIn())
        {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("Application.FACEBOOK_TOKEN", AccessToken.getCurrentAccessToken().getToken());

            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_SEND_FACEBOOK_TOKEN", parameters);

            updateUserData();
            checkAdditionalAction();
        }
        else
        {
            if (!sharedPref.getBoolean("userLogged", false) && dbManager.getUser() == null)
            {
                openLoginPage();
            }
            else
            {
                updateUserData();
                renewPushyRegistration();
                checkAdditionalAction();
                queryPurchases();
            }
        }

        // Fetched here so showcaseDialogTutorial, which runs in onResume after onCreate, can use
        // it.
        mIntroManager = IntroManager.getInstance(this);
    }

    private void calculateLinesPadding()
    {
        if (mHeaderLayout != null)
        {
            int height = mHeaderLayout.getHeight();

            // Example: a 300 px header at density 2 gives a 42 px offset, so the control buttons
            // start 258 px down and overlap the header's bottom edge by 21 dp.
            int offsetInPixels = Math.round(21 * getResources().getDisplayMetrics().density);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mControlButtonWrapper.getLayoutParams();
            layoutParams.setMargins(0, height - offsetInPixels, 0, 0);

            mControlButtonWrapper.setLayoutParams(layoutParams);
        }
    }

    private void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        // Called from inside the listener's own onGlobalLayout; the observer is fetched again
        // there because an earlier one may no longer be alive.
        observer.removeOnGlobalLayoutListener(listener);
    }

    private void loadAnimations()
    {
        // Four identical pulses, each fading from 20 to 100 percent opacity over one second and
        // back, repeating without end. There is one per icon so each can be cancelled on its own.
        mStickersFadeIn = new AlphaAnimation(0.2f, 1.0f);
        mStickersFadeIn.setDuration(1000);
        mStickersFadeIn.setRepeatCount(Animation.INFINITE);
        mStickersFadeIn.setRepeatMode(Animation.REVERSE);

        mMatesFadeIn = new AlphaAnimation(0.2f, 1.0f);
        mMatesFadeIn.setDuration(1000);
        mMatesFadeIn.setRepeatCount(Animation.INFINITE);
        mMatesFadeIn.setRepeatMode(Animation.REVERSE);

        mOffersFadeIn = new AlphaAnimation(0.2f, 1.0f);
        mOffersFadeIn.setDuration(1000);
        mOffersFadeIn.setRepeatCount(Animation.INFINITE);
        mOffersFadeIn.setRepeatMode(Animation.REVERSE);

        mWatchFadeIn = new AlphaAnimation(0.2f, 1.0f);
        mWatchFadeIn.setDuration(1000);
        mWatchFadeIn.setRepeatCount(Animation.INFINITE);
        mWatchFadeIn.setRepeatMode(Animation.REVERSE);
    }

    private void checkAdditionalAction()
    {
        // Runs the screen-opening action carried by a notification launch intent at most once per
        // intent.
        Intent intent = getIntent();
        boolean hasExtra = intent.hasExtra("intent_executable");
        // Relaunching from the recent apps list delivers the original intent again with its
        // extras, so its action is skipped in that case.
        boolean isLaunchedFromRecent = (intent != null) && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        if (!isLaunchedFromRecent && hasExtra && !mConsumedIntent)
        {
            // Marked as consumed before dispatch, so a recreation while the opened screen is
            // showing does not repeat the action.
            mConsumedIntent = true;
            String intentAction = intent.getStringExtra("intent_executable");

            if (intentAction != null)
            {
                if (intentAction.equals("uk.co.zenvovik.premierleague.SHOW_MATE_NOTIFICATION"))
                {
                    openMates();
                }
                else if (intentAction.equals("uk.co.zenvovik.premierleague.SHOW_OFFER_NOTIFICATION"))
                {
                    openOffers();
                }
                else if (intentAction.equals("uk.co.zenvovik.premierleague.SHOW_TAP_NOTIFICATION") ||
                    intentAction.equals("uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION"))
                {
                    // Both showing a tap notification and accepting a tap request open the tap
                    // game, passing the raw intent_data string through unchanged.
                    String tapGameData = intent.getStringExtra("intent_data");
                    openTapGame(tapGameData);
                }
                else if (intentAction.equals("uk.co.zenvovik.premierleague.SHOW_TAP_REQ_NOTIFICATION"))
                {
                    String tapGameData = intent.getStringExtra("intent_data");
                    // A tap request opens GamesActivity with GAME_REQUEST rather than
                    // SELECTED_GAME; the same data string is passed along.
                    showTapRequestDialog(tapGameData);
                }
                else if (intentAction.equals("uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION"))
                {
                    openNewPackPage();
                }

                // The extras are removed afterwards, so later reads of the same intent find no
                // action to run.
                if (intent.hasExtra("intent_data"))
                {
                    intent.removeExtra("intent_data");
                }
            }

            intent.removeExtra("intent_executable");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the consumed flag that onCreate reads back.
        outState.putBoolean(SAVED_INSTANCE_STATE_CONSUMED_INTENT, mConsumedIntent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

    private void setWatchImage()
    {
        // Minutes to milliseconds; for example, 90 minutes left gives 5,400,000 ms.
        mTimeToNewBag = mUser.getTimeLeft() * 60L * 1000L;

        // Zero means the free bag is ready: the sound plays, watch_25 pulses and the badge shows
        // 1.
        if (mTimeToNewBag == 0)
        {
            // The sound and animation start only when the view is not already tagged watch_25. The
            // countdown branch clears the tag, so each new zero that follows a countdown triggers
            // them again.
            if (mWatchImageView.getTag() == null || ((int) mWatchImageView.getTag() != R.drawable.watch_25))
            {
                if (!isPaused)
                {
                    SoundService soundService = StickersApplication.getSoundService();

                    if (soundService != null)
                    {
                        soundService.playEffect(R.raw.time_for_free_bag);
                    }
                }

                WidgetsUtils.imageViewAnimated(mWatchImageView, R.drawable.watch_25, mWatchFadeIn);
                mWatchNotificationTextView.setText(String.valueOf(1));
                mWatchNotificationTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (mTimeToNewBag < 0)
        {
            // Negative time shows the last watch face. As in the countdown branch, the badge then
            // depends only on holding at least 100 silver credits.
            if (mUser.getCreditsSilver() >= 100)
            {
                mWatchNotificationTextView.setText(String.valueOf(1));
                mWatchNotificationTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                mWatchNotificationTextView.setVisibility(View.INVISIBLE);
            }

            mWatchImageView.setImageResource(R.drawable.watch_24);
        }
        else
        {
            // During the countdown the badge shows 1 when at least 100 silver credits are held;
            // otherwise it is hidden.
            if (mUser.getCreditsSilver() >= 100)
            {
                mWatchNotificationTextView.setText(String.valueOf(1));
                mWatchNotificationTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                mWatchNotificationTextView.setVisibility(View.INVISIBLE);
            }

            // Any pulsing left from a ready state is stopped and the tag cleared before the static
            // face is set.
            if (mWatchImageView.getAnimation() != null)
            {
                mWatchImageView.clearAnimation();
            }

            mWatchFadeIn.cancel();
            mWatchFadeIn.reset();
            mWatchImageView.setTag(null);

            try
            {
                // Faces passed per hour, so that the 24 faces span one bag interval. A bag every
                // 240 minutes gives 24 / 4 = 6.
                double noOfTicksPerHour = 24L / (mUser.getEveryNMin() / 60L);

                // 3.6E06 is milliseconds per hour, so the index is hours left times faces per
                // hour, rounded down. With 6 faces per hour, 2 hours left gives 7,200,000 * 6 /
                // 3,600,000 = 12, which shows watch_13. A full 4 hours gives 24, which falls back
                // to watch_24.
                int index = (int) Math.floor((mTimeToNewBag * noOfTicksPerHour) / 3.6E06);

                if(index < 24)
                    mWatchImageView.setImageResource(watchImageResources[index]);
                else
                    mWatchImageView.setImageResource(R.drawable.watch_24);
            }
            catch (Exception ex)
            {
                // Any failure in the arithmetic or the lookup is logged, and the face falls back
                // to watch_24.
                Log.e(LOG_TAG, "setWatchImage - " + ex.getMessage(), ex);
                mWatchImageView.setImageResource(R.drawable.watch_24);
            }
        }
    }

    private void updateWithToken(AccessToken currentAccessToken)
    {
        // A null token, as after logout, sends nothing. Otherwise the new token goes to the
        // service under the same key onCreate uses.
        if (currentAccessToken != null)
        {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("Application.FACEBOOK_TOKEN", currentAccessToken.getToken());
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_SEND_FACEBOOK_TOKEN", parameters);
        }
    }

    private void initializeControls()
    {
        // Binds every view field used elsewhere. calculateLinesPadding, the badges and the status
        // methods read these fields, so this must run right after setContentView.
        mHeaderLayout = (RelativeLayout) findViewById(R.id.header);
        mControlButtonWrapper = (LinearLayout) findViewById(R.id.control_button_wrapper);
        mGoldCredit = (TextView) findViewById(R.id.gold_coin_text);
        mSilverCredit = (TextView) findViewById(R.id.silver_coin_text);

        mWatchImageView = (ImageView) findViewById(R.id.watch_image);
        mWatchNotificationTextView = (TextView) findViewById(R.id.watch_notification_icon);

        mAlbumImageView = (ImageView) findViewById(R.id.album_image);
        mAlbumImageView.setImageResource(R.drawable.album_icon);
        mStickersImageView = (ImageView) findViewById(R.id.stickers_image);
        mMatesImageView = (ImageView) findViewById(R.id.mates_image);
        mOffersImageView = (ImageView) findViewById(R.id.offers_image);

        mAlbumTextView = (TextView) findViewById(R.id.album_text);
        mStickersTextView = (TextView) findViewById(R.id.stickers_text);
        mMatesTextView = (TextView) findViewById(R.id.mates_text);
        mOffersTextView = (TextView) findViewById(R.id.offers_text);

        mAppStatusView = (RelativeLayout) findViewById(R.id.downloading_view);
        mStateTextView = (TextView) findViewById(R.id.downloading_message);
        mCompleteStateTextView = (TextView) findViewById(R.id.completed_downloading_message);
        mDotsTextView = (TextView) findViewById(R.id.downloading_dots);
        mPercentageTextView = (TextView) findViewById(R.id.downloading_percentage);

        mStickersNotificationTextView = (TextView) findViewById(R.id.stickers_notification_icon);
        mMatesNotificationTextView = (TextView) findViewById(R.id.mates_notification_icon);
        mOffersNotificationTextView = (TextView) findViewById(R.id.offers_notification_icon);
        mProfileNotificationTextView = (TextView) findViewById(R.id.profile_notification_icon);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, and resetting
        // mConsumedIntent lets its notification action be handled once more.
        setIntent(intent);

        // An NFC exchange launch carries the friend id; any other new intent resets it to -1.
        mSelectedNfcExchangeFriendId = intent.getIntExtra("selected_nfc_friend_id", -1);

        mConsumedIntent = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        isPaused = false;

        //Register the broadcast receiver for showing notifications
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION");
        intentFilter.addAction("uk.co.zenvovik.premierleague.SHOW_GENERAL_NOTIFICATION");
        // Registered here and unregistered in onPause, so notification broadcasts are only
        // cancelled while this screen is in the foreground.
        registerReceiver(mOnShowNotification, intentFilter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        sharedPref = getSharedPreferences("stickersSharedPrefs", MODE_PRIVATE);

        // Reloaded on each resume; the null checks below decide whether any user-dependent refresh
        // happens.
        mUser = dbManager.getUser();

        // Token validation is requested only once per application run, only when online and only
        // when a user record exists. It goes with a start of UpdateService, which may not run yet
        // (a start that skipped the splash screen): a broadcast would be lost.
        if (!StickersApplication.isUserValidated() && (mHasNetworkConnection) && mUser != null)
        {
            startService(new Intent(this, UpdateService.class).setAction("Application.REQUEST_TOKEN_VALIDATION"));
        }

        // Disable Android Beam
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Devices without an NFC adapter skip this step.
        if (nfcAdapter != null)
        {
            nfcAdapter.setNdefPushMessage(null, this);
        }

        //Start UpdateService if it is not running
        startService();

        // Check if we need to update the Friends notification
        mShowMatesNotification = sharedPref.getBoolean("show_mates_hover", true);

        // With the hover flag off, the mates icon goes back to its plain image, white label and no
        // animation. It is tagged mates_icon so later tag checks see the plain state.
        if (!mShowMatesNotification)
        {
            mMatesTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            mMatesImageView.clearAnimation();
            mMatesFadeIn.cancel();
            mMatesFadeIn.reset();
            mMatesImageView.setImageResource(R.drawable.mates_icon);
            mMatesImageView.setTag(R.drawable.mates_icon);
        }

        // The offers icon keeps its current state while unviewed offers exist and is reset to
        // plain when none remain.
        if (dbManager.havePendingNotViewedOffers())
        {
            if (mOffersImageView.getTag() != null && (int) mOffersImageView.getTag() == R.drawable.offers_icon_hover)
            {
                mOffersFadeIn.hasStarted();
            }
        }
        else
        {
            mOffersTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            mOffersImageView.clearAnimation();
            mOffersFadeIn.cancel();
            mOffersFadeIn.reset();
            mOffersImageView.setImageResource(R.drawable.offers_icon);
            mOffersImageView.setTag(R.drawable.offers_icon);
        }

        // Set up notification indicators
        setupNotifications();

        if (mUser != null)
        {
            //Check if something changed and update UI
            updateStatusData();

            // At most one basic user info request per five minutes (300,000 ms), however often the
            // screen resumes.
            if ((System.currentTimeMillis() - mLastUserUpdateTime) > (5 * 60 * 1000))
            {
                mLastUserUpdateTime = System.currentTimeMillis();
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_UPDATE_USER_INFO_BASIC");
            }

            // Check if the main screen was opened from an Android Beam,
            // if yes, then open the action screen
            if (mSelectedNfcExchangeFriendId != -1)
            {
                // The exchange screen gets the friend id under its own extra name,
                // selected_friend_id.
                Intent intent = new Intent();
                intent.setClass(this, ExchangeNFCActivity.class);
                intent.putExtra("selected_friend_id", mSelectedNfcExchangeFriendId);
                startActivity(intent);

                mSelectedNfcExchangeFriendId = -1;
            }

            // updateFacebookFriends runs its own 24-hour check before contacting Facebook.
            updateFacebookFriends();
        }

        // Cancels the general and new-pack notifications each time the screen resumes.
        removeNotification();

        // Shows the next intro step only while the intro_running preference is set.
        showcaseDialogTutorial();
    }

    private void updateFacebookFriends()
    {
        // fb_update_timestamp is written only in the SET_MULTIPLE_PROFILE_NOTIFICATION branch of
        // broadcastReceiver and reset to 0 by clearSharedPrefData. This sync and the dialog below
        // therefore repeat on every resume until that broadcast records a time.
        long lastSync = sharedPref.getLong("fb_update_timestamp", 0);

        if ((System.currentTimeMillis() - lastSync) > (24 * 60 * 60 * 1000))
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            // Without a Facebook token, only the invitation refresh is requested.
            if (accessToken != null)
            {
                GraphRequest request = GraphRequest.newMyFriendsRequest(
                    accessToken,
                    new GraphRequest.GraphJSONArrayCallback()
                    {
                        @Override
                        public void onCompleted(JSONArray objects, GraphResponse response)
                        {
                            try
                            {
                                ArrayList<Invitation> invitations = new ArrayList<>();
                                // Reads the raw response JSON's data array rather than the objects
                                // argument. Each entry needs id, name and picture.data.url; any
                                // missing field or parse error drops the whole list before the
                                // database is touched.
                                JSONArray rawName = response.getJSONObject().getJSONArray("data");

                                for (int i = 0; i < rawName.length(); i++)
                                {
                                    Invitation invitation = new Invitation();
                                    invitation.setFbId(((JSONObject)rawName.get(i)).getString("id"));
                                    invitation.setUsername(((JSONObject)rawName.get(i)).getString("name"));
                                    invitation.setImageUrl(((JSONObject)rawName.get(i)).getJSONObject("picture").getJSONObject("data").getString("url"));
                                    invitation.setIsFBContact(true);
                                    invitations.add(invitation);
                                }

                                // Contacts are stored before the service is asked to refresh
                                // invitations.
                                dbManager.updateFBInvitations(invitations);

                                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_WITH_UPDATE");
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });

                Bundle parameters = new Bundle();
                // The picture field supplies the image URL read in the callback above.
                parameters.putString("fields", "id,name,link,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }
            else
            {
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_GET_INVITATIONS_WITH_UPDATE");
            }

            boolean showFbDialog = sharedPref.getBoolean("show_fb_dialog", true);
            boolean introRunning = sharedPref.getBoolean("intro_running", false);

            // The invite dialog is held back while the intro runs. It appears 1.5 seconds later,
            // and only if the activity is not finishing by then.
            if (showFbDialog && !introRunning)
            {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!isFinishing())
                        {
                            shareWithFacebookDialog();
                        }
                    }
                }, 1500);
            }
        }
    }

    private void shareWithFacebookDialog()
    {
        // Options shown in the dialog
        List<String> stringList = new ArrayList<>();
        stringList.add(getResources().getString(R.string.invite_friends_stickers));
        stringList.add(getResources().getString(R.string.invite_friends_fb));
        stringList.add(getResources().getString(R.string.dont_show_option));
        stringList.add(getResources().getString(R.string.cancel_button));

        // Clicks are matched by label text, not position, so the four branches depend on the four
        // labels being different strings.
        final CharSequence[] items = stringList.toArray(new CharSequence[stringList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(
            new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(getResources().getString(R.string.invite_friends_title));

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (items[which].equals(getResources().getString(R.string.invite_friends_stickers)))
                {
                    //analytics
                    sendAnalyticsSelectContentEvent("invite_friends", null, "Invite friend from Stickers");

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, InviteFriendsActivity.class);
                    startActivity(intent);
                }
                else if (items[which].equals(getResources().getString(R.string.invite_friends_fb)))
                {
                    new MessageDialog(MainActivity.this);

                    // If the messaging dialog cannot show link content, the messaging app's store
                    // page opens instead. The market scheme is tried first, and the web store is
                    // used if no app handles it.
                    if (MessageDialog.canShow(ShareLinkContent.class))
                    {
                        ShareLinkContent messageContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("http://www.stickers-app.example/share.html"))
                            .build();

                        MessageDialog.show(MainActivity.this, messageContent);
                    }
                    else
                    {
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.facebook.orca")));
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")));
                        }
                    }

                    //analytics
                    sendAnalyticsSelectContentEvent("send_facebook_message", null, "Send Facebook message");
                }
                else if (items[which].equals(getResources().getString(R.string.dont_show_option)))
                {
                    // Persists the opt-out that updateFacebookFriends checks; logout resets it to
                    // true.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("show_fb_dialog", false);
                    editor.commit();
                    dialog.dismiss();

                    //analytics
                    sendAnalyticsSelectContentEvent("do_not_show", null, "Do not show this dialog anymore");
                }
                else if (items[which].equals(getResources().getString(R.string.cancel_button)))
                {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void setupNotifications()
    {
        // Update and set Stickers indicator
        setupStickersNotification();

        // Update and set Mates indicator
        setupMatesNotification(dbManager.countPendingFriendRequests());

        // Update and set Offers indicator
        setupOffersNotification();
    }

    private void setupStickersNotification()
    {
        // The badge shows the count of stickers not yet placed. Zero or less hides it with
        // INVISIBLE, which keeps its layout space.
        int countNotPlaced = dbManager.haveNonPlacedStickers();

        if (countNotPlaced > 0)
        {
            mStickersNotificationTextView.setText(String.valueOf(countNotPlaced));
            mStickersNotificationTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mStickersNotificationTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupMatesNotification(int countPendingFriendRequests)
    {
        // The count is passed in so callers that also need it for the icon query the database only
        // once.
        if (countPendingFriendRequests > 0 && mShowMatesNotification)
        {
            mMatesNotificationTextView.setText(String.valueOf(countPendingFriendRequests));
            mMatesNotificationTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mMatesNotificationTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupOffersNotification()
    {
        // Unviewed offers drive the badge the same way; zero or less hides it.
        int countNotViewed = dbManager.countPendingOffers();

        if (countNotViewed > 0)
        {
            mOffersNotificationTextView.setText(String.valueOf(countNotViewed));
            mOffersNotificationTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mOffersNotificationTextView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Receives local broadcasts about downloads, network, database and account changes
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action string. Every action handled here is in the filter built by
            // registerReceiver.
            String action = intent.getAction();
            Log.d(LOG_TAG, "action: " + action);

            if (action.equals("UpdateService.REQUEST_NO_WI_FI_DIALOG"))
            {
                displayNoWiFiDialog();
            }
            else if (action.equals("Application.CLOSE_NO_WI_FI_DIALOG"))
            {
                closeNoWiFiDialog();
            }
            else if (action.equals("UpdateService.DATABASE_UPDATED"))
            {
                // The DatabaseUpdated.UPDATED_ID extra is required. Each value refreshes only the
                // matching badge and icon; USER_INFO_UPDATED redraws the whole user area.
                String updateType = intent.getExtras().getString("DatabaseUpdated.UPDATED_ID");
                Log.d(LOG_TAG, "updateType: " + updateType);

                // Re-read so that a change made by openMates is applied before the mates badge is
                // drawn.
                mShowMatesNotification = sharedPref.getBoolean("show_mates_hover", true);

                if (updateType.equals("DatabaseUpdated.FRIENDS_REQUESTS_UPDATED"))
                {
                    int countPendingFriendRequests = dbManager.countPendingFriendRequests();

                    setupMatesNotification(countPendingFriendRequests);

                    // With no pending requests, or with the hover turned off, the icon is forced
                    // back to its plain state.
                    if (countPendingFriendRequests > 0 && mShowMatesNotification)
                    {
                        if (mMatesImageView.getTag() != null && (int) mMatesImageView.getTag() == R.drawable.mates_icon_hover)
                        {
                            mMatesFadeIn.hasStarted();
                        }
                    }
                    else
                    {
                        mMatesTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.solid_white));
                        mMatesImageView.clearAnimation();
                        mMatesFadeIn.cancel();
                        mMatesFadeIn.reset();
                        mMatesImageView.setImageResource(R.drawable.mates_icon);
                        mMatesImageView.setTag(R.drawable.mates_icon);
                    }
                }
                else if (updateType.equals("DatabaseUpdated.OFFERS_UPDATED"))
                {
                    setupOffersNotification();

                    if (dbManager.havePendingNotViewedOffers())
                    {
                        if (mOffersImageView.getTag() != null && (int) mOffersImageView.getTag() == R.drawable.offers_icon_hover)
                        {
                            mOffersFadeIn.hasStarted();
                        }
                    }
                    else
                    {
                        mOffersTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.solid_white));
                        mOffersImageView.clearAnimation();
                        mOffersFadeIn.cancel();
                        mOffersFadeIn.reset();
                        mOffersImageView.setImageResource(R.drawable.offers_icon);
                        mOffersImageView.setTag(R.drawable.offers_icon);
                    }
                }
                else if (updateType.equals("DatabaseUpdated.STICKERS_UPDATED") || updateType.equals("DatabaseUpdated.USER_STICKERS_UPDATED"))
                {
                    setupStickersNotification();

                    // The total is refreshed on sticker updates because it sets the completion
                    // threshold used in updateStatusData.
                    totalNumberOfStickers = dbManager.countStickers();

                    if (dbManager.haveNonPlacedNonDuplicateStickers())
                    {
                        if (mStickersImageView.getTag() != null && (int) mStickersImageView.getTag() == R.drawable.stickers_icon_hover)
                        {
                            mStickersFadeIn.hasStarted();
                        }
                    }
                    else
                    {
                        mStickersTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.solid_white));
                        mStickersImageView.clearAnimation();
                        mStickersFadeIn.cancel();
                        mStickersFadeIn.reset();
                        mStickersImageView.setImageResource(R.drawable.stickers_icon);
                        mStickersImageView.setTag(R.drawable.stickers_icon);
                    }
                }
                else if (updateType.equals("DatabaseUpdated.USER_INFO_UPDATED"))
                {
                    updateUserData();
                }
            }
            else if (action.equals("UpdateService.USER_IS_LOGGED"))
            {
                // A successful login marks the user as validated, so onResume stops requesting
                // validation. It then refreshes the screen, the Pushy registration and purchases.
                StickersApplication.setUserValidated(true);
                updateUserData();
                renewPushyRegistration();
                queryPurchases();
            }
            else if (action.equals("Application.NETWORK_CONNECTED"))
            {
                mHasNetworkConnection = true;

                // A WiFi connection clears any earlier refusal given in the no-WiFi dialog; a
                // mobile connection leaves it as it was.
                if (StickersApplication.getNetworkType() == NetworkHelper.NetworkType.WiFi)
                {
                    noWiFiApproved = true;
                }
            }
            else if (action.equals("Application.NETWORK_DISCONNECTED"))
            {
                // Going offline redraws the status view at once. It shows the no-connection state
                // unless the download is complete or WiFi use was refused.
                mHasNetworkConnection = false;
                updateStatusData();
            }
            else if (action.equals("ImageService.IMAGE_DOWNLOADED"))
            {
                mDownloadStarted = true;
                try
                {
                    // The counter arrives as a string. A larger value raises the known count; a
                    // smaller or unparsable one is ignored, and the status is redrawn either way.
                    // Example: holding 118, a counter of "120" sets 120, while "100" changes
                    // nothing.
                    int stickerImageCounter = Integer.valueOf(intent.getStringExtra("ImageDownloaded.STICKER_IMAGE_COUNTER"));

                    if (stickerImageCounter > numberOfDownloadedStickers)
                    {
                        numberOfDownloadedStickers = stickerImageCounter;
                    }
                }
                catch (Exception ex)
                {
                }

                updateStatusData();
            }
            else if (action.equals("Application.NO_WI_FI_DIALOG_RESULT"))
            {
                // "true" allows downloading without WiFi. Anything else, including a missing
                // extra, parses to false and freezes the status view.
                noWiFiApproved = Boolean.valueOf(intent.getStringExtra("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID"));
                updateStatusData();
            }
            else if (action.equals("DatabaseUpdated.USER_BASIC_INFO_UPDATED"))
            {
                updateUserData();
            }
            else if (action.equals("ImageService.STICKER_IMAGE_DOWNLOAD_STARTED"))
            {
                mDownloadStarted = true;
                updateStatusData();
            }
            else if (action.equals("UpdateService.USER_TOKEN_CHANGED"))
            {
                renewPushyRegistration();
            }
            else if (action.equals("UpdateService.CANCEL_MULTIPLE_PROFILE_NOTIFICATION"))
            {
                // Cancelling persists the flag that showUserData checks. The badge stays hidden
                // across resumes until a later SET_MULTIPLE_PROFILE_NOTIFICATION that updates the
                // timestamp clears it.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("invitations_badge_canceled", true);
                editor.commit();

                mProfileNotificationTextView.setVisibility(View.INVISIBLE);
            }
            else if (action.equals("UpdateService.SET_MULTIPLE_PROFILE_NOTIFICATION"))
            {
                long lastUpdate = sharedPref.getLong("fb_update_timestamp", 0);
                // The count extra must be a decimal string because it is parsed outside the try
                // below. A count of 0 or less hides the badge at once.
                boolean updateTimestamp = Boolean.parseBoolean(intent.getStringExtra("UpdateService.SHOULD_UPDATE_MAIN_SCREEN_COUNT"));
                String countInvitations = intent.getStringExtra("UpdateService.INVITATION_COUNT");

                mProfileNotificationTextView.setText(countInvitations);

                if (Integer.valueOf(countInvitations) <= 0)
                {
                    mProfileNotificationTextView.setVisibility(View.INVISIBLE);
                }

                // Applies only when the sender asks and more than 24 hours (86,400,000 ms) have
                // passed since the last record. It un-cancels the badge, records the time that
                // updateFacebookFriends and showUserData read, and shows a positive count.
                if (updateTimestamp && ((System.currentTimeMillis() - lastUpdate) > (24 * 60 * 60 * 1000)))
                {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("invitations_badge_canceled", false);
                    editor.putLong("fb_update_timestamp", System.currentTimeMillis());
                    editor.commit();

                    try
                    {
                        if (Integer.valueOf(countInvitations) > 0)
                        {
                            mProfileNotificationTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
            else if (action.equals("Application.INAPP_PURCHASE_CONFIRM_RESPONSE"))
            {
                String token = intent.getStringExtra("Application.INAPP_PURCHASE_TOKEN");

                // The purchase token is consumed only when the billing client connected with OK;
                // otherwise this confirmation is dropped here.
                if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK)
                {
                    mBillingManager.consumeAsync(token);
                }
            }
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so messages posted by the dots
     * Timer thread are handled there. Every message redraws the dots, whatever its contents.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            setDots();
        }
    };

    private synchronized void registerReceiver()
    {
        // The flag, checked under synchronized, keeps the local receiver from being registered
        // twice; onDestroy clears it when unregistering.
        if (!broadcastReceiverIsRegistered)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UpdateService.REQUEST_NO_WI_FI_DIALOG");
            intentFilter.addAction("Application.CLOSE_NO_WI_FI_DIALOG");
            intentFilter.addAction("Application.NO_WI_FI_DIALOG_RESULT");
            intentFilter.addAction("UpdateService.DATABASE_UPDATED");
            intentFilter.addAction("UpdateService.USER_IS_LOGGED");
            intentFilter.addAction("Application.NETWORK_CONNECTED");
            intentFilter.addAction("Application.NETWORK_DISCONNECTED");
            intentFilter.addAction("ImageService.IMAGE_DOWNLOADED");
            intentFilter.addAction("DatabaseUpdated.USER_BASIC_INFO_UPDATED");
            intentFilter.addAction("UpdateService.USER_TOKEN_CHANGED");
            intentFilter.addAction("ImageService.STICKER_IMAGE_DOWNLOAD_STARTED");
            intentFilter.addAction("UpdateService.CANCEL_MULTIPLE_PROFILE_NOTIFICATION");
            intentFilter.addAction("UpdateService.SET_MULTIPLE_PROFILE_NOTIFICATION");
            intentFilter.addAction("Application.INAPP_PURCHASE_CONFIRM_RESPONSE");

            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
            broadcastReceiverIsRegistered = true;
        }
    }

    /**
     * Cancels the new bag and general notification broadcasts while this screen is shown
     */
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // setResultCode only has an effect on ordered broadcasts, where the cancelled result
            // is what later receivers in the order see.
            String action = intent.getAction();

            if (action.equals("uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION"))
            {
                Log.i(LOG_TAG, "canceling show new bag notification");
                setResultCode(Activity.RESULT_CANCELED);
            }

            if (action.equals("uk.co.zenvovik.premierleague.SHOW_GENERAL_NOTIFICATION"))
            {
                Log.i(LOG_TAG, "canceling general notification");
                setResultCode(Activity.RESULT_CANCELED);
            }
        }
    };

    private void removeNotification()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only these two notification ids are cancelled; logout uses cancelAll instead.
        notificationManager.cancel(Constants.GENERAL_NOTIFICATION_ID);
        notificationManager.cancel(Constants.NEW_PACK_NOTIFICATION_ID);
    }

    /**
     * Updates the application status according to the number of downloaded stickers
     */
    private void updateStatusData()
    {
        // A refused no-WiFi dialog freezes the view until the refusal is lifted.
        if (!noWiFiApproved)
        {
            return;
        }

        if (mIsDownloadCompleted)
        {
            return;
        }
        else
        {
            // Being offline takes precedence over progress: the dots stop and the no-connection
            // view is shown. With a connection but no stickers on disk, nothing changes.
            if (!mHasNetworkConnection)
            {
                stopDotsTimer();
                setNoConnectionDialog();
            }
            else if (numberOfDownloadedStickers > 0)
            {
                // Progress is shown only after a download broadcast and with a known total;
                // otherwise the preparing view is shown.
                if (mDownloadStarted && totalNumberOfStickers > 0)
                {
                    // The last 12 stickers are not waited for: with 240 in the database, 228 on
                    // disk already counts as complete.
                    if (numberOfDownloadedStickers < (totalNumberOfStickers - 12))
                    {
                        if (!mCalledOnce)
                        {
                            mCalledOnce = true;
                            setDownloadingDialog();
                            startDotsTimer();
                        }

                        // Integer division rounds down: 37 of 240 gives 3700 / 240 = 15. "15%" is
                        // set only when it differs from the last value shown.
                        if (mPercentage != (int) Math.floor((numberOfDownloadedStickers * 100) / totalNumberOfStickers))
                        {
                            mPercentage = (int) Math.floor((numberOfDownloadedStickers * 100) / totalNumberOfStickers);
                            setPercentages();
                        }
                    }
                    else
                    {
                        stopDotsTimer();

                        // Completion is persisted, so later calls and launches return early, until
                        // logout resets download_completed.
                        mIsDownloadCompleted = true;
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("download_completed", mIsDownloadCompleted);
                        editor.commit();
                        setDownloadCompletedDialog();
                    }
                }
                else
                {
                    stopDotsTimer();
                    setDownloadPreparingDialog();

                    // Stickers already on disk from an earlier run can meet the threshold before
                    // any download broadcast arrives. Marking completion here makes later calls
                    // stop at the early return.
                    if (numberOfDownloadedStickers >= (totalNumberOfStickers - 12) && totalNumberOfStickers > 0)
                    {
                        mIsDownloadCompleted = true;
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("download_completed", mIsDownloadCompleted);
                        editor.commit();

                        if (mDownloadStarted)
                        {
                            setDownloadCompletedDialog();
                        }
                        else
                        {
                            cancelDownloadDialog();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the downloading status dialog
     */
    private void setDownloadingDialog()
    {
        mAppStatusView.setVisibility(View.VISIBLE);
        mDotsTextView.setVisibility(View.VISIBLE);
        mPercentageTextView.setVisibility(View.VISIBLE);
        mStateTextView.setText(R.string.download_in_progress);
        mCompleteStateTextView.setVisibility(View.GONE);
        // Progress starts from 0% until the first percentage update.
        mPercentageTextView.setText("0%");
    }

    /**
     * Sets the percentage
     */
    private void setPercentages()
    {
        mAppStatusView.setVisibility(View.VISIBLE);
        mStateTextView.setText(R.string.download_in_progress);
        // Reapplies the visibility of the strip and its fields, because another state may have
        // hidden them.
        mPercentageTextView.setText(mPercentage + "%");
        mDotsTextView.setVisibility(View.VISIBLE);
        mPercentageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the download preparing status dialog
     */
    private void setDownloadPreparingDialog()
    {
        mAppStatusView.setVisibility(View.VISIBLE);
        mStateTextView.setText(R.string.download_preparing);
        mDotsTextView.setText("");
        mDotsTextView.setVisibility(View.GONE);
        mPercentageTextView.setText("");
        mPercentageTextView.setVisibility(View.GONE);
        mCompleteStateTextView.setVisibility(View.GONE);
    }

    /**
     * Sets the downloading status completed dialog
     */
    private void setDownloadCompletedDialog()
    {
        mAppStatusView.setVisibility(View.VISIBLE);
        mDotsTextView.setText("");
        mDotsTextView.setVisibility(View.GONE);
        mPercentageTextView.setText("");
        mPercentageTextView.setVisibility(View.GONE);
        mStateTextView.setVisibility(View.GONE);
        mCompleteStateTextView.setVisibility(View.VISIBLE);
        // The completed message stays for four seconds, then fades over 0.8 seconds before the
        // view is hidden.
        startCloseAnimation(mAppStatusView);
    }

    /**
     * Cancel the downloading dialog
     */
    private void cancelDownloadDialog()
    {
        // Hides the strip at once, without the fade used for completion.
        mAppStatusView.setVisibility(View.GONE);
        mDotsTextView.setText("");
        mDotsTextView.setVisibility(View.GONE);
        mPercentageTextView.setText("");
        mPercentageTextView.setVisibility(View.GONE);
        mStateTextView.setVisibility(View.GONE);
        mCompleteStateTextView.setVisibility(View.GONE);
    }

    /**
     * Shows the no connection dialog
     */
    private void setNoConnectionDialog()
    {
        // Stops the dots itself as well, so callers need not do it first.
        stopDotsTimer();
        mAppStatusView.setVisibility(View.VISIBLE);
        mCompleteStateTextView.setVisibility(View.GONE);
        mStateTextView.setText(R.string.no_connection);
        mDotsTextView.setText("");
        mDotsTextView.setVisibility(View.GONE);
        mPercentageTextView.setText("");
        mPercentageTextView.setVisibility(View.GONE);
    }

    protected void startDotsTimer()
    {
        if (!isTimerRunning)
        {
            isTimerRunning = true;
            mTimer = new Timer();
            // A fixed-rate task on the Timer thread posts to mHandler every second, starting at
            // once. Views are only touched on the main thread, in setDots.
            mTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0, 1000);
        }
    }

    private void stopDotsTimer()
    {
        if (isTimerRunning)
        {
            // Cancel and purge end the Timer's thread. A cancelled Timer cannot be reused, so
            // startDotsTimer builds a new one.
            mTimer.cancel();
            mTimer.purge();
            isTimerRunning = false;
        }
    }

    private synchronized void setDots()
    {
        if (!mIsDownloadCompleted)
        {
            // A four-step cycle, one step per tick: ".", "..", "...", then blank with the counter
            // back at 0, so the pattern repeats every four seconds.
            if (mDotsCounter < 3)
            {
                switch (mDotsCounter)
                {
                    case 0:
                        mDotsTextView.setText(".");
                        break;
                    case 1:
                        mDotsTextView.setText("..");
                        break;
                    case 2:
                        mDotsTextView.setText("...");
                        break;
                }

                mDotsCounter++;
            }
            else
            {
                mDotsTextView.setText("");
                mDotsCounter = 0;
            }
        }
        else
        {
            // Once the download is complete, any late tick clears and hides the dots.
            mDotsTextView.setText("");
            mDotsTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the animation that fades out and hides the download status view
     *
     * @param appStatusView indicates the view which displays the user the downloading state of the user
     */
    private void startCloseAnimation(RelativeLayout appStatusView)
    {
        // animation
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setStartOffset(4000);
        fadeOut.setDuration(800);
        // Final copy so the listener can hide the same view once the fade ends; otherwise the view
        // would reappear at full opacity.
        final RelativeLayout tempView = appStatusView;
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // hide the view after animation end
                tempView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }
        });
        appStatusView.startAnimation(fadeOut);
    }

    /**
     * Created in onCreate and stopped in onDestroy; its callback forwards each new token through
     * updateWithToken.
     */
    AccessTokenTracker accessTokenTracker;

    /**
     * Start the service automatically if it is not yet started
     */
    private void startService()
    {
        try
        {
            // Starts UpdateService only if ServiceTools reports it is not running. Any exception
            // from the check or the start is logged and swallowed, so onResume carries on.
            if (!ServiceTools.isServiceRunning(this, UpdateService.class))
            {
                Log.i(LOG_TAG, "Starting service " + UpdateService.class.getName() + "...");
                this.startService(new Intent(this, UpdateService.class));
                Log.i(LOG_TAG, "Service " + UpdateService.class.getName() + " is started!");
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "startService - " + UpdateService.class.getName() + " - " + e.getMessage(), e);
        }
    }

    /**
     * Sets user data in main screen
     */
    private void showUserData()
    {
        // Balances are shown as plain integers with no grouping.
        mGoldCredit.setText(String.format("%d", mUser.getCreditsGold()));
        mSilverCredit.setText(String.format("%d", mUser.getCreditsSilver()));

        // Re-read before the mates section below, which uses it to decide between badge and plain
        // icon.
        mShowMatesNotification = sharedPref.getBoolean("show_mates_hover", true);

        setupOffersNotification();

        if (dbManager.havePendingNotViewedOffers())
        {
            if (mOffersImageView.getTag() != null && (int) mOffersImageView.getTag() == R.drawable.offers_icon_hover)
            {
                mOffersFadeIn.hasStarted();
            }
        }
        else
        {
            mOffersTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            mOffersImageView.clearAnimation();
            mOffersFadeIn.cancel();
            mOffersFadeIn.reset();
            mOffersImageView.setImageResource(R.drawable.offers_icon);
            mOffersImageView.setTag(R.drawable.offers_icon);
        }

        // Set the pending friend requests indicator
        int countPendingFriendRequests = dbManager.countPendingFriendRequests();

        setupMatesNotification(countPendingFriendRequests);

        if (countPendingFriendRequests > 0 && mShowMatesNotification)
        {
            if (mMatesImageView.getTag() != null && (int) mMatesImageView.getTag() == R.drawable.mates_icon_hover)
            {
                mMatesFadeIn.hasStarted();
            }
        }
        else
        {
            mMatesTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            mMatesImageView.clearAnimation();
            mMatesFadeIn.cancel();
            mMatesFadeIn.reset();
            mMatesImageView.setImageResource(R.drawable.mates_icon);
            mMatesImageView.setTag(R.drawable.mates_icon);
        }

        // Set the stickers indicator
        setupStickersNotification();

        if (dbManager.haveNonPlacedNonDuplicateStickers())
        {
            if (mStickersImageView.getTag() != null && (int) mStickersImageView.getTag() == R.drawable.stickers_icon_hover)
            {
                mStickersFadeIn.hasStarted();
            }
        }
        else
        {
            mStickersTextView.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            mStickersImageView.clearAnimation();
            mStickersFadeIn.cancel();
            mStickersFadeIn.reset();
            mStickersImageView.setImageResource(R.drawable.stickers_icon);
            mStickersImageView.setTag(R.drawable.stickers_icon);
        }

        // Check if profile notification badge need to be shown
        if (!sharedPref.getBoolean("invitations_badge_canceled", false))
        {
            // The invitation badge is drawn only while it is not cancelled and within 24 hours of
            // the last recorded Facebook update. Outside that window it is left as it was.
            long lastUpdate = sharedPref.getLong("fb_update_timestamp", 0);

            if ((System.currentTimeMillis() - lastUpdate) <= (24 * 60 * 60 * 1000))
            {
                int countPendingFriendInvitations = dbManager.countInvitations();

                if (countPendingFriendInvitations > 0)
                {
                    mProfileNotificationTextView.setText(String.valueOf(countPendingFriendInvitations));
                    mProfileNotificationTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mProfileNotificationTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        isPaused = true;

        // Mirrors the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mOnShowNotification);
    }

    @Override
    protected void onDestroy()
    {
        // Local receiver first, then the task, then the validation receiver, the token tracker and
        // the dots timer, all before super.onDestroy.
        if (broadcastReceiverIsRegistered)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiverIsRegistered = false;
        }

        // Cancel retrieve Pushy token AsyncTask
        if (mRegisterForPushyTask != null)
        {
            // cancel(false) does not interrupt a registration already running; it only keeps
            // onPostExecute from being called. Only the latest task started by
            // renewPushyRegistration is held here.
            mRegisterForPushyTask.cancel(false);
        }

        unregisterReceiver(mOnValidationFailed);

        accessTokenTracker.stopTracking();

        stopDotsTimer();
        // Drops dots messages the timer already queued, so setDots does not run after destruction.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            // Request code 1 is LoginActivity. Clearing mLoginPageIsOpened lets openLoginPage open
            // it again later.
            if (requestCode == 1)
            {
                mLoginPageIsOpened = false;

                if (resultCode == RESULT_OK)
                {
                    boolean shouldRequestDownload = false;
                    // An empty sticker info table marks a first-time install for the intro check
                    // below.
                    int infoRows = dbManager.countStickersInfoRows();

                    //Update token to Pushy
                    renewPushyRegistration();

                    //No sticker info stored yet
                    if (infoRows == 0)
                    {
                        shouldRequestDownload = true;
                    }

                    //If this is the first registration or first app start, mark the first run done and start the intro
                    if (sharedPref.getBoolean("first_run", true) && shouldRequestDownload)
                    {
                        // first_run is cleared and intro_running set. showcaseDialogTutorial reads
                        // intro_running on the next resume, and updateFacebookFriends reads it to
                        // hold back the invite dialog.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("first_run", false);
                        editor.putBoolean("intro_running", true);
                        editor.commit();
                    }
                }
                else
                {
                    // A failed login that returns result data closes this screen; without data,
                    // the screen stays open.
                    if (data != null)
                    {
                        finish();
                    }
                }
            }

            // Request code 4 is UserProfileActivity; an OK result from it means log out.
            if (requestCode == 4 && resultCode == Activity.RESULT_OK)
            {
                logout();
            }
        }
        catch (Exception ex)
        {
            // Any exception while handling a result is logged, not rethrown.
            Log.e(LOG_TAG, "onActivityResult - " + ex.toString(), ex);
        }
    }

    private void queryPurchases()
    {
        // Both queries below run only when the billing client reports OK; SKU prices come back in
        // onSkuDetailsResponse.
        mBillingManager = BillingManager.getInstance(this, new UpdateListener(this));

        if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK)
        {
            mBillingManager.queryPurchases();
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, BillingConstants.getSkuList(BillingClient.SkuType.INAPP), this);
        }
    }

    private void logout()
    {
        // Notifications are cancelled and UpdateService stopped before the user record and
        // preferences are cleared. Facebook is logged out last, just before openLoginPage.
        clearNotifications();
        stopService();
        dbManager.logoutUser();
        clearSharedPrefData();
        LoginManager.getInstance().logOut();
        openLoginPage();
    }

    private void clearNotifications()
    {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void updateUserData()
    {
        mUser = dbManager.getUser();

        // No user record means no redraw; setWatchImage and showUserData both read mUser without a
        // null check.
        if (mUser != null)
        {
            setWatchImage();

            showUserData();
        }
    }

    private void renewPushyRegistration()
    {
        Log.i(LOG_TAG, "renewPushyRegistration");

        // Start listening for notifications
        Pushy.listen(getApplicationContext());

        // Each call starts a new task and overwrites mRegisterForPushyTask.
        mRegisterForPushyTask = new RegisterForPushNotificationsTask();
        mRegisterForPushyTask.execute();
    }

    /**
     * The most recent registration task, kept so onDestroy can cancel it.
     */
    private RegisterForPushNotificationsTask mRegisterForPushyTask;

    /**
     * Register for Pushy notifications
     */
    private class RegisterForPushNotificationsTask extends AsyncTask<String, Void, PushyRegistrationResult>
    {
        public RegisterForPushNotificationsTask()
        {

        }

        @Override
        protected PushyRegistrationResult doInBackground(String... params)
        {
            PushyRegistrationResult pushyRegistrationResult = new PushyRegistrationResult();

            try
            {
                // Runs on a background thread. register blocks; the token is then stored in the
                // database and the throttled server send is tried. A PushyException skips both
                // steps and is carried in the result.
                pushyRegistrationResult.deviceToken = Pushy.register(getApplicationContext());
                Log.i(LOG_TAG, "RegisterForPushNotificationsAsync.doInBackground - result.deviceToken: " + pushyRegistrationResult.deviceToken);

                // Store the new device token
                DatabaseManager.getInstance(getApplicationContext()).updatePushyToken(pushyRegistrationResult.deviceToken);

                // Device token was updated, it needs to be sent to server
                sendPushyRegistrationToServer();
            }
            catch (PushyException exc)
            {
                pushyRegistrationResult.error = exc;
            }

            return pushyRegistrationResult;
        }

        @Override
        protected void onPostExecute(PushyRegistrationResult result)
        {
            // Make sure AsyncTask wasn't cancelled
            if (isCancelled())
            {
                // Runs on the main thread and only logs the outcome; no screen state changes here.
                return;
            }

            // Registration failed?
            if (result.error != null)
            {
                Log.e("Pushy", "Registration failed: " + result.error.getMessage());
                return;
            }

            Log.d("Pushy", "Device token: " + result.deviceToken);
        }
    }

    private void sendPushyRegistrationToServer()
    {
        // At most one send per 24 hours. Example: a last send 20 hours ago returns here, while one
        // 25 hours ago proceeds.
        long lastUpdateTime = sharedPref.getLong("device_token_u_t", 0);

        // Too soon for sync (already synced)
        if ((System.currentTimeMillis() - lastUpdateTime) <= (24 * 60 * 60 * 1000))
            return;

        Log.i(LOG_TAG, "sendPushyRegistrationToServer");

        // The time is written before the broadcast, so a send that fails further on is not retried
        // until the window passes. The broadcast carries only the token type.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("device_token_u_t", System.currentTimeMillis());
        editor.commit();

        HashMap<String, String> params = new HashMap<>();
        params.put("Application.DEVICE_TOKEN_TYPE", "Pushy");
        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_SEND_DEVICE_TOKEN", params);
    }


    /**
     * Send device token to API
     */
    private void sendFirebaseRegistrationToServer(String deviceToken)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put("Application.FIREBASE_TOKEN", deviceToken);
        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_SEND_FIREBASE_TOKEN", params);
    }

    /**
     * Stops the UpdateService
     */
    private void stopService()
    {
        // Stops UpdateService for logout; onResume starts it again through startService.
        stopService(new Intent(this, UpdateService.class));
    }

    private void displayNoWiFiDialog()
    {
        // A dialog that is already showing is not stacked with a second one.
        if (alertDialog != null && alertDialog.isShowing())
            return;
        // Only shown while the application reports the main screen as running.
        if (StickersApplication.isMainActivityRunning())
        {
            MainActivity finalContext = this;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(R.string.no_wifi_dialog_title);
            // Not cancelable, so one of the two buttons must close it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.no_wifi_positive_action,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The positive button sends false, the refusal that freezes
                        // updateStatusData. Both buttons then send CLOSE_NO_WI_FI_DIALOG, which
                        // this screen's local receiver turns into closeNoWiFiDialog.
                        params.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "false");
                        Log.i(LOG_TAG, "No wi fi Dialog sending false");
                        BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", params);
                        BroadcastHelper.sendBroadcastMessage(finalContext, "Application.CLOSE_NO_WI_FI_DIALOG");

                        sendAnalyticsSelectContentEvent("stop_option", null, "No wi fi Dialog sending false");
                    }
                });
            builder.setNegativeButton(R.string.no_wifi_negative_action,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // The negative button sends true, which lets updateStatusData resume
                        // redrawing download progress.
                        params.put("NoWiFiDialogResult.NO_WI_FI_DIALOG_RESULT_ID", "true");
                        Log.i(LOG_TAG, "No wi fi Dialog sending true");
                        BroadcastHelper.sendBroadcastMessage(finalContext, "Application.NO_WI_FI_DIALOG_RESULT", params);
                        BroadcastHelper.sendBroadcastMessage(finalContext, "Application.CLOSE_NO_WI_FI_DIALOG");

                        sendAnalyticsSelectContentEvent("alow_option", null, "No wi fi Dialog sending true");
                    }
                });
            builder.setMessage(R.string.no_wifi_dialog_question);
            Log.i(LOG_TAG, "No wi fi Dialog displayed ");
            // The shown dialog is kept so that closeNoWiFiDialog and the guard above can find it.
            alertDialog = builder.show();
        }
    }

    private void closeNoWiFiDialog()
    {
        if (alertDialog != null)
        {
            Log.i(LOG_TAG, "No wi fi Dialog dismissed ");
            alertDialog.dismiss();
            // Cleared after dismissing, so the guard in displayNoWiFiDialog allows a new dialog
            // later.
            alertDialog = null;
        }
    }

    /**
     * The no-WiFi dialog currently shown, or null when none is.
     */
    private AlertDialog alertDialog;

    private void clearSharedPrefData()
    {
        // Resets the login, download, mates hover, Facebook dialog and sync time, sticker info
        // version and badge flags. first_run, intro_running and device_token_u_t keep their
        // values.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("rememberMeEnabled", false);
        editor.putBoolean("download_completed", false);
        editor.putBoolean("userLogged", false);
        editor.putBoolean("offerSwitchEnabled", false);
        editor.putBoolean("show_mates_hover", true);
        editor.putBoolean("show_fb_dialog", true);
        editor.putLong("fb_update_timestamp", 0L);
        editor.putInt("stickers_info_version", 0);
        editor.putBoolean("invitations_badge_canceled", false);
        editor.commit();
    }

    private BroadcastReceiver mOnValidationFailed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Marks the ordered broadcast result as cancelled, then opens the login page, at most
            // once thanks to mLoginPageIsOpened.
            setResultCode(Activity.RESULT_CANCELED);

            openLoginPage();
        }
    };

    /**
     * Opens the new pack page
     */
    private void openNewPackPage()
    {
        Intent intent = new Intent();
        intent.setClass(this, CreditsActivity.class);
        startActivity(intent);
    }

    public boolean isFBUserLoggedIn()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Opens the login page
     */
    private void openLoginPage()
    {
        // Request code 1 routes the login result to onActivityResult, which clears the flag.
        if (!mLoginPageIsOpened)
        {
            mLoginPageIsOpened = true;

            try
            {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, 1);
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "openLoginPage - " + ex.toString(), ex);
            }
        }
    }

    /* ============================ START - Button click actions ============================ */

    /**
     * Opens the album page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openAlbums(View button)
    {
        Intent intent = new Intent();
        intent.setClass(this, AlbumsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the stickers page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openStickers(View button)
    {
        Intent intent = new Intent();
        intent.setClass(this, StickersActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the mates page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openMates(View button)
    {
        // Layout click handler; the private overload is also used by notification actions.
        openMates();
    }

    private void openMates()
    {
        Intent intent = new Intent();
        intent.setClass(this, FriendsActivity.class);
        startActivity(intent);

        // Opening mates turns the hover off until logout resets it, which also hides the mates
        // badge.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("show_mates_hover", false);
        editor.commit();
    }

    /**
     * Opens the offers page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openOffers(View button)
    {
        // Layout click handler delegating to the overload that checkAdditionalAction also calls.
        openOffers();
    }

    private void openOffers()
    {
        Intent intent = new Intent();
        intent.setClass(this, TabbedOffersActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the edit profile page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openEditProfile(View button)
    {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        // Request code 4 lets onActivityResult log out when the profile screen returns OK.
        startActivityForResult(intent, 4);
    }

    /**
     * Opens the games page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openGames(View button)
    {
        openGames();
    }

    private void openGames()
    {
        Intent intent = new Intent();
        intent.setClass(this, GamesActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the statistics page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openStatistics(View button)
    {
        openStatistics();
    }

    /**
     * Opens the tasks page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openTasks(View button)
    {
        // Shows a short toast instead of opening a screen.
        Toast.makeText(this, R.string.coming_soon_title, Toast.LENGTH_SHORT).show();
    }

    private void openStatistics()
    {
        // Delegates the launch to WorldCupActivity's own static starter.
        WorldCupActivity.startActivity(this);
    }

    /**
     * Opens the tap game page
     */
    private void openTapGame(String tapGameData)
    {
        Intent intent = new Intent();
        intent.setClass(this, GamesActivity.class);
        // SELECTED_GAME opens the tap game directly, while showTapRequestDialog sends GAME_REQUEST
        // instead.
        intent.putExtra("SELECTED_GAME", GameType.TAP.name());
        intent.putExtra("TAP_GAME_DATA", tapGameData);
        startActivity(intent);
    }

    /**
     * Opens the player rank page
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openHallOfFame(View button)
    {
        Intent intent = new Intent();
        intent.setClass(this, PlayerRankActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the tap game request dialog
     */
    private void showTapRequestDialog(String tapGameData)
    {
        Intent intent = new Intent();
        intent.setClass(this, GamesActivity.class);
        intent.putExtra("GAME_REQUEST", GameType.TAP.name());
        intent.putExtra("TAP_GAME_DATA", tapGameData);
        startActivity(intent);
    }

    /**
     * Open the new pack page / shows the appropriate message if stickers are not downloaded
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void getNewStickers(View button)
    {
        // Zero time left, which includes the time before setWatchImage first runs, opens the new
        // pack page only once a sticker info version above 0 is stored; otherwise a centred toast
        // appears. Any other time opens credits, and both of those paths start CreditsActivity.
        if (mTimeToNewBag == 0)
        {
            if (sharedPref.getInt("stickers_info_version", 0) > 0)
            {
                openNewPackPage();
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.no_downloaded_stickers_warning, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else
        {
            openCredits(button);
        }
    }

    /**
     * Opens Credits screen
     *
     * @param button indicates the button to be pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void openCredits(View button)
    {
        Intent intent = new Intent();
        intent.setClass(this, CreditsActivity.class);
        startActivity(intent);
    }
    /* ============================= END - Button click actions ============================= */


    @Override
    public void setBusyIndicator()
    {
        // Each call replaces mConnectingDialog, so dismissBusyIndicator closes only the most
        // recent dialog.
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator()
    {
        if (mConnectingDialog != null)
        {
            mConnectingDialog.dismiss();
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity()
    {
    }

    @Override
    public BillingManager getBillingManager()
    {
        // Null until queryPurchases has run.
        return mBillingManager;
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
    {
        SharedPreferences.Editor editor = sharedPref.edit();

        // Stores each price string under a key equal to its SKU id. SKUs other than these six are
        // ignored, and all writes are committed together.
        for (SkuDetails skuDetails : skuDetailsList)
        {
            switch (skuDetails.getSku())
            {
                case "10gold":
                    editor.putString("10gold", skuDetails.getPrice());
                    break;
                case "100gold":
                    editor.putString("100gold", skuDetails.getPrice());
                    break;
                case "200gold":
                    editor.putString("200gold", skuDetails.getPrice());
                    break;
                case "500gold":
                    editor.putString("500gold", skuDetails.getPrice());
                    break;
                case "1000silver":
                    editor.putString("1000silver", skuDetails.getPrice());
                    break;
                case "10000silver":
                    editor.putString("10000silver", skuDetails.getPrice());
                    break;
            }
        }

        editor.commit();
    }

    private void sendAnalyticsSelectContentEvent(String contentType, String id, String name)
    {
        Bundle analyticBundle = new Bundle();

        // A null id or name is left out of the bundle; the content type is always set.
        if (id != null)
        {
            analyticBundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        }

        if (name != null)
        {
            analyticBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        }

        analyticBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticBundle);
    }

    /**
     * Showcases a tutorial dialog of the way the app works
     */
    private void showcaseDialogTutorial()
    {
        // The intro step is chosen by the intro catalog size: 0 shows friends, 3 offers and 8
        // stickers. Any other size shows nothing on this screen.
        boolean introRunning = sharedPref.getBoolean("intro_running", false);

        if (introRunning)
        {
            /* Friends */
            if (mIntroManager.getIntroCatalogSize() == 0)
            {
                // Offsets are in dp converted to pixels. Friends and offers are lifted by 10 and 7
                // dp, stickers lowered by 8 dp; at density 3, 10 dp is 30 px.
                int offsetInPixels = Math.round(10 * getResources().getDisplayMetrics().density);

                IntroData introData = new IntroData.IntroDataBuilder(IntroStage.FRIENDS_INTRO, this)
                    .introViewId(R.id.mates_image)
                    .introTitleResourceId(R.string.intro_friends_title)
                    .introTextResourceId(R.string.intro_friends_text)
                    .introYOffset(-offsetInPixels)
                    .createIntroData();
                mIntroManager.showIntro(introData);
            }
            /* Offers */
            else if (mIntroManager.getIntroCatalogSize() == 3)
            {
                int offsetInPixels = Math.round(7 * getResources().getDisplayMetrics().density);

                IntroData introData = new IntroData.IntroDataBuilder(IntroStage.OFFERS_INTRO, this)
                    .introViewId(R.id.offers_image)
                    .introTitleResourceId(R.string.intro_offers_title)
                    .introTextResourceId(R.string.intro_offers_text)
                    .introYOffset(-offsetInPixels)
                    .createIntroData();
                mIntroManager.showIntro(introData);
            }
            /* Stickers */
            else if (mIntroManager.getIntroCatalogSize() == 8)
            {
                int offsetInPixels = Math.round(8 * getResources().getDisplayMetrics().density);

                IntroData introData = new IntroData.IntroDataBuilder(IntroStage.STICKERS_INTRO, this)
                    .introViewId(R.id.stickers_image)
                    .introTitleResourceId(R.string.intro_stickers_title)
                    .introTextResourceId(R.string.intro_stickers_text)
                    .introYOffset(offsetInPixels)
                    .createIntroData();
                mIntroManager.showIntro(introData);
            }
        }
    }
}
