/*
 * Runs a wheel-of-fortune game in which the player stakes either one coin or up to six duplicate
 * stickers, then spins the wheel with a swipe. A background service does the work, and the two
 * sides talk through broadcasts. manageGame sends the create request. The create response either
 * starts an asset download, polled by waitForAssetsToDownload, or sets up the wheel and the swipe
 * arrow. A right swipe runs startGame, which sends the play request. The play response sets the
 * wheel's target slice, and the wheel's stop listener calls showPrize. mInfoViewState decides both
 * what the info panel shows and what the OK button does. mGameStarted and mTurnStarted block stake
 * changes and second spins until resetGameState clears them.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.LWGameData;
import uk.co.zenvovik.premierleague.model.LWPieItem;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithResultView;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerLuckyWheelGameStickerAdapter;
import uk.co.zenvovik.premierleague.ui.listener.SwipeTouchListener;
import uk.co.zenvovik.premierleague.ui.views.LuckyWheelView;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.LWGameManager;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.animations.AnimationEndHandler;
import uk.co.zenvovik.premierleague.utils.animations.LuckyWheelGameAnimationManager;

/**
 * Acts as the sticker adapter's selection callback. The adapter reads the staked stickers through
 * getSelectedData and toggles them through addSelectedData, which answers whether the tap added,
 * removed or was blocked.
 */
public class LuckyWheelActivity extends BaseActivity implements IClickableRecyclerWithResultView {

    private static String LOG_TAG = LuckyWheelActivity.class.getName();

    //wheel
    private Coin mSelectedCoin;
    /**
     * Slice count sent as the count of each create-game request.
     */
    private int mNumberOfSlices = 10;
    private LuckyWheelView mWheelView;
    //stickers, coins, list
    private RelativeLayout mPageWrapperView;
    private RecyclerView mStickersView;
    /**
     * The adapter holds this list object, so after onCreate it is refilled in place with clear and
     * addAll and never reassigned.
     */
    private List<Sticker> mStickerList = new ArrayList<>();
    private ImageView mCoinOneImageView;
    private ImageView mCoinTwoImageView;
    private ImageView mCoinFiveImageView;
    private ImageView mCoinTenImageView;
    private ImageView mCoinTwentyImageView;
    private ImageView mCoinFiftyImageView;
    private ImageView mCoinOneSelectedImageView;
    private ImageView mCoinTwoSelectedImageView;
    private ImageView mCoinFiveSelectedImageView;
    private ImageView mCoinTenSelectedImageView;
    private ImageView mCoinTwentySelectedImageView;
    private ImageView mCoinFiftySelectedImageView;
    private RelativeLayout mCoinOneOverlayView;
    private RelativeLayout mCoinTwoOverlayView;
    private RelativeLayout mCoinFiveOverlayView;
    private RelativeLayout mCoinTenOverlayView;
    private RelativeLayout mCoinTwentyOverlayView;
    private RelativeLayout mCoinFiftyOverlayView;
    /**
     * Coin view last tapped in depositCoin; the stake and unstake animations fly its drawable
     * between the coin row and the stakes area.
     */
    private ImageView mCoinViewToAnimate;
    //Info bar
    private LinearLayout mInfoPanelView;
    private LinearLayout mInfoPanelBorderView;
    private TextView mInfoPanelTextView;
    private ProgressBar mInfoPanelProgressBar;
    private Button mOkButton;
    private LinearLayout mButtonDelimiter;
    private Button mLeaveButton;
    //Stakes
    private LinearLayout mStakesView;
    private ImageView mStakeImageView;
    private TextView mStakeTextView;
    private LinearLayout mWinLoseBorderView;
    private ImageView mLosePrizeImageView;
    private TextView mPrizeTextView;
    private ImageView mWinPrizeImageView;
    private TextView mPrizeNumberTextView;
    //Animation
    private ImageView mShuttleView;
    /**
     * Keyed by sticker id. Holds the list cell each staked sticker flew from, so unstaking can
     * animate the image back to that same cell.
     */
    private Map<Long, View> mStickerViewsToAnimate;
    //Swipe stuff
    private ImageView mSwipeArrow;
    private RelativeLayout mSwipeArrowParent;
    //general
    private ArrayList<Sticker> mSelectedStickers = new ArrayList<>();
    private boolean mNoStakeResources = false;
    private DatabaseManager dbManager;
    /**
     * Single source of truth for the info panel, and the switch in manageGame reads it to decide
     * what the OK button does.
     */
    private InfoViewState mInfoViewState = InfoViewState.NoStake;
    /**
     * True from the moment the create request is sent until resetGameState. While it is set,
     * stakes cannot change.
     */
    private boolean mGameStarted = false;
    /**
     * Set by the first right swipe so each game spins only once.
     */
    private boolean mTurnStarted = false;
    private RecyclerLuckyWheelGameStickerAdapter mAdapter;
    /**
     * Volatile because the asset polling thread reads it while the UI thread may replace it or set
     * it to null.
     */
    private volatile LWGameData mGameData;
    /**
     * Volatile stop flag set in onDestroy and read by the polling thread and by the runnable it
     * posts.
     */
    private volatile boolean mDestroyed = false;
    private LWGameManager mLWManager;
    private User mUser;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_lucky_wheel);
        //get the stickers from the database
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mLWManager = LWGameManager.getInstance(this, dbManager);
        // Loaded here so the adapter has data at once; onResume reloads it again through
        // setGameState.
        mStickerList = dbManager.getUserPlacedDuplicateStickers();
        mStickerViewsToAnimate = new HashMap<>();
        initializeControls();
        //add paths to the local image files
        addStickerImagePaths(mStickerList);
        //creating recycle view adapter
        mAdapter = new RecyclerLuckyWheelGameStickerAdapter(this, mStickerList, this);
        // Stable ids let the RecyclerView keep item views matched to stickers across
        // notifyDataSetChanged calls.
        mAdapter.setHasStableIds(true);
        mStickersView.setAdapter(mAdapter);
        //setting the horizontal layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mStickersView.setLayoutManager(layoutManager);
        //Setup receiver for actions defined by getBroadcastActions
        List<String> broadcastActions = getBroadcastActions();
        // Registers for the actions in getBroadcastActions; onDestroy unregisters them.
        registerReceiver(broadcastActions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the credits screen refreshes credits, stickers
        // and the panel.
        setGameState();
    }

    /**
     * Re-reads the user and the duplicate stickers on every resume. Without a user the activity
     * shows an error and closes. No stickers and zero silver credits switch to NoResources.
     * mNoStakeResources is re-evaluated on every call, so NoResources clears once resources exist.
     */
    private void setGameState() {
        mUser = dbManager.getUser();
        if (mUser == null) {
            Toast error = Toast.makeText(this, R.string.lucky_wheel_user_error, Toast.LENGTH_SHORT);
            error.setGravity(Gravity.CENTER, 0, 0);
            error.show();
            // finish does not return, but the else branch keeps the rest of this method from
            // running without a user.
            finish();
        } else {
            // Both branches refresh coin availability, because markSelectedCoinView goes through
            // resetSelectedCoin, which ends in setupCoinsAvailability. The first branch also
            // redraws the highlight of the staked coin.
            if (mSelectedCoin != null) { //user has selected coin
                markSelectedCoinView();
            } else {
                //setup the coins
                setupCoinsAvailability();
            }
            // Mutated in place rather than replaced, because the adapter keeps this same list
            // reference.
            mStickerList.clear();
            mStickerList.addAll(dbManager.getUserPlacedDuplicateStickers());
            addStickerImagePaths(mStickerList);
            mAdapter.notifyDataSetChanged();

            mNoStakeResources = mStickerList.isEmpty() && mUser.getCreditsSilver() == 0;
            if (mNoStakeResources) {
                mInfoViewState = InfoViewState.NoResources;
            } else if (mInfoViewState == InfoViewState.NoResources) {
                mInfoViewState = InfoViewState.NoStake;
            }
            setupInfoView();
        }
    }

    /**
     * Disables and greys out the coins the user's silver credits cannot cover and enables the
     * others. Example: 7 credits disables 50, 20 and 10 and enables 5, 2 and 1. At 50 or more all
     * six coins are enabled and their overlays hidden.
     */
    private void setupCoinsAvailability() {
        if (mUser.getCreditsSilver() < 50) {
            mCoinFiftyImageView.setEnabled(false);
            // The half-transparent white overlay greys out a coin the user cannot afford.
            mCoinFiftyOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
            mCoinFiftyOverlayView.setVisibility(View.VISIBLE);

            if (mUser.getCreditsSilver() < 20) {
                mCoinTwentyImageView.setEnabled(false);
                mCoinTwentyOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
                mCoinTwentyOverlayView.setVisibility(View.VISIBLE);

            } else {
                mCoinTwentyImageView.setEnabled(true);
                mCoinTwentyOverlayView.setVisibility(View.GONE);
            }
            if (mUser.getCreditsSilver() < 10) {
                mCoinTenImageView.setEnabled(false);
                mCoinTenOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
                mCoinTenOverlayView.setVisibility(View.VISIBLE);

            } else {
                mCoinTenImageView.setEnabled(true);
                mCoinTenOverlayView.setVisibility(View.GONE);
            }
            if (mUser.getCreditsSilver() < 5) {
                mCoinFiveImageView.setEnabled(false);
                mCoinFiveOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
                mCoinFiveOverlayView.setVisibility(View.VISIBLE);

            } else {
                mCoinFiveImageView.setEnabled(true);
                mCoinFiveOverlayView.setVisibility(View.GONE);
            }
            if (mUser.getCreditsSilver() < 2) {
                mCoinTwoImageView.setEnabled(false);
                mCoinTwoOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
                mCoinTwoOverlayView.setVisibility(View.VISIBLE);
            } else {
                mCoinTwoImageView.setEnabled(true);
                mCoinTwoOverlayView.setVisibility(View.GONE);
            }
            // The one coin is the cheapest, so it is disabled only when there are no silver
            // credits at all.
            if (mUser.getCreditsSilver() == 0) {
                mCoinOneImageView.setEnabled(false);
                mCoinOneOverlayView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhiteTransparent50));
                mCoinOneOverlayView.setVisibility(View.VISIBLE);
            } else {
                mCoinOneImageView.setEnabled(true);
                mCoinOneOverlayView.setVisibility(View.GONE);
            }
        } else {
            mCoinOneImageView.setEnabled(true);
            mCoinOneOverlayView.setVisibility(View.GONE);
            mCoinTwoImageView.setEnabled(true);
            mCoinTwoOverlayView.setVisibility(View.GONE);
            mCoinFiveImageView.setEnabled(true);
            mCoinFiveOverlayView.setVisibility(View.GONE);
            mCoinTenImageView.setEnabled(true);
            mCoinTenOverlayView.setVisibility(View.GONE);
            mCoinTwentyImageView.setEnabled(true);
            mCoinTwentyOverlayView.setVisibility(View.GONE);
            mCoinFiftyImageView.setEnabled(true);
            mCoinFiftyOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the panel from mInfoViewState. It first resets the leave button, the divider, the OK
     * label and the progress bar, so each case only sets what differs. OK is enabled again only in
     * the cases that show it, which undoes the disabling done in manageGame.
     */
    private void setupInfoView() {
        mLeaveButton.setVisibility(View.GONE);
        mButtonDelimiter.setVisibility(View.GONE);
        mOkButton.setText(R.string.ok_button);
        mInfoPanelProgressBar.setVisibility(View.INVISIBLE);
        switch (mInfoViewState) {
            case NoResources:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.red_border);
                mInfoPanelTextView.setText(R.string.no_resources_text);
                mOkButton.setEnabled(true);
                mOkButton.setVisibility(View.VISIBLE);
                break;
            case NoStake:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.black_border);
                mInfoPanelTextView.setText(R.string.set_stake_text);
                // No stake yet, so OK is hidden; manageGame does nothing in this state anyway.
                mOkButton.setVisibility(View.INVISIBLE);
                break;
            case Downloading:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.black_border);
                mInfoPanelTextView.setText(R.string.downloading_assets_text);
                // The spinner is visible only while assets download. The reset above hides it in
                // every other state.
                mInfoPanelProgressBar.setVisibility(View.VISIBLE);
                mOkButton.setVisibility(View.INVISIBLE);
                break;
            case Error:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.red_border);
                mInfoPanelTextView.setText(R.string.game_error_text);
                mOkButton.setEnabled(true);
                mOkButton.setVisibility(View.VISIBLE);
                break;
            case GameOver:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.black_border);
                mInfoPanelTextView.setText(R.string.game_over_text);
                mOkButton.setText(R.string.positive_button);
                mOkButton.setEnabled(true);
                mOkButton.setVisibility(View.VISIBLE);
                // Only GameOver shows both buttons: OK starts a new round through resetGameState,
                // and Leave closes the screen.
                mButtonDelimiter.setVisibility(View.VISIBLE);
                mLeaveButton.setEnabled(true);
                mLeaveButton.setVisibility(View.VISIBLE);
                break;
            case ValidStake:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.green_border);
                mInfoPanelTextView.setText(R.string.valid_stake_text);
                mOkButton.setEnabled(true);
                mOkButton.setVisibility(View.VISIBLE);
                break;
            case WrongDirection:
                mInfoPanelView.setVisibility(View.VISIBLE);
                mInfoPanelBorderView.setBackgroundResource(R.drawable.red_border);
                mInfoPanelTextView.setText(R.string.wrong_turn_direction_text);
                mOkButton.setVisibility(View.INVISIBLE);
                // The handler is bound to the calling (UI) thread's looper. After 3 seconds the
                // warning hides itself, but only if nothing changed the state in the meantime, so
                // a newer panel is not overwritten.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoViewState == InfoViewState.WrongDirection) {
                            mInfoViewState = InfoViewState.Invisible;
                            setupInfoView();
                        }
                    }
                }, 3 * 1000);
                break;
            case Invisible:
                // The panel is removed from the layout while the wheel is in play.
                mInfoPanelView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Started by the get-assets response. It polls off the UI thread every 500 ms until the
     * manager no longer needs downloads, the activity is destroyed or the game data is cleared. It
     * then sets up the wheel on the main thread.
     */
    private void waitForAssetsToDownload() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                LWGameData data;
                // The volatile field is read once into a local, so the null check and the
                // getFields call see the same object even if a reset clears the field meanwhile.
                while (!mDestroyed && (data = mGameData) != null && mLWManager.needToDownloadAssets(data.getFields())) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; the loop goes on polling.
                        e.printStackTrace();
                    }
                }
                // If the loop ended because the game was reset or the screen destroyed, nothing is
                // posted.
                if (mGameStarted && !mDestroyed) {
                    // Views may only be touched on the main thread, so the wheel setup is posted
                    // to the main looper with a 300 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LWGameData gameData = mGameData;
                            // Checked again because a reset or onDestroy may have run between the
                            // post and this run.
                            if (mDestroyed || !mGameStarted || gameData == null) {
                                return;
                            }
                            // Same setup as the create-response branch that needs no download:
                            // load the asset map, dress the wheel, hide the panel and offer the
                            // swipe.
                            mLWManager.initData(dbManager.getAssetsMap());
                            mLWManager.setupWheelAssets(gameData.getFields(), mWheelView);
                            mInfoViewState = InfoViewState.Invisible;
                            setupInfoView();
                            Log.e(LOG_TAG, "setSwipeArrow - waitForAssetsToDownload");
                            setSwipeArrow(true);
                        }
                    }, 300);
                }
            }
        }).start();
    }

    /**
     * Binds every view field once. It must run before anything that touches these views, which is
     * why onCreate calls it before building the adapter.
     */
    private void initializeControls() {
        // Root View
        mShuttleView = (ImageView) findViewById(R.id.shuttle);
        //Wheel Views
        mPageWrapperView = (RelativeLayout) findViewById(R.id.page_wrapper);
        mStickersView = (RecyclerView) findViewById(R.id.stickers_list);
        mCoinOneImageView = (ImageView) findViewById(R.id.gold_coin_image1);
        mCoinTwoImageView = (ImageView) findViewById(R.id.gold_coin_image2);
        mCoinFiveImageView = (ImageView) findViewById(R.id.gold_coin_image3);
        mCoinTenImageView = (ImageView) findViewById(R.id.gold_coin_image4);
        mCoinTwentyImageView = (ImageView) findViewById(R.id.gold_coin_image5);
        mCoinFiftyImageView = (ImageView) findViewById(R.id.gold_coin_image6);
        mCoinOneSelectedImageView = (ImageView) findViewById(R.id.coin_selected_image1);
        mCoinTwoSelectedImageView = (ImageView) findViewById(R.id.coin_selected_image2);
        mCoinFiveSelectedImageView = (ImageView) findViewById(R.id.coin_selected_image3);
        mCoinTenSelectedImageView = (ImageView) findViewById(R.id.coin_selected_image4);
        mCoinTwentySelectedImageView = (ImageView) findViewById(R.id.coin_selected_image5);
        mCoinFiftySelectedImageView = (ImageView) findViewById(R.id.coin_selected_image6);
        mCoinOneOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay1);
        mCoinTwoOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay2);
        mCoinFiveOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay3);
        mCoinTenOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay4);
        mCoinTwentyOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay5);
        mCoinFiftyOverlayView = (RelativeLayout) findViewById(R.id.transparent_overlay6);
        //Info Panel Views
        mInfoPanelView = (LinearLayout) findViewById(R.id.info_panel);
        mInfoPanelBorderView = (LinearLayout) findViewById(R.id.info_panel_border);
        mInfoPanelTextView = (TextView) findViewById(R.id.info_panel_text);
        mInfoPanelProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mOkButton = (Button) findViewById(R.id.start_new_game_button);
        mButtonDelimiter = (LinearLayout) findViewById(R.id.button_delimiter);
        mLeaveButton = (Button) findViewById(R.id.leave_game_button);
        //Stakes Views
        mStakesView = (LinearLayout) findViewById(R.id.stakes);
        mStakeImageView = (ImageView) findViewById(R.id.stake_image);
        mStakeTextView = (TextView) findViewById(R.id.stake_number);
        //Results Views
        mWinLoseBorderView = (LinearLayout) findViewById(R.id.results);
        mPrizeTextView = (TextView) findViewById(R.id.win_lose_text);
        mLosePrizeImageView = (ImageView) findViewById(R.id.lose_prize_image);
        mWinPrizeImageView = (ImageView) findViewById(R.id.win_prize_image);
        mPrizeNumberTextView = (TextView) findViewById(R.id.prize_number);
        //Wheel
        mWheelView = (LuckyWheelView) findViewById(R.id.lucky_wheel);
        // The wheel calls this when it stops on its target slice, which ends the turn by showing
        // the prize.
        mWheelView.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void LuckyRoundItemSelected() {
                showPrize();
            }
        });
    }

    /**
     * Spins the wheel at once and asks the service for the outcome; the stopping slice arrives
     * later in the play response. The swipe length sets the number of turns, clamped to 10..100.
     * Example: 1200 px gives round(5) = 5, raised to 10; 4800 px gives 20; 30000 px gives 125,
     * capped at 100.
     */
    private void startGame(float distance) {
        mWheelView.startLuckyWheel();
        if (mGameData != null) {
            int turns = Math.max(Math.round(distance / 240), 10);
            if (turns > 100) turns = 100;
            mGameData.setTurns(turns);
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_LW_PLAY_GAME", "UpdateService.LW_GAME_DATA_PARCELABLE", mGameData);
            // Removes the arrow and the touch listener so the spinning wheel takes no further
            // swipes.
            setSwipeArrow(false);
        } else {
            // No game data to play with, so the round ends at once and the panel offers a new
            // game.
            mInfoViewState = InfoViewState.GameOver;
            setupInfoView();
        }
    }

    /**
     * With true it adds a pulsing arrow and attaches the swipe listener to the wheel. With false
     * it removes the arrow and detaches the listener, so a swipe only reaches startGame while the
     * arrow is offered.
     */
    private void setSwipeArrow(boolean setTouch) {
        if (setTouch) {
            // Setting the swipe stuff
            ViewGroup wrapper = (ViewGroup) findViewById(R.id.swipe_arrow_wrapper);
            // The view is freshly inflated and has no parent yet, so the check below finds it
            // missing and adds it.
            mSwipeArrow = (ImageView) View.inflate(this, R.layout.swipe_arrow, null);
            if (wrapper.indexOfChild(mSwipeArrow) == -1) {
                wrapper.addView(mSwipeArrow); //does not already have a prompt view
                LuckyWheelGameAnimationManager.playPulseAnimation(mSwipeArrow);
            }
            wrapper.setVisibility(View.VISIBLE);
            // listening for swipes on the wheel
            mWheelView.setOnTouchListener(new SwipeTouchListener(this) {

                @Override
                public void onSwipeRight(float distance) {
                    if (mGameStarted && !mTurnStarted) {
                        // Set before startGame, so a second swipe that lands during the spin is
                        // ignored until resetGameState clears the flag.
                        mTurnStarted = true;
                        startGame(distance);
                    }
                }

                @Override
                public void onSwipeLeft(float distance) {
                    if (mGameStarted && !mTurnStarted) {
                        // A left swipe only shows a warning; it does not use up the turn.
                        setSwipeErrorDialog();
                    }
                }
            });
        } else {
            // mSwipeArrow is null if the arrow was never shown. In that case only the touch
            // listener is cleared.
            if (mSwipeArrow != null) {
                ViewGroup wrapper = (ViewGroup) findViewById(R.id.swipe_arrow_wrapper);
                int arrowToRemoveIndex = wrapper.indexOfChild(mSwipeArrow);
                if (arrowToRemoveIndex != -1) {
                    wrapper.removeViewAt(arrowToRemoveIndex);
                }
                wrapper.setVisibility(View.GONE);
            }
            mWheelView.setOnTouchListener(null);
        }
    }

    private void setSwipeErrorDialog() {
        // The warning state clears itself after 3 seconds through the delayed runnable in
        // setupInfoView.
        mInfoViewState = InfoViewState.WrongDirection;
        setupInfoView();
    }

    @Override
    protected void onDestroy() {
        // Set first so the polling thread and any posted setup runnable stop before the views are
        // torn down.
        mDestroyed = true;
        unregisterReceiver(); // unregister the activity from receiving broadcasts
        // Releases the wheel view's own resources.
        mWheelView.destroy();
        super.onDestroy();
    }

    @Override
    protected void notifyAdapterItemChanged(int imageAdapterPosition) {
        // Guarded because this callback may arrive when no adapter has been created.
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(imageAdapterPosition);
        }
    }

    @Override
    protected void customBroadcastActionReceived(Intent broadcastIntent) {
        String action = broadcastIntent.getAction();
        if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
            String imageName = broadcastIntent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            updateStickerImage(imageName);
        } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Only these three codes switch the panel to Error, where OK resets the game; other
            // codes are ignored here. A missing or non-numeric code makes Integer.valueOf throw
            // NumberFormatException.
            if (Integer.valueOf(broadcastIntent.getStringExtra("AnyRequest.ERROR_CODE")) == 27 || Integer.valueOf(broadcastIntent.getStringExtra("AnyRequest.ERROR_CODE")) == 28 || Integer.valueOf(broadcastIntent.getStringExtra("AnyRequest.ERROR_CODE")) == 29) {
                mInfoViewState = InfoViewState.Error;
                setupInfoView();
                Log.e(LOG_TAG, "REQUEST_ERROR - " + broadcastIntent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        } else if (action.equals("UpdateService.RESPONSE_LW_CREATE_GAME")) {
            // The service's copy replaces any local game data. From here the wheel either waits
            // for downloads or is set up at once.
            mGameData = (LWGameData) broadcastIntent.getParcelableExtra("UpdateService.LW_GAME_DATA_PARCELABLE");
            if (mLWManager.needToDownloadAssets(mGameData.getFields())) {
                mInfoViewState = InfoViewState.Downloading;
                setupInfoView();
                // Downloading hides OK, so manageGame does nothing until the assets response
                // starts the poll.
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_LW_GET_ASSETS");
            } else {
                mLWManager.initData(dbManager.getAssetsMap());
                mLWManager.setupWheelAssets(mGameData.getFields(), mWheelView);
                mInfoViewState = InfoViewState.Invisible;
                setupInfoView();
                Log.e(LOG_TAG, "setSwipeArrow - LW_GAME_DATA_PARCELABLE");
                setSwipeArrow(true);
            }
        } else if (action.equals("UpdateService.RESPONSE_LW_GET_ASSETS")) {
            // The response only starts the poll; completion is detected by needToDownloadAssets in
            // that thread.
            waitForAssetsToDownload();
        } else if (action.equals("UpdateService.RESPONSE_LW_PLAY_GAME")) {
            // The play result replaces the game data, so showPrize later reads the win amounts
            // from it.
            mGameData = (LWGameData) broadcastIntent.getParcelableExtra("UpdateService.LW_GAME_DATA_PARCELABLE");
            int targetPosition = calculateTargetPosition(mGameData);
            // The wheel keeps spinning and then stops on this slice, which fires the listener that
            // calls showPrize.
            mWheelView.setTargetAndFinish(targetPosition);
        } else if (action.equals("UpdateService.DATABASE_UPDATED")) {
            String databaseAction = broadcastIntent.getStringExtra("DatabaseUpdated.UPDATED_ID");
            // Only sticker changes reload the list; other database updates are ignored here.
            if (databaseAction.equals("DatabaseUpdated.USER_STICKERS_UPDATED")) {
                mStickerList.clear();
                mStickerList.addAll(dbManager.getUserPlacedDuplicateStickers());
                addStickerImagePaths(mStickerList);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps the game result to a slice index. A loss goes to the slice with id 0, a sticker win to
     * a matching sticker slice, and a credit win to a matching credit slice. The loops never
     * break, so the last match wins, and with no match the result is slice 0.
     */
    private int calculateTargetPosition(LWGameData data) {
        int targetPosition = 0;
        List<LWPieItem> pieData = mLWManager.getPieData();
        int creditsWon = data.getWinCredits(), stickersWon = data.getWinStickers();
        if (creditsWon == 0 && stickersWon == 0) {
            //they lost! we can check by if the sticker or credit won is 0
            for (int i = 0; i < pieData.size(); i++) {
                if (pieData.get(i).getId() == 0) {
                    targetPosition = i;
                }
            }
        } else if (stickersWon > 0) {
            // Stickers are checked before credits, so a result with both uses a sticker slice.
            for (int i = 0; i < pieData.size(); i++) {
                // A sticker slice matches either its fixed sticker count or its multiplier times
                // the number of staked stickers (the answer's stickers are the ones won). Example:
                // multiplier 2 with 3 staked stickers matches a win of 6.
                if (pieData.get(i).getSticker() == stickersWon || (pieData.get(i).getMultiSticker() * mSelectedStickers.size()) == stickersWon) {
                    targetPosition = i;
                }
            }
        } else {
            for (int i = 0; i < pieData.size(); i++) {
                // A credit slice matches either its fixed credit amount or its multiplier times
                // the coin stake. Example: multiplier 3 with a stake of 5 credits matches a win of
                // 15.
                if (pieData.get(i).getCredit() == creditsWon || (pieData.get(i).getMultiCredit() * data.getCredit()) == creditsWon) {
                    targetPosition = i;
                }
            }
        }
        return targetPosition;
    }

    @Override
    protected void connectionStateChanged(boolean isConnected) {
    }

    @Override
    public List<Sticker> getSelectedData() {
        // Returns the live list, so the adapter always sees the current stake.
        return mSelectedStickers;
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public SelectedDataPostAction addSelectedData(int position, View viewToAnimate) {
        SelectedDataPostAction result = SelectedDataPostAction.ACTION_BLOCKED;
        if (!mGameStarted && mSelectedCoin == null && mStickerList.size() > position) {
            final Sticker stickerToUpdate = mStickerList.get(position);
            // The check relies on Sticker equality, so a sticker can be staked once only.
            if (mSelectedStickers.contains(stickerToUpdate)) {
                mSelectedStickers.remove(stickerToUpdate);
                result = SelectedDataPostAction.ACTION_REMOVE;
            } else if (mSelectedStickers.size() < 6) {
                mSelectedStickers.add(stickerToUpdate);
                result = SelectedDataPostAction.ACTION_ADD;
            } else {
                Toast warning = Toast.makeText(this, R.string.lucky_wheel_maximum_stickers_warning, Toast.LENGTH_SHORT);
                warning.setGravity(Gravity.CENTER, 0, 0);
                warning.show();
            }
            // After the last sticker is removed the stake is gone, so the panel returns to NoStake
            // and the swipe is withdrawn.
            if (mSelectedStickers.isEmpty()) {
                mInfoViewState = InfoViewState.NoStake;
                mStakeImageView.setVisibility(View.GONE);
                mStakeTextView.setVisibility(View.GONE);
                setupInfoView();
                setSwipeArrow(false);
            } else {
                // mSelectedCoin is already null here, since a staked coin blocks this method. The
                // panel itself is redrawn later, in stakeStickerMade.
                mSelectedCoin = null;
                markSelectedCoinView();        //could have selected a coin
                mInfoViewState = InfoViewState.ValidStake;
            }
            if (result == SelectedDataPostAction.ACTION_ADD) {
                // The cell is remembered so that removing this sticker later can fly the image
                // back to it.
                mStickerViewsToAnimate.put(stickerToUpdate.getStickerId(), viewToAnimate);
                //animations here
                ImageView animatedImage = (ImageView) viewToAnimate;
                mShuttleView.setImageDrawable(animatedImage.getDrawable());
                LuckyWheelGameAnimationManager.playStakeAnimation(mPageWrapperView, viewToAnimate, mStakesView, mShuttleView, new AnimationEndHandler() {
                    @Override
                    public void onAnimationEnd() {
                        mShuttleView.setVisibility(View.INVISIBLE);
                        // The badge and panel update only once the image has landed in the stakes
                        // area.
                        stakeStickerMade();
                    }
                });
            } else if (result == SelectedDataPostAction.ACTION_REMOVE) {
                // On removal the badge updates at once, before the return animation.
                stakeStickerMade();
                // The stored cell is the one the sticker flew from when it was staked, so the
                // shuttle flies back to the same place.
                final ImageView animateStickerImage = (ImageView) mStickerViewsToAnimate.get(stickerToUpdate.getStickerId());
                mStickerViewsToAnimate.remove(stickerToUpdate.getStickerId());
                //shuttle animation
                mShuttleView.setImageDrawable(animateStickerImage.getDrawable());
                LuckyWheelGameAnimationManager.playRemoveStakeAnimation(mPageWrapperView, mStakesView, animateStickerImage, mShuttleView, new AnimationEndHandler() {
                    @Override
                    public void onAnimationEnd() {
                        mShuttleView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
        return result;
    }

    /**
     * Shows the sticker badge with the stake count and redraws the panel. It also withdraws the
     * swipe arrow, because the stake has changed and no game exists yet.
     */
    private void stakeStickerMade() {
        if (mSelectedStickers.size() > 0) {
            //stake sticker made
            mStakeImageView.setBackgroundResource(R.drawable.stake_stickers_new);
            mStakeImageView.setVisibility(View.VISIBLE);
            mStakeTextView.setText(String.valueOf(mSelectedStickers.size()));
            mStakeTextView.setBackgroundResource(R.drawable.st_prize_background);
            mStakeTextView.setVisibility(View.VISIBLE);
            setupInfoView();
            setSwipeArrow(false);
        } else {
            mStakeImageView.setVisibility(View.GONE);
            mStakeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Each action listed here must have a branch in customBroadcastActionReceived to have any
     * effect.
     */
    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();
        actions.add("ImageService.IMAGE_DOWNLOADED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("UpdateService.RESPONSE_LW_CREATE_GAME");
        actions.add("UpdateService.RESPONSE_LW_GET_ASSETS");
        actions.add("UpdateService.RESPONSE_LW_PLAY_GAME");
        actions.add("UpdateService.DATABASE_UPDATED");
        return actions;
    }

    /**
     * Tapping a coin stakes it, and tapping the staked coin again unstakes it. Tapping another
     * coin while one is staked does nothing. Example: with Coin5 staked, tapping the ten coin is
     * ignored, and tapping the five coin sets mSelectedCoin back to null. The method only acts
     * before a game starts and while no sticker is staked.
     */
    public void depositCoin(View view) {
        if (!mGameStarted && mSelectedStickers.isEmpty()) {
            //need to make sure that a game hasn't started and there are no stickers deposited
            boolean wasAnimationStarted = true;
            switch (view.getId()) {
                case R.id.gold_coin_image1:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin1) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin1) ? null : Coin.Coin1;
                        mCoinViewToAnimate = mCoinOneImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                case R.id.gold_coin_image2:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin2) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin2) ? null : Coin.Coin2;
                        mCoinViewToAnimate = mCoinTwoImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                case R.id.gold_coin_image3:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin5) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin5) ? null : Coin.Coin5;
                        mCoinViewToAnimate = mCoinFiveImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                case R.id.gold_coin_image4:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin10) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin10) ? null : Coin.Coin10;
                        mCoinViewToAnimate = mCoinTenImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                case R.id.gold_coin_image5:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin20) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin20) ? null : Coin.Coin20;
                        mCoinViewToAnimate = mCoinTwentyImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                case R.id.gold_coin_image6:
                    if (mSelectedCoin == null || mSelectedCoin == Coin.Coin50) {
                        mSelectedCoin = (mSelectedCoin == Coin.Coin50) ? null : Coin.Coin50;
                        mCoinViewToAnimate = mCoinFiftyImageView;
                    } else {
                        wasAnimationStarted = false;
                    }
                    break;
                default:
                    wasAnimationStarted = false;
                    break;
            }
            if (wasAnimationStarted) {
                // A null coin after the toggle means the coin was just removed.
                if (mSelectedCoin == null) {
                    //Reset info panel
                    mStakeImageView.setVisibility(View.GONE);
                    mStakeTextView.setVisibility(View.GONE);
                    setSwipeArrow(false);
                    mInfoViewState = InfoViewState.NoStake;
                    setupInfoView();
                    //remove from being selected
                    markSelectedCoinView();
                    //animation
                    mShuttleView.setImageDrawable(mCoinViewToAnimate.getDrawable());
                    LuckyWheelGameAnimationManager.playRemoveStakeAnimation(mPageWrapperView, mStakesView, mCoinViewToAnimate, mShuttleView, new AnimationEndHandler() {
                        @Override
                        public void onAnimationEnd() {
                            mShuttleView.setVisibility(View.INVISIBLE);
                        }
                    });
                } else { //if something is being added
                    // Adding: the badge and ValidStake appear only when the flight ends, in
                    // stakeCoinAnimationEnded.
                    mShuttleView.setImageDrawable(mCoinViewToAnimate.getDrawable());
                    LuckyWheelGameAnimationManager.playStakeAnimation(mPageWrapperView, mCoinViewToAnimate, mStakesView, mShuttleView, new AnimationEndHandler() {
                        @Override
                        public void onAnimationEnd() {
                            mShuttleView.setVisibility(View.INVISIBLE);
                            stakeCoinAnimationEnded();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the coin again because it may have been tapped off while the animation ran; in that
     * case the badge stays hidden. The stake number shown is the value the manager maps to the
     * coin.
     */
    private void stakeCoinAnimationEnded() {
        if (mSelectedCoin != null) {
            mStakeImageView.setBackgroundResource(R.drawable.stake_coins_new);
            mStakeImageView.setVisibility(View.VISIBLE);
            int stakeValue = mLWManager.getCoinNumber(mSelectedCoin);
            mStakeTextView.setText(String.valueOf(stakeValue));
            mStakeTextView.setBackgroundResource(R.drawable.coin_prize_background);
            mStakeTextView.setVisibility(View.VISIBLE);
            mInfoViewState = InfoViewState.ValidStake;
            setupInfoView();
            markSelectedCoinView();
        } else {
            mStakeImageView.setVisibility(View.GONE);
            mStakeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every coin highlight, which also re-applies credit availability through
     * resetSelectedCoin. It then shows the marker and overlay of the staked coin, if there is one.
     */
    private void markSelectedCoinView() {
        resetSelectedCoin();
        if (mSelectedCoin == null) return;

        switch (mSelectedCoin) {
            case Coin1:
                mCoinOneSelectedImageView.setVisibility(View.VISIBLE);
                mCoinOneOverlayView.setVisibility(View.VISIBLE);
                break;
            case Coin2:
                mCoinTwoSelectedImageView.setVisibility(View.VISIBLE);
                mCoinTwoOverlayView.setVisibility(View.VISIBLE);
                break;
            case Coin5:
                mCoinFiveSelectedImageView.setVisibility(View.VISIBLE);
                mCoinFiveOverlayView.setVisibility(View.VISIBLE);
                break;
            case Coin10:
                mCoinTenSelectedImageView.setVisibility(View.VISIBLE);
                mCoinTenOverlayView.setVisibility(View.VISIBLE);
                break;
            case Coin20:
                mCoinTwentySelectedImageView.setVisibility(View.VISIBLE);
                mCoinTwentyOverlayView.setVisibility(View.VISIBLE);
                break;
            case Coin50:
                mCoinFiftySelectedImageView.setVisibility(View.VISIBLE);
                mCoinFiftyOverlayView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * All six markers and overlays are hidden first. setupCoinsAvailability then shows the
     * overlays of coins the user cannot afford again.
     */
    private void resetSelectedCoin() {
        mCoinOneSelectedImageView.setVisibility(View.GONE);
        mCoinOneOverlayView.setVisibility(View.GONE);
        mCoinTwoSelectedImageView.setVisibility(View.GONE);
        mCoinTwoOverlayView.setVisibility(View.GONE);
        mCoinFiveSelectedImageView.setVisibility(View.GONE);
        mCoinFiveOverlayView.setVisibility(View.GONE);
        mCoinTenSelectedImageView.setVisibility(View.GONE);
        mCoinTenOverlayView.setVisibility(View.GONE);
        mCoinTwentySelectedImageView.setVisibility(View.GONE);
        mCoinTwentyOverlayView.setVisibility(View.GONE);
        mCoinFiftySelectedImageView.setVisibility(View.GONE);
        mCoinFiftyOverlayView.setVisibility(View.GONE);
        setupCoinsAvailability();
    }

    /**
     * Handles the OK button according to mInfoViewState. Both buttons are disabled first; they are
     * enabled again only when setupInfoView later shows a state with OK visible.
     */
    public void manageGame(View view) {
        mOkButton.setEnabled(false); // to prevent double clicking and other ill actions
        mLeaveButton.setEnabled(false);
        switch (mInfoViewState) {
            case NoResources:
                // The user returns through onResume, whose setGameState redraws the panel and
                // re-enables OK.
                openCredits();
                break;
            case NoStake:
                break;
            case ValidStake:
                // Builds the create request from the coin's value, the slice count and the ids of
                // the staked stickers, if any.
                LWGameData gameData = new LWGameData();
                gameData.setCredit(mLWManager.getCoinNumber(mSelectedCoin));
                gameData.setCount(mNumberOfSlices);
                if (mSelectedStickers.size() > 0) {
                    long[] stickersArray = new long[mSelectedStickers.size()];
                    for (int i = 0; i < mSelectedStickers.size(); i++) {
                        stickersArray[i] = mSelectedStickers.get(i).getStickerId();
                    }
                    gameData.setStickers(stickersArray);
                }
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_LW_CREATE_GAME", "UpdateService.LW_GAME_DATA_PARCELABLE", gameData);
                // From here stakes are locked. The button stays disabled until the create response
                // or an error redraws the panel.
                mGameStarted = true;
                break;
            case WrongDirection: //swiped wrong way
                break;
            case Downloading: //downloading pieces
                break;
            case GameOver: // Game complete
                // After a finished game or an error, OK starts over from an empty stake.
                resetGameState();
                break;
            case Error:
                resetGameState();
                break;
            case Invisible: //Game in motion
                break;
        }
    }

    /**
     * Disables both buttons so a second tap cannot act while the activity finishes.
     */
    public void leaveGame(View view) {
        mOkButton.setEnabled(false); // to prevent double clicking and other ill actions
        mLeaveButton.setEnabled(false);
        finish();
    }

    /**
     * Returns the screen to its state before a stake: stops the wheel, clears the stake and result
     * views, withdraws the swipe, empties both stakes, drops the game data and clears the wheel
     * assets. setGameState then runs last, after the state is set to NoStake, so it can still
     * switch to NoResources and redraws the panel.
     */
    private void resetGameState() {
        mWheelView.destroy();
        mTurnStarted = false;
        //Stakes
        mStakeImageView.setVisibility(View.GONE);
        mStakeTextView.setText("");
        mStakeTextView.setVisibility(View.GONE);
        //Results
        mLosePrizeImageView.setVisibility(View.GONE);
        mWinLoseBorderView.setBackgroundResource(R.drawable.white_border);
        mWinPrizeImageView.setVisibility(View.GONE);
        mPrizeTextView.setText("");
        mPrizeTextView.setVisibility(View.GONE);
        mPrizeNumberTextView.setText("");
        mPrizeNumberTextView.setVisibility(View.GONE);
        //Info Panel
        setSwipeArrow(false); // turns it off
        mSelectedStickers.clear();
        mSelectedCoin = null;
        // The coin is nulled first, so this call only clears highlights and refreshes
        // availability.
        markSelectedCoinView();   //clears all the images
        mInfoViewState = InfoViewState.NoStake;
        mGameStarted = false;
        mGameData = null;
        mLWManager.setupWheelAssets(new ArrayList<>(), mWheelView);
        setGameState();
    }

    public void openCredits() {
        Intent intent = new Intent();
        intent.setClass(this, CreditsActivity.class);
        startActivity(intent);
    }

    public void resetStakes(View view) {
        // Stakes can only be cleared before the create request has been sent.
        if (!mGameStarted) {
            resetGameState();
        }
    }

    /**
     * Called when the wheel stops. The state becomes GameOver at once, but the panel appears only
     * after the result animation plus a delay of 1 s on a loss or 2 s on a win. The delayed
     * runnable redraws it only if the state is still GameOver.
     */
    private void showPrize() {
        mInfoViewState = InfoViewState.GameOver;
        // True when the stake was coins rather than stickers.
        boolean isCoinWin = (mGameData.getCredit() > 0);

        final int winCredits = mGameData.getWinCredits();
        final int winStickers = mGameData.getWinStickers();
        final Handler timerTickHandler = new Handler();
        final Runnable timerTickNotifier = new Runnable() {
            @Override
            public void run() {
                if (mInfoViewState == InfoViewState.GameOver) {
                    setupInfoView();
                }
            }
        };
        // Refreshes the user's credits when coins were staked or credits were won, and refreshes
        // stickers when stickers were staked or won. Example: a sticker stake that wins 20 credits
        // sends both broadcasts.
        if (isCoinWin || winCredits > 0) {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "Application.REQUEST_UPDATE_USER_INFO_BASIC");
        }
        if (!isCoinWin || winStickers > 0) {
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "uk.co.zenvovik.premierleague.STICKERS_UPDATE");
        }
        if (winCredits == 0 && winStickers == 0) {
            SoundService soundService = StickersApplication.getSoundService();
            if (soundService != null) {
                soundService.playEffect(R.raw.lw_prize_lose_stake);
            }
            LuckyWheelGameAnimationManager.showAndFadeInImage(mLosePrizeImageView, new AnimationEndHandler() {
                @Override
                public void onAnimationEnd() {
                    if (mLosePrizeImageView.getAnimation() != null) {
                        mLosePrizeImageView.clearAnimation();
                    }
                    timerTickHandler.postDelayed(timerTickNotifier, 1000);
                }
            });
            mWinLoseBorderView.setBackgroundResource(R.drawable.prize_red_border);
            mPrizeTextView.setTextColor(ContextCompat.getColor(this, R.color.colorCircleRed));
            mPrizeTextView.setText(R.string.lw_lose_text);
        } else {
            // Credits are checked first, so a result with both credit and sticker wins shows only
            // the credit amount.
            if (winCredits > 0) {
                mWinPrizeImageView.setBackgroundResource(R.drawable.stake_coins_new);
                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) {
                    soundService.playEffect(R.raw.lw_prize_win_coins);
                }
                LuckyWheelGameAnimationManager.showAndFadeInImage(mWinPrizeImageView, new AnimationEndHandler() {
                    @Override
                    public void onAnimationEnd() {
                        String winCreditsString = String.valueOf(winCredits);
                        if (mWinPrizeImageView.getAnimation() != null) {
                            mWinPrizeImageView.clearAnimation();
                        }
                        mPrizeNumberTextView.setText(winCreditsString);
                        mPrizeNumberTextView.setBackgroundResource(R.drawable.coin_prize_background);
                        mPrizeNumberTextView.setVisibility(View.VISIBLE);
                        timerTickHandler.postDelayed(timerTickNotifier, 2000);
                    }
                });
            } else {
                mWinPrizeImageView.setBackgroundResource(R.drawable.stake_stickers_new);
                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) {
                    soundService.playEffect(R.raw.lw_prize_win_stickers);
                }
                LuckyWheelGameAnimationManager.showAndFadeInImage(mWinPrizeImageView, new AnimationEndHandler() {
                    @Override
                    public void onAnimationEnd() {
                        String winStickersString = String.valueOf(winStickers);
                        if (mWinPrizeImageView.getAnimation() != null) {
                            mWinPrizeImageView.clearAnimation();
                        }
                        mPrizeNumberTextView.setText(winStickersString);
                        mPrizeNumberTextView.setBackgroundResource(R.drawable.st_prize_background);
                        mPrizeNumberTextView.setVisibility(View.VISIBLE);
                        timerTickHandler.postDelayed(timerTickNotifier, 2000);
                    }
                });
            }
            mWinLoseBorderView.setBackgroundResource(R.drawable.green_border);
            mPrizeTextView.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
            mPrizeTextView.setText(R.string.lw_win_text);
        }
        mPrizeTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Each state picks both the panel content in setupInfoView and the OK action in manageGame.
     */
    private enum InfoViewState {
        NoResources, NoStake, ValidStake, WrongDirection, Downloading, GameOver, Error, Invisible
    }

    /**
     * The order of the constants follows the coin views gold_coin_image1 to gold_coin_image6
     * handled in depositCoin.
     */
    public enum Coin {
        Coin1, Coin2, Coin5, Coin10, Coin20, Coin50
    }
}
