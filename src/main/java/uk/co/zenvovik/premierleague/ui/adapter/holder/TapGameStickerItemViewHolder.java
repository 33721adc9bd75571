package uk.co.zenvovik.premierleague.ui.adapter.holder;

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
public class TapGameStickerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView mStickerImageView;
    public TextView mStickerNumberOfDuplicates;
    public RelativeLayout mStickerNumberOfDuplicatesWrapper;

    private IClickableRecycler mClickableRecyclerListener;

    /**
     * Sends taps on a tap-game sticker cell to the shared listener. There is no long-click
     * handling in this holder.
     */
    public TapGameStickerItemViewHolder(View view, IClickableRecycler clickableRecyclerListener) {
        super(view);

        this.mClickableRecyclerListener = clickableRecyclerListener;

        mStickerImageView = (ImageView) view.findViewById(R.id.tap_game_list_view_image);
        // The image and the root view both report clicks, so v tells the listener which of the two
        // was tapped.
        mStickerImageView.setOnClickListener(this);

        mStickerNumberOfDuplicates = (TextView) view.findViewById(R.id.number_of_duplicates);

        mStickerNumberOfDuplicatesWrapper = (RelativeLayout) view.findViewById(R.id.number_of_duplicates_background);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored once the item has no adapter position, for example while it is being
        // removed.
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            mClickableRecyclerListener.onItemClick(v, getAdapterPosition());
        }
    }
}
