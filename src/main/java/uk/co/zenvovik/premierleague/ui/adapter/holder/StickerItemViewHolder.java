/*
 * Holds the views of one sticker cell in a grid and forwards taps and long presses on it to an
 * IClickableRecycler, along with the item's current adapter position. The constructor finds the
 * child views once for the adapter to fill in. It wires the wrapper, the image and the root view
 * so that a tap on any of them reaches onClick, while long presses are wired on the wrapper and
 * the image only. Both handlers drop the event when the holder has no adapter position.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;

/**
 * This class is used to provide references to the views of each data item
 * Complex data items may need more than one view per item,
 * you provide access to all the views for a data item in a view holder
 */
public class StickerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {

    public PercentRelativeLayout mStickerItemWrapper;
    public TextView mStickerIdView;
    public TextView mStickerNumberOfDuplicates;

    public ImageView mStickerFlagImageView;
    public ImageView mStickerImageView;

    public RelativeLayout mStickerNumberOfDuplicatesWrapper;
    public RelativeLayout mPlaceImageView;

    private IClickableRecycler mClickableRecyclerListener;

    public StickerItemViewHolder(View view, IClickableRecycler clickableRecyclerListener) {
        super(view);

        this.mClickableRecyclerListener = clickableRecyclerListener;

        mStickerItemWrapper = (PercentRelativeLayout) view.findViewById(R.id.sticker_image_wrapper);
        mPlaceImageView = (RelativeLayout) view.findViewById(R.id.sticker_image_place_indicator);

        // Setting listeners makes these children clickable, so they consume touches over their own
        // area; the root listener set at the end fires only for taps outside them.
        mStickerItemWrapper.setOnClickListener(this);
        mStickerItemWrapper.setOnLongClickListener(this);

        mStickerImageView = (ImageView) view.findViewById(R.id.sticker_image);
        mStickerImageView.setOnClickListener(this);
        mStickerImageView.setOnLongClickListener(this);

        mStickerIdView = (TextView) view.findViewById(R.id.sticker_id);
        mStickerNumberOfDuplicates = (TextView) view.findViewById(R.id.number_of_duplicates);

        mStickerNumberOfDuplicatesWrapper = (RelativeLayout) view.findViewById(R.id.number_of_duplicates_background);

        mStickerFlagImageView = (ImageView) view.findViewById(R.id.sticker_flag);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            mClickableRecyclerListener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            mClickableRecyclerListener.onItemLongClick(v, getAdapterPosition());
        }
        // Returns true even when the event was dropped, so the long press is always consumed and
        // no ordinary click follows it.
        return true;
    }
}
