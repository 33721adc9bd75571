/*
 * Shows a sticker's wall as rows of bricks, built from the StickerWall's rows and cells, and
 * counts taps on them. Each tap adds to the tapped cell's O value until it reaches P, and the sum
 * of P minus O across all cells is the remaining-click counter; at zero the success panel replaces
 * the wall. Two main-thread Handler runnables drive the hummer: a 30-second active phase where
 * taps count 5, then a 30-minute cooldown whose end time lives in shared preferences and is shown
 * as a countdown. Unsynced progress is saved to the database and broadcast to the update service
 * on pause and destroy, and broadcast responses reload the wall or mark it synced.
 */
package uk.co.zenvovik.premierleague.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.RowCell;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.model.WallRow;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.persistance.SharedPreferencesProvider;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class StickerWallActivity extends BaseActivity {

    private static String LOG_TAG = StickerWallActivity.class.getCanonicalName();
    private static final String STICKER_WALL_SERIALIZABLE = "stickerWall";
    private static final String STICKER_ID = "stickerId";

    private DatabaseManager dbManager;
    private User mUser;
    private RelativeLayout rlTimer, rlHummer, rlBuySticker;
    private TextView tvTimeLeft, tvHummer, tvCrestName, tvRestClick;
    private LinearLayout mRootWallLayout, llSuccess;
    private ImageView mBgSticker;

    /**
     * Amount added to a cell's O value per tap: this one normally, ACTIVE_HUMMER_CLICK_VALUE while
     * the hummer is active, chosen in getClickValue.
     */
    private final int CLICK_VALUE = 1;
    private final int ACTIVE_HUMMER_CLICK_VALUE =5;

    /**
     * Cooldown in milliseconds, 1,800,000 / 60,000 = 30 minutes, added to the current time and
     * stored as the hummer date whenever a hummer use ends.
     */
    private final int HUMMER_RELEASE_TIME = 1800000; //30 min
    /**
     * Set by a hummer tap; cleared when the 30-second countdown ends, when the countdown runnable
     * finds the activity paused, or on finish and destroy.
     */
    private boolean isActiveHummer;
    /**
     * Set only in finishedGame and never reset here; both runnables check it and stop posting
     * themselves once it is true.
     */
    private boolean isGameFinished = false;
    /**
     * Stays -1 when no sticker id extra was passed.
     */
    private int sid = -1;
    private List<Integer> mBorders;
    private List<Integer> mBricks;
    private StickerWall mStickerWall;
    /**
     * Lets the single click listener logic find a brick's cell from the tapped view; prepareWall
     * puts one entry per brick.
     */
    private Map<RelativeLayout, RowCell> mCellMap = new LinkedHashMap<>();
    /**
     * Milliseconds left until the stored hummer date, refreshed on each tick of the release
     * runnable.
     */
    private int nextHummerTimeCounter = 0;
    /**
     * Seconds left of the active hummer; reset to 30 only when it reaches zero.
     */
    private int hummerTimeInSecCounter = 30; //second
    /**
     * Cleared on every resume; the release runnable plays the available sound only when it reaches
     * the available state with this set, then sets it, so the state found at resume is silent.
     */
    private boolean shouldPlayHummerSound;
    private boolean shouldWriteInDb = true;
    /**
     * Created by buyCrestSticker and dismissed on a crest data response, on one of the listed
     * request errors, or on destroy.
     */
    private ProgressDialog mConnectingDialog;
    private SoundService mSoundService;

    /**
     * Built with the constructing thread's looper, the main thread for an activity, so both
     * runnables run on the UI thread and may touch views.
     */
    private Handler mHummerReleaseTimerHandler = new Handler();

    /**
     * Ticks once per second while the stored hummer date is in the future, showing the time left;
     * once the date is unset or past, it shows the hummer button and stops reposting.
     */
    private Runnable mHummerReleaseTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting; onResume posts it again.
            if (isPause()) {
                return;
            }
            if (isGameFinished) {
                finishedGame();
                mHummerReleaseTimerHandler.removeCallbacks(mHummerReleaseTimerRunnable);
                return;
            }
            // A null hummer date means no cooldown was ever started, so the hummer is available.
            if (SharedPreferencesProvider.getInstance().getHummerDate() != null &&
                    SharedPreferencesProvider.getInstance().getHummerDate().getTime() > new Date().getTime()) {
                rlHummer.setVisibility(View.GONE);
                rlTimer.setVisibility(View.VISIBLE);
                // For a date 125,000 ms ahead: 125,000 / 1000 % 60 = 5 seconds and 125,000 /
                // 60,000 % 60 = 2 minutes, shown as "2m 5s".
                nextHummerTimeCounter = (int) (SharedPreferencesProvider.getInstance().getHummerDate().getTime() - new Date().getTime());
                int seconds = (nextHummerTimeCounter / 1000) % 60;
                String timeLeftUI = String.format(((nextHummerTimeCounter / (1000 * 60)) % 60) + "m " + seconds + "s");
                tvTimeLeft.setText(timeLeftUI);
                mHummerReleaseTimerHandler.postDelayed(mHummerReleaseTimerRunnable, 1000);
            } else {
                if (shouldPlayHummerSound && !isGameFinished) {
                    if (mSoundService != null) {
                        mSoundService.playEffect(R.raw.hummer_available);
                    }
                }
                shouldPlayHummerSound = true;
                rlHummer.setVisibility(View.VISIBLE);
                rlTimer.setVisibility(View.GONE);
                // Nothing reposts in this branch, so the countdown ends until onResume or the
                // hummer countdown posts it again.
                mHummerReleaseTimerHandler.removeCallbacks(mHummerReleaseTimerRunnable);
            }
        }
    };

    private Handler mHummerTimeHandler = new Handler();

    /**
     * Runs the active hummer phase, one tick per second from the tap that posted it, updating the
     * button's seconds label.
     */
    private Runnable mHummerTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag here means onResume will not post this runnable again.
            if (isPause()) {
                isActiveHummer = false;
                return;
            }
            if (isGameFinished) {
                finishedGame();
                mHummerTimeHandler.removeCallbacks(mHummerTimeRunnable);
                // A hummer still active when the game ends starts its cooldown from now.
                if (isActiveHummer) {
                    isActiveHummer = false;
                    SharedPreferencesProvider.getInstance().setHummerDate(new Date().getTime() + HUMMER_RELEASE_TIME);
                }
                return;
            }
            // The tap posts this without delay, so the first run shows "29s" and the thirtieth
            // run, about 29 seconds later, reaches 0.
            hummerTimeInSecCounter--;
            if (hummerTimeInSecCounter <= 0) {
                rlHummer.setVisibility(View.GONE);
                rlTimer.setVisibility(View.VISIBLE);
                // Ready for the next use.
                hummerTimeInSecCounter = 30;
                isActiveHummer = false;
                mHummerTimeHandler.removeCallbacks(mHummerTimeRunnable);
                // Posting runs later on this same thread, so the hummer date set below is already
                // stored when the release runnable first reads it.
                mHummerReleaseTimerHandler.post(mHummerReleaseTimerRunnable);
                tvHummer.setText(R.string.use_hummer);
                SharedPreferencesProvider.getInstance().setHummerDate(new Date().getTime() + HUMMER_RELEASE_TIME);
            } else {
                rlHummer.setVisibility(View.VISIBLE);
                rlTimer.setVisibility(View.GONE);
                String timeLeftUI = String.format(hummerTimeInSecCounter + "s");
                tvHummer.setText(timeLeftUI);
                mHummerTimeHandler.postDelayed(mHummerTimeRunnable, 1000);
            }
        }
    };

    public StickerWallActivity() {
    }

    /**
     * Only the wall's sid is used; onCreate reloads the full wall from the database by that id.
     */
    public static void startActivity(Context context, StickerWall stickerWall) {
        Intent intent = new Intent(context, StickerWallActivity.class);
        intent.putExtra(STICKER_WALL_SERIALIZABLE, stickerWall);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, int stickerId) {
        Intent intent = new Intent(context, StickerWallActivity.class);
        intent.putExtra(STICKER_ID, stickerId);
        context.startActivity(intent);
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        // Refreshing the user keeps the gold balance checked by buyCrestSticker current.
        if (action.equals("DatabaseUpdated.USER_BASIC_INFO_UPDATED")) {
            mUser = dbManager.getUser();
        } else if (action.equals("UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA") ||
                action.equals("UpdateService.RESPONSE_DW_GET_CREST_DATA")) {
            // Reloads this wall from the database after fresh crest data arrives and rebuilds its
            // views, or the success panel if nothing is left.
            if (mStickerWall != null) {
                mStickerWall = dbManager.getStickerWallById(mStickerWall.getSid());
                prepareWall();
            }
            // Closes the dialog opened by buyCrestSticker.
            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }
        } else if (action.equals("UpdateService.RESPONSE_DW_UPDATE_CREST_DATA")) {
            // The server took this wall's progress: unless more clicks came since, the wall is
            // synced again, at the version stored with it, and is not resent on the next pause.
            StickerWall wall = (StickerWall) intent.getSerializableExtra("UpdateService.WALL_SERIALIZABLE");
            // Each tap stores the negative remaining-click count via setCount4Cripto, so equal
            // counts mean no tap since the wall was sent.
            if (mStickerWall != null && wall != null && wall.getSid() == mStickerWall.getSid()
                    && wall.getCount4Cripto() == mStickerWall.getCount4Cripto()) {
                mStickerWall.setVer(wall.getVer());
                mStickerWall.setSynced(true);
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Only these listed error codes show a toast and close the dialog; other codes are
            // ignored here.
            if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 37 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 34 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 99 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 36 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 38) {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                if (mConnectingDialog != null) {
                    mConnectingDialog.dismiss();
                }
            }
        }

    }

    @Override
    protected void notifyAdapterItemChanged(int position) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its custom fonts apply to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //region Override android methods
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping both timers first keeps them from ticking while the activity is not visible.
        mHummerReleaseTimerHandler.removeCallbacks(mHummerReleaseTimerRunnable);
        mHummerTimeHandler.removeCallbacks(mHummerTimeRunnable);
        // The local save comes before the request, so progress stays stored if the request is not
        // sent or fails.
        updateStickerWallInDb();
        sendUpdateRequest();
    }

    @Override
    protected void connectionStateChanged(boolean isConnected) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the first state found by the release runnable after resuming from playing the
        // available sound.
        shouldPlayHummerSound = false;
        // Restarts the cooldown display, or shows the hummer button if no cooldown is running.
        mHummerReleaseTimerHandler.post(mHummerReleaseTimerRunnable);
        // Resumes an active hummer countdown from the seconds it had left.
        if (isActiveHummer) {
            mHummerTimeHandler.post(mHummerTimeRunnable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_wall);
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();
        // Nothing can be shown without a user, so the activity closes.
        if (mUser == null) {
            finish();
            return;
        }
        mSoundService = StickersApplication.getSoundService();
        // Views and the border and brick drawable lists must exist before prepareWall uses them.
        initializeControls();
        // A passed wall takes precedence; the sticker id extra is used only when no wall was
        // passed.
        if (getIntent().getExtras().getSerializable(STICKER_WALL_SERIALIZABLE) != null) {
            mStickerWall = (StickerWall) (getIntent().getExtras().getSerializable(STICKER_WALL_SERIALIZABLE));
        }
        if (getIntent().getExtras().get(STICKER_ID) != null) {
            sid = (int) getIntent().getExtras().get(STICKER_ID);
        }
        if (mStickerWall == null && sid != -1) {
            mStickerWall = new StickerWall();
            mStickerWall.setSid(sid);
        }
        if (mStickerWall != null) {
            // Whichever way the id arrived, the wall shown is the one stored in the database, and
            // the activity closes if none is stored.
            Sticker sticker = dbManager.getStickerByStickerId(mStickerWall.getSid());
            mStickerWall = dbManager.getStickerWallById(mStickerWall.getSid());
            if (mStickerWall == null) {
                finish();
                return;
            }
            prepareWall();
            // The sticker's picture is loaded as the background only when its path is set and the
            // file exists in the image folder.
            if (sticker != null && !sticker.getPicturePath().isEmpty()) {
                if(FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)){
                    String fullPathToImage = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                    Uri imageUri = Uri.fromFile(new File(fullPathToImage));
                    Picasso.with(this).load(imageUri).into(mBgSticker);
                }

            }
        } else {
            // Neither a wall nor a sticker id was passed.
            Toast.makeText(this, R.string.request_error_message, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Registers for the actions listed in getBroadcastActions, which
        // customBroadcastActionReceived handles.
        this.registerReceiver(getBroadcastActions());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the activity during an active hummer still starts the cooldown.
        if (isActiveHummer) {
            isActiveHummer = false;
            SharedPreferencesProvider.getInstance().setHummerDate(new Date().getTime() + HUMMER_RELEASE_TIME);
        }
        unregisterReceiver();
        if (mConnectingDialog != null) {
            mConnectingDialog.dismiss();
        }
        // onPause has already done this; it repeats only if the wall is still not marked synced.
        updateStickerWallInDb();
        sendUpdateRequest();
    }
    //endregion

    private List<String> getBroadcastActions() {
        // The list includes request actions as well as responses, though only responses, user
        // updates and errors are handled.
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.REQUEST_DW_GET_CREST_DATA");
        actions.add("UpdateService.RESPONSE_DW_GET_CREST_DATA");
        actions.add("UpdateService.REQUEST_DW_UPDATE_CREST_DATA");
        actions.add("UpdateService.RESPONSE_DW_UPDATE_CREST_DATA");
        actions.add("UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA");
        actions.add("DatabaseUpdated.USER_BASIC_INFO_UPDATED");
        actions.add("AnyRequest.REQUEST_ERROR");

        return actions;
    }

    //region private methods
    private void initializeControls() {
        mBgSticker = (ImageView) findViewById(R.id.ivSticker);
        mRootWallLayout = (LinearLayout) findViewById(R.id.llRootWall);
        tvRestClick = (TextView) findViewById(R.id.tvRestClick);
        tvCrestName = (TextView) findViewById(R.id.tvCrestName);
        llSuccess = (LinearLayout) findViewById(R.id.llSuccess);
        rlTimer = (RelativeLayout) findViewById(R.id.rlTimer);
        tvTimeLeft = (TextView) findViewById(R.id.tvTimeLeft);
        rlHummer = (RelativeLayout) findViewById(R.id.rlHummer);
        tvHummer = (TextView) findViewById(R.id.tvHummer);
        rlBuySticker = (RelativeLayout) findViewById(R.id.buySticker);
        // Taps while the hummer is active are ignored, so the countdown is never posted twice.
        rlHummer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isActiveHummer) {
                    return;
                }
                isActiveHummer = true;
                mHummerTimeHandler.post(mHummerTimeRunnable);
            }
        });

        rlBuySticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyCrestSticker();
            }
        });

        // Drawables picked per cell by its B value for borders and its T value for bricks.
        mBorders = new ArrayList<>();
        mBorders.add(R.drawable.b1);
        mBorders.add(R.drawable.b2);
        mBorders.add(R.drawable.b3);
        mBorders.add(R.drawable.b4);
        mBorders.add(R.drawable.b5);
        mBorders.add(R.drawable.b6);
        mBorders.add(R.drawable.b7);

        mBricks = new ArrayList<>();
        mBricks.add(R.drawable.c1);
        mBricks.add(R.drawable.c2);
        mBricks.add(R.drawable.c3);
        mBricks.add(R.drawable.c4);
        mBricks.add(R.drawable.c5);
    }

    /**
     * Costs 10 gold, checked against the locally stored user; the purchase goes out as a broadcast
     * and the progress dialog stays up until a crest data response or a listed error arrives.
     */
    public void buyCrestSticker(){
        if(!hasConnection()) {
            Toast.makeText(this, getString(R.string.request_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        if(mUser.getCreditsGold() >= 10){
            if (mStickerWall != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("UpdateService.STICKER_ID", String.valueOf(mStickerWall.getSid()));
                map.put("Application.GOLD_COINS_AMOUNT", String.valueOf(10));
                map.put("Application.PURCHASE_BUY_STICKER_TYPE", String.valueOf("WallGame"));
                BroadcastHelper.sendBroadcastMessage(this, "Application.INAPP_PURCHASE_BUY_STICKER_REQUEST", map);
                mConnectingDialog = WidgetsUtils.createProgressDialog(this);
            }
        } else {
            // With fewer than 10 gold the user is sent to the buy-credits screen instead.
            openBuyCreditsPage();
        }
    }

    private void openBuyCreditsPage(){
        Intent intent = new Intent();
        intent.setClass(this, BuyCreditsActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the wall from mStickerWall, one horizontal row per WallRow and one brick view per
     * cell, or shows the finished state when no clicks remain.
     */
    private void prepareWall() {
        if (getRestClick() == 0) {
            finishedGame();
        } else {
            mRootWallLayout.setVisibility(View.VISIBLE);
            llSuccess.setVisibility(View.GONE);
            // Clearing first keeps a reload after a crest data response from stacking a second
            // copy of the wall.
            mRootWallLayout.removeAllViews();
            tvCrestName.setText(mStickerWall.getName());
            tvRestClick.setText(String.valueOf(getRestClick()));

            for (WallRow row : mStickerWall.getRows()) {
                LinearLayout llRow = new LinearLayout(this);
                LinearLayout.LayoutParams linLayParms = new LinearLayout.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linLayParms.weight = 1;
                llRow.setLayoutParams(linLayParms);
                llRow.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 100 makes each cell's W value its share out of 100 of the row's
                // spare width, so a W of 25 takes a quarter.
                llRow.setWeightSum(100);
                for (RowCell cell : row.getCells()) {
                    // The brick's layout params come from its parent in the item layout, which is
                    // a LinearLayout, so the cast below holds.
                    LinearLayout llCell = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_brick, null, false);
                    RelativeLayout rlItem = (RelativeLayout) llCell.findViewById(R.id.rlItem);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rlItem.getLayoutParams();
                    layoutParams.weight = (float) cell.getW();
                    ImageView ivBrick = (ImageView) llCell.findViewById(R.id.ivBrick);
                    ImageView ivCement = (ImageView) llCell.findViewById(R.id.ivCement);
                    ivBrick.setBackgroundResource(getBrickImageResId(cell.getT()));
                    ivCement.setBackgroundResource(getBorderImageResId(cell.getB()));
                    // Draws the brick's current crack stage without sound.
                    updateWallUi(cell, rlItem, false);
                    rlItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RowCell cell = mCellMap.get(view);
                            // Taps on a destroyed brick, or one whose O already equals P, change
                            // nothing.
                            if (view.getVisibility() == View.INVISIBLE || cell.getO() == cell.getP()) {
                                return;
                            }
                            cell.setO(cell.getO() + getClickValue());
                            // Clamps overshoot: with P 12 and O 10, a hummer tap gives 15, stored
                            // as 12.
                            if (cell.getO() > cell.getP()){
                                cell.setO(cell.getP());
                            }
                            updateWallUi(cell, (RelativeLayout) view, true);
                            onClickVibration();
                            TextView tvReset = (TextView) view.findViewById(R.id.tvRest);
                            setOnClickAnimation(tvReset);
                            // Recomputed across every cell after each tap; marking the wall
                            // unsynced makes the next pause save and send it.
                            int restClick = getRestClick();
                            mStickerWall.setCount4Cripto(-restClick);
                            tvRestClick.setText(String.valueOf(restClick));
                            mStickerWall.setSynced(false);
                            if (restClick == 0) {
                                finishedGame();
                            }

                        }
                    });
                    // A view can have only one parent, so the brick is detached from its inflated
                    // holder before it joins the row.
                    llCell.removeView(rlItem);
                    mCellMap.put(rlItem, cell);
                    llRow.addView(rlItem);
                }
                mRootWallLayout.addView(llRow);
            }
        }
    }

    /**
     * Hides the wall and all hummer and buy controls and shows the success panel with the final
     * counter.
     */
    private void finishedGame() {
        isGameFinished = true;
        rlBuySticker.setVisibility(View.GONE);
        rlHummer.setVisibility(View.GONE);
        rlTimer.setVisibility(View.GONE);
        mRootWallLayout.setVisibility(View.GONE);
        llSuccess.setVisibility(View.VISIBLE);
        tvCrestName.setText(mStickerWall.getName());
        tvRestClick.setText(String.valueOf(getRestClick()));
    }

    private int getClickValue() {
        return isActiveHummer ? ACTIVE_HUMMER_CLICK_VALUE : CLICK_VALUE;
    }

    private void onClickVibration() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect needs API 26; older versions use the duration-only call, both for 5
            // ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (v != null && v.hasVibrator())
                    v.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                if (v != null && v.hasVibrator()) {
                    v.vibrate(5);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the ratio O/P to a crack stage from 0 to 5 in steps of 0.2, kept as the crack view's
     * tag; a sound plays only when a tap moves the brick into a new stage.
     */
    private void updateWallUi(RowCell cell, RelativeLayout rlItem, boolean playSound) {
        ImageView ivCrack = (ImageView) rlItem.findViewById(R.id.ivCrack);
        TextView tvRest = (TextView) rlItem.findViewById(R.id.tvRest);
        // Redraws without sound start from stage "0", which also gives the tag read below a value
        // on the first draw.
        if (!playSound) {
            ivCrack.setTag("0");
        }
        String previousTag = ivCrack.getTag().toString();
        // With P 10 and O 3 the ratio is 0.3, stage 1; one more tap gives 0.4, stage 2, and the
        // add-crack sound plays. If P is 0 the ratio is NaN or infinite, matches no range and
        // falls to the destroyed stage.
        double shouldProgress = (double) cell.getO() / cell.getP();
        int restToClick = cell.getP() - cell.getO();
        tvRest.setText(String.valueOf(restToClick < 0 ? 0 : restToClick));
        ivCrack.setVisibility(View.VISIBLE);
        int soundResId = R.raw.add_crack;
        if (shouldProgress >= 0 && shouldProgress < 0.2) {
            ivCrack.setVisibility(View.GONE);
            ivCrack.setTag("0");
        } else if (shouldProgress >= 0.2 && shouldProgress < 0.4) {
            ivCrack.setBackgroundResource(R.drawable.cracks1);
            ivCrack.setTag("1");
        } else if (shouldProgress >= 0.4 && shouldProgress < 0.6) {
            ivCrack.setBackgroundResource(R.drawable.cracks2);
            ivCrack.setTag("2");
        } else if (shouldProgress >= 0.6 && shouldProgress < 0.8) {
            ivCrack.setBackgroundResource(R.drawable.cracks3);
            ivCrack.setTag("3");
        } else if (shouldProgress >= 0.8 && shouldProgress < 1) {
            ivCrack.setBackgroundResource(R.drawable.cracks4);
            ivCrack.setTag("4");
        } else {
            soundResId = R.raw.brick_destroyed;
            rlItem.setVisibility(View.INVISIBLE);
            ivCrack.setTag("5");
        }
        if (playSound &&
                !previousTag.equals(ivCrack.getTag().toString()) && mSoundService != null) {
            mSoundService.playEffect(soundResId);
        }
    }

    /**
     * An index inside the list picks that border; any other index picks one at random, which can
     * differ on each rebuild.
     */
    private int getBorderImageResId(int randomIndex) {
        if(randomIndex >= 0 && randomIndex < mBorders.size()){
            return mBorders.get(randomIndex);
        } else {
            Random random = new Random();
            return mBorders.get(random.nextInt(mBorders.size()));
        }
    }

    /**
     * Same rule as getBorderImageResId, for the brick drawables.
     */
    private int getBrickImageResId(int randomIndex) {
        if(randomIndex >= 0 && randomIndex < mBricks.size()){
            return mBricks.get(randomIndex);
        } else {
            Random random = new Random();
            return mBricks.get(random.nextInt(mBricks.size()));
        }
    }

    /**
     * Shrinks the view to 75% over 100 ms, then grows it back over another 100 ms; the one-element
     * arrays let the listener replace the animators it captured.
     */
    private void setOnClickAnimation(final View view) {
        final ObjectAnimator[] animatorX = {ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.75f)};
        final ObjectAnimator[] animatorY = {ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.75f)};
        final AnimatorSet[] animatorSet = {new AnimatorSet()};
        animatorSet[0].playTogether(animatorX[0], animatorY[0]);
        animatorSet[0].setDuration(100);
        animatorSet[0].addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animatorX[0] = ObjectAnimator.ofFloat(view, "scaleX", 0.75f, 1f);
                animatorY[0] = ObjectAnimator.ofFloat(view, "scaleY", 0.75f, 1f);
                // Removing the listener before restarting keeps the grow-back run from triggering
                // yet another run when it ends.
                animatorSet[0].removeAllListeners();
                animatorSet[0].playTogether(animatorX[0], animatorY[0]);
                animatorSet[0].setDuration(100);
                animatorSet[0].start();
            }
        });
        animatorSet[0].start();
    }

    private void updateStickerWallInDb() {
        // A synced wall already matches what the server accepted, so nothing is written.
        if (mStickerWall == null || mStickerWall.isSynced()) {
            return;
        }
        dbManager.createOrUprateStickerWall(mStickerWall);
    }

    private void sendUpdateRequest() {
        // Without a connection nothing is sent; the wall stays unsynced and is sent on a later
        // pause or destroy.
        if (mStickerWall != null && !mStickerWall.isSynced() && hasConnection()) {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_DW_UPDATE_CREST_DATA", "UpdateService.WALL_SERIALIZABLE", mStickerWall);
        }
    }

    /**
     * Sums P and O over every cell and returns their difference; cells P 10 and 5 with O 4 and 5
     * give 15 - 9 = 6.
     */
    private int getRestClick() {
        int value = 0;
        int totalValue = 0;
        for (WallRow row : mStickerWall.getRows()) {
            for (RowCell cell : row.getCells()) {
                value += cell.getO();
                totalValue += cell.getP();
            }
        }
        return totalValue - value;
    }
    //endregion
}
