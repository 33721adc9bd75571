/*
 * Holds the views of one sticker cell in a lucky-wheel sticker list and shows or hides how it
 * looks when selected on each tap. The tap passes both the adapter position and the sticker's
 * ImageView to the listener's addSelectedData, so the listener receives the tapped image along
 * with the index. The returned SelectedDataPostAction then decides whether the overlay and tick
 * are visible.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithResultView;

public class LuckyWheelGameStickerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private IClickableRecyclerWithResultView mClickableRecyclerListener;

    public ImageView mStickerImageView;
    public ImageView mStickerSelectedImageView;
    public LinearLayout mStickerItemOverlay;
    public TextView mStickerNumberOfDuplicates;
    public RelativeLayout mStickerNumberOfDuplicatesWrapper;

    public LuckyWheelGameStickerItemViewHolder(View itemView, IClickableRecyclerWithResultView clickableRecyclerListener) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        mStickerImageView = (ImageView) itemView.findViewById(R.id.lucky_wheel_game_list_view_image);
        mStickerSelectedImageView = (ImageView) itemView.findViewById(R.id.sticker_selected_image);
        // Unlike the exchange cell, the overlay here is cast to a LinearLayout. The cast must
        // match the view type behind that id, or construction fails with a ClassCastException.
        mStickerItemOverlay = (LinearLayout) itemView.findViewById(R.id.transparent_overlay);
        mStickerNumberOfDuplicates = (TextView) itemView.findViewById(R.id.number_of_duplicates);
        mStickerNumberOfDuplicatesWrapper = (RelativeLayout) itemView.findViewById(R.id.number_of_duplicates_background);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            SelectedDataPostAction dataPostAction = mClickableRecyclerListener.addSelectedData(getAdapterPosition(),
                    mStickerImageView);

            // ACTION_ADD shows the overlay and tick, while ACTION_REMOVE hides both with GONE so
            // they take no space. Any other value changes nothing.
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
