/*
 * Lists every game from GameFactory and opens a video page for the tapped one. initializeControls
 * binds the list to GameListAdapter and sends each tap to openGameVideo. That method maps the
 * game's type to a URL constant and starts an ACTION_VIEW intent, leaving the choice of app to the
 * system.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Game;
import uk.co.zenvovik.premierleague.model.GameType;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.GameListAdapter;
import uk.co.zenvovik.premierleague.utils.GameFactory;

public class GamesInfoActivity extends BaseActivity {

	// games list
	private GameListAdapter mGameListAdapter;
	private ListView mGameListView;
	/**
	 * Created in onCreate before initializeControls, which hands it to the adapter.
	 */
	private List<Game> mGamesList = new ArrayList<Game>();

	// database manager
	private DatabaseManager dbManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games_info);
		mGamesList = GameFactory.createGames(this);
		dbManager = DatabaseManager.getInstance(this.getApplicationContext());
		initializeControls();
		List<String> actions = new ArrayList<String>();
		// Registered with no actions; onDestroy unregisters.
		registerReceiver(actions);
	}

	@Override
	protected void onDestroy() {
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
		mGameListView = (ListView)findViewById(R.id.game_list_view);
		mGameListAdapter = new GameListAdapter(this, R.layout.game_list_item, mGamesList);
		mGameListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGameListView.setAdapter(mGameListAdapter);
		mGameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				openGameVideo(position);
			}
		});
		// Fast scroll adds a draggable thumb for long lists; with stackFromBottom false, the list
		// fills from the top.
		mGameListView.setFastScrollEnabled(true);
		mGameListView.setStackFromBottom(false);
	}

	private void openGameVideo(int position) {
		if (position <= mGamesList.size()) {
			Game game = mGamesList.get(position);
			String url = "";
			// Types are compared by enum identity; each of the five listed types has its own URL
			// constant.
			if (game.getGameType() == GameType.NFC_EXCHANGE) {
				url = Constants.ST_EXCHANGE_URL;
			} else if (game.getGameType() == GameType.TAP) {
				url = Constants.TAP_URL;
			} else if (game.getGameType() == GameType.WHEEL) {
				url = Constants.LW_URL;
			} else if (game.getGameType() == GameType.WALL) {
				url = Constants.WALL_URL;
			} else if (game.getGameType() == GameType.BURN) {
				url = Constants.BURN_URL;
			}
			// ACTION_VIEW lets the system choose an app, such as a browser, to show the URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
