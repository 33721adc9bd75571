/*
 * Shows the stickers of a newly obtained pack, up to five, as cards that flip over one by one
 * after the pack is requested from the rest of the app by broadcast. onCreate either requests a
 * free pack or, when the user holds at least 100 silver credits, a bought pack, and shows a
 * progress dialog with a 60000 ms timeout task while it waits. When a database-updated broadcast
 * reports the new pack, showEmptyStickers loads it from DatabaseManager and showSticker reveals
 * one card per step through a shared countdown, requesting any image not yet on disk. Later
 * broadcasts redraw cards whose images arrive, mark placed stickers and refresh the credit counts,
 * while taps and long presses open sticker details or the album.
 */
package uk.co.zenvovik.premierleague.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ErrorParser;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

/**
 * Each card position maps to an index of mNewStickersList and mNewStickerIds: top left 0, top
 * right 1, center 2, bottom left 3, bottom right 4. Every switch on a card position keeps that
 * order, so changing it means changing showSticker, updateStickerItems, updateStickerImage,
 * onLongClick and onClick together.
 */
public class NewPackActivity extends BaseActivity implements IActivityWithBusyIndicator, View.OnLongClickListener, View.OnClickListener {
    private static String LOG_TAG = NewPackActivity.class.getName();
    private DatabaseManager dbManager;
    private User mUser;
    /**
     * Countdown that drives the reveal: showEmptyStickers sets it to 6 and each showSticker call
     * subtracts one before posting, so the posted steps see 5, 4, 3, 2 and 1 in turn and each
     * value picks one card.
     */
    private int mStickerCounter;
    /**
     * Stickers of the new pack in the order DatabaseManager returns them; replaced as a whole in
     * showEmptyStickers, and index i names the card at position i.
     */
    private ArrayList<Sticker> mNewStickersList = new ArrayList<>();
    /**
     * String forms of the sticker ids, appended in the same loop that reads mNewStickersList, and
     * sent whole to StickerInfoActivity on a tap.
     */
    private ArrayList<String> mNewStickerIds = new ArrayList<>();
    /**
     * Picture paths of the pack without repeats, used as a quick filter for image-downloaded
     * broadcasts before the per-card search.
     */
    private List<String> mStickersImagePaths = new ArrayList<>();
    private TextView mGoldCredit;
    private TextView mSilverCredit;
    /**
     * Timeout task and progress dialog are created together in setBusyIndicator;
     * dismissBusyIndicator sets the task reference to null so a second dismissal skips it.
     */
    private Handler mBusyIndicatorTimerTaskHandler;
    private ProgressDialog mConnectingDialog;

    /**
     * Each card has a front layout (the Wrapper fields) holding the sticker image, badge and
     * stars, and a back layout (the WrapperEmpty fields) shown before the reveal; flipCard turns
     * from back to front.
     */
    private PercentRelativeLayout mTopLeftImageViewWrapper;
    private PercentRelativeLayout mTopRightImageViewWrapper;
    private PercentRelativeLayout mBottomRightImageViewWrapper;
    private PercentRelativeLayout mBottomLeftImageViewWrapper;
    private PercentRelativeLayout mCenterImageViewWrapper;
    private PercentRelativeLayout mTopLeftImageViewWrapperEmpty;
    private PercentRelativeLayout mTopRightImageViewWrapperEmpty;
    private PercentRelativeLayout mBottomRightImageViewWrapperEmpty;
    private PercentRelativeLayout mBottomLeftImageViewWrapperEmpty;
    private PercentRelativeLayout mCenterImageViewWrapperEmpty;
    /**
     * Place indicators: shown when a revealed sticker has a count of zero, hidden when the count
     * is non-zero or once updateStickerItems finds the sticker placed.
     */
    private RelativeLayout mTopLeftPlaceImageView;
    private RelativeLayout mTopRightPlaceImageView;
    private RelativeLayout mBottomRightPlaceImageView;
    private RelativeLayout mBottomLeftPlaceImageView;
    private RelativeLayout mCenterPlaceImageView;

    private ImageView mTopLeftImage;
    private ImageView mTopRightImage;
    private ImageView mBottomRightImage;
    private ImageView mBottomLeftImage;
    private ImageView mCenterImage;
    private RelativeLayout mTopLeftGradientView;
    private RelativeLayout mTopRightGradientView;
    private RelativeLayout mBottomRightGradientView;
    private RelativeLayout mBottomLeftGradientView;
    private RelativeLayout mCenterGradientView;

    /**
     * One out/in pair per card, numbered in reveal order 1 to 5, so each flip drives its own sets
     * rather than retargeting sets another card may still be animating.
     */
    private AnimatorSet mSetRightOut1;
    private AnimatorSet mSetLeftIn1;
    private AnimatorSet mSetRightOut2;
    private AnimatorSet mSetLeftIn2;
    private AnimatorSet mSetRightOut3;
    private AnimatorSet mSetLeftIn3;
    private AnimatorSet mSetRightOut4;
    private AnimatorSet mSetLeftIn4;
    private AnimatorSet mSetRightOut5;
    private AnimatorSet mSetLeftIn5;

    private Timer mTimer;
    private boolean isTimerRunning = false;
    /**
     * True only between onResume and onPause, so a flip that runs while the activity is in the
     * background makes no sound.
     */
    private boolean mPlayEffects = false;

    /**
     * Handles the actions from getBroadcastActions. A new-pack update closes the progress dialog
     * and starts the reveal; a placed-stickers update re-checks which cards are placed; request
     * error code 15 closes the dialog and shows the parsed message; an image download redraws
     * matching cards; a user-info update reloads the user and the credit labels.
     */
    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "action: " + action);

        if (action.equals("UpdateService.DATABASE_UPDATED")) {
            String updateType = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");
            Log.d(LOG_TAG, "updateType: " + updateType);

            // Only this subtype fills mNewStickersList, through showEmptyStickers; before it
            // arrives the list is empty and no card has been revealed.
            if (intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.NEW_BAG_UPDATED")) {
                dismissBusyIndicator();
                showEmptyStickers();
            }

            // Checked as a separate if on the same extra, so a placement update only restyles
            // placed cards and never restarts the reveal.
            if (intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("UpdateService.STICKERS_PLACED_SUCCESSFULLY")) {
                updateStickerItems();
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR")){
            // The error code arrives as a string extra and is parsed to an int; only code 15 is
            // acted on, so any other request error leaves the progress dialog open.
            int errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));
            if (errorCode == 15) {
                dismissBusyIndicator();
                showAlert(ErrorParser.parse(this, intent.getStringExtra("AnyRequest.ERROR_ID")), Toast.LENGTH_SHORT);
                Log.e(LOG_TAG, "REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        } else if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
            final String imageNameId = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");

            // Every card showing this picture is redrawn, found by its index in mNewStickersList
            // (two copies of one sticker are two cards with one path).
            if (mStickersImagePaths.contains(imageNameId)) {
                for (int i = 0; i < mNewStickersList.size(); i++) {
                    if (mNewStickersList.get(i).getPicturePath().equals(imageNameId)) {
                        // Copied into a final local because the anonymous Runnable can capture
                        // only final variables; this gives each posted redraw its own index.
                        final int position = i;

                        // Posted to the UI thread because updateStickerImage sets bitmaps on
                        // views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateStickerImage(position);
                            }
                        });
                    }
                }
            }
        } else if (action.equals("DatabaseUpdated.USER_BASIC_INFO_UPDATED")) {
            // The user is re-read from the database rather than patched, then both credit labels
            // are redrawn from it.
            mUser = dbManager.getUser();
            setUserData();
        }
    }

    /**
     * Sets up views, animations and receivers before asking for the pack, so the reply broadcast
     * finds everything ready. Without a stored user the activity finishes at once and nothing
     * below runs, which onDestroy has to tolerate. The free_bag_request extra picks the path: true
     * removes the new-pack notification and sends REQUEST_NEW_BAG; false checks silver credits
     * first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pack);

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        if(mUser == null) {
            finish();
            return;
        }

        initializeControls();
        loadAnimations();
        // Must follow initializeControls, since it works on the wrapper fields that
        // initializeControls fills.
        changeCameraDistance();
        setUserData();
        // The dialog created here is closed by the new-pack or error-15 broadcasts, by
        // dismissBusyIndicatorForInactivity, or at once in the low-credit branch below.
        setBusyIndicator();
        registerReceiver(getBroadcastActions());

        IntentFilter filter = new IntentFilter("uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION");
        // Registered with a permission, so only broadcasters holding
        // uk.co.zenvovik.premierleague.PRIVATE reach this receiver while the activity exists.
        registerReceiver(mOnShowNotification, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);

        // getExtras() is read without a null check, so this activity has to be started with an
        // extras bundle; a missing free_bag_request key reads as false and takes the paid path.
        if (getIntent().getExtras().getBoolean("free_bag_request")) {
            removeNotification(Constants.NEW_PACK_NOTIFICATION_ID);
            Log.d(LOG_TAG, "REQUEST_NEW_BAG");
            BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_NEW_BAG");
        } else {
            // Example: 99 silver credits lands here; the dialog is closed before the toast, and
            // openBuyCredits replaces this screen, so no pack is requested. 100 or more sends
            // REQUEST_BUY_BAG instead.
            if (mUser.getCreditsSilver() < 100L) {
                dismissBusyIndicator();
                showAlert(getResources().getString(R.string.no_credit_error), Toast.LENGTH_LONG);
                openBuyCredits(null);
            } else {
                Log.d(LOG_TAG, "REQUEST_BUY_BAG");
                BroadcastHelper.sendBroadcastMessage(this, "Application.REQUEST_BUY_BAG");
            }
        }
    }

    /**
     * Sound is enabled only while resumed, and the new-pack notification is cleared each time the
     * screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPlayEffects = true;
        removeNotification();
    }

    /**
     * Effects are disabled and any playing effect is stopped before the base pause; the
     * SoundService is checked for null because the application may not hold one.
     */
    @Override
    protected void onPause() {
        mPlayEffects = false;
        SoundService s = StickersApplication.getSoundService();

        if (s != null) s.stopEffect();

        super.onPause();
    }

    /**
     * Cancels only the notification with id NEW_PACK_NOTIFICATION_ID; other notifications of the
     * app stay.
     */
    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NEW_PACK_NOTIFICATION_ID);
    }

    /**
     * Camera distance is given in pixels, so it is scaled by screen density to keep the same
     * perspective on every screen: density 2.0 gives 16000 and density 3.0 gives 24000. Front and
     * back of each card get the same value, so both halves of a flip are drawn with matching
     * perspective.
     */
    private void changeCameraDistance() {
        float distance =  8000 * getResources().getDisplayMetrics().density;

        mBottomRightImageViewWrapper.setCameraDistance(distance);
        mBottomRightImageViewWrapperEmpty.setCameraDistance(distance);
        mBottomLeftImageViewWrapper.setCameraDistance(distance);
        mBottomLeftImageViewWrapperEmpty.setCameraDistance(distance);
        mTopRightImageViewWrapper.setCameraDistance(distance);
        mTopRightImageViewWrapperEmpty.setCameraDistance(distance);
        mTopLeftImageViewWrapper.setCameraDistance(distance);
        mTopLeftImageViewWrapperEmpty.setCameraDistance(distance);
        mCenterImageViewWrapper.setCameraDistance(distance);
        mCenterImageViewWrapperEmpty.setCameraDistance(distance);
    }

    /**
     * Each load inflates a fresh AnimatorSet, so the five out/in pairs come from the same two
     * resources but do not share running state.
     */
    private void loadAnimations() {
        mSetRightOut1 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn1 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mSetRightOut2 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn2 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mSetRightOut3 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn3 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mSetRightOut4 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn4 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mSetRightOut5 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn5 = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
    }

    /**
     * Answers the show-new-bag-notification broadcast by setting RESULT_CANCELED; a result code
     * only reaches a sender that sent this as an ordered broadcast, where it is read after the
     * receivers run.
     */
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent i) {
            if (i.getAction().equals("uk.co.zenvovik.premierleague.SHOW_NEW_BAG_NOTIFICATION")) {
                Log.i(LOG_TAG, "canceling show new bag notification");
                setResultCode(Activity.RESULT_CANCELED);
            }

        }

    };

    /**
     * Makes the front visible first, then runs the out set on the back layout and the in set on
     * the front together, so one turns away as the other turns in. The flip sound plays only while
     * mPlayEffects is true and a SoundService exists.
     */
    public void flipCard(final PercentRelativeLayout oldLayout, final PercentRelativeLayout newLayout, AnimatorSet aOut, AnimatorSet aIn) {
        newLayout.setVisibility(View.VISIBLE);
        aOut.setTarget(oldLayout);
        aIn.setTarget(newLayout);
        aOut.start();
        aIn.start();

        if (mPlayEffects) {
            SoundService s = StickersApplication.getSoundService();

            if (s != null) s.playEffect(R.raw.flipping_stickers);
        }
    }

    /**
     * Fills both credit labels from mUser; called at startup and on each user-info broadcast, so
     * mUser must be non-null by then.
     */
    private void setUserData() {
        mGoldCredit.setText(String.format("%d", mUser.getCreditsGold()));
        mSilverCredit.setText(String.format("%d", mUser.getCreditsSilver()));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();

        // dismissBusyIndicator leaves the dialog of a finishing activity open, so it is closed here.
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        dismissBusyIndicator();

        // Swallows the error from unregistering a receiver that was never registered, which
        // happens when onCreate finished early because no user was stored.
        try {
            unregisterReceiver(mOnShowNotification);
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Looks up the layouts, images and labels by id; the five sticker images get this activity as
     * both click and long-click listener, and onClick and onLongClick tell them apart by view id.
     */
    private void initializeControls() {
        mGoldCredit = (TextView) findViewById(R.id.gold_coin_text);
        mSilverCredit = (TextView) findViewById(R.id.silver_coin_text);
        mTopLeftImageViewWrapper = (PercentRelativeLayout) findViewById(R.id.top_left_sticker_image_wrapper);
        mTopLeftImageViewWrapperEmpty = (PercentRelativeLayout) findViewById(R.id.top_left_sticker_image_wrapper_empty);
        mTopLeftPlaceImageView = (RelativeLayout) findViewById(R.id.top_left_sticker_image_place_indicator);
        mTopRightImageViewWrapper = (PercentRelativeLayout) findViewById(R.id.top_right_sticker_image_wrapper);
        mTopRightImageViewWrapperEmpty = (PercentRelativeLayout) findViewById(R.id.top_right_sticker_image_wrapper_empty);
        mTopRightPlaceImageView = (RelativeLayout) findViewById(R.id.top_right_sticker_image_place_indicator);
        mCenterImageViewWrapper = (PercentRelativeLayout) findViewById(R.id.center_sticker_image_wrapper);
        mCenterImageViewWrapperEmpty = (PercentRelativeLayout) findViewById(R.id.center_sticker_image_wrapper_empty);
        mCenterPlaceImageView = (RelativeLayout) findViewById(R.id.center_sticker_image_place_indicator);
        mBottomLeftImageViewWrapper = (PercentRelativeLayout) findViewById(R.id.bottom_left_sticker_image_wrapper);
        mBottomLeftImageViewWrapperEmpty = (PercentRelativeLayout) findViewById(R.id.bottom_left_sticker_image_wrapper_empty);
        mBottomLeftPlaceImageView = (RelativeLayout) findViewById(R.id.bottom_left_sticker_image_place_indicator);
        mBottomRightImageViewWrapper = (PercentRelativeLayout) findViewById(R.id.bottom_right_sticker_image_wrapper);
        mBottomRightImageViewWrapperEmpty = (PercentRelativeLayout) findViewById(R.id.bottom_right_sticker_image_wrapper_empty);
        mBottomRightPlaceImageView = (RelativeLayout) findViewById(R.id.bottom_right_sticker_image_place_indicator);
        mTopLeftImage = (ImageView) findViewById(R.id.top_left_sticker_image);
        mTopLeftImage.setOnLongClickListener(this);
        mTopLeftImage.setOnClickListener(this);
        mTopRightImage = (ImageView) findViewById(R.id.top_right_sticker_image);
        mTopRightImage.setOnLongClickListener(this);
        mTopRightImage.setOnClickListener(this);
        mBottomRightImage = (ImageView) findViewById(R.id.bottom_right_sticker_image);
        mBottomRightImage.setOnLongClickListener(this);
        mBottomRightImage.setOnClickListener(this);
        mBottomLeftImage = (ImageView) findViewById(R.id.bottom_left_sticker_image);
        mBottomLeftImage.setOnLongClickListener(this);
        mBottomLeftImage.setOnClickListener(this);
        mCenterImage = (ImageView) findViewById(R.id.center_sticker_image);
        mCenterImage.setOnLongClickListener(this);
        mCenterImage.setOnClickListener(this);
        mBottomRightGradientView = (RelativeLayout) findViewById(R.id.bottom_right_gradient);
        mBottomLeftGradientView = (RelativeLayout) findViewById(R.id.bottom_left_gradient);
        mTopRightGradientView = (RelativeLayout) findViewById(R.id.top_right_gradient);
        mTopLeftGradientView = (RelativeLayout) findViewById(R.id.top_left_gradient);
        mCenterGradientView = (RelativeLayout) findViewById(R.id.center_gradient);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing BuyCreditsActivity in the task to the top by
     * closing the activities above it; this screen then finishes so back does not return to it.
     */
    public void openBuyCredits(View v) {
        Intent intent = new Intent();
        intent.setClass(this, BuyCreditsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Same pattern as openBuyCredits; back uses it on the free-pack path.
     */
    public void openCredits(View v) {
        Intent intent = new Intent();
        intent.setClass(this, CreditsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Actions passed to the base-class registerReceiver in onCreate; an action has an effect only
     * if customBroadcastActionReceived has a branch for it.
     */
    private List<String> getBroadcastActions() {
        List<String> types = new ArrayList<>();
        types.add("UpdateService.DATABASE_UPDATED");
        types.add("AnyRequest.REQUEST_ERROR");
        types.add("ImageService.IMAGE_DOWNLOADED");
        types.add("DatabaseUpdated.USER_BASIC_INFO_UPDATED");

        return types;
    }

    /**
     * Loads the pack and shows all five card backs before the first reveal. The center wrappers
     * take the top-left wrapper's current size, so the middle card matches the corner cards;
     * getWidth and getHeight return 0 before layout, which would size the center card to nothing.
     * Setting the counter to 6 and calling showSticker(500) reveals the first card after 500 ms.
     */
    private void showEmptyStickers() {
        mNewStickersList = dbManager.getNewBagStickers();

        for(Sticker s : mNewStickersList) {
            // Ids are stored as strings to form the string list sent to StickerInfoActivity.
            mNewStickerIds.add(String.valueOf(s.getStickerId()));

            // A picture shared by several stickers is kept once here, while each sticker still has
            // its own entry in mNewStickersList and its own id.
            if (!mStickersImagePaths.contains(s.getPicturePath())) {
                mStickersImagePaths.add(s.getPicturePath());
            }
        }

        int width = mTopLeftImageViewWrapper.getWidth();
        int height = mTopLeftImageViewWrapper.getHeight();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // -1 is the value RelativeLayout uses for a true rule, so both center wrappers are centred
        // in their parent; they share this one LayoutParams object.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        mCenterImageViewWrapperEmpty.setLayoutParams(layoutParams);
        mCenterImageViewWrapper.setLayoutParams(layoutParams);
        mTopLeftImageViewWrapperEmpty.setVisibility(View.VISIBLE);
        mBottomLeftImageViewWrapperEmpty.setVisibility(View.VISIBLE);
        mBottomRightImageViewWrapperEmpty.setVisibility(View.VISIBLE);
        mCenterImageViewWrapperEmpty.setVisibility(View.VISIBLE);
        mTopRightImageViewWrapperEmpty.setVisibility(View.VISIBLE);
        mStickerCounter = 6;
        Log.d(LOG_TAG, "mNewStickersList.size(): " + mNewStickersList.size());

        showSticker(500);
    }

    /**
     * Decrements the counter now but reads it inside the posted Runnable; each step schedules the
     * next only at its end, so one step is pending at a time and reads the value set just before
     * it was posted. Timeline: card 5 at 500 ms, 4 at 2000, 3 at 3500, 2 at 5000, 1 at 6500; step
     * 1 schedules nothing more, so case 0 is not reached from this chain. The Handler binds to the
     * calling thread's looper, and every later step is posted from that thread.
     */
    private void showSticker(long delay) {
        mStickerCounter--;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    switch (mStickerCounter) {
                        case 5:
                            // A pack with fewer stickers skips the missing cards, leaving their
                            // backs showing, but still schedules the following steps, so the
                            // timing stays the same.
                            if (mNewStickersList.size() > 0) {
                                Sticker s1 = mNewStickersList.get(0);
                                // The placeholder is set first, so a card whose image is not on
                                // disk shows it until updateStickerImage draws the downloaded
                                // file.
                                mTopLeftImage.setImageResource(R.drawable.new_pack_sticker_image_empty);

                                // The file is decoded with 360 by 540 passed as the requested
                                // size; an empty path or a missing file sends a prioritized image
                                // request instead, and the IMAGE_DOWNLOADED broadcast for that
                                // path later fills the card.
                                if (!s1.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s1.getPicturePath(), true) == true)) {
                                    mTopLeftImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                                            FileUtils.getFullFilePath(s1.getPicturePath(), true), 360, 540));
                                } else {
                                    sendPrioritizedImageRequest(s1);
                                }

                                // The card flips only after its image or placeholder is set, so
                                // the front never turns in blank.
                                flipCard(mTopLeftImageViewWrapperEmpty, mTopLeftImageViewWrapper, mSetRightOut1, mSetLeftIn1);
                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.top_left_sticker_duplicate);

                                // Count 0 hides the duplicate badge, makes the gradient overlay
                                // transparent and shows the place indicator; any other count shows
                                // the badge and hides the indicator.
                                if (s1.getCount() == 0) {
                                    relativeLayout.setVisibility(View.GONE);
                                    mTopLeftGradientView.setBackgroundColor(ContextCompat.getColor(NewPackActivity.this, R.color.transparent));
                                    mTopLeftPlaceImageView.setVisibility(View.VISIBLE);
                                } else {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    mTopLeftPlaceImageView.setVisibility(View.GONE);
                                }

                                // Star and duplicate views are looked up by id at each step rather
                                // than held in fields.
                                ImageView imageView1 = (ImageView) findViewById(R.id.top_left_sticker_star_one);
                                ImageView imageView2 = (ImageView) findViewById(R.id.top_left_sticker_star_two);
                                ImageView imageView3 = (ImageView) findViewById(R.id.top_left_sticker_star_three);
                                setStars(imageView1, imageView2, imageView3, s1.getProbabilityType());
                            }

                            // Chains the next card 1500 ms after this one runs.
                            showSticker(1500);
                            break;
                        case 4:
                            if (mNewStickersList.size() > 1) {
                                Sticker s2 = mNewStickersList.get(1);
                                mTopRightImage.setImageResource(R.drawable.new_pack_sticker_image_empty);

                                if (!s2.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s2.getPicturePath(), true) == true)) {
                                    mTopRightImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                                            FileUtils.getFullFilePath(s2.getPicturePath(), true), 360, 540));
                                } else {
                                    sendPrioritizedImageRequest(s2);
                                }

                                flipCard(mTopRightImageViewWrapperEmpty, mTopRightImageViewWrapper, mSetRightOut2, mSetLeftIn2);
                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.top_right_sticker_duplicate);

                                // For this card and the later ones, count 0 hides the gradient
                                // view instead of changing its colour.
                                if (s2.getCount() == 0) {
                                    relativeLayout.setVisibility(View.GONE);
                                    mTopRightGradientView.setVisibility(View.INVISIBLE);
                                    mTopRightPlaceImageView.setVisibility(View.VISIBLE);

                                } else {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    mTopRightPlaceImageView.setVisibility(View.GONE);
                                }

                                ImageView imageView1 = (ImageView) findViewById(R.id.top_right_sticker_star_one);
                                ImageView imageView2 = (ImageView) findViewById(R.id.top_right_sticker_star_two);
                                ImageView imageView3 = (ImageView) findViewById(R.id.top_right_sticker_star_three);
                                setStars(imageView1, imageView2, imageView3, s2.getProbabilityType());
                            }

                            showSticker(1500);
                            break;
                        case 3:
                            if (mNewStickersList.size() > 2) {
                                Sticker s3 = mNewStickersList.get(2);
                                mCenterImage.setImageResource(R.drawable.new_pack_sticker_image_empty);

                                if (!s3.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s3.getPicturePath(), true) == true)) {
                                    mCenterImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                                            FileUtils.getFullFilePath(s3.getPicturePath(), true), 360, 540));
                                } else {
                                    sendPrioritizedImageRequest(s3);
                                }

                                flipCard(mCenterImageViewWrapperEmpty, mCenterImageViewWrapper, mSetRightOut3, mSetLeftIn3);
                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.center_sticker_duplicate);

                                if (s3.getCount() == 0) {
                                    relativeLayout.setVisibility(View.GONE);
                                    mCenterGradientView.setVisibility(View.INVISIBLE);
                                    mCenterPlaceImageView.setVisibility(View.VISIBLE);
                                } else {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    mCenterPlaceImageView.setVisibility(View.GONE);
                                }

                                ImageView imageView1 = (ImageView) findViewById(R.id.center_sticker_star_one);
                                ImageView imageView2 = (ImageView) findViewById(R.id.center_sticker_star_two);
                                ImageView imageView3 = (ImageView) findViewById(R.id.center_sticker_star_three);
                                setStars(imageView1, imageView2, imageView3, s3.getProbabilityType());
                            }

                            showSticker(1500);
                            break;
                        case 2:
                            if (mNewStickersList.size() > 3) {
                                Sticker s4 = mNewStickersList.get(3);
                                mBottomLeftImage.setImageResource(R.drawable.new_pack_sticker_image_empty);

                                if (!s4.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s4.getPicturePath(), true) == true)) {
                                    mBottomLeftImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                                            FileUtils.getFullFilePath(s4.getPicturePath(), true), 360, 540));
                                } else {
                                    sendPrioritizedImageRequest(s4);
                                }

                                flipCard(mBottomLeftImageViewWrapperEmpty, mBottomLeftImageViewWrapper, mSetRightOut4, mSetLeftIn4);
                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.bottom_left_sticker_duplicate);

                                if (s4.getCount() == 0) {
                                    relativeLayout.setVisibility(View.GONE);
                                    mBottomLeftGradientView.setVisibility(View.INVISIBLE);
                                    mBottomLeftPlaceImageView.setVisibility(View.VISIBLE);

                                } else {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    mBottomLeftPlaceImageView.setVisibility(View.GONE);
                                }

                                ImageView imageView1 = (ImageView) findViewById(R.id.bottom_left_sticker_star_one);
                                ImageView imageView2 = (ImageView) findViewById(R.id.bottom_left_sticker_star_two);
                                ImageView imageView3 = (ImageView) findViewById(R.id.bottom_left_sticker_star_three);
                                setStars(imageView1, imageView2, imageView3, s4.getProbabilityType());
                            }

                            showSticker(1500);
                            break;
                        case 1:
                            if (mNewStickersList.size() > 4) {
                                Sticker s5 = mNewStickersList.get(4);
                                mBottomRightImage.setImageResource(R.drawable.new_pack_sticker_image_empty);

                                if (!s5.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s5.getPicturePath(), true) == true)) {
                                    mBottomRightImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                                            FileUtils.getFullFilePath(s5.getPicturePath(), true), 360, 540));

                                } else {
                                    sendPrioritizedImageRequest(s5);
                                }

                                flipCard(mBottomRightImageViewWrapperEmpty, mBottomRightImageViewWrapper, mSetRightOut5, mSetLeftIn5);
                                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.bottom_right_sticker_duplicate);

                                if (s5.getCount() == 0) {
                                    relativeLayout.setVisibility(View.GONE);
                                    mBottomRightGradientView.setVisibility(View.INVISIBLE);
                                    mBottomRightPlaceImageView.setVisibility(View.VISIBLE);
                                } else {
                                    relativeLayout.setVisibility(View.VISIBLE);
                                    mBottomRightPlaceImageView.setVisibility(View.GONE);
                                }

                                ImageView imageView1 = (ImageView) findViewById(R.id.bottom_right_sticker_star_one);
                                ImageView imageView2 = (ImageView) findViewById(R.id.bottom_right_sticker_star_two);
                                ImageView imageView3 = (ImageView) findViewById(R.id.bottom_right_sticker_star_three);
                                setStars(imageView1, imageView2, imageView3, s5.getProbabilityType());
                            }

                            // Last card: no further step is scheduled, which ends the reveal.
                            break;
                        case 0:
                    }
                } catch (Exception ex) {
                    // Only the message is logged; an exception also skips this step's showSticker
                    // call, so the chain stops and later cards stay face down.
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
        }, delay);
    }

    /**
     * Clears all three stars, then fills by fall-through: High, NoFree and NoExchange fill three,
     * Medium two and Low one. Example: Medium enters at case Medium, fills star2, falls into Low
     * and fills star1, leaving star3 empty. Null leaves all three empty.
     */
    private void setStars(ImageView star1, ImageView star2, ImageView star3, ProbabilityType probabilityType) {
        star3.setImageResource(R.drawable.star_empty);
        star2.setImageResource(R.drawable.star_empty);
        star1.setImageResource(R.drawable.star_empty);

        if (probabilityType == null) {
            return;
        } else {
            switch(probabilityType) {
                case NoFree:
                case NoExchange:
                case High:
                    star3.setImageResource(R.drawable.star_fill);
                case Medium:
                    star2.setImageResource(R.drawable.star_fill);
                case Low:
                    star1.setImageResource(R.drawable.star_fill);
            }
        }
    }

    /**
     * Asks the database about each sticker of the pack and, for each one it reports placed, hides
     * the place indicator and sets the front layout to the empty-sticker background colour. Only
     * indexes 0 to 4 have a card, and a sticker reported as not placed keeps its current look.
     */
    private void updateStickerItems() {
        for (int i = 0; i < mNewStickersList.size(); i++) {

            if (dbManager.checkIsStickerPlaced(mNewStickersList.get(i).getStickerId()) == true) {

                switch (i) {
                    case 0:
                        mTopLeftPlaceImageView.setVisibility(View.GONE);
                        mTopLeftImageViewWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                        break;
                    case 1:
                        mTopRightPlaceImageView.setVisibility(View.GONE);
                        mTopRightImageViewWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                        break;
                    case 2:
                        mCenterPlaceImageView.setVisibility(View.GONE);
                        mCenterImageViewWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                        break;
                    case 3:
                        mBottomLeftPlaceImageView.setVisibility(View.GONE);
                        mBottomLeftImageViewWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                        break;
                    case 4:
                        mBottomRightPlaceImageView.setVisibility(View.GONE);
                        mBottomRightImageViewWrapper.setBackgroundColor(ContextCompat.getColor(this, R.color.colorStickerEmptyBackground));
                        break;

                }
            }
        }
    }

    /**
     * Redraws one card from disk at the same requested size as showSticker; if the file is still
     * absent nothing changes and the placeholder stays. mNewStickersList.get runs before the
     * switch, so position must be a valid index even though only 0 to 4 draw anything.
     */
    private void updateStickerImage(int position) {
        Sticker s = mNewStickersList.get(position);

        switch(position) {
            case 0:
                if (!s.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s.getPicturePath(), true) == true)) {
                    mTopLeftImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                            FileUtils.getFullFilePath(s.getPicturePath(), true), 360, 540));
                }
                break;
            case 1:
                if (!s.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s.getPicturePath(), true) == true)) {
                    mTopRightImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                            FileUtils.getFullFilePath(s.getPicturePath(), true), 360, 540));
                }
                break;
            case 2:
                if (!s.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s.getPicturePath(), true) == true)) {
                    mCenterImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                            FileUtils.getFullFilePath(s.getPicturePath(), true), 360, 540));
                }
                break;
            case 3:
                if (!s.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s.getPicturePath(), true) == true)) {
                    mBottomLeftImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                            FileUtils.getFullFilePath(s.getPicturePath(), true), 360, 540));

                }
                break;
            case 4:
                if (!s.getPicturePath().isEmpty() && (FileUtils.fileExistsInImageFolder(s.getPicturePath(), true) == true)) {
                    mBottomRightImage.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(
                            FileUtils.getFullFilePath(s.getPicturePath(), true), 360, 540));
                }
                break;

        }
    }

    /**
     * Starts the timeout task with 60000 ms and creates the progress dialog; both references are
     * kept for dismissBusyIndicator.
     */
    @Override
    public void setBusyIndicator() {
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);
        mConnectingDialog = WidgetsUtils.createProgressDialog(this);
    }

    /**
     * Can be called more than once: the timeout task is removed only while its reference is set,
     * and the dialog is left alone while the activity is finishing.
     */
    @Override
    public void dismissBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            mBusyIndicatorTimerTaskHandler = null;
        }

        if (mConnectingDialog != null) {
            if (!isFinishing()) {
                mConnectingDialog.dismiss();
            }
        }
    }

    /**
     * Goes through runOnUiThread and then posts the work 100 ms later on the main looper, so the
     * dismissal and the new_pack_error toast run on the main thread whichever thread calls this.
     */
    @Override
    public void dismissBusyIndicatorForInactivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler uiThread = new Handler(Looper.getMainLooper());
                uiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                        showAlert(getResources().getString(R.string.new_pack_error), Toast.LENGTH_SHORT);
                    }
                }, 100);
            }
        });
    }

    /**
     * Centred toast used for both the no-credit notice and request errors.
     */
    private void showAlert(String text, int duration) {
        Toast message = Toast.makeText(this, text, duration);
        message.setGravity(Gravity.CENTER, 0, 0);
        message.show();
    }

    /**
     * Maps the pressed image to its card index and, if that sticker is not yet marked placed,
     * marks it placed and opens AlbumActivity with its sticker and album ids. The flag stops a
     * second long press on the same card from opening the album again. Returning true consumes the
     * long press, so onClick does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        Sticker sticker = null;

        switch(v.getId()) {
            case R.id.top_left_sticker_image:
                sticker = mNewStickersList.get(0);
                break;
            case R.id.top_right_sticker_image:
                sticker = mNewStickersList.get(1);
                break;
            case R.id.center_sticker_image:
                sticker = mNewStickersList.get(2);
                break;
            case R.id.bottom_left_sticker_image:
                sticker = mNewStickersList.get(3);
                break;
            case R.id.bottom_right_sticker_image:
                sticker = mNewStickersList.get(4);
                break;
        }

        if (sticker != null && !sticker.isPlaced()){
            sticker.setPlaced(true);

            Intent intent = new Intent();
            intent.putExtra("selected_sticker_id", sticker.getStickerId());
            intent.putExtra("selected_album_id", sticker.getAlbumId());
            intent.setClass(this, AlbumActivity.class);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Opens StickerInfoActivity for the tapped card's id together with the whole id list in card
     * order; stickerId stays the empty string for any view id not listed in the switch.
     */
    @Override
    public void onClick(View v) {
        String stickerId = "";

        switch(v.getId()) {
            case R.id.top_left_sticker_image:
                stickerId = mNewStickerIds.get(0);
                break;
            case R.id.top_right_sticker_image:
                stickerId = mNewStickerIds.get(1);
                break;
            case R.id.center_sticker_image:
                stickerId = mNewStickerIds.get(2);
                break;
            case R.id.bottom_left_sticker_image:
                stickerId = mNewStickerIds.get(3);
                break;
            case R.id.bottom_right_sticker_image:
                stickerId = mNewStickerIds.get(4);
                break;
        }

        Intent intent = new Intent();
        intent.putExtra("selected_sticker_id", stickerId);
        intent.putExtra("sticker_array", mNewStickerIds);
        intent.setClass(this, StickerInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Back follows the same split as onCreate: a free pack leads to the credits screen, any other
     * pack uses the base-class goBack.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getExtras().getBoolean("free_bag_request")) {
            openCredits(null);
        } else {
            goBack();
        }
    }

    /**
     * Connection state changes have no effect on this screen.
     */
    @Override
    protected void connectionStateChanged(boolean newState) {

    }

    /**
     * No adapter is shown on this screen, so item-change notices are ignored.
     */
    @Override
    protected void notifyAdapterItemChanged(int position) {

    }
}
