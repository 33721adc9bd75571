/*
 * Shows one burn-game coach sticker, whose picture is blurred less as more stickers are burned for
 * it, and lets the user burn available stickers or buy the coach with gold credits. onCreate needs
 * both a stored user and the coach item, and closes the screen if either is missing; it then
 * registers for broadcast actions and, for an unfinished coach, asks for fresh coach data.
 * Requests go out through BroadcastHelper broadcasts. Replies come back through
 * customBroadcastActionReceived, which reloads the coach from DatabaseManager and redraws the
 * labels, buttons and blurred image. Network changes reach setupButtonsVisibility, and
 * showStickerInfo toggles a panel of coach details.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.BGGameData;
import uk.co.zenvovik.premierleague.model.InfoTableData;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.InfoTableAdapter;
import uk.co.zenvovik.premierleague.utils.BlurTransformation;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.EncryptingHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.NetworkHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class BurnGameCoachStickerActivity
        extends BaseActivity
        implements IActivityWithBusyIndicator {

    /**
     * Tag passed to Log.d in setupButtonsVisibility.
     */
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.BurnGameCoachStickerActivity";
    /**
     * Formats the birth date in the info list as day/month/year, using the device's default time
     * zone.
     */
    private DateFormat mBirthDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    // Blur radius and sampling, indexed by the number of burned stickers
    private static int[][] BLUR_VALUES = {{20, 2}, {18, 2}, {16, 2}, {14, 2}, {13, 2}, {12, 2}, {10, 2}, {18, 1}, {16, 1}, {14, 1}, {12, 1}, {10, 1}, {9, 1}, {7, 1}, {5, 1}, {1, 1}};
    /**
     * Backing list for mFirstListAdapter. setCouchInfo clears and refills this same instance, so
     * notifyDataSetChanged is enough to show the new rows.
     */
    private List<InfoTableData> mFirstListItems = new ArrayList<>();
    /**
     * Holds the career rows that setCouchInfo fills.
     */
    private List<InfoTableData> mSecondListItems = new ArrayList<>();
    /**
     * Flipped by each showStickerInfo call; true while the info panel is shown.
     */
    private boolean mInfoShown = false;
    /**
     * Coach being shown. Each response broadcast replaces it with a fresh database read, and the
     * callbacks check for null before they redraw.
     */
    private BGCoachItem mCoachItem;
    private User mUser;
    private TextView mBurnResult;
    private ListView mFirstListView;
    private TextView mFirstListTitle;
    private InfoTableAdapter mFirstListAdapter;
    private ImageView mInfoButtonImageView;
    private RelativeLayout mBuyButton;
    private RelativeLayout mBurnButton;
    private TextView mBurnedInfoTextView;
    private TextView mBurnButtonTextView;
    private ImageView mCoachImageView;
    private TextView mCoachName;
    private TextView mStickerTitle;
    private TextView mStickerNumber;
    private ScrollView mStickerScroll;
    private TextView mStickerInfo;
    private DatabaseManager dbManager;
    private LinearLayout mInfoButtonWrapper;
    private RelativeLayout mStickerInfoView;
    private LinearLayout mShuttleEndView;
    private ProgressDialog mConnectingDialog;
    /**
     * Seeded in onCreate from the application's network type, updated by connectionStateChanged
     * and read by setupButtonsVisibility.
     */
    private boolean mNetworkConnected;

    @Override
    protected void connectionStateChanged(boolean online) {
        // The flag is stored at once. The button update is posted to the UI thread and skipped
        // while no coach item is loaded.
        mNetworkConnected = online;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCoachItem != null) {
                    setupButtonsVisibility();
                }
            }
        });
    }

    /**
     * In a finished state (burned >= needed), both action buttons are hidden and the info button
     * is shown. Otherwise the burn label shows the smaller of the remaining count and the
     * available count. Offline, both buttons are disabled and dimmed to 0.4 alpha. Online, buy is
     * enabled and burn is enabled only when that count is above zero.
     */
    private void setupButtonsVisibility() {
        Log.d(LOG_TAG, "setupButtonsVisibility mNetworkConnected: " + mNetworkConnected);
        if (mCoachItem.getNumberOfBurned() >= mCoachItem.getNeedToBurn()) {
            mBuyButton.setVisibility(View.INVISIBLE);
            mBurnButton.setVisibility(View.INVISIBLE);
            mInfoButtonImageView.setVisibility(View.VISIBLE);
        } else {
            // Example: need 16, burned 10, available 4 gives remaining 6, and since 4 <= 6 the
            // label uses 4.
            int number_for_burn = mCoachItem.getNeedToBurn() - mCoachItem.getNumberOfBurned();
            if (mCoachItem.getNumberOfAvailable() <= number_for_burn) {
                number_for_burn = mCoachItem.getNumberOfAvailable();
            }
            String burnText = getResources().getString(R.string.burn_text, number_for_burn);
            mBurnButtonTextView.setText(burnText);
            // Offline disables burning even when stickers are available, because both actions work
            // through network requests.
            if (!mNetworkConnected) {
                mBuyButton.setEnabled(false);
                mBuyButton.setAlpha(0.4f);
                mBurnButton.setEnabled(false);
                mBurnButton.setAlpha(0.4f);
            } else {
                mBuyButton.setAlpha(1f);
                mBuyButton.setEnabled(true);
                // Online with nothing available (count 0), burn stays disabled while buy stays
                // usable.
                if (number_for_burn == 0) {
                    mBurnButton.setEnabled(false);
                    mBurnButton.setAlpha(0.4f);
                } else {
                    mBurnButton.setEnabled(true);
                    mBurnButton.setAlpha(1f);
                }
            }
        }
    }

    /**
     * Dispatches on the broadcast action. Each action listed in getBroadcastActions has one branch
     * here.
     */
    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Only error codes 32, 34, 99 and 31 close the busy indicator; any other code leaves
            // it showing.
            if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 32
                    || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 34
                    || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 99
                    || Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 31
                    ) {
                showProgress(false);
            }
        } else if (action.equals("Application.BG_RESPONSE_BURN_STICKERS")) {
            // Rereads the coach by sticker id so the counts match what the database now holds,
            // then redraws the labels, buttons and blur level.
            mCoachItem = dbManager.getCoachItemByStickerId(mCoachItem.getStickerId());
            if (mCoachItem != null) {
                initElementValues();
                calculateAndBlurImage();
            }
            showProgress(false);
            // After a burn reply, the shuttle_end view fades in and then out again.
            startOpenAnimation(mShuttleEndView);
        } else if (action.equals("Application.BG_RESPONSE_GET_ALL_COACHES")) {
            // Reply to the request sent from onCreate; the redraw follows the same steps as after
            // a burn.
            mCoachItem = dbManager.getCoachItemByStickerId(mCoachItem.getStickerId());
            if (mCoachItem != null) {
                initElementValues();
                calculateAndBlurImage();
            }
            showProgress(false);
        } else if (action.equals("Application.INAPP_PURCHASE_BUY_STICKER_RESPONSE")) {
            // Reply to buyCoachSticker. The coach is reread, so a purchase that changes the stored
            // counts shows up immediately.
            mCoachItem = dbManager.getCoachItemByStickerId(mCoachItem.getStickerId());
            if (mCoachItem != null) {
                initElementValues();
                calculateAndBlurImage();
            }
            showProgress(false);
        } else if (action.equals("DatabaseUpdated.USER_BASIC_INFO_UPDATED")) {
            // Refreshes the user, so the credit check in buyCoachSticker and the email in
            // getCryptoKey use current values.
            mUser = dbManager.getUser();
        }
    }

    /**
     * Fades the view in over 1 second and makes it visible at the start. When the fade-in ends it
     * chains startCloseAnimation, so the view stays up for about 4 seconds in total.
     */
    private void startOpenAnimation(final LinearLayout appStatusView) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                appStatusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startCloseAnimation(appStatusView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        appStatusView.startAnimation(anim);
    }

    /**
     * Waits 2 seconds, fades out over 1 second and then sets GONE, so the view no longer takes up
     * layout space.
     */
    private void startCloseAnimation(final LinearLayout appStatusView) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setStartOffset(2000);
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                appStatusView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        appStatusView.startAnimation(anim);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and controls are set before any data check. An early finish still returns before
        // any control is used.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_burn_game_coach_sticker);

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();
        // With no stored user there is no email for the crypto key and no credit count, so the
        // screen closes.
        if (mUser == null) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the extra is absent, and a lookup that finds nothing
        // closes the screen below.
        long selectedCoachItemId = extras.getLong("selected_sticker_id");
        mCoachItem = dbManager.getCoachItemByStickerId(selectedCoachItemId);
        if (mCoachItem == null) {
            finish();
            return;
        }

        // Gives the flag a value before any connectionStateChanged callback, because onResume
        // calls setupButtonsVisibility right after onCreate.
        mNetworkConnected = StickersApplication.getNetworkType() != NetworkHelper.NetworkType.NoNetwork;

        // Views must be bound before onResume calls initElementValues and calculateAndBlurImage.
        initializeControls();
        // The receiver is registered before the request below, so the reply broadcast can be
        // handled.
        registerReceiver(getBroadcastActions());

        // Only unfinished coaches ask for fresh data. The busy indicator stays up until a
        // GET_ALL_COACHES reply or a listed error code arrives.
        if (mCoachItem.getNumberOfBurned() < mCoachItem.getNeedToBurn()) {
            showProgress(true);
            HashMap<String, String> params = new HashMap<>();
            params.put("UpdateService.STICKER_ID", String.valueOf(selectedCoachItemId));
            BroadcastHelper.sendBroadcastMessage(this, "Application.BG_REQUEST_GET_ALL_COACHES", params);
        }
    }

    /**
     * Binds every view field used elsewhere. Setting Typeface.BOLD on the current typeface keeps
     * the font family and only changes the style. The adapter is built on mFirstListItems itself
     * rather than a copy.
     */
    private void initializeControls() {
        mShuttleEndView = (LinearLayout) findViewById(R.id.shuttle_end);
        mBurnResult = (TextView) findViewById(R.id.number_burned_text);
        mInfoButtonWrapper = (LinearLayout) findViewById(R.id.buttons_wrapper);
        mInfoButtonImageView = (ImageView) findViewById(R.id.info_button);
        mStickerInfoView = (RelativeLayout) findViewById(R.id.sticker_information_panel);
        mStickerInfo = (TextView) findViewById(R.id.sticker_info);
        mStickerScroll = (ScrollView) findViewById(R.id.sticker_scroll_panel);
        mStickerTitle = (TextView) findViewById(R.id.sticker_title);
        mStickerTitle.setTypeface(mStickerTitle.getTypeface(), Typeface.BOLD);
        mStickerNumber = (TextView) findViewById(R.id.sticker_number);
        mStickerNumber.setTypeface(mStickerNumber.getTypeface(), Typeface.BOLD);
        mCoachImageView = (ImageView) findViewById(R.id.coach_sticker_image);
        mBurnButtonTextView = (TextView) findViewById(R.id.burn_button_text);
        mBurnedInfoTextView = (TextView) findViewById(R.id.burned_info);
        mCoachName = (TextView) findViewById(R.id.coach_name);
        mBurnButton = (RelativeLayout) findViewById(R.id.burn_button);
        mBuyButton =  (RelativeLayout) findViewById(R.id.buy_button_wrapper);
        mFirstListView = (ListView) findViewById(R.id.first_list_view);
        mFirstListTitle = (TextView) findViewById(R.id.first_list_title);
        mFirstListTitle.setTypeface(mFirstListTitle.getTypeface(), Typeface.BOLD);

        mFirstListAdapter = new InfoTableAdapter(BurnGameCoachStickerActivity.this, R.layout.info_list_view_item, mFirstListItems);
        mFirstListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFirstListView.setAdapter(mFirstListAdapter);
    }

    /**
     * Shows the coach name, a "burned of needed" text built from two integers, and then sets the
     * button state.
     */
    private void initElementValues() {
        mCoachName.setText(mCoachItem.getName());
        mBurnedInfoTextView.setText(getResources().getString(R.string.burn_info_text_2, mCoachItem.getNumberOfBurned(), mCoachItem.getNeedToBurn()));
        setupButtonsVisibility();
    }

    /**
     * These action names are what registerReceiver listens for.
     */
    private List<String> getBroadcastActions() {
        List<String> broadcastActions = new ArrayList<>();
        broadcastActions.add("AnyRequest.REQUEST_ERROR");

        broadcastActions.add("Application.BG_RESPONSE_BURN_STICKERS");
        broadcastActions.add("Application.BG_RESPONSE_GET_ALL_COACHES");
        broadcastActions.add("Application.INAPP_PURCHASE_BUY_STICKER_RESPONSE");
        broadcastActions.add("DatabaseUpdated.USER_BASIC_INFO_UPDATED");
        return broadcastActions;
    }

    /**
     * Runs after onCreate and again each time the screen returns, for example from
     * BuyCreditsActivity, so counts and blur are redrawn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initElementValues();
        calculateAndBlurImage();
    }

    /**
     * Loads the stored picture from the image folder through Picasso with a BlurTransformation
     * sized by calculateBlur. An empty path or a missing file shows the empty sticker drawable
     * directly, and Picasso falls back to the same drawable if loading fails.
     */
    private void calculateAndBlurImage() {
        if (!mCoachItem.getPicturePath().isEmpty() &&
                FileUtils.fileExistsInImageFolder(mCoachItem.getPicturePath(), true)) {
            String fileName = FileUtils.getFullFilePath(mCoachItem.getPicturePath(), true);
            Uri imageUri = Uri.fromFile(new File(fileName));
            BlurData blurData = calculateBlur();
            Picasso.with(this)
                    .load(imageUri)
                    .error(R.drawable.new_pack_sticker_image_empty)
                    .transform(new BlurTransformation(this, blurData.getRadius(), blurData.getSampling()))
                    .into(mCoachImageView);
        } else {
            mCoachImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
        }
    }

    /**
     * Picks the BLUR_VALUES row whose index equals the burned count. Examples: burned 0 gives
     * radius 20 with sampling 2, burned 7 gives 18 with sampling 1, and burned 15 gives 1 with
     * sampling 1. The table has 16 rows, so valid indexes run from 0 to 15.
     */
    private BlurData calculateBlur() {
        BlurData blurData = new BlurData();
        int number_burned = mCoachItem.getNumberOfBurned();
        int[] bl_values = BLUR_VALUES[number_burned];
        blurData.setRadius(bl_values[0]);
        blurData.setSampling(bl_values[1]);
        return blurData;
    }

    @Override
    protected void onDestroy() {
        // The receiver and dialog are released before super.onDestroy tears the activity down.
        unregisterReceiver();
        dismissBusyIndicator();
        super.onDestroy();
    }

    /**
     * Takes a View so it can be bound as a click handler. Each call toggles the info panel between
     * shown and hidden.
     */
    public void showStickerInfo(View view) {
        mInfoShown = !mInfoShown;
        if (mInfoShown) {
            // setDefaultVisibility runs first, and setCouchInfo then hides the sticker number
            // again and shows dividers 1 and 2. The number text is set here, but setCouchInfo
            // hides it.
            setDefaultVisibility();

            mStickerNumber.setText(String.valueOf(mCoachItem.getStickerInfo().getNumber()));
            mStickerTitle.setText(mCoachItem.getName());
            setCouchInfo();
            mInfoButtonImageView.setImageResource(R.drawable.information_button_active);
            mInfoButtonWrapper.setBackgroundColor(ContextCompat.getColor(BurnGameCoachStickerActivity.this, R.color.colorStickerInfoBackground));
            mStickerInfoView.setVisibility(View.VISIBLE);
        } else {
            mInfoButtonImageView.setImageResource(R.drawable.information_button);
            mInfoButtonWrapper.setBackgroundColor(ContextCompat.getColor(BurnGameCoachStickerActivity.this, R.color.transparent));
            // Scrolling back to the top makes the next opening start at the beginning.
            mStickerScroll.smoothScrollTo(0, 0);
            mStickerInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Base panel state: scroll and info text shown, with the list, its title and all four dividers
     * hidden.
     */
    private void setDefaultVisibility() {
        mStickerNumber.setVisibility(View.VISIBLE);
        mStickerScroll.setVisibility(View.VISIBLE);
        mStickerInfo.setVisibility(View.VISIBLE);
        mFirstListTitle.setVisibility(View.GONE);
        mFirstListView.setVisibility(View.GONE);
        findViewById(R.id.divider1).setVisibility(View.GONE);
        findViewById(R.id.divider2).setVisibility(View.GONE);
        findViewById(R.id.divider3).setVisibility(View.GONE);
        findViewById(R.id.divider4).setVisibility(View.GONE);
    }

    /**
     * Fills the description text and three rows (birth date, age, nationality), then sizes the
     * list to fit them. It also refills the career rows in mSecondListItems.
     */
    private void setCouchInfo() {
        mStickerNumber.setVisibility(View.GONE);
        mStickerInfo.setText(mCoachItem.getStickerInfo().getDescription());

        findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        findViewById(R.id.divider2).setVisibility(View.VISIBLE);

        String firstListTitle = getString(R.string.couch_title) + " " + getString(R.string.information_title);
        // The two strings are joined with a space and upper-cased in the default locale.
        mFirstListTitle.setText(firstListTitle.toUpperCase());
        mFirstListTitle.setVisibility(View.VISIBLE);
        mFirstListItems.clear();
        // Birth
        mFirstListItems.add(new InfoTableData(getString(R.string.title_birth), mBirthDateFormat.format(new Date(mCoachItem.getStickerInfo().getBirth()))));
        // Age
        Date currentDate = new Date();
        Date birthdayDate = new Date(mCoachItem.getStickerInfo().getBirth());
        long diff = currentDate.getTime() - birthdayDate.getTime();
        // The difference in milliseconds is divided by the milliseconds in a 365.25-day year,
        // 31,557,600,000, and floored. Example: a birth 40.7 years ago gives 40.
        int years = (int)Math.floor(diff / (1000 * 60 * 60 * 24 * 365.25));
        mFirstListItems.add(new InfoTableData(getString(R.string.age_title), String.valueOf(years)));

        // Country
        mFirstListItems.add(new InfoTableData(getString(R.string.nationality_title), String.valueOf(mCoachItem.getStickerInfo().getCountry())));
        mFirstListView.setVisibility(View.VISIBLE);
        // The adapter holds the same list that was just refilled, so this refresh shows the new
        // rows.
        if (mFirstListAdapter != null) {
            mFirstListAdapter.notifyDataSetChanged();
        }
        // Fixes the list height to the sum of its rows, so all three show at once instead of
        // scrolling.
        setListViewHeightBasedOnChildren(mFirstListView, mFirstListAdapter);

        String secondListTitle = getString(R.string.career_overview_title);

        mSecondListItems.clear();
        // Matches shows the getTeams value; the other career rows are the fixed text "0".
        mSecondListItems.add(new InfoTableData(getString(R.string.title_matches), String.valueOf(mCoachItem.getStickerInfo().getTeams())));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_wins), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_draws), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_losses), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_goals_for), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_goals_against), "0"));
        mSecondListItems.add(new InfoTableData(getString(R.string.title_points), "0"));
    }

    /**
     * Measures each adapter row, adds the heights together, and adds one divider height between
     * each pair of rows. Example: 3 rows of 40 px with a 2 px divider give 120 + 2 * 2 = 124 px.
     * That value becomes the list's layout height.
     */
    private void setListViewHeightBasedOnChildren(ListView listView, InfoTableAdapter mAdapter) {

        int totalHeight = 0;
        View view = null;
        // The list's current width becomes the size in an UNSPECIFIED spec, which is then used for
        // both the width and the height measure.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView for the next getView call.
            view = mAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }

    /**
     * Single switch used by every request path in this class to show or close the busy dialog.
     */
    private void showProgress(boolean show) {
        if (show) {
            setBusyIndicator();
        } else {
            dismissBusyIndicator();
        }
    }

    @Override
    public void setBusyIndicator() {
        // Each call creates a new dialog, after dismissing the previously created one.
        // dismissBusyIndicator does nothing if none was ever shown.
        dismissBusyIndicator();
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    @Override
    public void dismissBusyIndicator() {
        // Null until setBusyIndicator first runs, so closing before any dialog exists does
        // nothing.
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
    }

    @Override
    public void dismissBusyIndicatorForInactivity() {

    }

    @Override
    protected void notifyAdapterItemChanged(int position) {

    }

    /**
     * Needs at least 10 gold credits. With enough credits it sends a purchase request carrying the
     * sticker id, an amount of 10 and the type "BurnGame", and the reply arrives as
     * INAPP_PURCHASE_BUY_STICKER_RESPONSE. With 9 credits or fewer, it opens BuyCreditsActivity
     * instead.
     */
    public void buyCoachSticker(View view) {
        if (mUser.getCreditsGold() >= 10) {
            if (mCoachItem != null) {
                showProgress(true);
                HashMap<String, String> params = new HashMap<>();
                params.put("UpdateService.STICKER_ID", String.valueOf(mCoachItem.getStickerId()));
                params.put("Application.GOLD_COINS_AMOUNT", String.valueOf(10));
                params.put("Application.PURCHASE_BUY_STICKER_TYPE", String.valueOf("BurnGame"));
                BroadcastHelper.sendBroadcastMessage(this, "Application.INAPP_PURCHASE_BUY_STICKER_REQUEST", params);
            }
        } else {
            openBuyCreditsPage();
        }
    }

    private void openBuyCreditsPage() {
        Intent intent = new Intent();
        intent .setClass(this, BuyCreditsActivity.class);
        startActivity(intent);
    }

    /**
     * Builds a BGGameData with the coach id, the current burned count, the next version, the
     * sticker ids to burn and a key, then sends it as a parcelable broadcast. If building it
     * throws, the busy indicator is closed so it doesn't stay on screen.
     */
    public void burnStickers(View view) {
        showProgress(true);
        try {
            BGGameData gmData = new BGGameData();
            gmData.setCoachSid(mCoachItem.getStickerId());
            gmData.setNumberOfBurned(mCoachItem.getNumberOfBurned());
            // Sends a version number one above the stored one.
            gmData.setVersion(mCoachItem.getVersion() + 1);
            gmData.setStickersForBurn(getStickersForBurn());
            gmData.setKey(getCryptoKey());
            BroadcastHelper.sendBroadcastMessage(this, "Application.BG_REQUEST_BURN_STICKERS", "Application.BG_GAME_DATA_PARCELABLE", gmData);
        } catch (Exception e) {
            showProgress(false);
        }
    }

    /**
     * The burn count is the smallest of three values: remaining-to-need, the available count and
     * the size of the available list. Example: need 16, burned 12, available 6 and a list of 6
     * give 4. After sorting, the first that many sticker ids are returned.
     */
    private long[] getStickersForBurn() throws Exception {
        int number_for_burn = mCoachItem.getNeedToBurn() - mCoachItem.getNumberOfBurned();
        if (mCoachItem.getNumberOfAvailable() <= number_for_burn) {
            number_for_burn = mCoachItem.getNumberOfAvailable();
        }

        List<Sticker> sListToRemove = new ArrayList<>();
        sListToRemove.addAll(mCoachItem.getAvailableStickers());
        if (sListToRemove.size() < number_for_burn) {
            number_for_burn = sListToRemove.size();
        }
        // Writes the chosen count into the burn result text, for example "4 x ", before the
        // request is sent.
        mBurnResult.setText(number_for_burn + " x ");

        // Stickers without a probability type go last
        Collections.sort(sListToRemove, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker s1, Sticker s2) {
                // A null sticker is placed last, the same as a sticker with no probability type.
                // Stickers with a type sort by that type's compareTo, so the lowest types are the
                // ones burned.
                if (s1 == null || s1.getProbabilityType() == null) {
                    return 1;
                }
                if (s2 == null || s2.getProbabilityType() == null) {
                    return -1;
                }
                return s1.getProbabilityType().compareTo(s2.getProbabilityType());
            }
        });
        long[] stickersForBurn = new long[number_for_burn];
        for (int i = 0; i < number_for_burn; i++) {
            stickersForBurn[i] = sListToRemove.get(i).getStickerId();
        }
        return stickersForBurn;
    }

    /**
     * Hashes the user's email, the current burned count and a fixed suffix with
     * EncryptingHelper.md5. The count here matches the one sent in setNumberOfBurned, so the key
     * changes as burning progresses.
     */
    private String getCryptoKey() {
        return EncryptingHelper.md5(mUser.getEmail() + String.valueOf(mCoachItem.getNumberOfBurned()) + "CRYPTO_KEY_PLACEHOLDER");
    }

    /**
     * Holds the radius and sampling values passed to BlurTransformation. The no-argument
     * constructor starts at 1 and 1, and calculateBlur overwrites both from the table.
     */
    private class BlurData {
        private int radius;
        private int sampling;

        public BlurData() {
            this.radius = 1;
            this.sampling = 1;
        }

        public BlurData(int r, int s) {
            this.radius = r;
            this.sampling = s;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public int getSampling() {
            return sampling;
        }

        public void setSampling(int sampling) {
            this.sampling = sampling;
        }
    }
}
