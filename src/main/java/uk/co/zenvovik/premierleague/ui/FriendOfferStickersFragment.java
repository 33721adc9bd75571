/*
 * Lets the user pick up to five of a friend's stickers for a new offer in TabbedMakeOfferActivity.
 * The friend's sticker list and the selection both live in the host activity, not in this
 * fragment. Each tap goes through addSelectedData, which toggles that sticker in the selection and
 * returns what happened so the caller can update the item.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;

public class FriendOfferStickersFragment extends BaseMakeOfferFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// No view is returned when the fragment is not attached.
		mActivity = (TabbedMakeOfferActivity)getActivity();
		if (mActivity == null) {
			return null;
		}		
		mImageWidth = Math.round(60  * mActivity.getResources().getDisplayMetrics().density);
		mImageHeight = Math.round(90 * mActivity.getResources().getDisplayMetrics().density);
		// Grid items are taken from the activity's friend sticker list, the same list
		// addSelectedData indexes into.
		mStickerList = mActivity.getFriendStickerList();

		final View view = inflater.inflate(R.layout.fragment_make_offer, container, false);
		initializeControls(view);
		return view;
	}

	@Override
	public List<Sticker> getSelectedStickers() {
		return mActivity.getSelectedFriendStickers();
	}

	@Override
	public SelectedDataPostAction addSelectedData(int contextPosition) {

		// Starts as blocked, so a position out of range and a full selection both report
		// ACTION_BLOCKED.
		SelectedDataPostAction postAction = SelectedDataPostAction.ACTION_BLOCKED;
		// A position past the end of the friend's list changes nothing.
		if (mActivity.getFriendStickerList().size() > contextPosition) {
			Sticker currentSticker = mActivity.getFriendStickerList().get(contextPosition);
			// Tapping a sticker that is already selected deselects it; contains and remove rely on
			// Sticker equality.
			if (mActivity.getSelectedFriendStickers().contains(currentSticker)) {
				mActivity.getSelectedFriendStickers().remove(currentSticker);
				postAction = SelectedDataPostAction.ACTION_REMOVE;
			} else {
				// Limit of five: with 4 selected, a tap adds a fifth; with 5 selected, the tap is
				// refused and a centred toast is shown.
				if (mActivity.getSelectedFriendStickers().size() < 5) {
					mActivity.getSelectedFriendStickers().add(currentSticker);
					postAction = SelectedDataPostAction.ACTION_ADD;
				} else {
					Toast toast = Toast.makeText(mActivity, R.string.nfc_exchange_maximum_stickers_warning, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}

		}
		// Runs for every outcome, including blocked, so the activity can update its offer button
		// from the current selection.
		mActivity.setMakeOfferButtonVisibility();
		return postAction;
	}

	@Override
	protected boolean isMyOffer() {
		return false;
	}
}
