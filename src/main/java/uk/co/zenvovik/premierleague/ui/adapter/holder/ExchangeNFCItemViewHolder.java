/*
 * Holds the views of one selectable sticker cell and toggles how it looks when selected on each
 * tap. The tap hands the adapter position to the listener's addSelectedData, and the returned
 * SelectedDataPostAction decides whether the overlay and tick image are shown or hidden. The
 * listener keeps the selection state, and this holder only mirrors its answer onto its own views.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;

public class ExchangeNFCItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private IClickableRecycler mClickableRecyclerListener;

    public PercentRelativeLayout mStickerItemWrapper;
    public ImageView mStickerImageView;
    public ImageView mStickerSelectedImageView;
    public TextView mStickerIdView;
    public RelativeLayout mStickerItemOverlay;
    /**
     * The duplicate count text and its background wrapper are only looked up here; this holder
     * never changes their content or visibility.
     */
    public TextView mStickerNumberOfDuplicates;
    public RelativeLayout mStickerNumberOfDuplicatesWrapper;

    public ExchangeNFCItemViewHolder(View itemView, IClickableRecycler clickableRecyclerListener) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        mStickerItemWrapper = (PercentRelativeLayout) itemView.findViewById(R.id.sticker_image_wrapper);
        mStickerImageView = (ImageView) itemView.findViewById(R.id.sticker_image);
        mStickerSelectedImageView = (ImageView) itemView.findViewById(R.id.sticker_selected_image);
        mStickerIdView = (TextView) itemView.findViewById(R.id.sticker_id);
        mStickerItemOverlay = (RelativeLayout) itemView.findViewById(R.id.transparent_overlay);
        mStickerNumberOfDuplicates = (TextView) itemView.findViewById(R.id.number_of_duplicates);
        mStickerNumberOfDuplicatesWrapper = (RelativeLayout) itemView.findViewById(R.id.number_of_duplicates_background);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            // The listener both records the change and says which way it went, so this call has to
            // come before any view update.
            SelectedDataPostAction dataPostAction = mClickableRecyclerListener.addSelectedData(getAdapterPosition());

            // The overlay and tick are changed in place, without notifying the adapter. Any action
            // value other than ACTION_ADD or ACTION_REMOVE leaves both views as they are.
            if (dataPostAction.equals(SelectedDataPostAction.ACTION_ADD)) {
                mStickerItemOverlay.setVisibility(View.VISIBLE);
                mStickerSelectedImageView.setVisibility(View.VISIBLE);

            } else if (dataPostAction.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                mStickerItemOverlay.setVisibility(View.GONE);
                mStickerSelectedImageView.setVisibility(View.GONE);
            }
        }

    }
}
