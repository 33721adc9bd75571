/*
 * Shows the user's own side of an existing offer inside TabbedOfferDetailsActivity. onCreateView
 * sets mStickerList from getMyOfferStickers before calling the inherited initializeControls, then
 * wires the accept and reject buttons to the activity. setActionButtons sets the buttons' state
 * from the offer's status and side, and has no effect until onCreateView has found both buttons.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Offer;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.Sticker;

public class MyOfferDetailsFragment extends BaseOfferFragment {

  public MyOfferDetailsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {

    mActivity = (TabbedOfferDetailsActivity) getActivity();
    if (mActivity == null) return null;

    mImageWidth = Math.round(
        60 * mActivity.getResources().getDisplayMetrics().density
    );
    mImageHeight = Math.round(
        90 * mActivity.getResources().getDisplayMetrics().density
    );

    mStickerList = mActivity.getMyOfferStickers();

    View view = inflater.inflate(R.layout.fragment_my_offer, container, false);
    initializeControls(view);

    mRejectButton = (Button) view.findViewById(R.id.reject_button);
    mRejectButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mActivity.rejectOffer(view);
          }
        }
    );
    mAcceptButton = (Button) view.findViewById(R.id.accept_button);
    mAcceptButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mActivity.acceptOffer(view);
          }
        }
    );

    return view;
  }

  @Override
  protected List<Sticker> getSelectedStickers() {
    return mActivity.getSelectedMyStickers();
  }

  @Override
  protected boolean isMyOffer() {
    return true;
  }

  public void setActionButtons(Offer mOffer, boolean areStickersAltered) {
    // Returns without changes if called before the view and its buttons exist.
    if (mAcceptButton == null || mRejectButton == null) {
      return;
    }
    // For PENDING or ALTERED offers the reject button keeps its current visibility. Any other
    // status hides both buttons.
    if (mOffer.getStatus() == OfferStatusType.PENDING || mOffer.getStatus() == OfferStatusType.ALTERED) {
      boolean myOffer = false;

      if (mOffer.getOfferSide() == OfferSide.MY_OFFER) {
        myOffer = true;
      }

      // When the offer side is MY_OFFER, accept is hidden; for example, a PENDING MY_OFFER leaves
      // only reject as it was.
      if (myOffer) {
        mAcceptButton.setVisibility(View
            .INVISIBLE);
      } else {
        // The accept button's label depends on whether the stickers were altered, using the
        // accept_offer or alter_offer string.
        if (!areStickersAltered) {
          mAcceptButton.setText(R.string.accept_offer);
        } else {
          mAcceptButton.setText(R.string.alter_offer);
        }
        mAcceptButton.setVisibility(View.VISIBLE);
      }
    } else {
      // INVISIBLE keeps each button's space in the layout rather than collapsing it.
      mAcceptButton.setVisibility(View
          .INVISIBLE);
      mRejectButton.setVisibility(View
          .INVISIBLE);
    }
  }

  public View getAcceptButtonView() {
    return mAcceptButton;
  }
}
