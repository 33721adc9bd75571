/*
 * Holds the views of one row in a find-friends list, and the row type passed in decides which
 * views exist. Invite rows bind a picture, a name, a divider and a send-request button, whose tap
 * reports INVITE_FRIEND_REQUEST with the adapter position. Every other row type is treated as a
 * section header. The row itself has no click handler; only the button reacts.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.adapter.FindFriendsListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

public class FindFriendItemViewHolder extends RecyclerView.ViewHolder {

    private IClickableRecyclerWithAction mClickableRecyclerListener;

    public ImageView mFriendImageView;
    public TextView mFriendNameView;
    public ImageView mDividerImageView;
    public Button mSendRequestButton;

    public FindFriendItemViewHolder(View itemView, IClickableRecyclerWithAction clickableRecyclerListener, int rowType) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        if (rowType == FindFriendsListAdapter.RowType.Invite.getCode()) {
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);

            mSendRequestButton = (Button) itemView.findViewById(R.id.send_request_button);
            mSendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(getAdapterPosition(), RecyclerViewAction.INVITE_FRIEND_REQUEST);
                    }
                }
            });
        } else {
            // Header rows reuse mFriendNameView for the header text and leave the picture, divider
            // and button fields null, so binding code must check the row type before touching
            // them.
            mFriendNameView = (TextView) itemView.findViewById(R.id.section_header);
        }
    }
}
