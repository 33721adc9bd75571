/*
 * Shows the user's coaches in a vertical RecyclerView and rebuilds that list from the local
 * database on each resume and whenever a coach-list or sticker-burn response broadcast arrives.
 * onCreate needs a stored user, builds the adapter over the shared mCoachList and registers for
 * four broadcast actions. onResume fills the list from stored data and then broadcasts a request
 * for all coaches, whose response triggers another rebuild. Each rebuild hands every row's sticker
 * id and picture path to addStickerImagePaths, so later image-download broadcasts can update the
 * matching rows. Tapping a row opens the sticker screen for that coach.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.ui.adapter.CoachListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

public class BurnGameCoachListActivity extends BaseActivity implements IClickableRecyclerWithAction{

    // Static info
    private static String LOG_TAG = BurnGameCoachListActivity.class.getCanonicalName();

    private CoachListAdapter mCoachListAdapter;
    /**
     * The adapter holds this same list object, so the list is cleared and refilled in place and
     * never reassigned; otherwise the adapter would keep showing the old list.
     */
    private List<BGCoachItem> mCoachList = new ArrayList<BGCoachItem>();
    private User mUser;
    private DatabaseManager dbManager;
    private ProgressDialog mProgressDialog;
    private RecyclerView mCoachListView;

    @Override
    protected void notifyAdapterItemChanged(int position) {
        // The adapter is null when onCreate finished early for a missing user, because
        // initializeControls never ran.
        if (mCoachListAdapter != null) {
            mCoachListAdapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void customBroadcastActionReceived(Intent aIntent) {

        String action = aIntent.getAction();
        if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
            String decodedString = aIntent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            updateStickerImage(decodedString);
        }
        else if (action.equals("Application.BG_RESPONSE_GET_ALL_COACHES")) {
            generateCoachList();
        }
        else if(action.equals("Application.BG_RESPONSE_BURN_STICKERS")) {
            generateCoachList();
        }
        else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            String requestId = aIntent.getStringExtra("AnyRequest.ERROR_CODE");
            // The extra must be a decimal integer string, or Integer.valueOf throws
            // NumberFormatException.
            int errorCode = Integer.valueOf(requestId);
        }
    }
    @Override
    protected void connectionStateChanged(boolean connected) {
        //nothing to do.
    }


    /**
     * Only actions listed here reach customBroadcastActionReceived, so a newly handled action must
     * also be added here.
     */
    private List<String> getBroadcastActions() {
        List<String> customActions = new ArrayList<>();
        customActions.add("ImageService.IMAGE_DOWNLOADED");
        customActions.add("AnyRequest.REQUEST_ERROR");
        customActions.add("Application.BG_RESPONSE_GET_ALL_COACHES");
        customActions.add("Application.BG_RESPONSE_BURN_STICKERS");

        return customActions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_burn_game_coach_list);

        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // Without a stored user the activity closes before the controls and the receiver are set
        // up.
        if (mUser == null) {
            finish();
            return;
        }

        initializeControls();

        registerReceiver(getBroadcastActions());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stored coaches are shown at once, and the request broadcast below fetches fresher data
        // that arrives later as a response action.
        generateCoachList();

        // Request the list of all coaches
        BroadcastHelper.sendBroadcastMessage(this, "Application.BG_REQUEST_GET_ALL_COACHES");
    }

    // Generate the list of coaches for the UI
    private void generateCoachList() {
        mCoachList.clear();

        List<BGCoachItem> coaches = new ArrayList<BGCoachItem>();
        coaches.addAll(dbManager.getCoachList());

        List<BGCoachItem> ccoaches = new ArrayList<BGCoachItem>();
        List<BGCoachItem> rcoaches = new ArrayList<BGCoachItem>();
        // Splitting before sorting keeps every incomplete coach ahead of every complete one. Each
        // group is ordered by BGCoachItem's natural ordering. For example, coaches with 3, 15 and
        // 7 burned give the two incomplete coaches sorted, followed by the complete one.
        filterCoaches(coaches, ccoaches, rcoaches);
        Collections.sort(ccoaches);
        Collections.sort(rcoaches);

        mCoachList.addAll(rcoaches);
        mCoachList.addAll(ccoaches);

        // runOnUiThread runs the notification directly when already on the UI thread and posts it
        // to the UI thread otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCoachListAdapter != null) {
                    mCoachListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Each coach's sticker id and picture path, in list order, so a downloaded image finds the
        // row that shows it.
        List<Sticker> stickers = new ArrayList<Sticker>();

        for(BGCoachItem item : mCoachList) {
            Sticker s = new Sticker();
            s.setStickerId(item.getStickerId());
            s.setPicturePath(item.getPicturePath());
            stickers.add(s);
        }

        addStickerImagePaths(stickers);
    }

    private void filterCoaches(List<BGCoachItem> allcoaches, List<BGCoachItem> completecoaches, List<BGCoachItem> remainingcoaches) {
        // Split coaches based on the number of burned stickers.
        // 15 burned means the coach is complete.
        for(BGCoachItem coach : allcoaches) {
            // Only exactly 15 counts as complete; any other count, including one above 15, is
            // treated as remaining.
            if(coach.getNumberOfBurned() == 15) {
                // contains relies on BGCoachItem.equals, so coaches that compare equal appear only
                // once in a group.
                if(!completecoaches.contains(coach)) {
                    completecoaches.add(coach);
                }
            }
            else {
                if(!remainingcoaches.contains(coach)) {
                    remainingcoaches.add(coach);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void initializeControls() {

        mCoachListView = (RecyclerView) findViewById(R.id.coach_list_view);
        mCoachListAdapter = new CoachListAdapter(this, mCoachList, this);
        // Stable ids require the adapter's getItemId to give each coach the same id across
        // rebuilds, which lets RecyclerView animate changes instead of redrawing every row.
        mCoachListAdapter.setHasStableIds(true);

        mCoachListView.setAdapter(mCoachListAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mCoachListView.setLayoutManager(llm);

        // This tells RecyclerView that adapter changes never alter its own size, so it can skip
        // relayout of itself.
        mCoachListView.setHasFixedSize(true);

        mCoachListView.setItemAnimator(new DefaultItemAnimator());

        mCoachListView.setDrawingCacheEnabled(true);
        mCoachListView.setItemViewCacheSize(20);
        mCoachListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    @Override
    public void onItemClick(int index, RecyclerViewAction action) {
        // An index at or past the list size is ignored, for example a click that lands after a
        // rebuild has shortened the list.
        if (action == RecyclerViewAction.OPEN && mCoachList.size() > index) {
            BGCoachItem selectedStickerItem = mCoachList.get(index);

            Intent intent = new Intent();
            intent.putExtra("selected_sticker_id", selectedStickerItem.getStickerId());
            intent.setClass(this, BurnGameCoachStickerActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isActivityWithIntro() {
        return false;
    }

    @Override
    public void onItemLongClick(FriendWrapper aFriend) {

    }

}
