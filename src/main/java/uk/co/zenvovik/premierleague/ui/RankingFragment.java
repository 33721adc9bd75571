/*
 * Shows one ranking tab as a vertical RecyclerView. The "rankType" argument picks the host
 * PlayerRankActivity's friends, country or world list, and that same list object is given to a
 * RankListAdapter. Because the activity refills that list in place and calls notifyDataSetChanged
 * through getAdapter, the rows update without a new adapter.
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
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.model.RankType;
import uk.co.zenvovik.premierleague.ui.adapter.RankListAdapter;

public class RankingFragment extends Fragment {
    private PlayerRankActivity mActivity;

    private RankListAdapter mRankListAdapter;
    private RecyclerView mRankListView;
    private List<PlayerRank> mRankList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a PlayerRankActivity.
        mActivity = (PlayerRankActivity) getActivity();

        if (mActivity == null) return null;

        // A missing or unmatched rank type leaves mRankList as its own empty list, so the tab
        // stays empty and ignores the activity's updates.
        int rankType = getArguments().getInt("rankType", 0);

        if (rankType == RankType.FRIENDS.getValue()) {
            mRankList = mActivity.getFriends();
        } else if (rankType == RankType.COUNTRY.getValue()) {
            mRankList = mActivity.getCountry();
        } else if (rankType == RankType.WORLD.getValue()) {
            mRankList = mActivity.getWorld();
        }

        View v = inflater.inflate(R.layout.fragment_ranks, container, false);
        initializeControls(v);
        return v;
    }

    private void initializeControls(View v) {
        mRankListView = (RecyclerView) v.findViewById(R.id.fragment_ranks_list_view);
        // A new adapter is built each time the view is created; getAdapter returns null until
        // onCreateView has run.
        mRankListAdapter = new RankListAdapter(mActivity.getBaseContext(), mRankList);
        mRankListAdapter.setHasStableIds(true);
        mRankListView.setAdapter(mRankListAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRankListView.setLayoutManager(mLayoutManager);
        mRankListView.setHasFixedSize(true);
        mRankListView.setItemAnimator(new DefaultItemAnimator());
        mRankListView.setDrawingCacheEnabled(true);
        // Keeps up to 20 off-screen rows cached, so they can come back without being rebound.
        mRankListView.setItemViewCacheSize(20);
        mRankListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    public RankListAdapter getAdapter() {
        return mRankListAdapter;
    }

    public List<PlayerRank> getRankList() {
        return mRankList;
    }
}
