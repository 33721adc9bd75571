/*
 * Shows the available games in a grid and starts the one the user picks. Wheel, wall and burn
 * games open their activity at once. Tap and NFC exchange games first ask for an opponent through
 * ChoosePlayerDialogFragment; the chosen player comes back through processGameRequest, which
 * starts the game with that friend's id. mSelectedGame and mFriend carry the choice between these
 * calls and are cleared once a game is started. When launched with tap game extras, the activity
 * either opens the tap game directly or asks the user to accept or reject a tap request,
 * broadcasting the answer.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.GamesGridViewAdapter;
import uk.co.zenvovik.premierleague.ui.views.CustomGridView;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.GameFactory;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

public class GamesActivity extends BaseMatesActivity {

    private static String LOG_TAG = GamesActivity.class.getName();

    // games grid view
    private CustomGridView mGamesGridView;
    /**
     * Built by GameFactory in onCreate and shown by the grid adapter.
     */
    private List<Game> mGamesList = new ArrayList<Game>();

    // database manager
    private DatabaseManager dbManager;

    // selected game
    private Game mSelectedGame;

    // selected friend
    private Contact mFriend;
    /**
     * Refilled from mContactList each time the player dialog is prepared.
     */
    private List<IMateWrapper> mMateList = new ArrayList<IMateWrapper>();
    private List<Contact> mContactList = new ArrayList<Contact>();
    /**
     * Set when the player dialog is shown; set back to null after it is dismissed here.
     */
    private ChoosePlayerDialogFragment mChoosePlayerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        mGamesList = GameFactory.createGames(this);
        dbManager = DatabaseManager.getInstance(this.getApplicationContext());
        initializeControls();
        List<String> actions = new ArrayList<>();
        // Registered with an empty action list; the matching unregisterReceiver call is in
        // onDestroy.
        registerReceiver(actions);
        // Catching games intents
        final String gameIntentId = getIntent().getStringExtra("SELECTED_GAME");
        final String gameRequest = getIntent().getStringExtra("GAME_REQUEST");
        final String tapGameData = getIntent().getStringExtra("TAP_GAME_DATA");
        getIntent().getStringExtra("intent_data");
        // A non-empty SELECTED_GAME extra opens the tap game at once with the TAP_GAME_DATA extra.
        // Otherwise a non-empty GAME_REQUEST extra asks the user first. With neither extra, only
        // the grid is shown.
        if (gameIntentId != null && !gameIntentId.isEmpty()) {
            openTapGame(tapGameData);
        } else if (gameRequest != null && !gameRequest.isEmpty()) {
            // Prepare an alert dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setTitle(R.string.title_activity_tap_game);
            // The opponent name comes from the tap game JSON; it is empty if that JSON cannot be
            // read.
            dialogBuilder.setMessage(getString(R.string.tap_request_notification_text,
                    getPlayerName(tapGameData)));
            dialogBuilder.setPositiveButton(R.string.accept_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HashMap<String, String> mapData = new HashMap<String, String>();
                            mapData.put("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA", tapGameData);
                            // Accepting broadcasts the accept action with the raw tap data, then
                            // opens the tap game.
                            BroadcastHelper.sendBroadcastMessage(GamesActivity.this, "uk.co.zenvovik.premierleague.ACCEPT_TAP_REQUEST_ACTION", mapData);
                            openTapGame(tapGameData);
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.reject_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User rejected the request
                    HashMap<String, String> mapData = new HashMap<String, String>();
                    mapData.put("uk.co.zenvovik.premierleague.TAP_REQUEST_DATA", tapGameData);
                    // Rejecting broadcasts the reject action with the same data and closes the
                    // dialog without opening a game.
                    BroadcastHelper.sendBroadcastMessage(GamesActivity.this, "uk.co.zenvovik.premierleague.REJECT_TAP_REQUEST_ACTION", mapData);
                    dialog.cancel();
                }
            });
            dialogBuilder.show();
        }
    }

    private void openTapGame(String tapGameData) {
        Intent intent = new Intent();
        intent.setClass(this, TapGameActivity.class);
        intent.putExtra("TAP_GAME_DATA", tapGameData);
        startActivity(intent);
    }

    /**
     * comeChooseOpponent is true for the tap game, which offers only online friends, and false for
     * NFC exchange, which offers all friends.
     */
    private void showChooseFriendDialog(boolean comeChooseOpponent) {
        if (comeChooseOpponent) {
            mContactList = dbManager.getOnlineFriends();
        } else {
            mContactList = dbManager.getFriends();
        }
        addItemsToMatesList();
        // generateListData fills contactListItems and mMateListItemMap, fields not declared in
        // this class, which are passed to the dialog below.
        generateListData(mMateList);
        // An empty list shows a warning and leaves mSelectedGame set.
        if (mMateList.isEmpty()) {
            Toast toast = Toast.makeText(this, R.string.no_mates_warning_text, Toast.LENGTH_LONG);
            toast.show();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any dialog already shown under the same tag is removed in the same transaction, so
            // only one player dialog is on screen.
            Fragment prev = fm.findFragmentByTag("DialogPlayers");
            if (prev != null) {
                ft.remove(prev);
            }
            // With the transaction on the back stack, the back key undoes it and removes the
            // dialog.
            ft.addToBackStack(null);
            // Create and show the dialog.
            mChoosePlayerDialog =
                    ChoosePlayerDialogFragment.newInstance(contactListItems, mMateListItemMap);
            mChoosePlayerDialog.show(ft, "DialogPlayers");
        }
    }

    private void addItemsToMatesList() {
        // Sorting comes before copying, so the dialog lists friends in Contact's natural order.
        sortContacts();
        mMateList.clear();
        mMateList.addAll(mContactList);
    }

    private void sortContacts() {
        Contact[] array_contact = new Contact[mContactList.size()];
        array_contact = mContactList.toArray(array_contact);
        Arrays.sort(array_contact);
        // Writes the sorted order back into mContactList index by index; the list keeps its size.
        for (int i = 0; i < array_contact.length; i++) {
            mContactList.set(i, array_contact[i]);
        }
    }

    private String getPlayerName(String tapGameData) {
        String name = "";
        try {
            JSONObject jsonObj = new JSONObject(tapGameData);
            // Reads the againstName field; a missing field or malformed JSON is logged, and the
            // empty default is returned.
            name = jsonObj.getString("againstName");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "gameRequest: tapGameData: "+tapGameData+" " + e.getMessage(), e);
        }
        return name;
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, undoing the registration made in onCreate.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    protected void connectionStateChanged(boolean remoteState) {
        // nothing to do here
    }

    @Override
    protected void notifyAdapterItemChanged(int position) {
        // nothing to do here
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        // nothing to do here
    }

    private void initializeControls() {
        // initialize games grid view
        mGamesGridView = (CustomGridView)this.findViewById(R.id.games_grid_view);
        GamesGridViewAdapter gamesAdapter = new GamesGridViewAdapter(this, mGamesList);
        mGamesGridView.setAdapter(gamesAdapter);
        mGamesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked game is kept because tap and NFC exchange need it again after a
                // player is chosen.
                Game game = (Game) adapterView.getAdapter().getItem(position);
                mSelectedGame = game;
                openGame();
            }
        });

    }

    private void openGame() {
        // Games are matched by their type code. Wheel, wall and burn start their activity without
        // an opponent and clear the selection.
        if (mSelectedGame != null && mSelectedGame.getGameType().getCode() == GameType.WHEEL.getCode()) {
            Intent intent = new Intent();
            intent.setClass(this, mSelectedGame.getActivityClass());
            startActivity(intent);
            mSelectedGame = null;
        } else if (mSelectedGame != null && mSelectedGame.getGameType().getCode() == GameType.WALL.getCode()) {
            Intent intent = new Intent();
            intent.setClass(this, mSelectedGame.getActivityClass());
            startActivity(intent);
            mSelectedGame = null;
        } else if (mSelectedGame != null && mSelectedGame.getGameType().getCode() == GameType.BURN.getCode()) {
            Intent intent = new Intent();
            intent.setClass(this, mSelectedGame.getActivityClass());
            startActivity(intent);
            mSelectedGame = null;
        } else if (mSelectedGame != null && mSelectedGame.getGameType().getCode() == GameType.TAP.getCode()) {
            // Tap and NFC exchange leave mSelectedGame set while the player dialog is open, and
            // startGame uses it later.
            showChooseFriendDialog(true);
        } else if (mSelectedGame != null && mSelectedGame.getGameType().getCode() == GameType.NFC_EXCHANGE.getCode()) {
            showChooseFriendDialog(false);
        }
    }

    @Override
    public ActivityType getActivityType() {
        return ActivityType.GAMES_ACTIVITY;
    }

    @Override
    public void processGameRequest(IMateWrapper selectedPlayer) {
        // The player's id is looked up in the database to get the full Contact.
        mFriend = dbManager.getFriendById(selectedPlayer.getId());
        if (mChoosePlayerDialog != null && mChoosePlayerDialog.isAdded()) {
            mChoosePlayerDialog.dismiss();
            mChoosePlayerDialog = null;
        }
        // If the lookup returned null, startGame launches nothing but still clears both fields.
        startGame();
    }

    private void startGame() {
        // Needs both a game and a friend; a player picked after the selection was cleared starts
        // nothing.
        if (mSelectedGame != null && mFriend != null) {
            Intent intent = new Intent();
            intent.setClass(this, mSelectedGame.getActivityClass());
            intent.putExtra("selected_friend_id", mFriend.getId());
            // The friend id goes as an extra, and i_started_game carries an empty string.
            intent.putExtra("i_started_game", "");
            startActivity(intent);
        }
        // Cleared on every call, so each selection starts at most one game.
        mSelectedGame = null;
        mFriend = null;
    }

    @Override
    protected void onDialogFragmentDismiss() {
        if (mChoosePlayerDialog != null && mChoosePlayerDialog.isAdded()) {
            mChoosePlayerDialog.dismiss();
            mChoosePlayerDialog = null;
        }
        // Once startGame has run, mFriend is null, so a dismiss after processGameRequest does not
        // start a second game.
        if (mFriend != null) {
            startGame();
        }
    }

    @Override
    public Activity getActivity() {
        return GamesActivity.this;
    }

    @Override
    public StickerInfo getSelectedSticker() {
        // No sticker is selected on this screen.
        return null;
    }

    @Override
    public void processFriendRequest(IMateWrapper friend, LocalFriendRequestAction action) { }

    @Override
    public boolean isActivityWithIntro() {
        return false;
    }

    public void openGamesInfo(View view) {
        Intent intent = new Intent();
        intent.setClass(this, GamesInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(int position, RecyclerViewAction action) {
    }

    @Override
    public void onItemLongClick(FriendWrapper friend) {
    }
}
