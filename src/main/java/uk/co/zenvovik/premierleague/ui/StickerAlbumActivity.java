/*
 * Shows stickers in a three-column grid, either for one album or, when the album id extra is -1,
 * for all non-placed stickers together with the user's duplicates. onCreate loads the stickers
 * from DatabaseManager, sorts them, keeps them in mStickers and copies their ids in the same order
 * into mNewStickerIds, then connects the RecyclerStickerAdapter. updateStickerItems repeats that
 * load and sort after a database-updated broadcast or a place-all request. It refills the same
 * mStickers object that was given to the adapter instead of replacing it. Click handlers find the
 * tapped sticker by reading mNewStickerIds at the adapter position, so both lists must stay in
 * step.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerStickerAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.decorator.SpacesItemDecoration;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;

public class StickerAlbumActivity extends BaseActivity implements IClickableRecycler {

	private DatabaseManager dbManager;
    private RecyclerStickerAdapter mAdapter;
	private RelativeLayout mStickAllButton;
	private Album mAlbum;
	private RecyclerView mStickersView;
	private TextView mActivityTitle;
    /**
     * The same list object is passed to the adapter in onCreate; later reloads clear and refill it
     * in place and then notify the adapter, so the adapter never needs a new list reference.
     */
    private CopyOnWriteArrayList<Sticker> mStickers = new CopyOnWriteArrayList<>();
    /**
     * Sticker ids as strings, index for index with mStickers, so an adapter position maps straight
     * to an id in the click handlers.
     */
    private CopyOnWriteArrayList<String> mNewStickerIds = new CopyOnWriteArrayList<>();

    @Override
    protected void notifyAdapterItemChanged(int position) {

        // The guard is needed because onCreate can finish early when sticker data is null, which
        // leaves mAdapter unset.
        if (mAdapter != null) {

            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void customBroadcastActionReceived(Intent intent) {

        // Only the two actions listed in getBroadcastActions reach this method; an action added
        // there without a branch here is silently ignored.
        String actionName = intent.getAction();

        // ###########################################
        // process database update broadcasts
        // ###########################################

        if (actionName.equals("UpdateService.DATABASE_UPDATED")) {

            Bundle extras = intent.getExtras();
            String actionId = extras.getString("DatabaseUpdated.UPDATED_ID");

            // A successful place-stickers update and a user-stickers update both trigger the same
            // full reload of the grid.
            if (actionId.equals("UpdateService.STICKERS_PLACED_SUCCESSFULLY")) {

                updateStickerItems();
            }

            // ###########################################
            // update the display when the user stickers have been updated
            // ###########################################

            if (actionId.equals("DatabaseUpdated.USER_STICKERS_UPDATED")) {

                updateStickerItems();
            }
        }

        if (actionName.equals("ImageService.IMAGE_DOWNLOADED")) {

            // ###########################################
            // keep activity informed on successful downloads
            // ###########################################

            String imageName = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            updateStickerImage(imageName);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_album);

        Bundle bundle = getIntent().getExtras();
		// The value -1 selects the combined all-stickers view in the branch below; any other value
		// is looked up as a real album.
		long albumId = bundle.getLong("selected_album_id");
		dbManager = DatabaseManager.getInstance(getApplicationContext());

        List<Sticker> unplacedStickers;

        // ###########################################
        // if the selected album is -1 then we are displaying all non-placed stickers
        // and user duplicates
        // ###########################################

		if (albumId == -1) {

			// The Album built here exists only in memory. Its name is the all-stickers title
			// string, and placeAllStickers and updateStickerItems compare the name against that
			// string to tell the combined view from a single album.
			mAlbum = new Album();
			mAlbum.setId(albumId);
			mAlbum.setName(getString(R.string.title_list_item_all_stickers));
			// haveNonPlacedStickers returns a count, not a flag. A count above zero is what makes
			// the place-all button visible at the end of onCreate.
			int numUnplacedStickers = dbManager.haveNonPlacedStickers();
			mAlbum.setNonPlacedStickers((numUnplacedStickers > 0));
			mAlbum.setNumberOfNonPlacedStickers(numUnplacedStickers);
			unplacedStickers = dbManager.getUserDuplicateAndNonPlacedStickers();

        // ###########################################
        // we are displaying the stickers of an individual album
        // ###########################################

		} else {

			mAlbum = dbManager.getAlbumById(albumId);
            int numUnplacedStickers = dbManager.haveNonPlacedStickersByAlbumId(mAlbum.getAlbumID());
			mAlbum.setNonPlacedStickers((numUnplacedStickers > 0));
			mAlbum.setNumberOfNonPlacedStickers(numUnplacedStickers);
			unplacedStickers = dbManager.getStickersByAlbumId(mAlbum.getAlbumID());
		}

		// Returning here skips the adapter setup and the receiver registration, so mAdapter stays
		// null for the rest of this activity's life.
		if (unplacedStickers == null) {

            // ###########################################
            // something is wrong if we can't get our sticker data
            // ###########################################

            finish();
			return;
		}

		List<Sticker> stickers = new ArrayList<>();
		// The stickers are sorted in a separate ArrayList and then copied into mStickers with a
		// single addAll.
		stickers.addAll(unplacedStickers);

        // ###########################################
        // build up our list of album stickers for recycler view
        // we have to manually sort results
        // ###########################################

        Collections.sort(stickers, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker p1, Sticker p2) {

                // Non-placed stickers come first (false counts as 0, true as 1), then stickers are
                // ordered by ascending album id, then by getIniInAlbum. For example, a non-placed
                // sticker in album 3 against a placed one in album 1 gives 0 - 1 = -1, so the
                // non-placed sticker leads despite its higher album id.
                int comparison = (p1.isPlaced() ? 1 : 0) - (p2.isPlaced() ? 1 : 0);
                // The long difference of the album ids is cast to int; album ids 2 and 5 give -3.
                if (comparison == 0) comparison = (int) (p1.getAlbumId() - p2.getAlbumId());

                if (comparison == 0) {
                    comparison = p1.getIniInAlbum().compareTo(p2.getIniInAlbum());
                }

                return comparison;
            }
        });

        mStickers.clear();
        mStickers.addAll(stickers);

        // ###########################################
        // assign sticker image paths
        // ###########################################

        addStickerImagePaths(mStickers);

		// The ids are built after sorting so that index i here names the sticker at grid position
		// i.
		for (Sticker sticker : mStickers) {

            mNewStickerIds.add("" + sticker.getStickerId());
		}

		// initializeControls reads mAlbum's name and assigns mStickersView, so it must run after
		// mAlbum is set and before the recycler is configured.
		initializeControls();

        // ###########################################
        // initialize the adapter and assign a target layout
        // ###########################################

        mAdapter = new RecyclerStickerAdapter(this, mStickers, this);
        // Stable ids let RecyclerView keep each view matched to its item across the
        // notifyDataSetChanged in updateStickerItems, as long as the adapter reports an id for
        // each item.
        mAdapter.setHasStableIds(true);
        mStickersView.setAdapter(mAdapter);
        StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mStickersView.setLayoutManager(gaggeredGridLayoutManager);

        // ###########################################
        // add spacing around the grid items
        // ###########################################

        final float scale = this.getResources().getDisplayMetrics().density;
        float horizontalPx = 10.0f * scale;
        float bottomPixels = 40.0f * scale;
        float topPixels = 10.0f * scale;
        int horizontalSpace = (int) Math.round(horizontalPx);
        int topSpace = (int) Math.round(bottomPixels);
        int bottomSpace = (int) Math.round(topPixels);
        mStickersView.addItemDecoration(new SpacesItemDecoration(horizontalSpace, topSpace, bottomSpace));

        // ###########################################
        // add some recycler cache optimization
        // ###########################################

        mStickersView.setItemAnimator(new DefaultItemAnimator());
        mStickersView.setDrawingCacheEnabled(true);
        // Up to 20 off-screen item views are kept before they are recycled.
        mStickersView.setItemViewCacheSize(20);
        mStickersView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		if (!mAlbum.haveNonPlacedStickers()) {

			mStickAllButton.setVisibility(View.GONE);

		} else { mStickAllButton.setVisibility(View.VISIBLE); }

        // ###########################################
        // listen for database update and image download broadcasts
        // ###########################################

        registerReceiver(getBroadcastActions());
	}

	/**
	 * Reads mAlbum, so it can only be called once mAlbum is set.
	 */
	private void initializeControls() {

        // ###########################################
        // assign child views.
        // ###########################################

		mStickAllButton = findViewById(R.id.stick_button_wrapper);
        mStickersView = findViewById(R.id.stickers_grid_view);
		mActivityTitle = findViewById(R.id.goto_main);
		mActivityTitle.setText(mAlbum.getName());
	}

	/**
	 * The receiver is released before super.onDestroy so that no broadcast reaches a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {

        // ###########################################
        // lets unregister our broadcast receiver
        // ###########################################

        unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * The View parameter lets this method serve as a click handler and is not used. In the
	 * combined view it collects every non-placed sticker; otherwise only those of this album. An
	 * empty result is still passed on.
	 */
	public void placeAllStickers(View view) {

        // ###########################################
        // build up a list of stickers to be placed
        // ###########################################

        List<Sticker> stickerList = new ArrayList<>();
        ArrayList<String> stickerIds = new ArrayList<>();

        if (mAlbum.getName().equals(getString(R.string.title_list_item_all_stickers))) {

            stickerList = dbManager.getAllNonPlacedStickers();

        } else {

            stickerList = dbManager.getAllNonPlacedStickersByAlbumId(mAlbum.getAlbumID());
        }

        for (Sticker sticker : stickerList) {

            stickerIds.add("" + sticker.getStickerId());
        }

        // ###########################################
        // trigger a broadcast to place all stickers
        // ###########################################

        sendPlaceAllBroadcast(stickerIds);
	}

    /**
     * The placement is written to the database and the grid reloaded before the broadcast is sent,
     * so the screen changes straight away. The combined view sends a request with no extras, while
     * an album view puts its id, as a string, in the message map.
     */
    private void sendPlaceAllBroadcast(ArrayList<String> stickerIdsToPlace) {

        dbManager.placeStickers(stickerIdsToPlace);
        updateStickerItems();

        if (mAlbum.getName().equals(getString(R.string.title_list_item_all_stickers))) {

            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_PLACE_ALL_STICKERS");

        } else {

            HashMap<String, String> messageMap = new HashMap<String, String>();
            messageMap.put("UpdateService.ALBUM_ID", String.valueOf(mAlbum.getAlbumID()));

            BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_PLACE_ALL_ALBUM_STICKERS", messageMap);
        }
    }

    private List<String> getBroadcastActions() {

        List<String> actions = new ArrayList<String>();
        actions.add("UpdateService.DATABASE_UPDATED");
        actions.add("ImageService.IMAGE_DOWNLOADED");

        return actions;
    }

    /**
     * Mirrors the loading in onCreate. The list work runs on the calling thread and only the view
     * changes are posted with runOnUiThread. Because mStickers is a CopyOnWriteArrayList, each
     * read sees a consistent snapshot while it is cleared and refilled.
     */
    private void updateStickerItems() {

        // ###########################################
        // reload the stickers to be displayed
        // ###########################################

        List<Sticker> stickerList = new ArrayList<>();

        if (mAlbum.getName().equals(getString(R.string.title_list_item_all_stickers))) {

            int numUnplacedStickers = dbManager.haveNonPlacedStickers();
            mAlbum.setNonPlacedStickers((numUnplacedStickers > 0));
            mAlbum.setNumberOfNonPlacedStickers(numUnplacedStickers);
            stickerList = dbManager.getUserDuplicateAndNonPlacedStickers();

        } else {

            int numUnplacedStickers = dbManager.haveNonPlacedStickersByAlbumId(mAlbum.getAlbumID());
            mAlbum.setNonPlacedStickers((numUnplacedStickers > 0));
            mAlbum.setNumberOfNonPlacedStickers(numUnplacedStickers);
            stickerList = dbManager.getStickersByAlbumId(mAlbum.getAlbumID());
        }

        // Computed here so the posted Runnable reads a final local value instead of mAlbum.
        final boolean hidePlaceButton = !mAlbum.haveNonPlacedStickers();


        // ###########################################
        // build up our list of album stickers for recycler view
        // we have to manually sort results
        // ###########################################

        final List<Sticker> updatedStickers = new ArrayList<>();
        updatedStickers.addAll(stickerList);

        // Must match the comparator in onCreate, or a reload would reorder the grid compared with
        // its first display.
        Collections.sort(updatedStickers, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker p1, Sticker p2) {

                int comparison = (p1.isPlaced() ? 1 : 0) - (p2.isPlaced() ? 1 : 0);
                if (comparison == 0) comparison = (int) (p1.getAlbumId() - p2.getAlbumId());

                if (comparison == 0) {
                    comparison = p1.getIniInAlbum().compareTo(p2.getIniInAlbum());
                }

                return comparison;
            }
        });

        mStickers.clear();
        mStickers.addAll(updatedStickers);

        // ###########################################
        // assign sticker image paths
        // ###########################################

        addStickerImagePaths(mStickers);

        // Cleared and rebuilt after the resort so the position-to-id mapping follows the new
        // order.
        mNewStickerIds.clear();

        for (Sticker sticker : mStickers) {

            mNewStickerIds.add("" + sticker.getStickerId());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // When onCreate ended early, mAdapter is null and neither the button nor the grid
                // is touched.
                if (mAdapter != null) {

                    if (hidePlaceButton) {

                        mStickAllButton.setVisibility(View.GONE);

                    } else { mStickAllButton.setVisibility(View.VISIBLE); }

                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void connectionStateChanged(boolean didConnect) {

    }

    @Override
    public void onItemClick(View view, int position) {

        // ###########################################
        // OnItemClick Listener to cover a simple tap, we navigate to the sticker details page
        // ###########################################

        if (mNewStickerIds.size() > position) {

            try {

                Intent intent = new Intent();
                // The selected id goes out as a String here, while onItemLongClick sends it as a
                // long.
                intent.putExtra("selected_sticker_id", mNewStickerIds.get(position));
                // The whole ordered id list is passed so the info screen can step through stickers
                // in grid order; as an ArrayList, which is what the info screen reads.
                intent.putExtra("sticker_array", new ArrayList<String>(mNewStickerIds));
                intent.setClass(this, StickerInfoActivity.class);
                startActivity(intent);

            } catch (ArrayIndexOutOfBoundsException e) {}
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

        // ###########################################
        // OnItemLongClick Listener to cover press and hold,
        // we show the album page for the selected sticker (given that it is not already placed)
        // ###########################################

        if (mNewStickerIds.size() > position) {

            try {

                // The stored string is parsed back to a long and the sticker is read fresh from
                // the database, so its current placed state decides the action. A placed or
                // missing sticker does nothing on a long press.
                long stickerId = Long.parseLong(mNewStickerIds.get(position));
                Sticker sticker = dbManager.getStickerById(stickerId);

                if (sticker != null && !sticker.isPlaced()) {

                    Intent intent = new Intent();
                    intent.putExtra("selected_sticker_id", stickerId);
                    intent.putExtra("selected_album_id", sticker.getAlbumId());
                    intent.setClass(this, AlbumActivity.class);
                    startActivity(intent);
                }

            } catch (ArrayIndexOutOfBoundsException e) {}
        }
    }

    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<Invitation> getSelectedInvitationData() {

        // ###########################################
        // for the 'interface'
        // ###########################################

        return null;
    }

    @Override
    public List<Sticker> getSelectedStickerData() {
        // Returns an empty list, never null.
        return new ArrayList<Sticker>();
    }

    @Override
    public SelectedDataPostAction addSelectedData(int position) {
        // Always ACTION_BLOCKED, so this screen refuses every selection request.
        return SelectedDataPostAction.ACTION_BLOCKED;
    }
}
