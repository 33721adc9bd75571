/*
 * Shows the invitation list of the hosting FriendsActivity in a vertical RecyclerView.
 * onCreateView takes the list from the activity and builds the adapter, passing the activity in as
 * well. getAdapter then lets callers reach that adapter to notify changes.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.ui.adapter.FindFriendsListAdapter;

public class FindFriendsFragment extends Fragment {

    private RecyclerView mFriendListView;
    private FindFriendsListAdapter mFindFriendListAdapter;
    private List<Invitation> mInvitationList = new ArrayList<>();
    private FriendsActivity mActivity;

    public FindFriendsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a FriendsActivity or the cast throws; when the fragment is detached, no
        // view is created.
        mActivity = (FriendsActivity)getActivity();

        if (mActivity == null) {
            return null;
        }

        mInvitationList = mActivity.getInvitationList();

        View rootView = inflater.inflate(
                R.layout.fragment_find_friends, container, false);

        initializeControls(rootView);

        return rootView;
    }

    private void initializeControls(View rootView) {
        mFriendListView = (RecyclerView) rootView.findViewById(R.id.fragment_find_friends_list_view);

        // The adapter gets the activity's base context, the invitation list and the activity
        // itself as its third argument.
        mFindFriendListAdapter = new FindFriendsListAdapter(mActivity.getBaseContext(), mInvitationList, mActivity);
        mFindFriendListAdapter.setHasStableIds(true);

        mFriendListView.setAdapter(mFindFriendListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mFriendListView.setLayoutManager(layoutManager);
        mFriendListView.setHasFixedSize(true);

        mFriendListView.setItemAnimator(new DefaultItemAnimator());
        mFriendListView.setDrawingCacheEnabled(true);
        mFriendListView.setItemViewCacheSize(20);
        mFriendListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Stays null until onCreateView has run with an attached activity.
     */
    public FindFriendsListAdapter getAdapter() {
        return mFindFriendListAdapter;
    }
}
