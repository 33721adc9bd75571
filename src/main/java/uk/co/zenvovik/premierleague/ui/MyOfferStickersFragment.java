/*
 * Lets the user choose up to five of their own stickers for a new offer in
 * TabbedMakeOfferActivity. The selection lives in the activity's selected-stickers list, which
 * addSelectedData toggles by list position before asking the activity to update its make-offer
 * button.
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

public class MyOfferStickersFragment extends BaseMakeOfferFragment {

  public MyOfferStickersFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {

    mActivity = (TabbedMakeOfferActivity) getActivity();
    if (mActivity == null) return null;

    mImageWidth = Math.round(
        60 * mActivity.getResources().getDisplayMetrics().density
    );
    mImageHeight = Math.round(
        90 * mActivity.getResources().getDisplayMetrics().density
    );

    mStickerList = mActivity.getMyStickerList();

    View view = inflater.inflate(R.layout.fragment_make_offer, container, false);
    initializeControls(view);
    return view;
  }

  @Override
  public List<Sticker> getSelectedStickers() {
    return mActivity.getSelectedMyStickers();
  }

  @Override
  public SelectedDataPostAction addSelectedData(int position) {

    // Stays ACTION_BLOCKED when the position is out of range or the limit is reached.
    SelectedDataPostAction action = SelectedDataPostAction.ACTION_BLOCKED;

    // A position past the end of the list leaves the selection unchanged.
    if (mActivity.getMyStickerList().size() > position) {

      Sticker sticker = mActivity.getMyStickerList()
          .get(position);

      // Removing a sticker is allowed even at the limit. For example, with five selected, tapping
      // one of them removes it, while tapping a sixth shows the centred warning and returns
      // ACTION_BLOCKED.
      if (mActivity.getSelectedMyStickers()
          .contains(sticker)) {
        mActivity.getSelectedMyStickers()
            .remove(sticker);
        action = SelectedDataPostAction.ACTION_REMOVE;
      } else if (mActivity.getSelectedMyStickers()
          .size() < 5) {
        mActivity.getSelectedMyStickers()
            .add(sticker);
        action = SelectedDataPostAction.ACTION_ADD;
      } else {
        Toast maxStickersWarning = Toast.makeText(
            mActivity, R.string.nfc_exchange_maximum_stickers_warning,
            Toast.LENGTH_SHORT
        );
        maxStickersWarning.setGravity(Gravity.CENTER, 0, 0);
        maxStickersWarning.show();
      }
    }
    // Runs on every path, blocked ones included, so the activity re-checks its button after each
    // tap.
    mActivity.setMakeOfferButtonVisibility();
    return action;
  }

  @Override
  protected boolean isMyOffer() {
    return true;
  }

}
