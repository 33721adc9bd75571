/*
 * Base for offer screens that show stickers in a grid. Subclasses say whether the offer is the
 * user's own, handle selection by position, report the selected stickers and fill mStickerList.
 * initializeControls gives that same list to RecyclerOfferStickersAdapter along with mActivity, so
 * mActivity must be set before the call and later changes to the list appear once the adapter is
 * notified.
 */
package uk.co.zenvovik.premierleague.ui;

import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.adapter.RecyclerOfferStickersAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.decorator.SpacesItemDecoration;

public abstract class BaseMakeOfferFragment extends Fragment {

	protected abstract boolean isMyOffer();
	public abstract SelectedDataPostAction addSelectedData(int position);
	public abstract List<Sticker> getSelectedStickers();
	protected TabbedMakeOfferActivity mActivity;
	protected int mImageWidth;
	protected int mImageHeight;
	protected List<Sticker> mStickerList = new ArrayList<Sticker>();
	protected RecyclerOfferStickersAdapter mAdapter;
	protected RecyclerView mStickersView;

	/**
	 * Initializing the recyclerview and adapter
	 *
	 * @param rootView The base view for the fragment.
	 */
	protected void initializeControls(View rootView)
	{
		mStickersView = (RecyclerView) rootView.findViewById(R.id.fragment_stickers_list_view);
		mAdapter = new RecyclerOfferStickersAdapter(mActivity, this, mStickerList, isMyOffer());
		// Stable ids let the RecyclerView match items across notifies, which DefaultItemAnimator
		// uses for its animations.
		mAdapter.setHasStableIds(true);
		mStickersView.setAdapter(mAdapter);
		// Forces left-to-right layout so the order of the three-column grid is not mirrored in
		// right-to-left locales.
		mStickersView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		int numberOfColumns = 3;
		StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(numberOfColumns,
				StaggeredGridLayoutManager.VERTICAL);
		mStickersView.setLayoutManager(staggeredGridLayoutManager);

		// Converts 10dp and 40dp to pixels; at density 2.0 these give 20 and 80 px, passed to
		// SpacesItemDecoration as the first and third values and the middle value.
		float density = getResources().getDisplayMetrics().density;
		float offsetInPixel = 10 * density;
		int landscapeOffset = Math.round(offsetInPixel);
		offsetInPixel = 40 * density;
		int portraitOffset = Math.round(offsetInPixel);

		mStickersView.addItemDecoration(new SpacesItemDecoration(landscapeOffset, portraitOffset, landscapeOffset));
		mStickersView.setItemAnimator(new DefaultItemAnimator());
		mStickersView.setHasFixedSize(true);
		mStickersView.setDrawingCacheEnabled(true);
		mStickersView.setItemViewCacheSize(20);
		mStickersView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}

	protected RecyclerOfferStickersAdapter getAdapter()
	{
		return mAdapter;
	}

	protected RecyclerView getRecyclerView()
	{
		return mStickersView;
	}
}
