/*
 * Holds the views of one row in an invitation list and toggles the row's invite mark on each tap.
 * For a list item row, the tap goes to the listener's addSelectedData with the adapter position,
 * and the returned action swaps the invite button's background between the sent and marked
 * drawables. Header rows only show a section title.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.SelectedDataPostAction;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.InvitationListAdapter;

public class InvitationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private IClickableRecycler mClickableRecyclerListener;

    public ImageView mFriendImageView;
    public TextView mFriendNameView;
    public ImageView mInviteImageView;
    public ImageView mDividerImageView;

    public InvitationItemViewHolder(View itemView, IClickableRecycler clickableRecyclerListener, int rowType) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        if (rowType == InvitationListAdapter.RowType.ListItem.getCode()) {
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mInviteImageView = (ImageView) itemView.findViewById(R.id.invite_button);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);

            itemView.setOnClickListener(this);
        } else {
            mFriendNameView = (TextView) itemView.findViewById(R.id.section_header);
            // Header rows get no click listener, which keeps onClick from running on them; onClick
            // uses the invite button, which headers never look up.
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            SelectedDataPostAction dataPostAction = mClickableRecyclerListener.addSelectedData(getAdapterPosition());
            // The background is changed in place. Any action other than ACTION_ADD or
            // ACTION_REMOVE leaves it unchanged.
            if (dataPostAction.equals(SelectedDataPostAction.ACTION_ADD)) {
                mInviteImageView.setBackgroundResource(R.drawable.invitation_sent_button);
            } else if (dataPostAction.equals(SelectedDataPostAction.ACTION_REMOVE)){
                mInviteImageView.setBackgroundResource(R.drawable.mark_for_invitation_button);
            }
        }
    }
}
