/*
 * Feeds a RecyclerView with a list of invitations in which header entries and invite entries are
 * mixed. getItemViewType classifies each position as header or invite, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills in the header title or the invite's
 * picture, name and divider. Clicks are left to the view holder, which receives the listener
 * passed in here.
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
import uk.co.zenvovik.premierleague.ui.adapter.holder.FindFriendItemViewHolder;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;

public class FindFriendsListAdapter extends RecyclerView.Adapter<FindFriendItemViewHolder> {

    private final List<Invitation> mInvitationList;
    private final Context mContext;
    private IClickableRecyclerWithAction mClickableRecyclerListener;

    public FindFriendsListAdapter(Context context, List<Invitation> in_invitationList, IClickableRecyclerWithAction in_ClickableRecyclerListener) {
        mContext = context;
        mInvitationList = in_invitationList;
        mClickableRecyclerListener = in_ClickableRecyclerListener;
    }

    @Override
    public FindFriendItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Invite code 1 gets the invite row layout. Any other code, which here means header code
        // 0, gets the header layout.
        if (RowType.Invite.getCode() == viewType) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.remote_friend_list_view_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_list_view_header, parent, false);
        }
        return new FindFriendItemViewHolder(view, mClickableRecyclerListener, viewType);
    }

    @Override
    public void onBindViewHolder(FindFriendItemViewHolder holder, int position) {
        // Positions past the end of the list are skipped, leaving the holder as it was.
        if (mInvitationList.size() > position) {
            Invitation invitation = mInvitationList.get(position);
            if (invitation.isHeader()) {
                // A header's title depends on whether the invitation is flagged as a Facebook
                // contact.
                if (invitation.isFBContact()) {
                    holder.mFriendNameView.setText(R.string.fb_invites_title);
                } else {
                    holder.mFriendNameView.setText(R.string.stickers_invites_title);
                }
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);
            } else {
                // A non-empty URL is loaded cropped to a circle, and the rounded placeholder
                // appears if the load fails. An empty URL cancels any pending load on this
                // recycled view before setting the placeholder.
                if (!invitation.getImageUrl().isEmpty()) {
                    StickersApplication.getPicasso().load(invitation.getImageUrl()).
                            error(R.drawable.no_image_rounded).
                            transform(new CropCircleTransformation()).
                            into(holder.mFriendImageView);
                } else {
                    StickersApplication.getPicasso().cancelRequest(holder.mFriendImageView);
                    holder.mFriendImageView.setImageResource(R.drawable.no_image_rounded);
                }
                // A null username is shown as empty text.
                holder.mFriendNameView.setText(invitation.getUsername() == null ? "" : invitation.getUsername());
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);
                // The last invite hides its divider with INVISIBLE, which keeps the row height
                // unchanged.
                if (invitation.isLast()) {
                    holder.mDividerImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.mDividerImageView.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    @Override
    public long getItemId(int position) {
        return mInvitationList.get(position).getInvitationId();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as having no rows.
        return mInvitationList != null ? mInvitationList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list, an empty list or an out-of-range position falls back to the invite type.
        if (mInvitationList != null && !mInvitationList.isEmpty() && mInvitationList.size() > position) {
            if (mInvitationList.get(position).isHeader()) {
                return RowType.Header.getCode();
            } else {
                return RowType.Invite.getCode();
            }
        } else {
            return RowType.Invite.getCode();
        }
    }

    /**
     * Maps each row kind to the integer view type the RecyclerView uses: 0 for headers and 1 for
     * invites.
     */
    public enum RowType {
        Header(0),
        Invite(1);

        private int code;

        RowType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
