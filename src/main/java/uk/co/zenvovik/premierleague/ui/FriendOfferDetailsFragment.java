/*
 * Shows the friend's side of an offer inside TabbedOfferDetailsActivity. It reads the friend's
 * offer stickers and current selection from the host activity, sizes sticker images in pixels, and
 * lets the base class build the shared controls. After the view is built, it can point a running
 * intro at the swipe button.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

public class FriendOfferDetailsFragment extends BaseOfferFragment {

	private RelativeLayout mSwipeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// No view is returned when the fragment is not attached, so nothing below runs without an
		// activity.
		mActivity = (TabbedOfferDetailsActivity)getActivity();
		if (mActivity == null) {
			return null;
		}		
		// Sticker images are 60 by 90 dp converted to pixels; at density 2.0 that gives 120 by
		// 180.
		mImageWidth = Math.round(60  * mActivity.getResources().getDisplayMetrics().density);
		mImageHeight = Math.round(90 * mActivity.getResources().getDisplayMetrics().density);
		mStickerList = mActivity.getFriendOfferStickers();
		final View view = inflater.inflate(R.layout.fragment_friend_offer, container, false);
		initializeControls(view);
		// Posted to the view's queue so the intro runs after onCreateView has returned and the
		// view is attached.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isIntroRunning()) {
					// This intro step is shown only when the intro catalog size is exactly 5; any
					// other size shows nothing here.
					if (mActivity.getIntroManager().getIntroCatalogSize() == 5) {
						// 13 dp in pixels, passed to the builder as the vertical offset of the
						// highlight over the swipe button.
						int xOffset = Math.round(13 * mActivity.getResources().getDisplayMetrics().density);
						IntroData introData = new IntroData.IntroDataBuilder(IntroStage.OFFER_NEXT_INTRO, mActivity)
										.introView(mSwipeButton).introYOffset(xOffset).introTitleResourceId(R.string.intro_offer_next_title)
										.introTextResourceId(R.string.intro_offer_next_text).createIntroData();
						mActivity.showcaseDialogTutorial(introData);
					}
				}
			}}
		);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void initializeControls(View view) {
		super.initializeControls(view);
		mSwipeButton = (RelativeLayout)view.findViewById(R.id.swipe_button);
	}

	@Override
	protected List<Sticker> getSelectedStickers() {
		return mActivity.getSelectedFriendStickers();
	}

	public View getSwipeButtonView() {
		return mSwipeButton;
	}

	@Override
	protected boolean isMyOffer() {
		return false;
	}

}
