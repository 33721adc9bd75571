/*
 * Lists the sticker albums: first an in-memory "all stickers" entry carrying overall counts, then
 * every album from DatabaseManager with its own count of non-placed stickers. Each onResume
 * rebuilds the list, creates a new adapter and registers for database-updated broadcasts, and
 * onPause unregisters, so refreshes only arrive while the screen is visible. Tapping a row saves
 * the scroll position, opens StickerAlbumActivity with that album's id and plays a sound; the
 * saved position is restored on the next resume or refresh.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.AlbumsListAdapter;

public class StickersActivity extends BaseActivity {

	/**
	 * The same list object is handed to each adapter; generateAlbumList clears and refills it in
	 * place.
	 */
	private List<Album> mAlbumList = new ArrayList<Album>();
	private ListView mAlbumListView;
	private AlbumsListAdapter mListAdapter;
	private DatabaseManager dbManager;
    /**
     * The value -1 means no saved position. It is set before leaving for an album or before a
     * refresh, and reset to -1 once the position has been restored.
     */
    private int mScrollPosition = -1;

    @Override
    protected void customBroadcastActionReceived(Intent intent) {

        String actionName = intent.getAction();

        if (actionName.equals("UpdateService.DATABASE_UPDATED")) {

            // Only a user-stickers update refreshes the list; other update ids are ignored.
            String actionId = intent.getStringExtra("DatabaseUpdated.UPDATED_ID");

            // ###########################################
            // refresh the album list
            // ###########################################

            if (actionId.equals("DatabaseUpdated.USER_STICKERS_UPDATED")) {

                updateStickerAlbumList();
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stickers);

		dbManager = DatabaseManager.getInstance(getApplicationContext());
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The list is filled before the new adapter is created, and restoring the selection needs
		// the mAlbumListView that initializeControls assigns.
		generateAlbumList();
		initializeControls();

        // ###########################################
        // in case we have a scroll reference
        // ###########################################

        if (mScrollPosition != -1) {

            mAlbumListView.setSelection(mScrollPosition);
            mScrollPosition = -1;
        }

        // ###########################################
        // to receive updates we can register the activity
        // ###########################################

        registerReceiver(getBroadcastActions());
	}

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void generateAlbumList() {

		mAlbumList.clear();

		// No id is set on this entry. Its name is the same all-stickers title that
		// StickerAlbumActivity compares against.
		Album album = new Album();
		album.setName(getString(R.string.title_list_item_all_stickers));
		int numberOfUnplacedStickers = dbManager.haveNonPlacedStickers();
		album.setNumberOfNonPlacedStickers(numberOfUnplacedStickers);
        album.setNonPlacedNonDuplicateStickers(dbManager.haveNonPlacedNonDuplicateStickers());
        album.setNumberOfDuplicateAndNonPlacedStickers(dbManager.countDuplicateAndNonPlacedStickers());
		mAlbumList.add(album);

		ArrayList<Album> albumList = dbManager.getAlbums();
		mAlbumList.addAll(albumList);

        // ###########################################
        // lets find out how many non-placed stickers are in each album
        // ###########################################

        for (int i = 1; i < mAlbumList.size(); i++) {

            Album currAlbum = mAlbumList.get(i);

            int unplacedStickers = dbManager.haveNonPlacedStickersByAlbumId(currAlbum.getAlbumID());
            currAlbum.setNumberOfNonPlacedStickers(unplacedStickers);

            currAlbum.setNonPlacedNonDuplicateStickers(dbManager.haveNonPlacedNonDuplicateStickersByAlbumId(currAlbum.getAlbumID()));
        }
	}

	private void initializeControls() {

		mAlbumListView = (ListView) findViewById(R.id.club_list);
        mListAdapter = new AlbumsListAdapter(this, R.id.club_list_view, mAlbumList, true, false);
        mListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAlbumListView.setAdapter(mListAdapter);
		mAlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                openAlbumStickers(position);
			}
		});

		mAlbumListView.setFastScrollEnabled(true);
		mAlbumListView.setStackFromBottom(false);
	}

	private void openAlbumStickers(int position) {

        // The bounds check skips a position outside the current list.
        if (position < mAlbumList.size()) {

            // The first visible row is saved so onResume can scroll back to it after the album
            // screen closes.
            mScrollPosition = mAlbumListView.getFirstVisiblePosition();
            Album selectedAlbum = mAlbumList.get(position);
            Intent myIntent = new Intent();
            myIntent.putExtra("selected_album_id", selectedAlbum.getAlbumID());
            myIntent.setClass(this, StickerAlbumActivity.class);
            startActivity(myIntent);

            SoundService soundService = StickersApplication.getSoundService();

            // ###########################################
            // play the album tapped sound effect
            // ###########################################

            if (soundService != null) {

                soundService.playEffect(R.raw.team_tapped_from_album_table);
            }
        }
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

    @Override
    protected void connectionStateChanged(boolean didConnect) {

    }

    @Override
    protected void notifyAdapterItemChanged(int position) {

    }

    private List<String> getBroadcastActions() {

        List<String> actions = new ArrayList<String>();
        actions.add("UpdateService.DATABASE_UPDATED");

        return actions;
    }

    private void updateStickerAlbumList() {

        generateAlbumList();

        // The position is read after the data is rebuilt but before the adapter is notified; the
        // posted Runnable then restores it and resets it to -1.
        mScrollPosition = mAlbumListView.getFirstVisiblePosition();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mListAdapter != null) {

                    mListAdapter.notifyDataSetChanged();
                }

                if (mScrollPosition != -1) {

                    mAlbumListView.setSelection(mScrollPosition);
                    mScrollPosition = -1;
                }
            }
        });
    }
}
