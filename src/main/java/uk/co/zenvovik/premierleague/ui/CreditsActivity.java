/*
 * Shows the user's gold and silver credit balances and a countdown to the next free sticker pack,
 * and enables or dims the buy, claim and watch-ad buttons based on connectivity, credits and a
 * stored ad timestamp. Data comes from DatabaseManager on resume and again whenever a
 * USER_BASIC_INFO_UPDATED broadcast arrives; each refresh recomputes the countdown and button
 * states. Watching an ad is a broadcast round trip: a button asks UpdateService for a key, the
 * reply loads the matching rewarded video, and the reward callback sends a report whose success or
 * error broadcast ends in a toast. The countdown is a Handler runnable that posts itself every
 * second and shares mTimeToNewBag and isTimerRunning with setTime, startTimer and stopTimer.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

/**
 * Receives rewarded-video callbacks from the ads SDK directly and shows or hides the connecting
 * dialog through the busy-indicator methods.
 */
public class CreditsActivity  extends BaseActivity implements RewardedVideoAdListener, IActivityWithBusyIndicator {
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.CreditsActivity";

    /**
     * Appended to the server-supplied ad key in getCustomKey before hashing, so the report carries
     * a value derived from both.
     */
    private static String AD_MOB_CLIENT_SECRET_KEY = "YOUR_AD_MOB_CLIENT_SECRET_KEY";

    private DatabaseManager dbManager;

    private User mUser;
    private TextView mGoldCredit;
    private TextView mSilverCredit;
    private TextView mNewAddRemainingTime;
    private TextView mNewAddRemainingTitle;
    private TextView mNewPackRemainingTime;
    private Button mBuyCreditsButton;
    private Button mBuyNewPack;
    private TextView mBuyPackNotificationTextView;
    private RelativeLayout mClaimFreePackOverlay;
    private RelativeLayout mNewPackTimeWrapper;
    private Button mClaimFreePack;
    private boolean mNetworkConnected;

    /**
     * Milliseconds until the free pack; setTime treats 0 as available and any negative value as
     * unknown.
     */
    private long mTimeToNewBag;
    private Timer mTimer;
    /**
     * Keeps startTimer from posting a second copy of the runnable, which would make the countdown
     * drop two seconds per second.
     */
    private boolean isTimerRunning = false;

    private Button mWatchAndSaveTime;
    private Button mWatchAndEarnCredits;
    /**
     * Each type code goes to UpdateService in the key request and comes back in the reply;
     * playVideo maps it to the ad unit id declared beside it, and showReward maps it to the
     * success message.
     */
    private static String AD_MOB_TYPE_SAVE_TIME = "HT";
    private static String AD_MOB_TYPE_SAVE_TIME_ID = "YOUR_AD_UNIT_ID_SAVE_TIME";
    private static String AD_MOB_TYPE_EARN_CREDITS = "CRD";
    private static String AD_MOB_TYPE_EARN_CREDITS_ID = "YOUR_AD_UNIT_ID_EARN_CREDITS";
    private static String AD_MOB_TYPE_EARN_STICKERS = "DUPL";
    private static String AD_MOB_TYPE_EARN_STICKERS_ID = "YOUR_AD_UNIT_ID_EARN_STICKERS";
    /**
     * Filled from the AD_MOB_SECRET_KEY_ACQUIRED broadcast and read again in onRewarded and
     * showReward, so they describe the most recent key request.
     */
    private String mAdMobSecretKey = "";
    private String mAdMobType = "";

    private RewardedVideoAd mAd;

    private ProgressDialog mConnectingDialog;

    /**
     * A Handler built with no argument uses the looper of the thread that creates the activity, so
     * the countdown runnable runs on the UI thread and may touch views.
     */
    public Handler mHandler = new Handler();

    private Runnable mStickersTimerRunnable = new Runnable() {

        @Override
        public void run() {
            // While paused it returns without posting itself again, which ends the chain of ticks.
            if (isPause())
                return;

            // Counts down one second per tick; setTime then renders the new value and reacts when
            // it reaches zero or goes below it.
            mTimeToNewBag -= 1000;

            setTime();
            mHandler.postDelayed(mStickersTimerRunnable, 1000);
        }
    };


    @Override
    protected void connectionStateChanged(boolean connected) {

        // The flag is stored right away, but button updates are posted to the UI thread because
        // setupButtonsVisibility changes views.
        mNetworkConnected = connected;

        // Network connection changed.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setupButtonsVisibility();

            }
        });
    }

    /**
     * Recomputes every button's enabled state, alpha and text colour from mNetworkConnected, the
     * user's credits, the free-pack timer and the stored ad timestamp; it is called after each
     * data or connectivity change.
     */
    private void setupButtonsVisibility() {
        // Buying a pack needs a network connection and at least 100 silver credits; with 99 silver
        // the button is disabled and drawn at 0.6 alpha.
        boolean buyPackEnabled = mNetworkConnected && haveCredits();
        mBuyNewPack.setEnabled(buyPackEnabled);
        mBuyNewPack.setAlpha(buyPackEnabled ? 1.0f : 0.6f);
        if (buyPackEnabled) {

            // The badge with "1" appears on the buy button only while no free pack is waiting;
            // when one is waiting the claim button is the one to use.
            if (haveFreeBag())
                mBuyPackNotificationTextView.setVisibility(View.INVISIBLE);
            else {
                String groupText = String.valueOf(1);
                mBuyPackNotificationTextView.setText(groupText);
                mBuyPackNotificationTextView.setVisibility(View.VISIBLE);
            }
            mBuyNewPack.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        }
        else {
            mBuyPackNotificationTextView.setVisibility(View.INVISIBLE);
            mBuyNewPack.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
        }

        // Claiming needs a connection and a time-left value of exactly 0 minutes.
        boolean claim_free_pack_enabled = mNetworkConnected && haveFreeBag();
        mClaimFreePack.setEnabled(claim_free_pack_enabled);
        mClaimFreePack.setAlpha(claim_free_pack_enabled ? 1.0f : 0.6f);
        if (claim_free_pack_enabled)
            mClaimFreePack.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
        else
            mClaimFreePack.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));


        // The countdown wrapper is hidden once a free pack is available, because setTime would
        // only show the available text there.
        mNewPackTimeWrapper.setVisibility(haveFreeBag() ? View.INVISIBLE : View.VISIBLE);

        mBuyCreditsButton.setEnabled(mNetworkConnected);
        mBuyCreditsButton.setAlpha(mNetworkConnected ? 1.0f : 0.7f);

        // Ad buttons are shown once the stored timestamp is not in the future; for example a
        // stored time one hour ahead keeps both buttons dimmed until it passes.
        boolean showAdsButtons = getAddDate().getTime() <= new Date().getTime();

        mWatchAndSaveTime.setEnabled(mNetworkConnected && showAdsButtons);
        mWatchAndSaveTime.setAlpha((mNetworkConnected && showAdsButtons) ? 1.0f : 0.7f);

        mWatchAndEarnCredits.setEnabled(mNetworkConnected  && showAdsButtons);
        mWatchAndEarnCredits.setAlpha((mNetworkConnected && showAdsButtons) ? 1.0f : 0.7f);

        if (mNetworkConnected) {
            mBuyCreditsButton.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            if(showAdsButtons){
                mWatchAndSaveTime.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
                mWatchAndEarnCredits.setTextColor(ContextCompat.getColor(this, R.color.solid_white));
            } else{
                mWatchAndSaveTime.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                mWatchAndEarnCredits.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
            }
        }
        else{
            mBuyCreditsButton.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
            mWatchAndSaveTime.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
            mWatchAndEarnCredits.setTextColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
        }
    }

    /**
     * With no stored "add_update_timestamp" it returns the current time, which makes the
     * comparison in setupButtonsVisibility pass, so ads are offered by default.
     */
    private Date getAddDate (){
        long addTime = mSharedPref.getLong("add_update_timestamp", -1);
        if(addTime == -1)
            return new Date();
        else
            return new Date(addTime);
    }

    @Override
    protected void notifyAdapterItemChanged(int adapterPosition) {
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();

        // Fresh user info restarts the countdown from the new minutes-left value before redrawing
        // balances and buttons.
        if (action.equals("DatabaseUpdated.USER_BASIC_INFO_UPDATED")) {

            mUser = dbManager.getUser();
            if (mUser != null) {
                calculateTimeLeftToNewStickers();
                showUserData();
            }
        } else if (action.equals("UpdateService.AD_MOB_SECRET_KEY_ACQUIRED")){
            // The key and type from UpdateService replace any earlier pair, and playVideo
            // immediately loads the ad unit for that type.
            mAdMobSecretKey = intent.getStringExtra("UpdateService.AD_MOB_SECRET_KEY");
            mAdMobType = intent.getStringExtra("UpdateService.AD_MOB_TYPE");
            playVideo();

        }
        else if (action.equals("UpdateService.AD_MOB_REPORT_SENT_SUCCESSFULLY")){
            // The report of a completed reward was accepted, so the success message for mAdMobType
            // is shown.
            showReward(true);

        }
        else if (action.equals("AnyRequest.REQUEST_ERROR")) {

            // The error code arrives as a string extra and is parsed with Integer.valueOf, which
            // throws NumberFormatException if it is not numeric.
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
            if (errorCode == 21) {
                // The countdown is stopped; if the user still has time left, the label shows the
                // unknown text instead of a frozen value.
                stopTimer();
                if (mUser.getTimeLeft() > 0) {
                    SpannableString content = new SpannableString(getString(R.string.title_unknown));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    mNewPackRemainingTime.setText(content);
                }

                Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
            else if (errorCode == 25) {
                // This branch covers a failed key request, so the dialog opened by getAdMobKey is
                // closed here since no ad will load.
                showProgress(false);
                Toast.makeText(CreditsActivity.this, R.string.add_mob_error, Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, "AD_MOB_SECRET_KEY REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
            else if (errorCode == 26) {
                // A failed reward report shows the generic reward error instead of a success
                // message.
                showReward(false);
                Log.e(LOG_TAG, "AD_MOB_REPORT REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        // The ad instance is created and its listener set before anything can request an ad, so
        // load callbacks always reach this activity.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        showCommercialsInfoDialog();

        loadRewardedVideoAd();
        // Subscribes to the four actions that customBroadcastActionReceived branches on.
        registerReceiver(getBroadcastActions());

        // Takes the current connection state, since connectionStateChanged only reports later
        // changes.
        mNetworkConnected = hasConnection();
        dbManager = DatabaseManager.getInstance(getApplicationContext());

        // The views must be bound here before onResume calls showUserData, which writes to them.
        initializeControls();

    }

    private void showCommercialsInfoDialog(){
        // The info dialog appears on the first three visits only; the counter is saved before the
        // dialog is shown, so leaving the screen early still counts the visit.
        int timesOnScreen = mSharedPref.getInt("first_time_on_credits", 0);
        if (timesOnScreen < 3) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            // commit writes synchronously, so the new count is stored before the dialog opens.
            editor.putInt("first_time_on_credits", ++timesOnScreen);
            editor.commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));
            builder.setTitle(R.string.add_mob_info_title);
            builder.setMessage(R.string.add_mob_info)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mAd.resume(this);

        // User data is reloaded on every resume; without a stored user there is nothing to show
        // and the activity finishes.
        mUser = dbManager.getUser();
        if (mUser != null) {
            // Restarts the countdown from the database value, since onPause stopped the timer and
            // reset mTimeToNewBag to 0.
            calculateTimeLeftToNewStickers();

            showUserData();
            // Asks for newer user info; the reply arrives as USER_BASIC_INFO_UPDATED and refreshes
            // the screen again.
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_UPDATE_USER_INFO_BASIC");
        }
        else{
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mAd.pause(this);

        // Removes the pending tick so the runnable does not keep posting while the screen is not
        // visible.
        stopTimer();
    }

    private void showUserData() {

        // Balances are written with "%d"; the overlay and button states follow, based on the same
        // user object.
        mGoldCredit.setText(String.format("%d", mUser.getCreditsGold()));
        mSilverCredit.setText(String.format("%d", mUser.getCreditsSilver()));

        // The claim overlay appears only when time left is exactly 0 minutes.
        if (haveFreeBag())
            mClaimFreePackOverlay.setVisibility(View.VISIBLE);
        else
            mClaimFreePackOverlay.setVisibility(View.GONE);

        setupButtonsVisibility();
    }

    private boolean haveCreditsOrFreeBag() {
        if (mUser == null)
            return false;
        return mUser.getCreditsSilver() >= 100 || mUser.getTimeLeft() == 0;
    }

    /**
     * A missing user counts as having no credits, so the buy button stays disabled.
     */
    private boolean haveCredits() {
        if (mUser == null)
            return false;
        return mUser.getCreditsSilver() >= 100;
    }

    /**
     * A missing user counts as having no free pack, and 0 minutes left is the only value that
     * means one is ready.
     */
    private boolean haveFreeBag() {
        if (mUser == null)
            return false;
        return mUser.getTimeLeft() == 0;
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the dialog dismissed before super.onDestroy, so no
        // broadcast handler runs on a torn-down activity.
        unregisterReceiver();
        dismissBusyIndicator();
        mAd.destroy(this);
        super.onDestroy();
    }

    private void loadRewardedVideoAd() {
        mAd.isLoaded();
    }

     /**
      * Looks up each view and attaches click handlers; only the two ad buttons start the broadcast
      * flow, the others open activities.
      */
     private void initializeControls() {
        mGoldCredit = (TextView) findViewById(R.id.gold_credit_count);
        mSilverCredit = (TextView) findViewById(R.id.silver_credit_count);

        mNewAddRemainingTime = (TextView) findViewById(R.id.new_add_time);
        mNewAddRemainingTitle = (TextView) findViewById(R.id.new_add_time_title);
        mNewPackRemainingTime = (TextView) findViewById(R.id.new_pack_time);
        // The countdown label is clickable: it opens the free pack when one is available,
        // otherwise the credit store.
        mNewPackRemainingTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPageFromAvailableTime();
            }
        });

        mBuyCreditsButton = (Button) findViewById(R.id.buy_credits_button);
        mBuyCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuyCreditsPage();
            }
        });

        mBuyNewPack = (Button) findViewById(R.id.buy_new_pack_button);
        mBuyNewPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuyBagPage();
            }
        });
        mBuyPackNotificationTextView = (TextView) findViewById(R.id.buy_pack_notification_icon);
        mClaimFreePackOverlay = (RelativeLayout) findViewById(R.id.claim_new_pack_overlay);

        mClaimFreePack = (Button) findViewById(R.id.claim_free_pack_button);
        mClaimFreePack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClaimBagPage();
            }
        });

        mWatchAndSaveTime = (Button) findViewById(R.id.watch_and_save_time_button);
        mWatchAndSaveTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each ad button only requests a key; the video is loaded later, when the
               // AD_MOB_SECRET_KEY_ACQUIRED broadcast arrives.
               getAdMobKey(AD_MOB_TYPE_SAVE_TIME);

            }
        });

        mWatchAndEarnCredits = (Button) findViewById(R.id.watch_and_earn_credits_button);
        mWatchAndEarnCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdMobKey(AD_MOB_TYPE_EARN_CREDITS);

            }
        });

        mNewPackTimeWrapper = (RelativeLayout) findViewById(R.id.new_pack_time_wrapper);
    }

    private void openBuyBagPage() {

        // A stored version of 0 or lower is taken to mean no sticker data has been downloaded yet,
        // so a centred toast is shown instead of the bags screen.
        int stickersInfoVersion = mSharedPref.getInt("stickers_info_version", 0);
        if (stickersInfoVersion > 0) {

            if (mUser != null) {
                Intent bagsIntent = new Intent();
                bagsIntent.setClass(CreditsActivity.this, BagsActivity.class);
                startActivity(bagsIntent);
            }
        }
        else {
            Toast toast = Toast.makeText(CreditsActivity.this, R.string.no_downloaded_stickers_warning, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    private void getAdMobKey(String type){
        // The busy dialog stays open across the broadcast round trip and is closed by the
        // ad-loaded, failed-to-load or error 25 handlers.
        showProgress(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("UpdateService.AD_MOB_TYPE", type);
        BroadcastHelper.sendBroadcastMessage(CreditsActivity.this, "UpdateService.REQUEST_AD_MOB_CREATE", params);
    }

    /**
     * Picks the ad unit from mAdMobType; a type matching none of the three codes loads no ad.
     */
    private void playVideo(){
        AdRequest adRequest = new AdRequest.Builder().build();
        if(mAdMobType.equals(AD_MOB_TYPE_SAVE_TIME)) {
            mAd.loadAd(AD_MOB_TYPE_SAVE_TIME_ID, adRequest);
        }
        else if(mAdMobType.equals(AD_MOB_TYPE_EARN_CREDITS)) {
            mAd.loadAd(AD_MOB_TYPE_EARN_CREDITS_ID, adRequest);
        }
        else if(mAdMobType.equals(AD_MOB_TYPE_EARN_STICKERS)) {
            mAd.loadAd(AD_MOB_TYPE_EARN_STICKERS_ID, adRequest);
        }
    }

    private void calculateTimeLeftToNewStickers()
    {
        // Converts minutes to milliseconds, e.g. 90 minutes left gives 90 * 60 * 1000 = 5,400,000
        // ms; the timer starts only for a positive value.
        mTimeToNewBag = mUser.getTimeLeft() * 60 * 1000; // minutes to milliseconds

        setTime();

        if (mTimeToNewBag > 0)
            startTimer();
    }

    /**
     * Renders mTimeToNewBag into the underlined countdown label, switching to fixed texts at zero
     * or below.
     */
    private void setTime() {

        SpannableString content = null;
        if (mTimeToNewBag == 0) {
            content = new SpannableString(getString(R.string.title_available));
            stopTimer();
        }
        else if (mTimeToNewBag < 0) {
            content = new SpannableString(getString(R.string.title_unknown));
            stopTimer();
        }
        else {
            String text;
            // The hour format is used only above 3600 seconds: 5,400,000 ms gives 5400 s and shows
            // "01:30:00", while exactly 3,600,000 ms gives 3600 s and falls through to "60:00".
            if (mTimeToNewBag / 1000 > 3600) // more than an hour left
            {
                text =  String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(mTimeToNewBag),
                        TimeUnit.MILLISECONDS.toMinutes(mTimeToNewBag) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(mTimeToNewBag) % TimeUnit.MINUTES.toSeconds(1));
            } else {
                // Below the hour threshold the total minutes are shown unreduced, e.g. 1,800,000
                // ms gives "30:00".
                text =  String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mTimeToNewBag),
                        TimeUnit.MILLISECONDS.toSeconds(mTimeToNewBag) % TimeUnit.MINUTES.toSeconds(1));
            }
            content = new SpannableString(text);
        }

        if(content != null) {
            // The underline marks the label as clickable, matching the listener set in
            // initializeControls.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mNewPackRemainingTime.setText(content);
        }


    }

    /**
     * Schedules the first tick one second out, so the current value stays on screen for a full
     * second.
     */
    protected void startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true;
            mHandler.postDelayed(mStickersTimerRunnable, 1000);
        }
    }

    private void stopTimer() {
        if (isTimerRunning) {
            mHandler.removeCallbacks(mStickersTimerRunnable);
            isTimerRunning = false;
            // The countdown is reset to 0 only when a running timer is stopped; calling this while
            // idle changes nothing.
            mTimeToNewBag = 0;
        }
    }

    private void openPageFromAvailableTime() {

        if (mUser != null) {

            // Zero minutes left means a free pack is waiting, so NewPackActivity opens with the
            // free-bag flag; any other value leads to buying credits.
            if (mUser.getTimeLeft() == 0) // free stickers bag
            {
                Intent intent = new Intent();
                intent.putExtra("free_bag_request", true);
                intent.setClass(CreditsActivity.this, NewPackActivity.class);
                startActivity(intent);
            } else // no sticker bag - let's buy some credits
                openBuyCreditsPage();
        }
    }

    private void openBuyCreditsPage() {
        Intent intent = new Intent();
        intent.setClass(CreditsActivity.this, BuyCreditsActivity.class);
        startActivity(intent);
    }

    private void openClaimBagPage() {

        int stickersInfoVersion = mSharedPref.getInt("stickers_info_version", 0);
        if (stickersInfoVersion > 0) {
            // Besides downloaded sticker data, this requires exactly 0 minutes left, so an early
            // tap on the claim button does nothing.
            if (mUser != null && mUser.getTimeLeft() == 0) {
                Intent intent = new Intent();
                intent.putExtra("free_bag_request", true);
                intent.setClass(CreditsActivity.this, NewPackActivity.class);
                startActivity(intent);
            }
        }
        else {
            Toast toast = Toast.makeText(CreditsActivity.this, R.string.no_downloaded_stickers_warning, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    //*********** BROADCAST MANAGEMENT **************

    private List<String> getBroadcastActions() {
        // These four actions must match the branches in customBroadcastActionReceived; an action
        // not listed here is never delivered.
        List<String> actions = new ArrayList<String>();
        actions.add("DatabaseUpdated.USER_BASIC_INFO_UPDATED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("UpdateService.AD_MOB_SECRET_KEY_ACQUIRED");
        actions.add("UpdateService.AD_MOB_REPORT_SENT_SUCCESSFULLY");

        return actions;
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        // The dialog opened in getAdMobKey is closed here, and the video is shown as soon as it
        // loads.
        showProgress(false);
        mAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Reports the reward to UpdateService along with the type, the server key and a hash built
        // from both; the reply is handled in customBroadcastActionReceived.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("UpdateService.AD_MOB_TYPE", mAdMobType);
        params.put("UpdateService.AD_MOB_SECRET_KEY", mAdMobSecretKey);
        params.put("UpdateService.AD_MOB_CUSTOM_KEY", getCustomKey());
        BroadcastHelper.sendBroadcastMessage(CreditsActivity.this, "UpdateService.REQUEST_AD_MOB_REPORT", params);
    }

    private String getCustomKey(){
        // The key is built by concatenating the server key with the class constant and hashing the
        // result with EncryptingHelper.md5.
        String md5Hash = EncryptingHelper.md5(mAdMobSecretKey + AD_MOB_CLIENT_SECRET_KEY);
        return md5Hash;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // On a load failure the busy dialog is closed and a generic ad error toast is shown.
        showProgress(false);
        Toast.makeText(CreditsActivity.this, R.string.add_mob_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setBusyIndicator() {
        // Any previous dialog is dismissed first, so only one connecting dialog is referenced at a
        // time.
        dismissBusyIndicator();
        mConnectingDialog = WidgetsUtils.createProgressDialog(CreditsActivity.this);
    }

    @Override
    public void dismissBusyIndicator() {

        // The field is not cleared after dismissing, so later calls dismiss the same dialog again.
        if (mConnectingDialog != null)
            mConnectingDialog.dismiss();
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void showProgress(boolean show)  {
        if(show) {
            setBusyIndicator();
        } else {
            dismissBusyIndicator();
        }
    }

    /**
     * Chooses the toast text from success and mAdMobType; on success with an unknown type, the
     * text stays empty.
     */
    private void showReward(boolean success){
        String text = "";

        if (success) {
            if(mAdMobType.equals(AD_MOB_TYPE_SAVE_TIME)) {
                text = getResources().getString(R.string.reward_video_save_time_success);
            }
            else if(mAdMobType.equals(AD_MOB_TYPE_EARN_CREDITS)) {
                text = getResources().getString(R.string.reward_video_earn_credits_success);
            }
            else if(mAdMobType.equals(AD_MOB_TYPE_EARN_STICKERS)) {
                // A sticker reward also broadcasts STICKERS_UPDATE so that other screens refresh
                // their sticker data.
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "uk.co.zenvovik.premierleague.STICKERS_UPDATE");
                text = getResources().getString(R.string.reward_video_earn_stickers_success);
            }
        }else{
            // A failed report shows one shared error text, whatever the ad type.
            text = getResources().getString(R.string.reward_video_error);
        }


        Toast.makeText(CreditsActivity.this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the timestamp that getAddDate reads, and commits it synchronously so that
     * setupButtonsVisibility sees it on the next call.
     */
    private void setAddTime(long timeInMillisecond){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong("add_update_timestamp", timeInMillisecond);
        editor.commit();
    }

}
