/*
 * Lists the offers received by the host TabbedOffersActivity in a vertical RecyclerView. The list
 * comes from the activity's getReceivedOfferList when the view is created, and the activity is
 * passed to the adapter both as its context and as its third argument. getAdapter and getListView
 * give other code access to the adapter and the view built here.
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
import uk.co.zenvovik.premierleague.model.OfferWrapper;
import uk.co.zenvovik.premierleague.ui.adapter.TabbedOffersListAdapter;

public class ReceivedOffersFragment extends Fragment {
    private TabbedOffersActivity mActivity;

    private TabbedOffersListAdapter mOfferListAdapter;
    private RecyclerView mOfferListView;
    private List<OfferWrapper> mOfferList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be a TabbedOffersActivity; without an attached activity no
        // view is created.
        mActivity = (TabbedOffersActivity) getActivity();

        if (mActivity == null) return null;

        // The list is fetched again each time the view is created, so a recreated view picks up
        // whatever the activity holds at that point.
        mOfferList = mActivity.getReceivedOfferList();

        View v = inflater.inflate(R.layout.fragment_offers, container, false);
        initializeControls(v);
        return v;
    }

    private void initializeControls(View v) {
        mOfferListView = (RecyclerView) v.findViewById(R.id.fragment_offers_list_view);
        // The activity fills both the context parameter and the adapter's third parameter.
        mOfferListAdapter = new TabbedOffersListAdapter(mActivity, mOfferList, mActivity);
        mOfferListAdapter.setHasStableIds(true);
        mOfferListView.setAdapter(mOfferListAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mOfferListView.setLayoutManager(mLayoutManager);
        mOfferListView.setHasFixedSize(true);
        mOfferListView.setItemAnimator(new DefaultItemAnimator());
        mOfferListView.setDrawingCacheEnabled(true);
        mOfferListView.setItemViewCacheSize(20);
        mOfferListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Both getters return null until onCreateView has run, and they return the new instances after
     * each view recreation.
     */
    public TabbedOffersListAdapter getAdapter() {
        return mOfferListAdapter;
    }

    public RecyclerView getListView() {
        return mOfferListView;
    }
}
