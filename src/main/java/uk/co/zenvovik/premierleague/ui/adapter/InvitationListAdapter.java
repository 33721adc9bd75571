/*
 * Drives a RecyclerView of invitation candidates, split into sections by header rows.
 * getItemViewType marks each entry as a header or an item, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. Headers get a title chosen by the contact flag;
 * items get a picture, a name, an invite-button state and a divider. The selection lives in the
 * IClickableRecycler listener, which the adapter queries on every bind, so a row's selected look
 * changes only when it is rebound.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Invitation;
import uk.co.zenvovik.premierleague.ui.adapter.holder.InvitationItemViewHolder;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;

public class InvitationListAdapter extends RecyclerView.Adapter<InvitationItemViewHolder> {

    private List<Invitation> mInvitationList;
    private Context mContext;
    /**
     * Handed to each holder, and asked for the selected invitations while binding.
     */
    private IClickableRecycler mClickableRecyclerListener;

    public InvitationListAdapter(Context context, List<Invitation> invitationList, IClickableRecycler clickableRecyclerListener) {
        mContext = context;
        mInvitationList = invitationList;
        mClickableRecyclerListener = clickableRecyclerListener;
    }

    @Override
    public InvitationItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v;

        // Only code 1 gets the item layout; any other code, including header 0, gets the header
        // layout.
        if (RowType.ListItem.getCode() == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.invitation_list_view_item, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.invitation_list_view_header, parent, false);
        }

        return new InvitationItemViewHolder(v, mClickableRecyclerListener, viewType);
    }

    @Override
    public void onBindViewHolder(final InvitationItemViewHolder holder, int position) {
        // Positions beyond the list leave the holder unchanged.
        if (mInvitationList.size()>position) {
            final Invitation currentInvitation = mInvitationList.get(position);
            if (currentInvitation.isHeader()) {//header row
                // The header shows the fb_invitations_header text when flagged as an FB contact,
                // and the suggested-invitations text otherwise; the title is forced to capitals.
                if (currentInvitation.isFBContact()) {
                    holder.mFriendNameView.setText(R.string.fb_invitations_header);
                } else {
                    holder.mFriendNameView.setText(R.string.suggested_invitations_header);
                }
                holder.mFriendNameView.setAllCaps(true);
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);
            } else {
                /*PICTURE*/
                if (!currentInvitation.getImageUrl().isEmpty()) {
                    StickersApplication.getPicasso()
                            .load(currentInvitation.getImageUrl())
                            .error(R.drawable.no_image_rounded)
                            .transform(new CropCircleTransformation())
                            .into(holder.mFriendImageView);
                } else {
                    // Cancelling keeps a load started for a previously bound invitation from
                    // landing on this recycled image view after the placeholder is set.
                    StickersApplication.getPicasso().cancelRequest(holder.mFriendImageView);
                    holder.mFriendImageView.setImageResource(R.drawable.no_image_rounded);
                }

                /*NAME*/
                holder.mFriendNameView.setText(currentInvitation.getUsername() == null ? "" : currentInvitation.getUsername());
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);

                /*SELECT FRIEND FOR INVITATION*/
                if (mClickableRecyclerListener.getSelectedInvitationData().contains(currentInvitation)) {
                    holder.mInviteImageView.setBackgroundResource(R.drawable.invitation_sent_button);
                } else {
                    holder.mInviteImageView.setBackgroundResource(R.drawable.mark_for_invitation_button);
                }

                /*DIVIDER*/
                if (currentInvitation.isLast()) {
                    // GONE removes the divider and its space for the last row.
                    holder.mDividerImageView.setVisibility(View.GONE);
                } else {
                    holder.mDividerImageView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public long getItemId(int position) {
        Invitation currentInviData = mInvitationList.get(position);
        // The id is the invitation's id, and header entries get theirs the same way.
        return currentInviData.getInvitationId();
    }

    @Override
    public int getItemCount() {
        return (mInvitationList != null ? mInvitationList.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty list, or a position out of range, falls back to ListItem.
        if ((mInvitationList != null) && (!mInvitationList.isEmpty()) && (mInvitationList.size() > position)) {
            Invitation tmpItem = mInvitationList.get(position);
            return (tmpItem.isHeader() ? RowType.Header.getCode() : RowType.ListItem.getCode());
        } else {
            return RowType.ListItem.getCode();
        }
    }

    /**
     * Header (0) and ListItem (1) are the int view types passed back into onCreateViewHolder.
     */
    public enum RowType {
        Header(0),
        ListItem(1);

        private int code;

        RowType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
