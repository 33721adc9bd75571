/*
 * Shows the signed-in user's friends and friend requests as a searchable list, merging local
 * matches with search results that a background service writes to the database. Typing at least
 * four characters filters the in-memory mate list and broadcasts a search request. When a
 * DATABASE_UPDATED broadcast reports new search results, showFriendSearchResults merges local and
 * remote matches into one sectioned list that is shared with the adapter. Row actions write a
 * friend request to the database and then broadcast a matching request to the update service.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Contact;
import uk.co.zenvovik.premierleague.model.FriendRequest;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.LocalStatus;
import uk.co.zenvovik.premierleague.model.User;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.adapter.FriendsListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.IActivityWithBusyIndicator;
import uk.co.zenvovik.premierleague.utils.Log;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;
import uk.co.zenvovik.premierleague.utils.WidgetsUtils;

public class SearchFriendsActivity extends BaseActivity implements IActivityWithBusyIndicator,
                                                                            IClickableRecyclerWithAction {
    private static String LOG_TAG = "uk.co.zenvovik.premierleague.ui.SearchFriendsActivity";
    private DatabaseManager dbManager;

    private EditText mSearchFilterTextView;
    /**
     * Friends loaded from the database; reloaded by onCreate, updateFriendsList and clearSearch
     * before each rebuild of mMateList.
     */
    private List<Contact> mContactList = new ArrayList<>();
    /**
     * Friend requests followed by contacts, each wrapped; this is the pool that local search
     * filters, and it is never bound to the adapter itself.
     */
    private List<FriendWrapper> mMateList = new ArrayList<>();
    /**
     * The one list instance given to the adapter; it is cleared and refilled in place, so it must
     * never be reassigned or the adapter stops seeing changes.
     */
    private List<FriendWrapper> mAllFriendSearchResultList = new ArrayList<>();
    private List<FriendRequest> mFriendRequestList = new ArrayList<>();

    private RecyclerView mFriendListView;
    private FriendsListAdapter mFriendListAdapter;
    private User mUser;
    private ProgressDialog mConnectingDialog;
    private Handler mBusyIndicatorTimerTaskHandler;
    /**
     * True after search() and false after clearSearch(); updateFriendsList re-filters local
     * matches only while it is true.
     */
    private boolean searchIsActive = false;
    /**
     * Image paths of mates and remote results; it only grows, and an IMAGE_DOWNLOADED broadcast
     * redraws the list only when its id is in here.
     */
    private List<String> mMatesImagePaths = new ArrayList<>();

    private List<FriendWrapper> mLocalSearchResults = new ArrayList<>();
    private List<FriendWrapper> mRemoteSearchResults = new ArrayList<>();

    @Override
    protected void customBroadcastActionReceived(Intent intent) {
        String action = intent.getAction();

        // Only a search-result update redraws the list and closes the busy indicator; a
        // friend-request update just plays a sound.
        if (action.equals("UpdateService.DATABASE_UPDATED")) {
            if (intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.FRIEND_SEARCH_RESULT_UPDATED")) {
                dismissBusyIndicator();
                showFriendSearchResults();
            } else if (intent.getStringExtra("DatabaseUpdated.UPDATED_ID").equals("DatabaseUpdated.FRIENDS_REQUESTS_UPDATED")) {
                SoundService sound = StickersApplication.getSoundService();
                if (sound != null) sound.playEffect(R.raw.general_action);
            }
        } else if (action.equals("AnyRequest.REQUEST_ERROR")) {
            // Only these listed error codes close the busy indicator here; any other error code
            // leaves the dialog and its timer in place.
            if (Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 16 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 1 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 3 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 5 ||
                    Integer.valueOf(intent.getStringExtra("AnyRequest.ERROR_CODE")) == 13) {

                dismissBusyIndicator();
                SoundService sound = StickersApplication.getSoundService();
                if (sound != null) sound.playEffect(R.raw.general_action);

                Log.e(LOG_TAG, "FRIEND REQUEST_ERROR - " + intent.getStringExtra("AnyRequest.ERROR_ID"));
            }
        } else if (action.equals("ImageService.IMAGE_DOWNLOADED")) {
            String imageNameID = intent.getStringExtra("ImageDownloaded.IMAGE_NAME_ID");
            if (mMatesImagePaths.contains(imageNameID)) {
                // The broadcast may arrive off the main thread, so the adapter is notified on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFriendListAdapter != null) mFriendListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DatabaseManager.getInstance(getApplicationContext());
        mUser = dbManager.getUser();

        // Without a stored user the activity finishes before setContentView, so no controls or
        // receivers are set up.
        if (mUser == null) {
            finish();
            return;
        }

        mContactList = dbManager.getFriends();
        mFriendRequestList = dbManager.getFriendRequests();
        // The mate list is built before the layout exists, so the first search has data to filter.
        addItemsToMatesList();

        setContentView(R.layout.activity_search_friends);
        initializeControls();
        registerReceiver(getBroadcastActions());
    }

    private void initializeControls() {
        mSearchFilterTextView = (EditText) findViewById(R.id.mates_filter);

        mSearchFilterTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Only leading whitespace is stripped; for example "  john" becomes "john" (length
                // 4) and triggers a search, while lengths 1 to 3 do nothing and the previous
                // results stay on screen.
                String trimmed_query = text.toString().replaceAll("^\\s+", "");

                if (trimmed_query.length() >= 4) {
                    // Runs on every change once the query has four or more characters, so each
                    // keystroke sends another search broadcast.
                    search(trimmed_query);
                } else if (trimmed_query.length() == 0) {
                    clearSearch();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mFriendListView = (RecyclerView) findViewById(R.id.search_friends_list_view);
        // The adapter holds mAllFriendSearchResultList directly and this activity receives its row
        // clicks.
        mFriendListAdapter = new FriendsListAdapter(this, mAllFriendSearchResultList, this);
        mFriendListAdapter.setHasStableIds(true);
        mFriendListView.setAdapter(mFriendListAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mFriendListView.setLayoutManager(layoutManager);
        mFriendListView.setHasFixedSize(true);
        mFriendListView.setItemAnimator(new DefaultItemAnimator());
        mFriendListView.setDrawingCacheEnabled(true);
        mFriendListView.setItemViewCacheSize(20);
        mFriendListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Rebuilds mMateList from the current mContactList and mFriendRequestList: sorted requests
     * first, then sorted contacts. The last request is flagged as a section end only when contacts
     * follow it.
     */
    private void addItemsToMatesList() {
        sortContacts();
        sortFriendRequests();

        mMateList.clear();

        if (!mFriendRequestList.isEmpty()) {
            for (Iterator<FriendRequest> iterator = mFriendRequestList.iterator(); iterator.hasNext(); ) {
                FriendRequest req = iterator.next();
                FriendWrapper wrapper = new FriendWrapper(req);
                if (!iterator.hasNext()) {
                    if (!mContactList.isEmpty()) wrapper.setLastElement(true);
                }
                mMateList.add(wrapper);
            }
        }

        if (!mContactList.isEmpty()) {
            for (Iterator<Contact> iterator = mContactList.iterator(); iterator.hasNext(); ) {
                FriendWrapper wrapper = new FriendWrapper(iterator.next());
                mMateList.add(wrapper);
            }
        }

        // Keeps image paths current so later image downloads for these mates redraw the list.
        addMateImagePaths();
    }

    /**
     * Sorts contacts by activity level value descending, then by getINeed descending, then by
     * getFriendNeed descending. For example, levels with values 3 and 1 give 1 - 3 = -2, so the
     * contact at level 3 comes first.
     */
    private void sortContacts() {
        // Sorting
        Collections.sort(mContactList, new Comparator<Contact>() {
            public int compare(final Contact object1, final Contact object2) {
                if (object1.getFriendActivityLevel() == object2.getFriendActivityLevel()) {
                    if (object1.getINeed() == object2.getINeed()) {
                        if (object1.getFriendNeed() == object2.getFriendNeed()) {
                            return 0;
                        } else {
                            return (object2.getFriendNeed() - object1.getFriendNeed());
                        }
                    } else {
                        return (object2.getINeed() - object1.getINeed());
                    }
                } else {
                    return (object2.getFriendActivityLevel().getValue() - object1.getFriendActivityLevel().getValue());
                }
            }
        });
    }

    /**
     * Puts RECEIVED_REQUEST entries after requests of any other side. Collections.sort is stable,
     * so order within each group is kept.
     */
    private void sortFriendRequests() {
        // Sorting
        Collections.sort(mFriendRequestList, new Comparator<FriendRequest>() {
            @Override
            public int compare(FriendRequest lhs, FriendRequest rhs) {
                if (lhs.getRequestSide() == rhs.getRequestSide()) {
                    return 0;
                } else {
                    if (lhs.getRequestSide() == FriendRequestSide.RECEIVED_REQUEST) return 1;
                    else return -1;
                }
            }
        });
    }

    /**
     * Called after a successful local request change. It reloads and rebuilds the mates, reruns
     * the local filter with the current text if a search is active, then redraws using the remote
     * results already stored.
     */
    private void updateFriendsList() {
        mContactList = dbManager.getFriends();
        mFriendRequestList = dbManager.getFriendRequests();
        addItemsToMatesList();

        if (searchIsActive) {
            mLocalSearchResults.clear();

            // Uses the same leading-whitespace trim as the text watcher, so the filter matches
            // what was last searched.
            String trimmed_query = mSearchFilterTextView.getText().toString().toLowerCase().replaceAll("^\\s+", "");
            for (FriendWrapper contact : mMateList) {
                if (!contact.isHeader()) {
                    if (contact.getUsername().toLowerCase().contains(trimmed_query.toLowerCase()) ||
                            contact.getEmail().toLowerCase().contains(trimmed_query.toLowerCase())) {
                        mLocalSearchResults.add(contact);
                    }
                }
            }
        }

        showFriendSearchResults();
    }

    /**
     * To clear the search filter
     */
    private void clearSearch() {
        // With no local matches, the redraw below can show only remote results still in the
        // database, and those are deleted on the next line.
        mLocalSearchResults.clear();

        dbManager.deleteAllFriendSearchResults();
        mContactList = dbManager.getFriends();
        mFriendRequestList = dbManager.getFriendRequests();
        searchIsActive = false;
        addItemsToMatesList();
        showFriendSearchResults();
    }

    /**
     * contains() keeps each path once, so repeated rebuilds do not add duplicates.
     */
    private void addMateImagePaths() {
        for (FriendRequest friend : mFriendRequestList) {
            if (!mMatesImagePaths.contains(friend.getImagePath())) {
                mMatesImagePaths.add(friend.getImagePath());
            }
        }
        for (Contact contact : mContactList) {
            if (!mMatesImagePaths.contains(contact.getImagePath())) {
                mMatesImagePaths.add(contact.getImagePath());
            }
        }
    }

    private List<String> getBroadcastActions() {
        List<String> actions = new ArrayList<>();

        actions.add("UpdateService.DATABASE_UPDATED");
        actions.add("AnyRequest.REQUEST_ERROR");
        actions.add("ImageService.IMAGE_DOWNLOADED");

        return actions;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        if (mConnectingDialog != null) mConnectingDialog.dismiss();
        dismissBusyIndicator();
        // Stored search results are deleted so the next visit does not show this session's remote
        // results.
        dbManager.deleteAllFriendSearchResults();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update search if it was active before.
        String trimmed_query = mSearchFilterTextView.getText().toString().toLowerCase().replaceAll("^\\s+", "");
        if (trimmed_query.length() >= 4) {
            search(trimmed_query);
        } else if (trimmed_query.length() == 0) {
            clearSearch();
        }
    }

    /**
     * Shows the busy indicator, stores case-insensitive username or email matches from mMateList
     * (headers skipped), then asks the update service for remote matches. The list is not redrawn
     * here; redrawing waits for the service's DATABASE_UPDATED broadcast.
     */
    private void search(String query) {
        setBusyIndicator();
        searchIsActive = true;

        mLocalSearchResults.clear();
        for (FriendWrapper contact : mMateList) {
            if (!contact.isHeader()) {
                if (contact.getUsername().toLowerCase().contains(query.toLowerCase()) ||
                        contact.getEmail().toLowerCase().contains(query.toLowerCase())) {
                    mLocalSearchResults.add(contact);
                }
            }
        }
        // Rebuilds mMateList with new wrapper objects, while mLocalSearchResults keeps the
        // wrappers it matched before the rebuild.
        addItemsToMatesList();

        HashMap<String, String> broadcastExtras = new HashMap<>();
        broadcastExtras.put("UpdateService.FRIEND_SEARCH_QUERY_ID", query);
        BroadcastHelper.sendBroadcastMessage(this, "UpdateService.REQUEST_SEARCH_FRIENDS",
                broadcastExtras);
    }

    /**
     * Builds the displayed list from mLocalSearchResults and the stored remote results, in up to
     * three sections, each led by a header row. The first holds local non-friends, the second
     * local friends, and the third remote contacts.
     */
    private void showFriendSearchResults() {
        mAllFriendSearchResultList.clear();
        mRemoteSearchResults.clear();

        for (Contact remoteContact : dbManager.getFriendsSearchResult()) {
            FriendWrapper wrapper = new FriendWrapper(remoteContact);
            mRemoteSearchResults.add(wrapper);
        }

        // Remote results are added to the image path list so their downloads also trigger a
        // redraw.
        for (FriendWrapper remote : mRemoteSearchResults) {
            if (!mMatesImagePaths.contains(remote.getImagePath())) {
                mMatesImagePaths.add(remote.getImagePath());
            }
        }

        List<FriendWrapper> totalSearchResults = new ArrayList<>();

        if (!mLocalSearchResults.isEmpty() && !mRemoteSearchResults.isEmpty()) {
            for (FriendWrapper local : mLocalSearchResults) {
                if (!local.isFriend()) { // Not a friend yet.
                    FriendWrapper remoteMatch = null;

                    for (FriendWrapper remote : mRemoteSearchResults) {
                        if (local.getEmail().toLowerCase().equals(remote.getEmail().toLowerCase())) {
                            remoteMatch = remote;
                            break;
                        }
                    }

                    if (remoteMatch != null) {
                        mRemoteSearchResults.remove(remoteMatch);
                    }
                }
            }
        }

        if (!mLocalSearchResults.isEmpty()) {
            List<FriendWrapper> nonFriends = new ArrayList<>();
            List<FriendWrapper> friends = new ArrayList<>();
            for (FriendWrapper localResult : mLocalSearchResults) {
                if (localResult.isFriend()) {
                    friends.add(localResult);
                } else {
                    nonFriends.add(localResult);
                }
            }

            if (!nonFriends.isEmpty()) {
                FriendWrapper headerItem = new FriendWrapper();
                headerItem.setIsFriend(false);
                headerItem.setIsHeader(true);
                totalSearchResults.add(headerItem);

                totalSearchResults.addAll(nonFriends);

                // The last non-friend is flagged as a section end only when a friends section
                // follows it.
                if (!friends.isEmpty()) {
                    totalSearchResults.get(totalSearchResults.size() - 1).setLastElement(true);
                }
            }
            if (!friends.isEmpty()) {
                FriendWrapper headerItem = new FriendWrapper();
                headerItem.setIsFriend(true);
                headerItem.setIsHeader(true);
                totalSearchResults.add(headerItem);

                totalSearchResults.addAll(friends);

                // The last friend is flagged as a section end only when a remote section follows
                // it.
                if (!mRemoteSearchResults.isEmpty()) {
                    totalSearchResults.get(totalSearchResults.size() - 1).setLastElement(true);
                }
            }
        }

        if (!mRemoteSearchResults.isEmpty()) {
            // A header marked as both friend and remote contact heads the remote section, which
            // needs no end flag because it is always last.
            FriendWrapper headerItem = new FriendWrapper();
            headerItem.setIsFriend(true);
            headerItem.setIsRemoteContact(true);
            headerItem.setIsHeader(true);
            totalSearchResults.add(headerItem);

            totalSearchResults.addAll(mRemoteSearchResults);
        }

        mAllFriendSearchResultList.addAll(totalSearchResults);

        // Can be reached from broadcast handling, so the adapter is notified on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mFriendListAdapter != null) mFriendListAdapter.notifyDataSetChanged();
            }
        });
    }

        /**
         * Replaces any pending dismiss timer with a new 60000 ms one, and creates the progress
         * dialog only if none is showing, so repeated calls do not stack dialogs.
         */
        @Override
    public void setBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
        }
        mBusyIndicatorTimerTaskHandler = WidgetsUtils.createBusyIndicatorDismissTimerTask(this, 60000);

        if (mConnectingDialog == null) {
            mConnectingDialog = WidgetsUtils.createProgressDialog(this);
        }
    }

    /**
     * Cancels the timer and drops the dialog reference, so the next setBusyIndicator creates both
     * afresh. The dialog is not dismissed while the activity is finishing.
     */
    @Override
    public void dismissBusyIndicator() {
        if (mBusyIndicatorTimerTaskHandler != null) {
            WidgetsUtils.removeBusyIndicatorDismissTimerTask(mBusyIndicatorTimerTaskHandler);
            mBusyIndicatorTimerTaskHandler = null;
        }

        if (mConnectingDialog != null) {
            if (!isFinishing()) mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }
    }

    /**
     * Posts the dismissal 100 ms later on the main looper instead of dismissing at once.
     */
    @Override
    public void dismissBusyIndicatorForInactivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler busyIndicatorDismissHandler = new Handler(Looper.getMainLooper());
                busyIndicatorDismissHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyIndicator();
                    }
                }, 100L);
            }
        });
    }

    @Override
    protected void notifyAdapterItemChanged(int position) {}

    /**
     * Ignores positions past the end of the list and clicks on header rows, then maps each row
     * action to a request action or to opening an offer.
     */
    @Override
    public void onItemClick(int position, RecyclerViewAction action) {
        if (mAllFriendSearchResultList.size() > position) {
            FriendWrapper clicked = mAllFriendSearchResultList.get(position);
            if (!clicked.isHeader()) {
                if (action == RecyclerViewAction.SEND_FRIEND_REQUEST) {
                    processFriendRequest(clicked, LocalFriendRequestAction.ADD);
                } else if (action == RecyclerViewAction.ACCEPT_FRIEND_REQUEST) {
                    processFriendRequest(clicked, LocalFriendRequestAction.ACCEPT);
                } else if (action == RecyclerViewAction.REJECT_FRIEND_REQUEST) {
                    processFriendRequest(clicked, LocalFriendRequestAction.REJECT);
                } else if (action == RecyclerViewAction.CANCEL_FRIEND_REQUEST) {
                    processFriendRequest(clicked, LocalFriendRequestAction.CANCEL);
                } else if (action == RecyclerViewAction.FRIEND_STICKER_EXCHANGE) {
                    startOffer(clicked);
                }
            }
        }
    }

    /**
     * Opens TabbedMakeOfferActivity for the clicked friend's database id, passing
     * Constants.INVALID_STICKER_ID as the selected sticker.
     */
    private void startOffer(FriendWrapper clicked) {
        Intent startMakeOfferIntent = new Intent();
        startMakeOfferIntent.putExtra("selected_friend_id", clicked.getDBId());
        startMakeOfferIntent.putExtra("selected_sticker_id", Constants.INVALID_STICKER_ID);
        startMakeOfferIntent.setClass(this, TabbedMakeOfferActivity.class);
        startActivity(startMakeOfferIntent);
    }

    @Override
    protected void connectionStateChanged(boolean isConnected) {

    }

    @Override
    public void onItemLongClick(FriendWrapper friend) {
        // Nothing to do here.
    }

    @Override
    public Activity getActivity() {
        return SearchFriendsActivity.this;
    }

    @Override
    public boolean isActivityWithIntro() {
        return false;
    }

    /**
     * Writes the request change to the database with the busy indicator shown. On success it
     * reloads the list and broadcasts the matching UpdateService request. On failure nothing else
     * happens.
     */
    private void processFriendRequest(FriendWrapper clicked, LocalFriendRequestAction action) {
        setBusyIndicator();
        FriendRequest request;
        // ADD builds a new request, sending from the current user to the clicked row's username,
        // email and image path. The other actions convert the clicked wrapper into its existing
        // request.
        if (action == LocalFriendRequestAction.ADD) {
            request = new FriendRequest();
            request.setLocalStatus(LocalStatus.LOCAL_UPDATED);
            request.setLocalRequestAction(action);

            Contact sender = new Contact();
            sender.setUsername(mUser.getUsername());
            sender.setEmail(mUser.getEmail());
            sender.setImage(mUser.getImage());
            sender.setImagePath(mUser.getImagePath());
            sender.setImageFull(mUser.getImage());

            Contact receiver = new Contact();

            receiver.setUsername(clicked.getUsername());
            receiver.setEmail(clicked.getEmail());
            receiver.setImagePath(clicked.getImagePath());

            request.setSender(sender);
            request.setReceiver(receiver);
        } else {
            request = clicked.convertToFriendRequest();
            request.setLocalStatus(LocalStatus.LOCAL_UPDATED);
            request.setLocalRequestAction(action);
        }

        boolean updateSuccessful = false;
        if (request != null) {
            if (action == LocalFriendRequestAction.ADD) {
                // insertFriendRequest signals failure with -1, while updateFriendRequest returns a
                // boolean.
                if (dbManager.insertFriendRequest(request, mUser) != -1) updateSuccessful = true;
            } else {
                updateSuccessful = dbManager.updateFriendRequest(request, action);
            }
        }
        dismissBusyIndicator();

        if (updateSuccessful) {
            updateFriendsList();

            String messageID = "";
            if (action == LocalFriendRequestAction.ACCEPT) {
                messageID = "UpdateService.REQUEST_ACCEPT_FRIEND";
            } else if (action == LocalFriendRequestAction.CANCEL) {
                messageID = "UpdateService.REQUEST_CANCEL_FRIEND";
            } else if (action == LocalFriendRequestAction.REJECT) {
                messageID = "UpdateService.REQUEST_REJECT_FRIEND";
            } else if (action == LocalFriendRequestAction.ADD) {
                messageID = "UpdateService.REQUEST_ADD_FRIEND";
            }

            BroadcastHelper.sendBroadcastMessage(this, messageID);
        }
    }

}
