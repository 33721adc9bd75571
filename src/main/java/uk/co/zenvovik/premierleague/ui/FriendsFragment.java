/*
 * Shows the friends held by FriendsActivity in a vertical RecyclerView. The list is taken from the
 * activity when the view is created and handed to FriendsListAdapter together with the activity.
 * getAdapter gives the activity that adapter, which stays null until onCreateView has run with an
 * attached activity.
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
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.ui.adapter.FriendsListAdapter;

public class FriendsFragment extends Fragment {

	/**
	 * Starts empty and is replaced by the activity's list in onCreateView.
	 */
	private List<FriendWrapper> mMateList = new ArrayList<FriendWrapper>();
	private RecyclerView mFriendListView;
	private FriendsActivity mActivity;
	private FriendsListAdapter mFriendListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = ((FriendsActivity)getActivity());		
		// No view is returned when the fragment is not attached, and the adapter is then never
		// created.
		if (mActivity == null) {
			return null;
		}
		mMateList = mActivity.getMateList();
		final View view = inflater.inflate(R.layout.fragment_friends, container, false);
		initializeControls(view);
		return view;
	}

	private void initializeControls(View view) {
		mFriendListView = (RecyclerView) view.findViewById(R.id.fragment_friends_list_view);
		mFriendListAdapter = new FriendsListAdapter(mActivity.getBaseContext(), mMateList, mActivity);
		// Stable ids let the RecyclerView match items across updates; this requires the adapter's
		// getItemId to give each friend a unique, unchanging id.
		mFriendListAdapter.setHasStableIds(true);
		mFriendListView.setAdapter(mFriendListAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mFriendListView.setLayoutManager(layoutManager);
		// Declares that content changes never resize the RecyclerView itself, so adapter updates
		// skip a full layout request.
		mFriendListView.setHasFixedSize(true);
		mFriendListView.setItemAnimator(new DefaultItemAnimator());
		mFriendListView.setDrawingCacheEnabled(true);
		// Keeps up to 20 scrolled-off item views ready for reuse without rebinding.
		mFriendListView.setItemViewCacheSize(20);
		mFriendListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}


	public FriendsListAdapter getAdapter() {
		return mFriendListAdapter;
	}

}
