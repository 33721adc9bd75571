/*
 * Shows the user's albums from the database in a list and opens the tapped album in AlbumActivity.
 * onCreate loads the albums, builds the adapter over that list object and then registers for the
 * database-updated broadcast. When that broadcast reports that user stickers changed,
 * customBroadcastActionReceived refills the same list in place, refreshes the adapter on the UI
 * thread and restores the scroll position. The receiver is unregistered in onDestroy.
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

public class AlbumsActivity extends BaseActivity {

    private ListView albumListView;

    private DatabaseManager dbManager;
    /**
     * This is the list handed to the adapter. onCreate replaces the empty initial list with the
     * database result before the adapter is built, and later refreshes clear and refill it rather
     * than replace it.
     */
    private List<Album> mAlbumList = new ArrayList<>();

    /**
     * A value of -1 means no saved position. Any other value is a first-visible row that the next
     * refresh restores.
     */
    private int mScrollPosition = -1;

    @SuppressWarnings("unchecked")
    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();
        // Only the user-stickers update ID triggers a reload, and updates with any other ID are
        // ignored.
        if( action.equals("UpdateService.DATABASE_UPDATED")
                && intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.USER_STICKERS_UPDATED") ) {
            mAlbumList.clear();
            mAlbumList.addAll( dbManager.getAlbums() );
            // The first visible row is captured before the adapter redraws, so that setSelection
            // can return to it afterwards.
            mScrollPosition = this.albumListView.getFirstVisiblePosition();
            // View changes are posted to the UI thread because views may only be touched there.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( albumListView != null && albumListView.getAdapter() != null ) {
                        ((AlbumsListAdapter)albumListView.getAdapter()).notifyDataSetChanged();
                    }
                    if( mScrollPosition != -1 ) {
                        albumListView.setSelection(mScrollPosition);
                        // Resetting to -1 stops a later refresh from jumping back to this old row.
                        mScrollPosition = -1;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        dbManager = DatabaseManager.getInstance(AlbumsActivity.this.getApplicationContext());
        // This must run before initializeControls, which builds the adapter over mAlbumList.
        mAlbumList = dbManager.getAlbums();

        initializeControls();

        // Registration comes after the controls exist, because the broadcast handler reads
        // albumListView.
        registerReceiver(getBroadcastActions());
    }

    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();
        actions.add("UpdateService.DATABASE_UPDATED");
        return actions;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void initializeControls() {
        albumListView = (ListView) findViewById(R.id.club_list_view);
        AlbumsListAdapter listAdapter = new AlbumsListAdapter(this, R.layout.club_list_item, mAlbumList, false, true);
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        albumListView.setAdapter(listAdapter);

        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlbum(position);
            }
        });

        albumListView.setFastScrollEnabled(true);
        albumListView.setStackFromBottom(false);
    }

    private void openAlbum(int position) {

        // Positions past the end of the list are ignored.
        if( position < mAlbumList.size() ) {

            // The position is saved so that the next user-sticker refresh returns the list to this
            // spot.
            mScrollPosition = this.albumListView.getFirstVisiblePosition();

            Album album = mAlbumList.get(position);
            Intent intnet = new Intent();
            intnet.putExtra("selected_album_id", album.getAlbumID());
            intnet.setClass(AlbumsActivity.this, AlbumActivity.class);
            this.startActivity(intnet);

            SoundService soundService = StickersApplication.getSoundService();
            // With no sound service, the album still opens but no sound plays.
            if( soundService != null ) {
                soundService.playEffect(R.raw.team_tapped_from_album_table);
            }

        }
    }

    @Override
    protected void connectionStateChanged(boolean connected) {
    }

    @Override
    protected void notifyAdapterItemChanged(int position) {
    }
}
