/*
 * Runs a two-player game against a friend in three stages: picking two duplicate stickers, placing
 * stars on red and blue fields, then taking turns guessing the opponent's fields. Every user
 * action goes out as a broadcast request through BroadcastHelper. Replies come back through
 * customBroadcastActionReceived into parseTapData, which moves the stage forward, flips turns and
 * replays new moves as hit or miss animations. A java.util.Timer polls the game status every five
 * seconds, while a CountDownTimer shows the seconds left and can leave the screen when they run
 * out. Shared state such as mGameStage, the two sticker-active flags, the attempts set and
 * mInAnimation ties the incoming replies to which taps are accepted.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerTapGameStickerAdapter;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.ErrorParser;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.animations.AnimationEndHandler;
import uk.co.zenvovik.premierleague.utils.animations.TapGameAnimationManager;

/**
 * Implements IClickableRecycler so the horizontal sticker list reports taps back through
 * onItemClick; the adapter's selection callbacks near the end are answered with empty or blocking
 * values, because this screen keeps its own two-slot choice.
 */
public class TapGameActivity extends BaseActivity implements IClickableRecycler
{
    private static String LOG_TAG = TapGameActivity.class.getName();
    /**
     * Stages move only forward through setGameStage, in declaration order; startGame puts the
     * screen back at ChoseImagesStage for a new round. Every tap handler checks this value, so a
     * view tapped in the wrong stage does nothing.
     */
    private enum GameStage { ChoseImagesStage, SetStarsStage, SetFlagsState};

    /**
     * App bar title, instruction text and countdown; parseTapData and the stage changes rewrite
     * the title and text as the game moves on.
     */
    private TextView mAppBarTitle;
    private TextView mAppBarText;
    private TextView mAppBarTime;
    private RecyclerView mMyStickersView;
    /**
     * Filled by startGame with the user's duplicate stickers; the adapter holds this same list
     * object, so it is cleared and refilled in place rather than replaced.
     */
    private List<Sticker> mMyStickersList = new ArrayList<Sticker>();
    private RecyclerTapGameStickerAdapter mAdapter;

    //variables used for the sticker steps selections
    private ImageView mChosenImage1View;
    private ImageView mChosenImage2View;
    private View mPlayButton;
    private View mAgainButton;

    /**
     * The two stickers picked for the game; onItemClick fills the first empty one, a tap on the
     * matching chosen image clears it, and play sends their ids while in ChoseImagesStage.
     */
    private Sticker mChosenSticker1 = null;
    private Sticker mChosenSticker2 = null;
    /**
     * The picked-images area, resized in onWindowFocusChanged and measured again to place the
     * animation overlays.
     */
    private PercentRelativeLayout mMyImagesLayout;
    private PercentRelativeLayout mStage1BackLayout;
    private RelativeLayout mStage2and3BackLayout;
    /**
     * The opponent's picture and the two sticker views that show his won stickers after one of his
     * hits.
     */
    private ImageView mMateImageView;
    private ImageView mMateSticker1View;
    private ImageView mMateSticker2View;

    //variables used to display stars and that that player sets in step 2
    private int mFieldRedTopLeft;       // 0 - valueless, 1 - red
    private int mFieldRedTopRight;
    private int mFieldRedBottomLeft;
    private int mFieldMiddle;           // 0 - valueless, 1 - red, 2 - blue, 3 - both, 4 - big star
    private int mFieldBlueTopRight;     // 0 - valuless, 1 - blue
    private int mFieldBlueBottomLeft;
    private int mFieldBlueBottomRight;
    /**
     * Moves-left counter and its divider, shown only while stars are being placed.
     */
    private TextView mUnusedMovesView;
    private View     mUnusedMovesDivider;
    private GameStage mGameStage;
    /**
     * True when the current middle choice is over its colour limit and shown grey; a grey middle
     * adds no points in getRedPoints or getBluePoints, and getSelectedFields leaves out grey
     * middle states 1 to 3.
     */
    private boolean mFieldMiddleInactive;

    /**
     * Star-placing views, one per field; later they keep the grey stars drawn at submit time and
     * are hidden when their sticker falls.
     */
    private ImageView mFieldRedTopLeftView;
    private ImageView mFieldRedTopRightView;
    private ImageView mFieldRedBottomLeftView;
    private ImageView mFieldMiddleView;
    private ImageView mFieldBlueTopRightView;
    private ImageView mFieldBlueBottomLeftView;
    private ImageView mFieldBlueBottomRightView;
    private ImageView mBackgroundView;

    private String mGameID = null;
    /**
     * Reset to all zeros when the guessing stage starts; a nonzero entry, or a set bit for the
     * middle, blocks a second guess on that field.
     */
    private int     mMyGuesses []  = {0,0,0,0,0,0,0}; //A1,A2,A3,middle (bits: 1 - A4, 2 - B1, 4 - AB),B2,B3,B4

    /**
     * Field code of the guess being sent, such as "A2" or "AB"; set right before play(null) so
     * play can read it, and cleared when the guessing stage starts.
     */
    private String lastMove;
    /**
     * Guess marks this player sets; the His views below show the opponent's guesses as playMove
     * replays them.
     */
    private ImageView mMyGuessRedTopLeftView;
    private ImageView mMyGuessRedTopRightView;
    private ImageView mMyGuessRedBottomLeftView;
    private ImageView mMyGuessMiddleView;
    private ImageView mMyGuessBlueTopRightView;
    private ImageView mMyGuessBlueBottomLeftView;
    private ImageView mMyGuessBlueBottomRightView;
    private ImageView mHisGuessRedTopLeftView;
    private ImageView mHisGuessRedTopRightView;
    private ImageView mHisGuessRedBottomLeftView;
    private ImageView mHisGuessMiddleView;
    private ImageView mHisGuessBlueTopRightView;
    private ImageView mHisGuessBlueBottomLeftView;
    private ImageView mHisGuessBlueBottomRightView;
    /**
     * Outer layout whose measured size is used to work out animation positions and targets.
     */
    private View mTopLayout;
    private Animation mAnimationFadeIn;

    /**
     * Keeps dialogs from stacking; onBackPressed and quitGame also set it so that no dialog opens
     * while the screen is leaving.
     */
    private boolean mDialogDisplayed;
    /**
     * The opponent; set in onCreate and read by startGame, sendGameRequest and again.
     */
    private Contact mFriend;
    private DatabaseManager dbManager;

    /**
     * Status poller; null means not running, which lets parseTapData start it and lets stopTimers
     * or the end of a game stop it.
     */
    private Timer    mStatusTimer;
    /**
     * Shows the seconds left; replaced by every reply that carries gameExpire.
     */
    private CountDownTimer mInGameTimer;

    /**
     * True while the reply says the opponent is to move; guess taps are ignored then, and only
     * parseTapData changes it.
     */
    private boolean mFriendPlay;

    /**
     * Whether the top (red, A) and bottom (blue, B) sticker are still in play, as last reported by
     * a PLAY or FINISHED reply; setGameStage sets both true when guessing starts. The middle
     * guess, the hide methods, the countdown and the end checks all read them.
     */
    private boolean firstStickerActive;
    private boolean secondStickerActive;

    /**
     * Keys of moves already replayed, "My" or "His" plus the move count from the reply, e.g.
     * "My3"; each poll resends every move so far, and this set keeps a move from being animated
     * twice. again clears it.
     */
    private HashSet<String> attempts = new HashSet<String>();
    /**
     * Set while a hit or miss animation runs; parseTapData skips PLAY replies meanwhile, and
     * because their moves are not added to attempts they are replayed from a later poll.
     */
    private boolean mInAnimation = false;
    /**
     * Screen density, used to turn dp offsets into pixels for the animation positions.
     */
    private float mDpscale;

    /**
     * Registered only between onResume and onPause, behind the app's private permission, for the
     * two notification actions; as a receiver of an ordered broadcast it sets the result code that
     * later receivers in the chain see, and only when the intent carries NOTIFICATION_DATA.
     */
    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(LOG_TAG, "canceling notification");
            String tapData = intent.getExtras().getString("NOTIFICATION_DATA");

            if(tapData != null)
            {
                Log.i(LOG_TAG, "########################################################");
                Log.i(LOG_TAG, "inTapData: " + tapData);
                Log.i(LOG_TAG, "########################################################");
                // Cancel the notification while the game screen is open
                setResultCode(0);
            }
        }
    };



    /**
     * Forwards a changed item position to the adapter, which stays null until onCreate has created
     * it.
     */
    @Override
    protected void notifyAdapterItemChanged(int position) {
        if(mAdapter != null)
            mAdapter.notifyItemChanged(position);

    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        // Handles the three actions registered through getBroadcastActions; an intent can match at
        // most one of the checks below.
        String action = intent.getAction();

        if(action.equals("ImageService.IMAGE_DOWNLOADED")) {
            // A downloaded image may belong to a sticker on screen, so updateStickerImage
            // refreshes it by its name id.
            String image = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            updateStickerImage(image);
        }

        if(action.equals("UpdateService.RESPONSE_TAP_GAME_INVITE")) {
            // The game reply arrives as one JSON string.
            String tapData = intent.getStringExtra("Application.TAP_RESPONSE_DATA");
            try
            {
                // A reply whose JSON fails to read is dropped here, leaving the screen as it was
                // until the next poll.
                parseTapData(tapData);
            }
            catch (JSONException e)
            {

            }

        }

        if(action.equals("AnyRequest.REQUEST_ERROR"))
        {
            // Only error code 22 is shown, as a dialog whose text ErrorParser builds from the
            // error id; any other code is ignored on this screen.
            Integer errorCode = Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE"));

            if(errorCode == 22)
            {
                displayError(getString(R.string.tap_game_error_title), ErrorParser.parse(this, intent.getStringExtra("AnyRequest.ERROR_ID")));
                Log.e(LOG_TAG, "TAP_GAME_ERROR - "+intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        }

    }

    /**
     * Connection changes are not acted on by this screen.
     */
    @Override
    protected void connectionStateChanged(boolean connectionState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tap_game);

        // The database supplies the friend and the duplicate stickers that startGame needs.
        dbManager = DatabaseManager.getInstance(getApplicationContext());

        // Views must be found before the adapter, layout manager and listeners below use them.
        initializeControls();
        mGameID = null;
        mAdapter = new RecyclerTapGameStickerAdapter(this, mMyStickersList, this);
        // Stable ids let the list keep item identity when notifyItemChanged or
        // notifyDataSetChanged runs.
        mAdapter.setHasStableIds(true);
        mMyStickersView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mMyStickersView.setLayoutManager(layoutManager);

        // Registers for the actions in getBroadcastActions; their intents arrive in
        // customBroadcastActionReceived.
        registerReceiver(getBroadcastActions());
        initListeners();

        // Two ways in: TAP_GAME_DATA carries a game that already exists (game id, opponent email
        // and expiry), while selected_friend_id starts a new invitation to that friend. With
        // neither, the screen closes.
        String tapData = getIntent().getStringExtra("TAP_GAME_DATA");
        int selectedFriendID = getIntent().getIntExtra("selected_friend_id", -1);

        mDpscale = getResources().getDisplayMetrics().density;

        if(tapData != null)
        {
            try
            {
                JSONObject tapDataJSON = new JSONObject(tapData);
                // The "against" value is the opponent's email, looked up among the stored friends.
                String email = tapDataJSON.getString("against");

                mFriend = dbManager.getFriendByEmail(email);

                // The dialog's OK leaves the screen; the code below still runs until then, and any
                // second error dialog is skipped while this one is open.
                if(mFriend == null)
                    displayErrorEndExit(getString(R.string.tap_game_error_title), getString(R.string.tap_game_no_friend_error_text));

                try
                {
                    // Joining an existing game: the game id and expiry come from the intent, so
                    // polling and the countdown start at once instead of waiting for a reply.
                    startGame();
                }
                catch (Exception e)
                {
                    displayErrorEndExit(getString(R.string.tap_game_error_title), getString(R.string.tap_game_no_stickers_error_text));
                }

                mGameID = tapDataJSON.getString("gameId");
                // With the game id now known, the play button appears as soon as two stickers are
                // chosen.
                showPlayButton(-1);

                // gameExpire is in seconds, e.g. 60 gives a 60000 ms countdown.
                startInGameTimer(tapDataJSON.getInt("gameExpire"));
                startGameStatusTimer();
                Log.i(LOG_TAG, "Starting tap game with friend " + (mFriend != null ? mFriend.getName(): ""));

            }
            catch (JSONException e)
            {
                // A missing key or unreadable JSON in the intent closes the screen.
                finish();
            }
        }
        else if(selectedFriendID != -1)
        {
            // Starting a new game: no game id exists yet; it arrives in the first CREATED,
            // ACCEPTED or SETUP reply, which also starts polling and the countdown.
            mFriend = dbManager.getFriendById(selectedFriendID);

            if(mFriend == null)
                displayErrorEndExit(getString(R.string.tap_game_error_title), getString(R.string.tap_game_no_friend_error_text));

            try
            {
                startGame();
            }
            catch (Exception e)
            {
                // Fewer than two duplicates, or no friend (startGame reads it): no invitation.
                displayErrorEndExit(getString(R.string.tap_game_error_title), getString(R.string.tap_game_no_stickers_error_text));
                return;
            }
            // Only reached when startGame succeeded, and startGame reads mFriend, so mFriend is
            // non-null here.
            sendGameRequest(mFriend);
            Log.i(LOG_TAG, "Starting tap game with friend " +  mFriend.getName());
        }
        else
        {
            finish();
        }



    }

    /**
     * Asks for a game with this friend by email; the answer comes back as
     * UpdateService.RESPONSE_TAP_GAME_INVITE and is read by parseTapData.
     */
    public void sendGameRequest(Contact friend)
    {
        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("UpdateService.TAP_GAME_OPPONENT_MAIL", friend.getEmail());
        BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_TAP_GAMEINVITE", bundle);
    }

    @Override
    protected void onDestroy()
    {
        // Stopping the timers here ends status polling, which runs on its own Timer thread and
        // keeps sending requests until it is cancelled.
        unregisterReceiver();
        stopTimers();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Matches the unregister in onPause, so this receiver is only active while the screen is
        // in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction("uk.co.zenvovik.premierleague.SHOW_TAP_REQ_NOTIFICATION");
        filter.addAction("uk.co.zenvovik.premierleague.SHOW_TAP_NOTIFICATION");
        // Only senders holding the app's private permission reach this receiver.
        registerReceiver(mOnShowNotification, filter, "uk.co.zenvovik.premierleague.PRIVATE", null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(mOnShowNotification);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Joins the replayed move keys with a space after each, e.g. a set holding "My1" and "His1"
     * gives "My1 His1 " or "His1 My1 ", because HashSet order is not fixed.
     */
    private String getSetContent()
    {
        String out = "";
        for(String s : attempts)
            out = out + s + " ";
        return out;
    }

    /**
     * Drives the whole game from one reply. The status picks the branch: REJECTED, CANCELED and
     * EXPIRED end the screen; CREATED, ACCEPTED and SETUP advance the setup stages; PLAY and
     * FINISHED replay the moves. myStatus then tells whether this player must place fields, waits,
     * or is to move.
     */
    private void parseTapData(String tapData) throws JSONException
    {
        Log.i(LOG_TAG, "########################################################");
        Log.i(LOG_TAG, "inTapData: " + tapData);
        Log.i(LOG_TAG, "########################################################");

        JSONObject jsonObject = null;
        // Unreadable input ends quietly below; the JSONException this method declares comes only
        // from missing keys further down.
        try
        {
            jsonObject = new JSONObject(tapData);
        }
        catch (JSONException e)
        {
            return;
        }

        if(jsonObject != null)
        {
            String status = jsonObject.getString("gameStatus");

            // Each ending status opens a dialog whose OK leaves the screen, and returns so nothing
            // else in the reply is read.
            if(status.equals("REJECTED"))
            {
                displayErrorEndExit(getString(R.string.tap_game_request_rejected_title), getString(R.string.tap_game_request_rejected_notification_text));
                return;
            }

            if(status.equals("CANCELED"))
            {
                displayErrorEndExit(getString(R.string.tap_game_canceled_title), getString(R.string.tap_game_canceled_text));
                return;
            }
            if(status.equals("EXPIRED"))
            {
                displayErrorEndExit(getString(R.string.tap_game_expired_title), getString(R.string.tap_game_expired_text));
                return;
            }

            // Setup statuses: polling starts if it isn't running, which covers a new invitation
            // whose first reply is this one and a rematch after the previous game's end stopped
            // the timer.
            if(status.equals("CREATED") || status.equals("ACCEPTED") || status.equals("SETUP"))
            {
                if(mStatusTimer == null)
                {
                    startGameStatusTimer();
                }
                // Kept once set; again clears it so that the next game's id is taken.
                if(mGameID == null)
                    mGameID = jsonObject.getString("gameId");


                // A newly known game id may enable the play button if both stickers were already
                // chosen.
                if(mGameStage == GameStage.ChoseImagesStage)
                    showPlayButton(-1);

                // Each reply restarts the countdown with the expiry it carries, so the shown
                // seconds follow the reply rather than local time.
                startInGameTimer(jsonObject.getInt("gameExpire"));
                String myStatus = jsonObject.getString("myStatus");

                // SETUP_FIELDS moves from picking stickers to placing stars; setGameStage does
                // nothing from the guessing stage, so only ChoseImagesStage actually changes here.
                if(myStatus.equals("SETUP_FIELDS") && mGameStage != GameStage.SetStarsStage)
                    setGameStage();

                // WAITING_ON during setup means this player's fields are in: leave star placing
                // for the guessing stage and show that the opponent is to move.
                if(myStatus.equals("WAITING_ON"))
                {
                    if(mGameStage == GameStage.SetStarsStage)
                        setGameStage();

                    mFriendPlay = true;
                    mAppBarTitle.setText(R.string.tap_game_third_page_title_his);
                    mAppBarText.setText(R.string.tap_game_third_page_text_his);
                }

            }

            if(status.equals("PLAY"))
            {
                // An animation is running; returning before anything is read leaves these moves
                // out of attempts, so a later poll replays them.
                if(mInAnimation)
                    return;

                String myStatus = jsonObject.getString("myStatus");
                // Read before the moves are replayed, since hideTopSticker, hideBottomSticker and
                // the end-of-animation checks depend on these flags.
                firstStickerActive = jsonObject.getBoolean("firstStickerActive");
                secondStickerActive = jsonObject.getBoolean("secondStickerActive");

                if(myStatus.equals("WAITING_ON"))
                {
                    if(mGameStage == GameStage.SetStarsStage)
                        setGameStage();

                    mFriendPlay = true;
                    mAppBarTitle.setText(R.string.tap_game_third_page_title_his);
                    mAppBarText.setText(R.string.tap_game_third_page_text_his);
                }

                // It is this player's turn, so guess taps are accepted again.
                if(myStatus.equals("PLAY"))
                {
                    if(mGameStage == GameStage.SetStarsStage)
                        setGameStage();

                    mFriendPlay = false;
                    mAppBarTitle.setText(R.string.tap_game_third_page_title_my);
                    mAppBarText.setText(R.string.tap_game_third_page_text_my);
                }

                startInGameTimer(jsonObject.getInt("gameExpire"));

                // Sticker ids each player has won so far, two slots with 0 for none; e.g. hisWin
                // [0, 14] means one won sticker, id 14. The arrays go to every replayed move for
                // its animation.
                int hisWin [] = {0,0};
                JSONArray hisWinJSON = jsonObject.getJSONArray("hisWin");
                for(int i = 0; i< hisWinJSON.length(); i++)
                    hisWin[i] = hisWinJSON.getInt(i);

                int myWin [] = {0,0};
                JSONArray myWinJSON = jsonObject.getJSONArray("myWin");
                for(int i = 0; i< myWinJSON.length(); i++)
                    myWin[i] = myWinJSON.getInt(i);

                // Each attempt has a count, a field code and a pogodio flag passed on as the hit
                // flag; this player's new moves replay before the opponent's.
                JSONArray myAttempts = jsonObject.getJSONArray("myAttempts");

                for(int i =0; i<myAttempts.length(); i++)
                {
                    JSONObject myData = (JSONObject) myAttempts.get(i);
                    String key = "My" + myData.getInt("count");

                    if(!attempts.contains(key))
                    {
                        playMove(true, myData.getString("field"), myData.getBoolean("pogodio"), hisWin, myWin);
                        attempts.add(key);
                    }

                }

                JSONArray hisAttempts = jsonObject.getJSONArray("hisAttempts");

                for(int i =0; i<hisAttempts.length(); i++)
                {
                    JSONObject hisData = (JSONObject) hisAttempts.get(i);
                    String key = "His" + hisData.getInt("count");

                    if(!attempts.contains(key))
                    {
                        playMove(false, hisData.getString("field"), hisData.getBoolean("pogodio"), hisWin, myWin);
                        attempts.add(key);
                    }

                }

            }

            // The game ended. A myStatus of FINISHED gives a 10-second countdown without the again
            // option; any other value sends a general update broadcast, allows again and waits 45
            // seconds.
            if(status.equals("FINISHED"))
            {
                firstStickerActive = jsonObject.getBoolean("firstStickerActive");
                secondStickerActive = jsonObject.getBoolean("secondStickerActive");

                String myWinner = jsonObject.getString("myStatus");
                if(myWinner.equals("FINISHED"))
                {
                    startInGameTimer(10);
                    again = false;
                }
                else
                {
                    BroadcastHelper.sendBroadcastMessage(this, "uk.co.zenvovik.premierleague.GENERAL_UPDATE");

                    startInGameTimer(45);
                    again = true;
                }

                // From here on the same replay as PLAY, but with no animation check, so the final
                // moves are played even while an animation runs.
                int hisWin [] = {0,0};
                JSONArray hisWinJSON = jsonObject.getJSONArray("hisWin");
                for(int i = 0; i< hisWinJSON.length(); i++)
                    hisWin[i] = hisWinJSON.getInt(i);

                int myWin [] = {0,0};
                JSONArray myWinJSON = jsonObject.getJSONArray("myWin");
                for(int i = 0; i< myWinJSON.length(); i++)
                    myWin[i] = myWinJSON.getInt(i);

                JSONArray myAttempts = jsonObject.getJSONArray("myAttempts");

                for(int i =0; i<myAttempts.length(); i++)
                {
                    JSONObject myData = (JSONObject) myAttempts.get(i);
                    String key = "My" + myData.getInt("count");

                    if(!attempts.contains(key))
                    {
                        playMove(true, myData.getString("field"), myData.getBoolean("pogodio"), hisWin, myWin);
                        attempts.add(key);
                    }

                }

                JSONArray hisAttempts = jsonObject.getJSONArray("hisAttempts");

                for(int i =0; i<hisAttempts.length(); i++)
                {
                    JSONObject hisData = (JSONObject) hisAttempts.get(i);
                    String key = "His" + hisData.getInt("count");

                    if(!attempts.contains(key))
                    {
                        playMove(false, hisData.getString("field"), hisData.getBoolean("pogodio"), hisWin, myWin);
                        attempts.add(key);
                    }

                }

            }
        }
    }

    /**
     * Caches every view the game uses plus the shared fade animations, so the rest of the class
     * never looks views up again.
     */
    private void initializeControls()
    {
        mAppBarTitle   = (TextView) findViewById(R.id.tap_game_title);
        mAppBarText   = (TextView) findViewById(R.id.tap_game_text);
        mAppBarTime   = (TextView) findViewById(R.id.tap_game_counter);

        mMateImageView   = (ImageView) findViewById(R.id.tap_game_opponent_user_image);
        mMateSticker1View   = (ImageView) findViewById(R.id.tap_game_opponent_image_1);
        mMateSticker2View   = (ImageView) findViewById(R.id.tap_game_opponent_image_2);
        mChosenImage1View   = (ImageView) findViewById(R.id.tap_game_my_image_1);
        mChosenImage2View   = (ImageView) findViewById(R.id.tap_game_my_image_2);
        mMyStickersView     = (RecyclerView) findViewById(R.id.tap_game_my_stickers_list);
        mPlayButton         = findViewById(R.id.tap_game_play_button);
        mAgainButton        = findViewById(R.id.tap_game_again_button);
        mMyImagesLayout     = (PercentRelativeLayout) findViewById(R.id.tap_game_my_image_layout);
        mStage1BackLayout   = (PercentRelativeLayout) findViewById(R.id.stage1_back);
        mStage2and3BackLayout   = (RelativeLayout) findViewById(R.id.stage2_3_back);

        mUnusedMovesView        = (TextView) findViewById(R.id.tap_game_unused_moves);
        mUnusedMovesDivider     = findViewById(R.id.tap_game_unused_moves_divider);

        mFieldRedTopLeftView = (ImageView) findViewById(R.id.tap_game_field_red_T_L);
        mFieldRedTopRightView = (ImageView) findViewById(R.id.tap_game_field_red_T_R);
        mFieldRedBottomLeftView = (ImageView) findViewById(R.id.tap_game_field_red_B_L);
        mFieldMiddleView = (ImageView) findViewById(R.id.tap_game_field_middle);
        mFieldBlueTopRightView = (ImageView) findViewById(R.id.tap_game_field_blue_T_R);
        mFieldBlueBottomLeftView = (ImageView) findViewById(R.id.tap_game_field_blue_B_L);
        mFieldBlueBottomRightView = (ImageView) findViewById(R.id.tap_game_field_blue_B_R);

        mMyGuessRedTopLeftView = (ImageView) findViewById(R.id.tap_game_my_guess_red_T_L);
        mMyGuessRedTopRightView = (ImageView) findViewById(R.id.tap_game_my_guess_red_T_R);
        mMyGuessRedBottomLeftView = (ImageView) findViewById(R.id.tap_game_my_guess_red_B_L);
        mMyGuessMiddleView = (ImageView) findViewById(R.id.tap_game_my_guess_middle);
        mMyGuessBlueTopRightView = (ImageView) findViewById(R.id.tap_game_my_guess_blue_T_R);
        mMyGuessBlueBottomLeftView = (ImageView) findViewById(R.id.tap_game_my_guess_blue_B_L);
        mMyGuessBlueBottomRightView = (ImageView) findViewById(R.id.tap_game_my_guess_blue_B_R);

        mHisGuessRedTopLeftView = (ImageView) findViewById(R.id.tap_game_his_guess_red_T_L);
        mHisGuessRedTopRightView = (ImageView) findViewById(R.id.tap_game_his_guess_red_T_R);
        mHisGuessRedBottomLeftView = (ImageView) findViewById(R.id.tap_game_his_guess_red_B_L);
        mHisGuessMiddleView = (ImageView) findViewById(R.id.tap_game_his_guess_middle);
        mHisGuessBlueTopRightView = (ImageView) findViewById(R.id.tap_game_his_guess_blue_T_R);
        mHisGuessBlueBottomLeftView = (ImageView) findViewById(R.id.tap_game_his_guess_blue_B_L);
        mHisGuessBlueBottomRightView = (ImageView) findViewById(R.id.tap_game_his_guess_blue_B_R);
        // Board background; its picture changes as stickers fall and it is hidden at game end.
        mBackgroundView = (ImageView) findViewById(R.id.tap_game_background);
        mRedBackgroundView = (ImageView) findViewById(R.id.tap_game_background_red);
        mBlueBackgroundView = (ImageView) findViewById(R.id.tap_game_background_blue);

        // Each fade animation is a single object shared by the play button, the again button and
        // the end-of-game images.
        mAnimationFadeIn        = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mAnimationFadeOut       = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mAnimationView          = findViewById(R.id.tap_game_animation_layout);
        mAnimationEndBackgroundView  = findViewById(R.id.tap_end_game_animation_background);
        mAnimationEndImage1View = (ImageView) findViewById(R.id.animation_end_image_1);
        mAnimationEndImage2View = (ImageView) findViewById(R.id.animation_end_image_2);
        mAnimationIngameImage1View  = (ImageView) findViewById(R.id.animation_ingame_image_1);
        mAnimationIngameImage2View = (ImageView) findViewById(R.id.animation_ingame_image_2);
        mAnimationIngameImage1FView  = (ImageView) findViewById(R.id.animation_ingame_image_1_filled);
        mAnimationIngameImage2FView = (ImageView) findViewById(R.id.animation_ingame_image_2_filled);

        mTopLayout  = findViewById(R.id.top_layout);

    }

    /**
     * Only one countdown exists at a time: the previous one is cancelled before a new one replaces
     * it. duration is in seconds, and the display shows whole seconds by integer division, e.g.
     * 24999 ms left shows 24.
     */
    private void startInGameTimer(int duration)
    {
        if (mInGameTimer != null)
            mInGameTimer.cancel();

        mInGameTimer = new CountDownTimer(duration * 1000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                mAppBarTime.setText("" + millisUntilFinished/1000);

                // Leaves early only if a tick reports zero with no sticker active; onFinish below
                // repeats the same test.
                if (millisUntilFinished == 0 && !firstStickerActive && !secondStickerActive)
                    onBackPressed();

            }

            public void onFinish()
            {
                mAppBarTime.setText("0");
                // Both flags are false before guessing starts, since setGameStage sets them true
                // only then, so expiry during picking or placing leaves the screen; while guessing
                // it leaves only after both stickers are gone.
                if (!firstStickerActive && !secondStickerActive)
                    onBackPressed();
            }
        };
        mInGameTimer.start();
    }

    /**
     * Polls every five seconds, the first time after five; the task runs on the Timer's own thread
     * and only sends a broadcast with the current mGameID, which may still be null for a fresh
     * invitation. A second call without stopTimers would start a second timer, so parseTapData
     * checks mStatusTimer first.
     */
    private void startGameStatusTimer()
    {

        mStatusTimer = new Timer();
        mStatusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("Application.GAME_ID", mGameID);
                BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_TAP_GAME_GET_STATUS", bundle);

            }
        }, 5000, 5000);
    }

    /**
     * Wires every tap handler; each one checks mGameStage itself, so the same views keep their
     * listeners across all stages.
     */
    private void initListeners()
    {


        mChosenImage1View.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping a chosen image empties that slot during sticker picking, which hides the
                // play button until two stickers are chosen again.
                if(mGameStage == GameStage.ChoseImagesStage)
                {
                    if(mChosenSticker1 != null)
                    {
                        mChosenSticker1 = null;
                        mChosenImage1View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                        showPlayButton(-1);
                    }
                }
            }
        });

        mChosenImage2View.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage == GameStage.ChoseImagesStage)
                {
                    if(mChosenSticker2 != null)
                    {
                        mChosenSticker2 = null;
                        mChosenImage2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                        showPlayButton(-1);
                    }
                }
            }
        });

        // Red corner: a tap toggles between 0 and 1. Adding needs fewer than two red points,
        // counting a valid middle; removing is always allowed.
        mFieldRedTopLeftView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldRedTopLeft == 0)
                {
                    if(!redCanBeSelected())
                        return;

                    mFieldRedTopLeftView.setImageResource(R.drawable.red_star);
                }
                else
                {
                    mFieldRedTopLeftView.setImageDrawable(null);
                }

                // 1 - x flips 0 to 1 and 1 to 0.
                mFieldRedTopLeft = 1 - mFieldRedTopLeft;
                // The count is shown first, then the middle is checked again, because a new corner
                // can push it over its limit or back under it.
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();
            }
        });

        mFieldRedTopRightView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldRedTopRight == 0)
                {
                    if(!redCanBeSelected())
                        return;

                    mFieldRedTopRightView.setImageResource(R.drawable.red_star);
                }
                else
                {
                    mFieldRedTopRightView.setImageDrawable(null);
                }

                mFieldRedTopRight = 1 - mFieldRedTopRight;
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();
            }
        });

        mFieldRedBottomLeftView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldRedBottomLeft == 0)
                {
                    if(!redCanBeSelected())
                        return;

                    mFieldRedBottomLeftView.setImageResource(R.drawable.red_star);
                }
                else
                {
                    mFieldRedBottomLeftView.setImageDrawable(null);
                }

                mFieldRedBottomLeft = 1 - mFieldRedBottomLeft;
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();
            }
        });

        // Middle field: each tap advances 0 to red 1, blue 2, both 3, big star 4 and back to 0.
        // Each state is shown grey and marked inactive when it would go over the limit, and then
        // it counts for nothing.
        mFieldMiddleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                switch (mFieldMiddle)
                {
                    case 0:
                        // Checked while mFieldMiddle is still 0, so only the red corners count:
                        // e.g. two red corners make the red middle grey.
                        if(redCanBeSelected())
                        {
                            mFieldMiddleView.setImageResource(R.drawable.red_star);
                            mFieldMiddleInactive = false;
                        }
                        else
                        {
                            mFieldMiddleView.setImageResource(R.drawable.red_star_grey);
                            mFieldMiddleInactive = true;
                        }
                        mFieldMiddle = 1;
                        setUnusedMovesText();
                        updateBackgrounds();
                        break;
                    case 1:

                        // mFieldMiddle is 1 here, so getBluePoints counts only the blue corners.
                        if(blueCanBeSelected())
                        {
                            mFieldMiddleView.setImageResource(R.drawable.blue_star);
                            mFieldMiddleInactive = false;
                        }
                        else
                        {
                            mFieldMiddleView.setImageResource(R.drawable.blue_star_grey);
                            mFieldMiddleInactive = true;
                        }
                        mFieldMiddle = 2;
                        setUnusedMovesText();
                        updateBackgrounds();
                        break;

                    case 2:
                        // Both colours fit when red corners are under two and blue corners are at
                        // most one; both branches reach the same blue test, counting the blue
                        // middle only when it was active. E.g. one blue corner with an active blue
                        // middle gives blue points 2, which passes.
                        if( redCanBeSelected() &&
                            (mFieldMiddleInactive && (blueCanBeSelected()) ||
                             !mFieldMiddleInactive && getBluePoints() <= 2))
                        {
                            mFieldMiddleView.setImageResource(R.drawable.both_stars);
                            mFieldMiddleInactive = false;
                        }
                        else
                        {
                            mFieldMiddleView.setImageResource(R.drawable.both_stars_grey);
                            mFieldMiddleInactive = true;
                        }
                        mFieldMiddle = 3;
                        setUnusedMovesText();
                        updateBackgrounds();
                        break;

                    case 3:
                        // The big star needs fewer than two corner stars of either colour in
                        // total.
                        if(canBigStartBeSelected())
                        {
                            mFieldMiddleView.setImageResource(R.drawable.big_star);
                            mFieldMiddleInactive = false;
                        }
                        else
                        {
                            mFieldMiddleView.setImageResource(R.drawable.big_star_grey);
                            mFieldMiddleInactive = true;
                        }
                        mFieldMiddle = 4;
                        setUnusedMovesText();
                        updateBackgrounds();
                        break;

                    // Clearing resets to 0; mFieldMiddleInactive keeps its last value until the
                    // next state sets it, and the point counts ignore it while the middle is 0.
                    case 4:
                        mFieldMiddleView.setImageDrawable(null);
                        mFieldMiddle = 0;
                        setUnusedMovesText();
                        updateBackgrounds();
                        break;

                    default:
                        break;
                }
            }
        });

        mFieldBlueTopRightView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldBlueTopRight == 0)
                {
                    if(!blueCanBeSelected())
                        return;

                    mFieldBlueTopRightView.setImageResource(R.drawable.blue_star);
                }
                else
                {
                    mFieldBlueTopRightView.setImageDrawable(null);
                }

                mFieldBlueTopRight = 1 - mFieldBlueTopRight;
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();
            }
        });


        mFieldBlueBottomLeftView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldBlueBottomLeft == 0)
                {
                    if(!blueCanBeSelected())
                        return;

                    mFieldBlueBottomLeftView.setImageResource(R.drawable.blue_star);
                }
                else
                {
                    mFieldBlueBottomLeftView.setImageDrawable(null);
                }

                mFieldBlueBottomLeft = 1 - mFieldBlueBottomLeft;
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();

            }
        });

        mFieldBlueBottomRightView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                if(mGameStage != GameStage.SetStarsStage)
                    return;

                if(mFieldBlueBottomRight == 0)
                {
                    if(!blueCanBeSelected())
                        return;

                    mFieldBlueBottomRightView.setImageResource(R.drawable.blue_star);
                }
                else
                {
                    mFieldBlueBottomRightView.setImageDrawable(null);
                }

                mFieldBlueBottomRight = 1 - mFieldBlueBottomRight;
                setUnusedMovesText();
                updateMiddleField();
                updateBackgrounds();
            }
        });


        // The six corner guesses share handlePressMoveField; the index is the slot in mMyGuesses,
        // skipping 3, which the middle uses.
        mMyGuessRedTopLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePressMoveField(0, mMyGuessRedTopLeftView, "A1", R.drawable.my_guess_common_opt2);
            }
        });

        mMyGuessRedTopRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePressMoveField(1, mMyGuessRedTopRightView, "A2", R.drawable.my_guess_common_opt2);
            }
        });
        mMyGuessRedBottomLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                handlePressMoveField(2, mMyGuessRedBottomLeftView, "A3", R.drawable.my_guess_common_opt2);
            }
        });

        // localTimer and fieldValue belong to this listener object, so they carry over from one
        // tap to the next.
        mMyGuessMiddleView.setOnClickListener(new View.OnClickListener()
        {
            CountDownTimer localTimer = null;
            int fieldValue;

            @Override
            public void onClick(View v)
            {
                if(mGameStage != GameStage.SetFlagsState)
                    return;

                if(mFriendPlay)
                    return;

                Log.i(LOG_TAG, "pre mMyGuesses[3] " + mMyGuesses[3] );

                // Once the top sticker is gone only the blue middle B1 can be guessed, so a single
                // tap sends it at once; bit 2 records it.
                if(!firstStickerActive)
                {
                    if((mMyGuesses[3] & 2) == 0)
                    {
                        mMyGuesses[3] = (mMyGuesses[3] | 0x2);
                        Log.i(LOG_TAG, "posle mMyGuesses[3] " + mMyGuesses[3] );
                        mMyGuessMiddleView.setImageResource(R.drawable.my_guess_central_b);
                        lastMove = "B1";
                        play(null);
                    }
                    else
                        displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));

                    return;
                }
                else if(!secondStickerActive)
                {
                    // Once the bottom sticker is gone only the red middle A4 remains; bit 1
                    // records it.
                    if((mMyGuesses[3] & 1) == 0)
                    {
                        mMyGuesses[3] = (mMyGuesses[3] | 0x1);
                        Log.i(LOG_TAG, "posle mMyGuesses[3] " + mMyGuesses[3] );
                        mMyGuessMiddleView.setImageResource(R.drawable.my_guess_central_a);
                        lastMove = "A4";
                        play(null);
                    }
                    else
                        displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));

                    return;
                }

                // Both stickers active: repeated taps cycle A4 -> B1 -> AB, the choice is sent after a short pause
                if(localTimer == null)
                    fieldValue = 0;
                else
                {
                    // A tap within 1.5 s of the last one cancels the pending send and keeps
                    // fieldValue, so the cycle moves on instead of restarting at A4.
                    localTimer.cancel();
                    localTimer = null;
                }

                // The choice is sent 1.5 s after the last tap. onFinish runs after the fieldValue
                // update below, so it sees the value chosen by this tap; e.g. three quick taps
                // give 1, 2, 3 and send AB.
                localTimer = new CountDownTimer(1500, 100)
                {
                    @Override
                    public void onTick(long l)
                    {

                    }
                    @Override
                    public void onFinish()
                    {
                        // A choice already guessed shows the error dialog instead of sending
                        // anything.
                        if(fieldValue == 1)
                        {
                            if((mMyGuesses[3] & 1) == 0)
                            {
                                mMyGuesses[3] = (mMyGuesses[3] | 0x1);
                                Log.i(LOG_TAG, "posle mMyGuesses[3] " + mMyGuesses[3] );
                                mMyGuessMiddleView.setImageResource(R.drawable.my_guess_central_a);
                                lastMove = "A4";
                                play(null);
                            }
                            else
                                displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));
                        }
                        if(fieldValue == 2)
                        {
                            if((mMyGuesses[3] & 2) == 0)
                            {
                                mMyGuesses[3] = (mMyGuesses[3] | 0x2);
                                Log.i(LOG_TAG, "posle mMyGuesses[3] " + mMyGuesses[3] );
                                mMyGuessMiddleView.setImageResource(R.drawable.my_guess_central_b);
                                lastMove = "B1";
                                play(null);
                            }
                            else
                                displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));
                        }
                        if(fieldValue == 3)
                        {
                            if((mMyGuesses[3] & 4) == 0)
                            {
                                mMyGuesses[3] = (mMyGuesses[3] | 0x4);
                                Log.i(LOG_TAG, "posle mMyGuesses[3] " + mMyGuesses[3] );
                                mMyGuessMiddleView.setImageResource(R.drawable.my_guess_central_a);
                                lastMove = "AB";
                                play(null);
                            }
                            else
                                displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));
                        }

                        // Hides the colour hint shown while choosing and drops the timer, so the
                        // next tap starts at A4 again.
                        mBlueBackgroundView.setVisibility(View.GONE);
                        mRedBackgroundView.setVisibility(View.GONE);
                        localTimer.cancel();
                        localTimer = null;
                    }
                };
                localTimer.start();

                // fieldValue cycles 0 or 3 to 1 (A4, red hint), 1 to 2 (B1, blue hint) and 2 to 3
                // (AB, both hints).
                if(fieldValue == 3 || fieldValue == 0)
                {
                    fieldValue = 1;
                    mRedBackgroundView.setVisibility(View.VISIBLE);
                    mBlueBackgroundView.setVisibility(View.GONE);
                }
                else if(fieldValue == 1)
                {
                    fieldValue = 2;
                    mBlueBackgroundView.setVisibility(View.VISIBLE);
                    mRedBackgroundView.setVisibility(View.GONE);
                }
                else if(fieldValue == 2)
                {
                    fieldValue = 3;
                    mRedBackgroundView.setVisibility(View.VISIBLE);
                    mBlueBackgroundView.setVisibility(View.VISIBLE);
                }


            }
        });


        mMyGuessBlueTopRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePressMoveField(4, mMyGuessBlueTopRightView, "B2", R.drawable.my_guess_common_opt2);
            }
        });

        mMyGuessBlueBottomLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePressMoveField(5, mMyGuessBlueBottomLeftView, "B3", R.drawable.my_guess_common_opt2);
            }
        });
        mMyGuessBlueBottomRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePressMoveField(6, mMyGuessBlueBottomRightView, "B4", R.drawable.my_guess_common_opt2);
            }
        });

    }

    /**
     * Sends a guess on one corner field when it is this player's turn in the guessing stage. index
     * is the slot in mMyGuesses, move the field code play sends, resource the mark drawn; a field
     * guessed before shows the error dialog and sends nothing.
     */
    private void handlePressMoveField(int index, ImageView imageView, String move, int resource)
    {
        if(mGameStage != GameStage.SetFlagsState)
            return;

        if(mFriendPlay)
            return;

        if(mMyGuesses[index] == 0)
        {
            imageView.setImageResource(resource);
            imageView.invalidate();
            mMyGuesses[index] = 1;
            lastMove = move;
            // The guess is marked locally before any reply; its result arrives with a later poll
            // and is replayed by playMove.
            play(null);
        }
        else
        {
            displayError(getResources().getString(R.string.tap_game_third_page_title_my_e1), getResources().getString(R.string.tap_game_third_page_text_my_e1));
        }


    }

    /**
     * Shows at most one dialog at a time. mDialogDisplayed is cleared by the OK button or when the
     * dialog is cancelled.
     */
    private void displayError(String title, String message)
    {
        if(mDialogDisplayed)
            return;

        mDialogDisplayed = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mDialogDisplayed = false;
            }
        });

        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mDialogDisplayed = false;
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Same one-dialog rule as displayError; used for the end-of-game notice.
     */
    private void displayMessage(String title, String message)
    {
        if(mDialogDisplayed)
            return;

        mDialogDisplayed = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mDialogDisplayed = false;
            }
        });

        builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mDialogDisplayed = false;
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Shows a dialog whose OK leaves the screen; back or an outside tap doesn't close it. The
     * dialog is cancelled first, and leaving is posted 200 ms later. Nothing shows while another
     * dialog is open.
     */
    private void displayErrorEndExit(String title, String message)
    {
        if(mDialogDisplayed)
            return;

        mDialogDisplayed = true;
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);

        // Holds the activity for the delayed runnable, where this would mean the runnable.
        TapGameActivity finalThis = this;

        alertDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The Handler is made on the main thread, so the delayed leave runs there; the
                // dialog is cancelled right after posting, and mDialogDisplayed stays true until
                // the runnable clears it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDialogDisplayed = false;
                        finalThis.onBackPressed();
                    }
                }, 200);

                dialog.cancel();
            }
        });

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();

    }

    /**
     * Prepares a fresh sticker-picking round. It throws when the user has fewer than two duplicate
     * stickers, so callers show the no-stickers dialog; otherwise it resets the star fields,
     * chosen stickers, stage, dialog flag and again, shows the friend's picture if its file
     * exists, and reloads the sticker list.
     */
    private void startGame() throws Exception
    {
        List<Sticker> duplicatedStickers = dbManager.getUserDuplicateStickers();
        if(duplicatedStickers.size() < 2)
            throw new Exception();

        mFieldRedTopLeft = 0;
        mFieldRedTopRight = 0;
        mFieldRedBottomLeft = 0;
        mFieldMiddle = 0;
        mFieldBlueTopRight = 0;
        mFieldBlueBottomLeft = 0;
        mFieldBlueBottomRight = 0;
        mDialogDisplayed = false;
        mChosenSticker1   = null;
        mChosenSticker2 = null;
        mGameStage = GameStage.ChoseImagesStage;
        mFieldMiddleInactive = false;
        again = false;

        // The friend's picture is decoded downsampled for a 300 by 188 target; without a picture
        // the view keeps its layout default.
        if(!mFriend.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(mFriend.getImagePath(), false))
        {
            mMateImageView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            mMateImageView.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(mFriend.getImagePath(), false), 300, 188));
        }

        try
        {
            // Refilled in place because the adapter holds this same list object.
            mMyStickersList.clear();
            mMyStickersList.addAll(dbManager.getUserDuplicateStickers());
        }
        catch (Exception e)
        {
            return;
        }

        // addStickerImagePaths runs on the refilled list before the adapter is told to refresh.
        addStickerImagePaths(mMyStickersList);
        // runOnUiThread runs the refresh at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(mMyStickersView != null && mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Every action listed here needs a branch in customBroadcastActionReceived; an action listed
     * without one is received and ignored.
     */
    private List<String> getBroadcastActions()
    {
        List<String> actions = new ArrayList<String>();

        //actions handled in customBroadcastActionReceived
        actions.add("ImageService.IMAGE_DOWNLOADED");
        actions.add("UpdateService.RESPONSE_TAP_GAME_INVITE");
        actions.add("AnyRequest.REQUEST_ERROR");

        return actions;
    }

    /**
     * Puts the tapped sticker into the first empty slot during sticker picking. A sticker with the
     * same id as the other slot is refused, e.g. slot 2 holding id 12 makes a tap on id 12 do
     * nothing; with both slots full, taps are ignored until a chosen image is tapped to clear it.
     */
    @Override
    public void onItemClick(View view, int position)
    {

        if(mGameStage != GameStage.ChoseImagesStage)
            return;

        // Guards against a position from a list that changed after the tap.
        if(position >= mMyStickersList.size())
            return;

        Sticker sticker = mMyStickersList.get(position);

        if(mChosenSticker1 == null)
        {
            //Check if the sticker is not equal to the second chosen sticker
            if(mChosenSticker2 != null && sticker.getStickerId() == mChosenSticker2.getStickerId())
                return;

            mChosenSticker1 = sticker;
            // The chosen image is decoded at 360 by 540; a sticker without a local picture shows
            // the empty placeholder.
            if(!mChosenSticker1.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(mChosenSticker1.getPicturePath(), true))
                mChosenImage1View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(mChosenSticker1.getPicturePath(), true), 360, 540));
            else
                mChosenImage1View.setImageResource(R.drawable.new_pack_sticker_image_empty);

            showPlayButton(-1);

        }
        else if(mChosenSticker2 == null)
        {
            //Check if the sticker is not equal to the first chosen sticker
            if(mChosenSticker1 != null && sticker.getStickerId() == mChosenSticker1.getStickerId())
                return;

            mChosenSticker2 = sticker;
            if(!mChosenSticker2.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(mChosenSticker2.getPicturePath(), true))
                mChosenImage2View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(mChosenSticker2.getPicturePath(), true), 360, 540));
            else
                mChosenImage2View.setImageResource(R.drawable.new_pack_sticker_image_empty);

            showPlayButton(-1);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        return;
    }

    /**
     * Views and animations used by the hit, miss and end-of-game sequences.
     */
    private Animation mAnimationFadeOut;
    private View mAnimationEndBackgroundView;
    private ImageView mAnimationEndImage1View;
    private ImageView mAnimationEndImage2View;
    private ImageView mAnimationIngameImage1View;
    private ImageView mAnimationIngameImage1FView;
    private ImageView mAnimationIngameImage2FView;
    private ImageView mAnimationIngameImage2View;
    private View mAnimationView;
    /**
     * Whether the again button and the end message appear once the last sticker falls; set by a
     * FINISHED reply and cleared by startGame and again.
     */
    private boolean again;
    /**
     * Red and blue highlights: a full colour while placing stars, and the choice hint for the
     * middle guess.
     */
    private ImageView mRedBackgroundView;
    private ImageView mBlueBackgroundView;

    /**
     * Fades a button in or out over 300 ms. Showing acts only on a GONE view and hiding only on
     * one that is not GONE, so a shown button is not faded in twice; hiding sets GONE when the
     * fade ends.
     */
    private void playButtonAnimation(final View view, boolean on)
    {
        if(on)
        {
            if(view.getVisibility() == View.GONE)
            {
                Log.i(LOG_TAG, "play on animaciju");
                view.setVisibility(View.VISIBLE);
                mAnimationFadeIn.setDuration(300);
                view.startAnimation(mAnimationFadeIn);
            }
        }
        else
        {
            if(view.getVisibility() != View.GONE)
            {
                Log.i(LOG_TAG, "play off animaciju");

                view.startAnimation(mAnimationFadeOut);
                mAnimationFadeOut.setDuration(300);
                mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

        }
    }

    /**
     * -1 means no move count. In ChoseImagesStage the button follows the chosen stickers, but only
     * once the game id is known; in SetStarsStage it shows only at exactly 0 moves left, and any
     * other count hides it. In the guessing stage nothing changes.
     */
    public void showPlayButton(int unusedMoves)
    {
        if(mGameStage == GameStage.ChoseImagesStage)
        {
            if(mGameID != null)
            {
                if(mChosenSticker1 != null && mChosenSticker2 != null)
                    playButtonAnimation(mPlayButton, true);
                else
                    playButtonAnimation(mPlayButton, false);
            }
            return;
        }

        if(mGameStage == GameStage.SetStarsStage && unusedMoves != -1)
        {
            if(unusedMoves == 0)
                playButtonAnimation(mPlayButton, true);
            else
                playButtonAnimation(mPlayButton, false);

            return;
        }

    }

    public void showAgainButton(boolean show)
    {
        playButtonAnimation(mAgainButton, show);

    }

    /**
     * The adapter sees no stickers as selected; this screen keeps its own two-slot choice in
     * onItemClick.
     */
    @Override
    public List<Sticker> getSelectedStickerData()
    {
        return new ArrayList<Sticker>();
    }

    @Override
    public List<Invitation> getSelectedInvitationData()
    {
        // No invitations are used on this screen.
        return null;
    }

    /**
     * Once the window has focus the layout has measured heights, so the picked-images area gets a
     * fixed width-to-height ratio: e.g. a height of 500 px gives (int)(0.6736 × 500) = 336 px. It
     * runs again on every focus change.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        int height = mMyImagesLayout.getHeight();
        mMyImagesLayout.getLayoutParams().width = (int) (0.6736 * height);
        mMyImagesLayout.requestLayout();

    }

    @Override
    public SelectedDataPostAction addSelectedData(int position)
    {
        // Every position is blocked from the adapter's own selection.
        return SelectedDataPostAction.ACTION_BLOCKED;
    }

    /**
     * With an active big star one more corner star is allowed, so moves left are 1 minus the
     * corner stars; otherwise four points are to be placed, e.g. two red corners plus an active
     * blue middle and one blue corner give 4 − 2 − 2 = 0, which shows the play button.
     */
    private void setUnusedMovesText()
    {
        int unusedMoves = 0;

        if(!mFieldMiddleInactive && mFieldMiddle == 4)
            unusedMoves = 1 - getNotMiddlePoints();
        else
            unusedMoves = 4 - getRedPoints() - getBluePoints();

        mUnusedMovesView.setText("" + unusedMoves);
        showPlayButton(unusedMoves);
    }

    private void updateMiddleField()
    {
        // Re-checks the current middle state after a corner changed. For one colour both branches
        // come to the same test, that colour's corners at most one, since an active middle adds
        // its own point; e.g. a red middle turns grey when a second red corner is added, and red
        // again when it is removed.
        switch (mFieldMiddle)
        {
            case 1:
                if((mFieldMiddleInactive && (getRedPoints() <= 1) ||
                    !mFieldMiddleInactive && (getRedPoints() <= 2)))
                {
                    mFieldMiddleView.setImageResource(R.drawable.red_star);
                    mFieldMiddleInactive = false;
                }
                else
                {
                    mFieldMiddleView.setImageResource(R.drawable.red_star_grey);
                    mFieldMiddleInactive = true;
                }
                break;

            case 2:
                if((mFieldMiddleInactive && (getBluePoints() <= 1) ||
                    !mFieldMiddleInactive && (getBluePoints() <= 2)))
                {
                    mFieldMiddleView.setImageResource(R.drawable.blue_star);
                    mFieldMiddleInactive = false;
                }
                else
                {
                    mFieldMiddleView.setImageResource(R.drawable.blue_star_grey);
                    mFieldMiddleInactive = true;
                }
                break;

            // Both colours: each side's corners must be at most one, tested the same way.
            case 3:
                if( mFieldMiddleInactive && (getBluePoints() <= 1) && (getRedPoints() <= 1) ||
                    !mFieldMiddleInactive && (getBluePoints() <= 2) && (getRedPoints() <= 2))
                {
                    mFieldMiddleView.setImageResource(R.drawable.both_stars);
                    mFieldMiddleInactive = false;
                }
                else
                {
                    mFieldMiddleView.setImageResource(R.drawable.both_stars_grey);
                    mFieldMiddleInactive = true;
                }
                break;

            // Big star: stays valid while fewer than two corner stars are placed.
            case 4:
                if(canBigStartBeSelected())
                {
                    mFieldMiddleView.setImageResource(R.drawable.big_star);
                    mFieldMiddleInactive = false;
                }
                else
                {
                    mFieldMiddleView.setImageResource(R.drawable.big_star_grey);
                    mFieldMiddleInactive = true;
                }
                break;

            default:
                break;

        }
        // A middle that turned valid or grey changes the moves left.
        setUnusedMovesText();
    }

    /**
     * Allows at most one corner star in total alongside the big star.
     */
    private boolean canBigStartBeSelected()
    {
        return (getNotMiddlePoints() < 2);
    }

    /**
     * Each corner is 0 or 1, so the sum runs from 0 to 6.
     */
    private int getNotMiddlePoints()
    {
        return mFieldRedTopLeft + mFieldRedTopRight + mFieldRedBottomLeft +
                mFieldBlueTopRight + mFieldBlueBottomLeft + mFieldBlueBottomRight;
    }

    /**
     * Highlights a colour when it holds exactly two points, its full share; e.g. an active big
     * star with one corner makes both highlights show.
     */
    private void updateBackgrounds()
    {
        if(getRedPoints() == 2)
            mRedBackgroundView.setVisibility(View.VISIBLE);
        else
            mRedBackgroundView.setVisibility(View.GONE);

        if(getBluePoints() == 2)
            mBlueBackgroundView.setVisibility(View.VISIBLE);
        else
            mBlueBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Points on the red side: the three red corners, plus 1 for an active red or both middle. An
     * active big star counts 1 alone and 2 with any corner, e.g. big star plus a blue corner gives
     * 2 here. A grey middle adds nothing.
     */
    private int getRedPoints()
    {
        if(!mFieldMiddleInactive)
        {
            if(mFieldMiddle == 4)
            {
                if(getNotMiddlePoints() == 0)
                    return 1;

                return 2;
            }

            if(mFieldMiddle == 1 || mFieldMiddle == 3)
                return 1 + mFieldRedTopLeft + mFieldRedTopRight + mFieldRedBottomLeft;
        }

        return mFieldRedTopLeft + mFieldRedTopRight + mFieldRedBottomLeft;
    }

    /**
     * A new red star fits while red points are under two.
     */
    private boolean redCanBeSelected()
    {
        return (getRedPoints() < 2);
    }

    /**
     * Mirror of getRedPoints for blue: corners, plus 1 for an active blue or both middle, and the
     * same big-star rule.
     */
    private int getBluePoints()
    {
        if(!mFieldMiddleInactive)
        {
            if(mFieldMiddle == 4)
            {
                if(getNotMiddlePoints() == 0)
                    return 1;

                return 2;
            }

            if(mFieldMiddle == 2 || mFieldMiddle == 3)
                return 1 + mFieldBlueTopRight + mFieldBlueBottomLeft + mFieldBlueBottomRight;
        }
        return mFieldBlueTopRight + mFieldBlueBottomLeft + mFieldBlueBottomRight;
    }

    private boolean blueCanBeSelected()
    {
        return (getBluePoints() < 2);
    }

    /**
     * Moves one stage forward and sets up its views; from SetFlagsState it does nothing. Star
     * values are not reset here, startGame does that.
     */
    private void setGameStage()
    {
        if(mGameStage == GameStage.ChoseImagesStage)
        {
            mGameStage = GameStage.SetStarsStage;

            mStage1BackLayout.setVisibility(View.GONE);
            mStage2and3BackLayout.setVisibility(View.VISIBLE);
            mUnusedMovesView.setVisibility(View.VISIBLE);
            mUnusedMovesDivider.setVisibility(View.VISIBLE);
            mBackgroundView.setVisibility(View.VISIBLE);
            mBackgroundView.setImageResource(R.drawable.tap_game_background);
            // The play button comes back through setUnusedMovesText once zero moves are left.
            mPlayButton.setVisibility(View.GONE);
            setUnusedMovesText();

            mFieldRedTopLeftView.setVisibility(View.VISIBLE);
            mFieldRedTopRightView.setVisibility(View.VISIBLE);
            mFieldRedBottomLeftView.setVisibility(View.VISIBLE);
            mFieldMiddleView.setVisibility(View.VISIBLE);
            mFieldBlueTopRightView.setVisibility(View.VISIBLE);
            mFieldBlueBottomLeftView.setVisibility(View.VISIBLE);
            mFieldBlueBottomRightView.setVisibility(View.VISIBLE);

            mFieldRedTopLeftView.setImageDrawable(null);
            mFieldRedTopRightView.setImageDrawable(null);
            mFieldRedBottomLeftView.setImageDrawable(null);
            mFieldMiddleView.setImageDrawable(null);
            mFieldBlueTopRightView.setImageDrawable(null);
            mFieldBlueBottomLeftView.setImageDrawable(null);
            mFieldBlueBottomRightView.setImageDrawable(null);

            // Guess views stay unclickable while stars are placed; the next stage enables them.
            mMyGuessRedTopLeftView.setClickable(false);
            mMyGuessRedTopRightView.setClickable(false);
            mMyGuessRedBottomLeftView.setClickable(false);
            mMyGuessMiddleView.setClickable(false);
            mMyGuessBlueTopRightView.setClickable(false);
            mMyGuessBlueBottomLeftView.setClickable(false);
            mMyGuessBlueBottomRightView.setClickable(false);

            mHisGuessRedTopLeftView.setClickable(false);
            mHisGuessRedTopRightView.setClickable(false);
            mHisGuessRedBottomLeftView.setClickable(false);
            mHisGuessMiddleView.setClickable(false);
            mHisGuessBlueTopRightView.setClickable(false);
            mHisGuessBlueBottomLeftView.setClickable(false);
            mHisGuessBlueBottomRightView.setClickable(false);

            mAppBarTitle.setText(R.string.tap_game_second_page_title);
            mAppBarText.setText(R.string.tap_game_second_page_text);

        }
        else if(mGameStage == GameStage.SetStarsStage)
        {
            // Entering the guessing stage: the star views keep the grey stars drawn by
            // getSelectedFields, guess marks are cleared, and both stickers count as active until
            // a reply says otherwise.
            mGameStage = GameStage.SetFlagsState;

            mUnusedMovesView.setVisibility(View.GONE);
            mUnusedMovesDivider.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);


            mRedBackgroundView.setVisibility(View.GONE);
            mBlueBackgroundView.setVisibility(View.GONE);

            mMyGuessRedTopLeftView.setVisibility(View.VISIBLE);
            mMyGuessRedTopRightView.setVisibility(View.VISIBLE);
            mMyGuessRedBottomLeftView.setVisibility(View.VISIBLE);
            mMyGuessMiddleView.setVisibility(View.VISIBLE);
            mMyGuessBlueTopRightView.setVisibility(View.VISIBLE);
            mMyGuessBlueBottomLeftView.setVisibility(View.VISIBLE);
            mMyGuessBlueBottomRightView.setVisibility(View.VISIBLE);

            mMyGuessRedTopLeftView.setClickable(true);
            mMyGuessRedTopRightView.setClickable(true);
            mMyGuessRedBottomLeftView.setClickable(true);
            mMyGuessMiddleView.setClickable(true);
            mMyGuessBlueTopRightView.setClickable(true);
            mMyGuessBlueBottomLeftView.setClickable(true);
            mMyGuessBlueBottomRightView.setClickable(true);

            mMyGuessRedTopLeftView.setImageDrawable(null);
            mMyGuessRedTopRightView.setImageDrawable(null);
            mMyGuessRedBottomLeftView.setImageDrawable(null);
            mMyGuessMiddleView.setImageDrawable(null);
            mMyGuessBlueTopRightView.setImageDrawable(null);
            mMyGuessBlueBottomLeftView.setImageDrawable(null);
            mMyGuessBlueBottomRightView.setImageDrawable(null);

            mHisGuessRedTopLeftView.setVisibility(View.VISIBLE);
            mHisGuessRedTopRightView.setVisibility(View.VISIBLE);
            mHisGuessRedBottomLeftView.setVisibility(View.VISIBLE);
            mHisGuessMiddleView.setVisibility(View.VISIBLE);
            mHisGuessBlueTopRightView.setVisibility(View.VISIBLE);
            mHisGuessBlueBottomLeftView.setVisibility(View.VISIBLE);
            mHisGuessBlueBottomRightView.setVisibility(View.VISIBLE);

            mHisGuessRedTopLeftView.setImageDrawable(null);
            mHisGuessRedTopRightView.setImageDrawable(null);
            mHisGuessRedBottomLeftView.setImageDrawable(null);
            mHisGuessMiddleView.setImageDrawable(null);
            mHisGuessBlueTopRightView.setImageDrawable(null);
            mHisGuessBlueBottomLeftView.setImageDrawable(null);
            mHisGuessBlueBottomRightView.setImageDrawable(null);

            for(int i =0; i<mMyGuesses.length; i++)
            {
                mMyGuesses[i] = 0;
            }

            lastMove = null;
            firstStickerActive = true;
            secondStickerActive = true;

        }
    }

    /**
     * Submits whatever the current stage needs: the two sticker ids, the four star fields, or the
     * last guess. The guess handlers call it with null, and the View argument is not read.
     */
    public void play(View view)
    {
        if(mGameStage == GameStage.ChoseImagesStage)
        {
            HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("Application.GAME_ID", mGameID);
            // A missing sticker is sent as an empty string.
            bundle.put("UpdateService.TAP_GAME_SID1", mChosenSticker1 != null ? ""+mChosenSticker1.getStickerId() : "");
            bundle.put("UpdateService.TAP_GAME_SID2", mChosenSticker2 != null ? ""+mChosenSticker2.getStickerId() : "");
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_TAP_GAME_SEND_STICKERS", bundle);

            return;
        }

        if(mGameStage == GameStage.SetStarsStage)
        {
            // getSelectedFields also redraws the placed stars grey on screen.
            String [] fieldMoves = getSelectedFields();

            HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("Application.GAME_ID", mGameID);
            bundle.put("Application.A1_FIELD", fieldMoves[0]);
            bundle.put("Application.A2_FIELD", fieldMoves[1]);
            bundle.put("Application.B1_FIELD", fieldMoves[2]);
            bundle.put("Application.B2_FIELD", fieldMoves[3]);
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_TAP_GAME_SEND_FIELDS", bundle);
        }

        // The star branch above does not return but leaves the stage unchanged, so this block runs
        // only in the guessing stage.
        if(mGameStage == GameStage.SetFlagsState)
        {
            HashMap<String, String> bundle = new HashMap<String, String>();
            bundle.put("Application.GAME_ID", mGameID);
            bundle.put("UpdateService.TAP_GAME_MOVE", lastMove);
            BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_TAP_GAME_SEND_MOVE", bundle);

        }

    }

    /**
     * Starts a rematch with the same friend: clears the game id and the replayed moves, runs
     * startGame and sends a new invitation, then hides the end-of-game views. Polling restarts
     * with the next setup reply, since the game's end left mStatusTimer null.
     */
    public void again(View v)
    {
        mGameID = null;
        // The new game's moves count from 1 again.
        attempts.clear();

        try
        {
            startGame();
        }
        catch (Exception e)
        {
            displayErrorEndExit(getString(R.string.tap_game_error_title), getString(R.string.tap_game_no_stickers_error_text));
            return;
        }
        sendGameRequest(mFriend);
        again = false;

        showAgainButton(false);

        // Shows the sticker-picking background again; startGame has already reset the stage and
        // the star values.
        mStage1BackLayout.setVisibility(View.VISIBLE);
        mUnusedMovesView.setVisibility(View.GONE);
        mUnusedMovesDivider.setVisibility(View.GONE);

        mRedBackgroundView.setVisibility(View.GONE);
        mBlueBackgroundView.setVisibility(View.GONE);

        mMyGuessRedTopLeftView.setClickable(false);
        mMyGuessRedTopRightView.setClickable(false);
        mMyGuessRedBottomLeftView.setClickable(false);
        mMyGuessMiddleView.setClickable(false);
        mMyGuessBlueTopRightView.setClickable(false);
        mMyGuessBlueBottomLeftView.setClickable(false);
        mMyGuessBlueBottomRightView.setClickable(false);

        mAnimationIngameImage1View.setVisibility(View.GONE);
        mAnimationIngameImage2View.setVisibility(View.GONE);
        mAnimationIngameImage1FView.setVisibility(View.GONE);
        mAnimationIngameImage2FView.setVisibility(View.GONE);
        mAnimationView.setVisibility(View.GONE);

        mAnimationEndBackgroundView.setVisibility(View.GONE);
        mAnimationEndImage1View.setVisibility(View.GONE);
        mAnimationEndImage2View.setVisibility(View.GONE);

        mChosenImage1View.setImageResource(R.drawable.new_pack_sticker_image_empty);
        mChosenImage2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
        mMateSticker1View.setImageResource(R.drawable.new_pack_sticker_image_empty);
        mMateSticker2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
        mInAnimation = false;
    }

    /**
     * Collects up to four field codes in a fixed order, red corners, blue corners, then the
     * middle, filling the "NA" slots; e.g. A1 and B3 with an active both middle give [A1, B3, A4,
     * B1]. Each placed star is redrawn grey as it is collected.
     */
    private String[] getSelectedFields()
    {
        // Clearing first leaves only the collected stars drawn.
        mFieldRedTopLeftView.setImageDrawable(null);
        mFieldRedTopRightView.setImageDrawable(null);
        mFieldRedBottomLeftView.setImageDrawable(null);
        mFieldMiddleView.setImageDrawable(null);
        mFieldBlueTopRightView.setImageDrawable(null);
        mFieldBlueBottomLeftView.setImageDrawable(null);
        mFieldBlueBottomRightView.setImageDrawable(null);

        String [] fields = new String []{"NA", "NA", "NA", "NA"};

        if(mFieldRedTopLeft == 1)
        {
            setOnFirstNAField(fields, "A1");
            mFieldRedTopLeftView.setImageResource(R.drawable.red_star_grey);
        }
        if(mFieldRedTopRight == 1)
        {
            setOnFirstNAField(fields, "A2");
            mFieldRedTopRightView.setImageResource(R.drawable.red_star_grey);
        }
        if(mFieldRedBottomLeft == 1)
        {
            setOnFirstNAField(fields, "A3");
            mFieldRedBottomLeftView.setImageResource(R.drawable.red_star_grey);
        }
        if(mFieldBlueTopRight == 1)
        {
            setOnFirstNAField(fields, "B2");
            mFieldBlueTopRightView.setImageResource(R.drawable.blue_star_grey);
        }
        if(mFieldBlueBottomLeft == 1)
        {
            setOnFirstNAField(fields, "B3");
            mFieldBlueBottomLeftView.setImageResource(R.drawable.blue_star_grey);
        }
        if(mFieldBlueBottomRight == 1)
        {
            setOnFirstNAField(fields, "B4");
            mFieldBlueBottomRightView.setImageResource(R.drawable.blue_star_grey);
        }

        if(mFieldMiddle == 1 && !mFieldMiddleInactive)
        {
            setOnFirstNAField(fields, "A4");
            mFieldMiddleView.setImageResource(R.drawable.red_star_grey);
        }
        if(mFieldMiddle == 2 && !mFieldMiddleInactive)
        {
            setOnFirstNAField(fields, "B1");
            mFieldMiddleView.setImageResource(R.drawable.blue_star_grey);
        }
        if(mFieldMiddle == 3 && !mFieldMiddleInactive)
        {
            setOnFirstNAField(fields, "A4");
            setOnFirstNAField(fields, "B1");
            mFieldMiddleView.setImageResource(R.drawable.both_stars_grey);
        }
        if(mFieldMiddle == 4)
        {
            setOnFirstNAField(fields, "AB");
            mFieldMiddleView.setImageResource(R.drawable.big_star_grey);
        }

        //Return the selected fields
        return fields;
    }

    /**
     * Writes the code into the first "NA" slot; with no slot left it is dropped, e.g. a fifth code
     * leaves the array unchanged.
     */
    private void setOnFirstNAField(String []fields, String field)
    {
        for(int i = 0; i<fields.length ; i++)
        {
            if(fields[i].equals("NA"))
            {
                fields[i] = field;
                return;
            }
        }
    }

    /**
     * Tells the other side this player quits, unless the game is already decided (guessing stage
     * with both stickers gone) or no game id was ever received.
     */
    private void sendQuit()
    {
        if((mGameStage == GameStage.SetFlagsState) && (!firstStickerActive && !secondStickerActive))
            return;


        if(mGameID == null)
            return;

        HashMap<String, String> bundle = new HashMap<String, String>();
        bundle.put("Application.GAME_ID", mGameID);
        BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_TAP_GAME_QUIT", bundle);

    }

    /**
     * Nulling the references lets parseTapData see polling as stopped and start it again.
     */
    private void stopTimers()
    {
        if(mStatusTimer != null)
        {
            mStatusTimer.cancel();
            mStatusTimer = null;
        }

        if(mInGameTimer != null)
        {
            mInGameTimer.cancel();
            mInGameTimer = null;
        }


    }

    /**
     * Sets mDialogDisplayed first so a reply arriving meanwhile cannot open a dialog, then stops
     * polling, sends quit if the game is still open, and broadcasts a general update before
     * leaving.
     */
    @Override
    public void onBackPressed()
    {
        mDialogDisplayed = true;
        stopTimers();
        sendQuit();
        BroadcastHelper.sendBroadcastMessage(this, "uk.co.zenvovik.premierleague.GENERAL_UPDATE");

        super.onBackPressed();
    }

    /**
     * Same steps as onBackPressed, then goBack with the tapped view.
     */
    public void quitGame(View view)
    {
        mDialogDisplayed = true;
        stopTimers();
        sendQuit();
        BroadcastHelper.sendBroadcastMessage(this, "uk.co.zenvovik.premierleague.GENERAL_UPDATE");

        goBack(view);
    }

    /**
     * Replays one move from a reply. A hit removes the top sticker for A fields, the bottom one
     * for B fields and both for AB, then plays the capture animation; a miss plays the miss
     * animation on that side, and for the opponent's moves also marks his guess view. This
     * player's own guesses were already marked by the tap.
     */
    private void playMove(boolean mine, String field, boolean hit, int[] hisWin, int[] myWin)
    {
        Log.i(LOG_TAG, "########################################################");
        Log.i(LOG_TAG, (mine ? "Me " : "He ") + "play field: " + field + (hit ? " and hit" : ""));
        Log.i(LOG_TAG, "########################################################");

        if(hit)
        {
            // The sticker flags were read from the reply before the moves were replayed, so
            // hideTopSticker can tell whether the other sticker is still there.
            if(field.equals("A1") || field.equals("A2") || field.equals("A3") || field.equals("A4"))
            {
                hideTopSticker();
                playHitAnimation(true, false, mine, hisWin, myWin);
            }
            else if(field.equals("B1") || field.equals("B2") || field.equals("B3") || field.equals("B4"))
            {
                hideBottomSticker();
                playHitAnimation(false, false,mine, hisWin, myWin);
            }
            else if(field.equals("AB"))
            {
                hideTopSticker();
                hideBottomSticker();
                playHitAnimation(true, true, mine, hisWin, myWin);
            }

            return;
        }

        // A missed AB animates both sides.
        if(field.equals("AB"))
        {
            playMissAnimation(2);
            if(!mine)
                mHisGuessMiddleView.setImageResource(R.drawable.his_guess_central_ab);

            return;
        }

        if(field.equals("A1") || field.equals("A2") || field.equals("A3") || field.equals("A4"))
        {
            playMissAnimation(0);

            if(!mine)
            {
                if(field.equals("A1"))
                {
                    mHisGuessRedTopLeftView.setImageResource(R.drawable.his_guess_common_opt2);
                }
                else if(field.equals("A2"))
                {
                    mHisGuessRedTopRightView.setImageResource(R.drawable.his_guess_common_opt2);
                }
                else if(field.equals("A3"))
                {
                    mHisGuessRedBottomLeftView.setImageResource(R.drawable.his_guess_common_opt2);
                }
                else if(field.equals("A4"))
                {
                    mHisGuessMiddleView.setImageResource(R.drawable.his_guess_central_a);
                }
            }
            return;
        }

        if(field.equals("B1") || field.equals("B2") || field.equals("B3") || field.equals("B4"))
        {
            playMissAnimation(1);

            if(!mine)
            {
                if(field.equals("B1"))
                {
                    mHisGuessMiddleView.setImageResource(R.drawable.his_guess_central_b);
                }
                else if(field.equals("B2"))
                {
                    mHisGuessBlueTopRightView.setImageResource(R.drawable.his_guess_common_opt2);
                }
                else if(field.equals("B3"))
                {
                    mHisGuessBlueBottomLeftView.setImageResource(R.drawable.his_guess_common_opt2);
                }
                else if(field.equals("B4"))
                {
                    mHisGuessBlueBottomRightView.setImageResource(R.drawable.his_guess_common_opt2);
                }

            }

            return;
        }

    }

    /**
     * Removes the red side from the board. With the bottom sticker still active the background
     * switches to its bottom-only picture; otherwise the whole board goes, including the shared
     * middle views.
     */
    private void hideTopSticker()
    {
        if(secondStickerActive)
            mBackgroundView.setImageResource(R.drawable.tap_game_background_bottom_p);
        else
        {
            mBackgroundView.setImageDrawable(null);
            mMyGuessMiddleView.setVisibility(View.GONE);
            mHisGuessMiddleView.setVisibility(View.GONE);
            mFieldMiddleView.setVisibility(View.GONE);

        }
        mFieldRedTopLeftView.setVisibility(View.GONE);
        mFieldRedTopRightView.setVisibility(View.GONE);
        mFieldRedBottomLeftView.setVisibility(View.GONE);
        mMyGuessRedTopLeftView.setVisibility(View.GONE);
        mMyGuessRedTopRightView.setVisibility(View.GONE);
        mMyGuessRedBottomLeftView.setVisibility(View.GONE);

        mMyGuessRedTopLeftView.setClickable(false);
        mMyGuessRedTopRightView.setClickable(false);
        mMyGuessRedBottomLeftView.setClickable(false);

        mHisGuessRedTopLeftView.setVisibility(View.GONE);
        mHisGuessRedTopRightView.setVisibility(View.GONE);
        mHisGuessRedBottomLeftView.setVisibility(View.GONE);

    }

    /**
     * Mirror of hideTopSticker for the blue side, checking the top sticker instead.
     */
    private void hideBottomSticker()
    {

        if(firstStickerActive)
            mBackgroundView.setImageResource(R.drawable.tap_game_background_top_p);
        else
        {
            mBackgroundView.setImageDrawable(null);
            mMyGuessMiddleView.setVisibility(View.GONE);
            mHisGuessMiddleView.setVisibility(View.GONE);
            mFieldMiddleView.setVisibility(View.GONE);
        }

        mFieldBlueTopRightView.setVisibility(View.GONE);
        mFieldBlueBottomLeftView.setVisibility(View.GONE);
        mFieldBlueBottomRightView.setVisibility(View.GONE);
        mMyGuessBlueTopRightView.setVisibility(View.GONE);
        mMyGuessBlueBottomLeftView.setVisibility(View.GONE);
        mMyGuessBlueBottomRightView.setVisibility(View.GONE);

        mMyGuessBlueTopRightView.setClickable(false);
        mMyGuessBlueBottomLeftView.setClickable(false);
        mMyGuessBlueBottomRightView.setClickable(false);

        mHisGuessBlueTopRightView.setVisibility(View.GONE);
        mHisGuessBlueBottomLeftView.setVisibility(View.GONE);
        mHisGuessBlueBottomRightView.setVisibility(View.GONE);
    }

    /**
     * Shows the won stickers at game end, his ids first, then this player's: the first positive id
     * goes to the first image and every later one to the second, e.g. hisWin [0, 5] and myWin [8,
     * 0] show 5, then 8. A view with no id to show keeps what it had. The board is then hidden and
     * both images fade in over 1.5 s.
     */
    private void showGameOver(int[] hisWin, int[] myWin)
    {
        boolean first = false;
        for(int i = 0; i<hisWin.length; i++)
        {
            if(hisWin[i] > 0)
            {
                // A sticker missing from the database or without a local picture shows the empty
                // placeholder.
                Sticker sticker = dbManager.getStickerByStickerId(hisWin[i]);

                if(!first)
                {
                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                        mAnimationEndImage1View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                    else
                        mAnimationEndImage1View.setImageResource(R.drawable.new_pack_sticker_image_empty);

                    first = true;
                }
                else
                {
                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                        mAnimationEndImage2View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                    else
                        mAnimationEndImage2View.setImageResource(R.drawable.new_pack_sticker_image_empty);

                }
            }
        }

        for(int i = 0; i<myWin.length; i++)
        {
            if(myWin[i] > 0)
            {
                Sticker sticker = dbManager.getStickerByStickerId(myWin[i]);

                if(!first)
                {
                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                        mAnimationEndImage1View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                    else
                        mAnimationEndImage1View.setImageResource(R.drawable.new_pack_sticker_image_empty);

                    first = true;
                }
                else
                {
                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                        mAnimationEndImage2View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                    else
                        mAnimationEndImage2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                }
            }
        }

        mBackgroundView.setVisibility(View.GONE);
        mFieldMiddleView.setVisibility(View.GONE);
        mMyGuessMiddleView.setVisibility(View.GONE);
        mHisGuessMiddleView.setVisibility(View.GONE);


        mAnimationIngameImage1View.setVisibility(View.GONE);
        mAnimationIngameImage2View.setVisibility(View.GONE);
        mAnimationView.setVisibility(View.VISIBLE);
        mAnimationEndBackgroundView.setVisibility(View.VISIBLE);
        mAnimationEndImage1View.setVisibility(View.VISIBLE);
        mAnimationEndImage2View.setVisibility(View.VISIBLE);

        mAnimationFadeIn.setDuration(1500);
        mAnimationEndImage1View.startAnimation(mAnimationFadeIn);
        mAnimationEndImage2View.startAnimation(mAnimationFadeIn);
    }

    /**
     * Shows the last positive id in the array, e.g. [4, 9] shows 9 and [4, 0] shows 4; with none,
     * or with no local picture, the empty placeholder.
     */
    private void setAppropriateImage(ImageView imageView, int [] image)
    {
        for(int i = image.length - 1; i>=0 ; i--)
        {
            if(image[i] > 0)
            {
                Sticker sticker = dbManager.getStickerByStickerId(image[i]);

                if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                    imageView.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                else
                    imageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                return;
            }

        }
        imageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
    }

    /**
     * Animates a captured sticker: top for A fields, bottom for B fields, both for AB. The overlay
     * is placed over the chosen sticker, filled with the won sticker, and given the distance to
     * the opponent's sticker area for this player's hits, or to a fixed offset for his. When the
     * last sticker falls, the end handler closes the game.
     */
    private void playHitAnimation(boolean top, boolean both,boolean mine, final int[] hisWin, final int[] myWin)
    {
        Log.i(LOG_TAG, "Pokrenuo hit animaciju");
        if(top)
        {
            // Blocks PLAY replies until the end handler clears it.
            mInAnimation = true;

            mAnimationView.setVisibility(View.VISIBLE);
            mAnimationIngameImage1View.setVisibility(View.VISIBLE);
            mAnimationIngameImage1FView.setVisibility(View.GONE);
            hideTopSticker();

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mAnimationIngameImage1View.getLayoutParams();
            // The overlay is 110% of the chosen image, e.g. 200 by 300 px gives 220 by 330.
            lp1.height = 110*mChosenImage1View.getHeight()/100;
            lp1.width = 110*mChosenImage1View.getWidth()/100;

            // 114 dp below the top plus 5% of the picked-images height, e.g. density 2 and height
            // 600 give 228 + 30 = 258 px. The left margin centres the area and adds 5% of its
            // width, e.g. widths 1080 and 400 give 340 + 20 = 360.
            int margBottom = (int)(114 * mDpscale + 0.5f);
            margBottom += 5*mMyImagesLayout.getHeight()/100;
            lp1.topMargin = margBottom;
            lp1.leftMargin = (mTopLayout.getWidth() - mMyImagesLayout.getWidth())/2 + 5*mMyImagesLayout.getWidth()/100;

            mAnimationIngameImage1View.setLayoutParams(lp1);
            mAnimationIngameImage1FView.setLayoutParams(lp1);

            // The filled copy shows the last sticker that side has won.
            setAppropriateImage(mAnimationIngameImage1FView, mine ? myWin : hisWin);

            // hisX and hisY place the opponent's second sticker view, centred at the bottom of the
            // top layout 10 dp up; xOffset and yOffset are the fixed target used for the
            // opponent's hits.
            int xOffset = (int) (mMateSticker2View.getLayoutParams().width/2 + 20 * mDpscale);
            int yOffset = (int) (10 * mDpscale);

            int hisX = mTopLayout.getWidth()/2 - mMateSticker2View.getLayoutParams().width/2;
            int hisY = mTopLayout.getHeight() - yOffset - mMateSticker2View.getLayoutParams().height;

            // Distances passed are the overlay's position minus the target, e.g. topMargin 258 and
            // hisY 400 give -142.
            int yToPass = lp1.topMargin - (mine ? hisY : yOffset);
            int xToPass = lp1.leftMargin - (mine ? hisX : xOffset);

            TapGameAnimationManager.playHitAnimation(this, mAnimationIngameImage1View, mAnimationIngameImage1FView, xToPass, yToPass, new AnimationEndHandler()
            {
                @Override
                public void onAnimationEnd()
                {
                    mAnimationIngameImage1View.setVisibility(View.GONE);
                    mAnimationIngameImage2View.setVisibility(View.GONE);
                    mAnimationIngameImage1FView.setVisibility(View.GONE);
                    mAnimationIngameImage2FView.setVisibility(View.GONE);
                    mAnimationView.setVisibility(View.GONE);

                    // After his hit, the mate's sticker views show his won stickers: the first
                    // positive id in the first view and any later one in the second.
                    if(!mine)
                    {
                        boolean firstSticker = false;
                        for(int i = 0; i<hisWin.length; i++)
                        {
                            if(hisWin[i] > 0)
                            {
                                Sticker sticker = dbManager.getStickerByStickerId(hisWin[i]);

                                if(!firstSticker)
                                {
                                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                                        mMateSticker1View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                                    else
                                        mMateSticker1View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                                    firstSticker = true;
                                }
                                else
                                {
                                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                                        mMateSticker2View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                                    else
                                        mMateSticker2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                                }
                            }
                        }
                    }

                    // Cleared before the end check, so the next poll's PLAY reply is read if the
                    // game goes on.
                    mInAnimation = false;

                    // With AB both animations run and the bottom one closes the game, so the top
                    // one stops here.
                    if(firstStickerActive || secondStickerActive || both)
                        return;

                    hideBottomSticker();

                    mAppBarTitle.setText(R.string.tap_game_third_page_title_finish);

                    // again comes from the FINISHED reply; without it the text is cleared and no
                    // again button appears.
                    if(again)
                    {
                        showAgainButton(true);
                        displayMessage(getString(R.string.tap_game_third_page_title_finish), getString(R.string.tap_game_third_page_text_finish));
                        mAppBarText.setText(R.string.tap_game_third_page_text_finish);
                    }
                    else
                        mAppBarText.setText("");

                    // Polling stops at game end; a rematch relies on the next setup reply to start
                    // it again.
                    if(mStatusTimer != null)
                    {
                        mStatusTimer.cancel();
                        mStatusTimer = null;
                    }

                    showGameOver(hisWin, myWin);
                }
            });

        }

        // Runs for bottom hits and, after the top one, for AB, so both overlays then animate
        // together.
        if(!top || both)
        {
            mInAnimation = true;

            mAnimationView.setVisibility(View.VISIBLE);
            mAnimationIngameImage2View.setVisibility(View.VISIBLE);
            mAnimationIngameImage2FView.setVisibility(View.GONE);

            hideBottomSticker();

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mAnimationIngameImage2View.getLayoutParams();
            // Sized from the first chosen image as well, so both overlays match.
            lp2.height = 110*mChosenImage1View.getHeight()/100;
            lp2.width = 110*mChosenImage1View.getWidth()/100;

            int margBottom = (int)(114 * mDpscale + 0.5f);
            margBottom += 5*mMyImagesLayout.getHeight()/100;
            lp2.bottomMargin = margBottom;

            lp2.rightMargin = (mTopLayout.getWidth() - mMyImagesLayout.getWidth())/2 + 5*mMyImagesLayout.getWidth()/100;

            mAnimationIngameImage2View.setLayoutParams(lp2);
            mAnimationIngameImage2FView.setLayoutParams(lp2);

            setAppropriateImage(mAnimationIngameImage2FView, mine ? myWin : hisWin);

            int xOffset = (int) (mMateSticker2View.getLayoutParams().width/2 + 20 * mDpscale);
            int yOffset = (int) (10 * mDpscale);

            int hisX = mTopLayout.getWidth()/2 - mMateSticker2View.getLayoutParams().width/2;
            int hisY = mTopLayout.getHeight() - yOffset - mMateSticker2View.getLayoutParams().height;

            // The bottom and right margins are turned into the overlay's top-left position before
            // the target is subtracted, e.g. layout height 1600, bottom margin 258 and overlay
            // height 330 give a top of 1012.
            int yToPass = mTopLayout.getHeight() - lp2.bottomMargin - lp2.height - (mine ? hisY : yOffset);
            int xToPass = mTopLayout.getWidth() - lp2.rightMargin - lp2.width - (mine ? hisX : xOffset);

            TapGameAnimationManager.playHitAnimation(this, mAnimationIngameImage2View, mAnimationIngameImage2FView, xToPass,  yToPass, new AnimationEndHandler() {
                @Override
                public void onAnimationEnd()
                {
                    mAnimationIngameImage1View.setVisibility(View.GONE);
                    mAnimationIngameImage2View.setVisibility(View.GONE);
                    mAnimationIngameImage1FView.setVisibility(View.GONE);
                    mAnimationIngameImage2FView.setVisibility(View.GONE);
                    mAnimationView.setVisibility(View.GONE);

                    if(!mine)
                    {
                        boolean firstSticker = false;
                        for(int i = 0; i<hisWin.length; i++)
                        {
                            if(hisWin[i] > 0)
                            {
                                Sticker sticker = dbManager.getStickerByStickerId(hisWin[i]);

                                if(!firstSticker)
                                {
                                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                                        mMateSticker1View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                                    else
                                        mMateSticker1View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                                    firstSticker = true;
                                }
                                else
                                {
                                    if(sticker != null && !sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))
                                        mMateSticker2View.setImageBitmap(BitmapHelper.decodeSampledBitmapFromPath(FileUtils.getFullFilePath(sticker.getPicturePath(), true), 360, 540));
                                    else
                                        mMateSticker2View.setImageResource(R.drawable.new_pack_sticker_image_empty);
                                }
                            }
                        }
                    }

                    // With AB this handler and the top one both run; whichever ends first clears
                    // the flag.
                    mInAnimation = false;

                    if(firstStickerActive || secondStickerActive)
                        return;

                    hideTopSticker();
                    mAppBarTitle.setText(R.string.tap_game_third_page_title_finish);

                    if(again)
                    {
                        showAgainButton(true);
                        displayMessage(getString(R.string.tap_game_third_page_title_finish), getString(R.string.tap_game_third_page_text_finish));
                        mAppBarText.setText(R.string.tap_game_third_page_text_finish);
                    }
                    else
                        mAppBarText.setText("");

                    if(mStatusTimer != null)
                    {
                        mStatusTimer.cancel();
                        mStatusTimer = null;
                    }
                    showGameOver(hisWin, myWin);


                }
            });
        }
    }

    /**
     * side 0 animates the top overlay, 1 the bottom, and 2 both, as the two tests below overlap.
     * Each end handler hides both overlays, so with side 2 the first to finish hides both and
     * clears mInAnimation.
     */
    private void playMissAnimation(int side)
    {
        Log.i(LOG_TAG, "Pokrenuo miss animaciju");

        if(side != 1)
        {

            mAnimationView.setVisibility(View.VISIBLE);
            mAnimationIngameImage1View.setVisibility(View.VISIBLE);


            // Same placement as the top overlay of the hit animation.
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mAnimationIngameImage1View.getLayoutParams();
            lp1.height = 110*mChosenImage1View.getHeight()/100;
            lp1.width = 110*mChosenImage1View.getWidth()/100;

            int margBottom = (int)(114 * mDpscale + 0.5f);
            margBottom += 5*mMyImagesLayout.getHeight()/100;
            lp1.topMargin = margBottom;
            lp1.leftMargin = (mTopLayout.getWidth() - mMyImagesLayout.getWidth())/2 + 5*mMyImagesLayout.getWidth()/100;

            mAnimationIngameImage1View.setLayoutParams(lp1);
            mInAnimation = true;

            TapGameAnimationManager.playMissAnimation(mAnimationIngameImage1View, new AnimationEndHandler() {
                @Override
                public void onAnimationEnd()
                {
                    mAnimationIngameImage1View.setVisibility(View.GONE);
                    mAnimationIngameImage2View.setVisibility(View.GONE);
                    mAnimationView.setVisibility(View.GONE);
                    mInAnimation = false;
                }
            });

        }

        if(side != 0)
        {

            mAnimationView.setVisibility(View.VISIBLE);
            mAnimationIngameImage2View.setVisibility(View.VISIBLE);

            // Same placement as the bottom overlay of the hit animation.
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) mAnimationIngameImage2View.getLayoutParams();
            lp2.height = 110*mChosenImage1View.getHeight()/100;
            lp2.width = 110*mChosenImage1View.getWidth()/100;

            int margBottom = (int)(114 * mDpscale + 0.5f);
            margBottom += 5*mMyImagesLayout.getHeight()/100;
            lp2.bottomMargin = margBottom;

            lp2.rightMargin = (mTopLayout.getWidth() - mMyImagesLayout.getWidth())/2 + 5*mMyImagesLayout.getWidth()/100;

            mAnimationIngameImage2View.setLayoutParams(lp2);
            mInAnimation = true;

            TapGameAnimationManager.playMissAnimation(mAnimationIngameImage2View, new AnimationEndHandler() {
                @Override
                public void onAnimationEnd()
                {
                    mAnimationIngameImage1View.setVisibility(View.GONE);
                    mAnimationIngameImage2View.setVisibility(View.GONE);
                    mAnimationView.setVisibility(View.GONE);
                    mInAnimation = false;
                }
            });

        }

    }

}
