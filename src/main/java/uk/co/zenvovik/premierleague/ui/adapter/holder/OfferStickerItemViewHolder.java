/*
 * Holds the views of one sticker cell in the make-offer list and toggles that cell's selection
 * when it is tapped. The constructor looks up each child view once, so the adapter can fill the
 * public fields when binding. It also registers the holder as the click listener of the root item
 * view. A tap passes the current adapter position to the fragment's addSelectedData, and the
 * action it returns decides whether the checkmark shows the checked or the unchecked drawable.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.BaseMakeOfferFragment;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;

/**
 * This class is used to provide references to the views of each data item
 * Complex data items may need more than one view per item,
 * you provide access to all the views for a data item in a view holder
 */
public class OfferStickerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mStickerIdView;
    public ImageView mStickerCheckedImageView;
    public ImageView mStickerImageView;
    public PercentRelativeLayout mStickerItemWrapper;
    public RelativeLayout mStickerDuplicateView;
    public ImageView mStickerBurnImageView;
    public ImageView mStickerFlagImageView;
    public ImageView mStickerStarOneImageView;
    public ImageView mStickerStarTwoImageView;
    public ImageView mStickerStarThreeImageView;

    /**
     * Receives the position of each tap through addSelectedData and returns whether that item was
     * added or removed.
     */
    private BaseMakeOfferFragment mFragment;

    public OfferStickerItemViewHolder(View view, BaseMakeOfferFragment fragment) {
        super(view);

        mFragment = fragment;

        mStickerItemWrapper = (PercentRelativeLayout) view.findViewById(R.id.sticker_image_wrapper);
        mStickerImageView = (ImageView) view.findViewById(R.id.sticker_image);
        mStickerIdView = (TextView) view.findViewById(R.id.sticker_id);
        mStickerDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_duplicate);
        mStickerBurnImageView = (ImageView) view.findViewById(R.id.sticker_burn);
        mStickerFlagImageView = (ImageView) view.findViewById(R.id.sticker_flag);
        mStickerCheckedImageView = (ImageView) view.findViewById(R.id.sticker_checked);
        mStickerStarOneImageView = (ImageView) view.findViewById(R.id.sticker_star_one);
        mStickerStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_star_two);
        mStickerStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_star_three);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the holder is not tied to an adapter item at the moment, for example
        // while a layout update is pending, so the tap is dropped instead of acting on a wrong
        // index.
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            SelectedDataPostAction action = mFragment.addSelectedData(getAdapterPosition());

            // Only the checkmark image changes here; any action other than add or remove leaves it
            // as it was.
            if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                mStickerCheckedImageView.setImageResource(R.drawable.sticker_checked);
            } else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                mStickerCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
            }
        }
    }
}
