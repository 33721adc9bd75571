/*
 * Shows the sent offers of its host TabbedOffersActivity in a vertical RecyclerView. onCreateView
 * takes the host's sent-offer list and builds a TabbedOffersListAdapter on it, with the host
 * handling clicks. The getters expose the adapter and list view to callers.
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

public class SentOffersFragment extends Fragment {

    private TabbedOffersActivity mActivity;

    private RecyclerView mOfferListView;

    private TabbedOffersListAdapter mOfferListAdapter;
    private List<OfferWrapper> mOfferList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be a TabbedOffersActivity. With no attached activity the
        // method returns no view and leaves the adapter unset.
        mActivity = (TabbedOffersActivity) getActivity();
        if (mActivity == null) return null;

        // The adapter is built on the list the activity returns here, so it reflects that list
        // object rather than one owned by this fragment.
        mOfferList = mActivity.getSentOfferList();

        View rootView = inflater.inflate(R.layout.fragment_offers,
                container, false);

        initializeControls(rootView);

        return rootView;
    }

    private void initializeControls(View rootView) {
        mOfferListView = (RecyclerView) rootView.findViewById(R.id.fragment_offers_list_view);
        // The activity is passed both as context and as the adapter's third argument.
        mOfferListAdapter = new TabbedOffersListAdapter(mActivity, mOfferList, mActivity);
        mOfferListAdapter.setHasStableIds(true);
        mOfferListView.setAdapter(mOfferListAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mOfferListView.setLayoutManager(layoutManager);
        mOfferListView.setHasFixedSize(true);
        mOfferListView.setItemAnimator(new DefaultItemAnimator());
        mOfferListView.setDrawingCacheEnabled(true);
        mOfferListView.setItemViewCacheSize(20);
        mOfferListView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Returns null until onCreateView has run with an attached activity.
     */
    public TabbedOffersListAdapter getAdapter() {
        return mOfferListAdapter;
    }

    /**
     * Returns null until onCreateView has run with an attached activity.
     */
    public RecyclerView getListView() {
        return mOfferListView;
    }
}
