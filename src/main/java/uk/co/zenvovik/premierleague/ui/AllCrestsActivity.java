/*
 * Lists crest sticker walls in a RecyclerView, filled from the local database or from a server
 * fetch requested by broadcast. onCreate registers the receiver, builds the adapter over mStickers
 * and loads the stored walls. If there are none and a connection exists, it broadcasts a get-all
 * request; if unsynced walls exist, it broadcasts an update request. Each request shows a progress
 * dialog. customBroadcastActionReceived handles the responses by refilling mStickers through
 * mAllStickerWallData and dismissing the dialog, and onResume reloads from the database on every
 * return after the first start.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.AllStickerWallData;
import uk.co.zenvovik.premierleague.model.StickerWall;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerStickerWallAdapter;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class AllCrestsActivity extends BaseActivity {

	/**
	 * This holds the wall list that mStickers is copied from. It is created in onCreate and
	 * replaced wholesale by a get-all response.
	 */
	private AllStickerWallData mAllStickerWallData;

	private RecyclerView mStickersView;
    private RecyclerStickerWallAdapter mAdapter;

	/**
	 * This is the list the adapter shows. It is always refilled with clear and addAll and is never
	 * reassigned.
	 */
	private List<StickerWall> mStickers = new ArrayList<>();
	/**
	 * This holds the last progress dialog created in onCreate. It is dismissed on a response, on
	 * error codes 35 and 37, or in onDestroy.
	 */
	private ProgressDialog mConnectingDialog;
	
	private DatabaseManager dbManager;
	private TextView mActivityTitle;
	
	/**
	 * The flag stays true until the first onResume, so that the database load onCreate just did is
	 * not repeated.
	 */
	private boolean initialStart = true;

    public static void startActivity(Context context){
        final Intent intent = new Intent(context, AllCrestsActivity.class);
        context.startActivity(intent);
    }

    @Override
	protected void customBroadcastActionReceived(Intent intent) {
		String action = intent.getAction();
		
		if (action.equals("UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA")) {
            // The response carries the whole data set as a Serializable extra. If it is null, the
            // rows stay as they were, but the dialog is still dismissed.
            mAllStickerWallData = (AllStickerWallData) intent.getExtras().get("UpdateService.ALL_STICKER_WALL_DATA_SERIALIZABLE");
            if (mAllStickerWallData != null) {
                mStickers.clear();
                mStickers.addAll(mAllStickerWallData.getStickers());
                mAdapter.notifyDataSetChanged();
            }
            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }

		} else if (action.equals("UpdateService.RESPONSE_DW_UPDATE_CREST_LIST_DATA")) {
			// After a list update the walls are reloaded from the database. An empty or null
			// result leaves the current rows on screen.
			List<StickerWall> stickerWallList = dbManager.getAllStickerWalls();
			if( stickerWallList != null && stickerWallList.size() > 0 ) {
                mStickers.clear();
				mAllStickerWallData.setStickers(stickerWallList);
                mStickers.addAll(mAllStickerWallData.getStickers());
                mAdapter.notifyDataSetChanged();
			}
            if (mConnectingDialog != null) {
                mConnectingDialog.dismiss();
            }

        } else if (action.equals("UpdateService.RESPONSE_DW_UPDATE_CREST_DATA")) {
            // This response reloads the same way, but it leaves any progress dialog showing.
            List<StickerWall> stickerWallList = dbManager.getAllStickerWalls();
            if( stickerWallList != null && stickerWallList.size() > 0 ) {
                mStickers.clear();
                mAllStickerWallData.setStickers(stickerWallList);
                mStickers.addAll(mAllStickerWallData.getStickers());
                mAdapter.notifyDataSetChanged();
            }

		} else if (action.equals("AnyRequest.REQUEST_ERROR")) {
			// Only error codes 35 and 37 dismiss the dialog; any other code leaves it up.
			if( Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 35 ) {
                if (mConnectingDialog != null) { mConnectingDialog.dismiss(); }
			} else if( Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 37 ) {
                if (mConnectingDialog != null) { mConnectingDialog.dismiss(); }
            }

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Unlike the other reloads, this one has no empty check, so an empty database result
		// clears the visible list.
		if( !initialStart ) {
			List<StickerWall> stickerWallList = dbManager.getAllStickerWalls();
			mStickers.clear();
			mAllStickerWallData.setStickers(stickerWallList);
			mStickers.addAll(mAllStickerWallData.getStickers());
			mAdapter.notifyDataSetChanged();
		}
		initialStart = false;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_crests);

		// Registration comes before mAllStickerWallData is created further down.
		registerReceiver(getBroadcastActions());

		dbManager = DatabaseManager.getInstance(AllCrestsActivity.this);
		
		initializeControls();
		
		mAllStickerWallData = new AllStickerWallData();

        // A tap on a wall opens StickerWallActivity for that item, and onResume picks up changes
        // when the user comes back.
        mAdapter = new RecyclerStickerWallAdapter(this, mStickers, new RecyclerStickerWallAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(StickerWall item) {
                StickerWallActivity.startActivity(AllCrestsActivity.this, item);
            }
        });

        mStickersView.setAdapter(mAdapter);
        mStickersView.setLayoutManager(new LinearLayoutManager(this));

		List<StickerWall> stickerWallList = dbManager.getAllStickerWalls();
		if( stickerWallList != null && stickerWallList.size() > 0 ) {
            mStickers.clear();
			mAllStickerWallData.setStickers(stickerWallList);
            mStickers.addAll(mAllStickerWallData.getStickers());
            mAdapter.notifyDataSetChanged();
		} else {
			// A fetch is requested only when the database returned an empty list, not null, and a
			// connection exists.
			if( hasConnection() && stickerWallList != null && stickerWallList.size() == 0 ) {
				BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_DW_GET_ALL_CREST_DATA");
				mConnectingDialog = WidgetsUtils.createProgressDialog(this);
			}
		}
		
		if( hasConnection() ) {
			// This check is independent of the one above, so both requests can be sent from a
			// single onCreate.
			List<StickerWall> stickerWallListUnSynced = dbManager.getAllUnsyncedStickerWalls();
			if( stickerWallListUnSynced.size() > 0 ) {
				BroadcastHelper.sendBroadcastMessage(getApplicationContext(), "UpdateService.REQUEST_DW_UPDATE_CREST_LIST_DATA");
				mConnectingDialog = WidgetsUtils.createProgressDialog(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver();
		// The dialog is dismissed here so it does not outlive the activity's window.
		if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
			mConnectingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Request actions are registered too, but they match no branch in
	 * customBroadcastActionReceived, so they are ignored there.
	 */
	private List<String> getBroadcastActions() {
		List<String> actions = new ArrayList<>();
		actions.add("UpdateService.REQUEST_DW_GET_ALL_CREST_DATA");
		actions.add("UpdateService.RESPONSE_DW_GET_ALL_CREST_DATA");
		actions.add("UpdateService.REQUEST_DW_UPDATE_CREST_LIST_DATA");
		actions.add("UpdateService.RESPONSE_DW_UPDATE_CREST_LIST_DATA");
        actions.add("UpdateService.RESPONSE_DW_UPDATE_CREST_DATA");
		actions.add("AnyRequest.REQUEST_ERROR");
		return actions;
	}

	private void initializeControls() {
		mStickersView = (RecyclerView) findViewById(R.id.stickers_grid_view);
		mActivityTitle = (TextView) findViewById(R.id.goto_main);
		mActivityTitle.setText(R.string.title_activity_all_crests);
	}
	
	@Override
	protected void connectionStateChanged( boolean isConnected ) {
	}

    @Override
    protected void notifyAdapterItemChanged( int position ) {
    }
}
