/*
 * Shows three bags in a cover-flow carousel and, when the centred bag is tapped, opens
 * NewPackActivity and closes. The scroll listener records the bag ID at the centred position.
 * buyNewBag acts only when the clicked item's ID equals that recorded ID, so other taps do
 * nothing. The activity finishes at once if no user is stored, and it registers no custom
 * broadcast actions.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Bag;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.CoverFlowAdapter;

public class BagsActivity extends BaseActivity {

	private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.BagsActivity";

	private DatabaseManager dbManager;
	
	private FeatureCoverFlow mCoverFlow;
	private CoverFlowAdapter mAdapter;
	
	private ArrayList<Bag> mBags = new ArrayList<>();

    private User mUser;

    /**
     * This is the bag ID at the centred position, set by onScrolledToPosition. It stays 0 until
     * that callback runs.
     */
    private int mSelectedPositionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bags);
		
		dbManager = DatabaseManager.getInstance(BagsActivity.this.getApplicationContext());
		
		mUser = dbManager.getUser();
		// Without a stored user the activity closes before any list or view is built.
		if( mUser == null ) {
			finish();
			return;
		}

        generateBagList();
		
		initializeControls();
		
		// The action list is empty, so no custom broadcasts reach customBroadcastActionReceived.
		registerReceiver(new ArrayList<String>());
	}
	
	/**
	 * The bags have IDs 1, 2 and 3, at positions 0 to 2.
	 */
	private void generateBagList() {
        mBags.add(new Bag(1));
        mBags.add(new Bag(2));
        mBags.add(new Bag(3));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}

	private void initializeControls() {
		mCoverFlow = (FeatureCoverFlow) findViewById(R.id.coverflow);

		mAdapter = new CoverFlowAdapter(this, mBags);		
		mCoverFlow.setAdapter(mAdapter);
		
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item ID is passed, not the position, and buyNewBag compares it
				// with the centred bag ID.
				buyNewBag(id);
			}
		});
		
		mCoverFlow.setOnScrollPositionListener(onScrollListener());
		
		// The carousel starts on position 1, the second bag.
		mCoverFlow.setSeletedItemPosition(1);
	}
	
	private FeatureCoverFlow.OnScrollPositionListener onScrollListener() {
		return new FeatureCoverFlow.OnScrollPositionListener() {

			@Override
			public void onScrolledToPosition(int position) {
				// Positions past the end of mBags leave the recorded ID unchanged.
				if( mBags.size() > position)			
				mSelectedPositionId = mBags.get(position).getBagId();
			}

			@Override
			public void onScrolling() {
                // The effect is requested on every scrolling callback.
                SoundService soundService = StickersApplication.getSoundService();
                if( soundService != null ) {
                    soundService.playEffect(R.raw.listing_bags);
                }
			}
		};
	}
	
	public void buyNewBag( long bagId ) {
        if( mSelectedPositionId == bagId ) {
            Intent intnet = new Intent();
            // The free-bag flag is true only when getTimeLeft is exactly 0; any other value sends
            // false.
            if( mUser.getTimeLeft() == 0 ) {
                intnet.putExtra("free_bag_request", true);
            } else {
                intnet.putExtra("free_bag_request", false);
            }
            intnet.setClass(BagsActivity.this, NewPackActivity.class);
            this.startActivity(intnet);

            SoundService soundService = StickersApplication.getSoundService();
            if( soundService != null ) {
                soundService.playEffect(R.raw.bag_selected);
            }

            // Finishing here means Back from NewPackActivity does not return to the carousel.
            finish();
        }
	}
	
	@Override
	protected void connectionStateChanged( boolean isConnected ) {
	}
	
	@Override
	protected void customBroadcastActionReceived(Intent intent) {
	}

    @Override
    protected void notifyAdapterItemChanged( int position ) {
    }
}
