/*
 * Holds the views of one coach row and turns a tap anywhere on the row into an OPEN action,
 * reported to the listener with the row's adapter position.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

public class CoachItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private IClickableRecyclerWithAction mClickableRecyclerListener;

    public ImageView mStickerImageView;
    public TextView mCoachNameView;
    public TextView mBurnInfo;

    public CoachItemViewHolder(View itemView, IClickableRecyclerWithAction clickableRecyclerListener) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        mStickerImageView = (ImageView) itemView.findViewById(R.id.coach_image);
        mCoachNameView = (TextView) itemView.findViewById(R.id.coach_name);
        mBurnInfo = (TextView) itemView.findViewById(R.id.burn_info);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns NO_POSITION while the row is being removed or its data change
        // is not yet laid out, so skipping the call then keeps an invalid index from reaching the
        // listener.
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            mClickableRecyclerListener.onItemClick(getAdapterPosition(), RecyclerViewAction.OPEN);
        }

    }
}
