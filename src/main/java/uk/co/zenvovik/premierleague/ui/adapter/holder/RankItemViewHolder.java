package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;

public class RankItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * This class is used to pprovide references to the views of each dataitem
     * Complex data items may need more than one view per item,
     * you provide access to all the views for a data item in a view holder
     */
    public TextView mFriendNameTextView;
    public TextView mFriendPointsTextView;
    public TextView mFriendPositionTextView;
    public ImageView mFriendImageView;
    public ImageView mFriendTrophyImageView;

    /**
     * which is never read. The same five ids are looked up whatever layout v came from, so an id
     * missing from that layout leaves its field null.
     */
    public RankItemViewHolder(View v, int which) {
        super(v);

        mFriendImageView = (ImageView) v.findViewById(R.id.friend_image);
        mFriendNameTextView = (TextView) v.findViewById(R.id.friend_name);
        mFriendPointsTextView = (TextView) v.findViewById(R.id.friend_points);
        mFriendTrophyImageView = (ImageView) v.findViewById(R.id.friend_trophy);
        mFriendPositionTextView = (TextView) v.findViewById(R.id.friend_position);
    }
}
