/*
 * Holds the views of one row in the friends list and wires its controls according to the row type
 * given to the constructor. Each of the four item types binds a picture, a name and a divider plus
 * its own controls. Each control reports its own RecyclerViewAction with the adapter position to
 * the shared listener, and any other type is a section header. Long presses are the one path that
 * sends a model object rather than a position: they read mCurrentFriend, which is assigned from
 * outside this class.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.ui.adapter.FriendsListAdapter;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecyclerWithAction;
import uk.co.zenvovik.premierleague.utils.RecyclerViewAction;

public class FriendItemViewHolder extends RecyclerView.ViewHolder {

    private IClickableRecyclerWithAction mClickableRecyclerListener;

    public LinearLayout mFriendContainer;
    public ImageView mFriendOnlineCircle;
    public ImageView mFriendOfflineCircle;
    public ImageView mFriendNewBadge;
    public ImageView mFriendImageView;
    public TextView mFriendNameView;
    public TextView mFriendPoints;
    public TextView mFriendActivity;
    public TextView mFriendINeed;
    public TextView mFriendNeed;
    public ImageView mDividerImageView;
    public LinearLayout mExchangeButton;
    public Button mSendRequestButton;
    public Button mAcceptButton;
    public Button mRejectButton;
    public Button mCancelButton;

    /**
     * The friend shown in this row. It is public and is read here only in the long-press handler,
     * which dereferences it, so it must be set for a row before that row can be long pressed.
     */
    public FriendWrapper mCurrentFriend;

    public FriendItemViewHolder(View itemView, IClickableRecyclerWithAction clickableRecyclerListener, int rowType) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        // A regular friend row has two actions: a long press on the wrapper and a tap on the
        // make-offer control.
        if (rowType == FriendsListAdapter.RowType.FriendListItem.getCode()) {
            mFriendContainer = (LinearLayout) itemView.findViewById(R.id.wrapper);
            mFriendContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long press is forwarded only for a non-header entry that is a friend and
                    // not a remote contact; a remote contact flagged as a friend, for example, is
                    // skipped.
                    if (!mCurrentFriend.isHeader() && (mCurrentFriend.isFriend() && !mCurrentFriend.isRemoteContact())) {
                        mClickableRecyclerListener.onItemLongClick(mCurrentFriend);
                    }
                    // Returning true marks the long press as handled whether or not the listener
                    // was told.
                    return true;
                }
            });

            // The online and offline circles and the new badge are separate views that this holder
            // only looks up; it never sets their visibility.
            mFriendOnlineCircle = (ImageView) itemView.findViewById(R.id.friend_online_circle);
            mFriendOfflineCircle = (ImageView) itemView.findViewById(R.id.friend_offline_circle);
            mFriendNewBadge = (ImageView) itemView.findViewById(R.id.friend_new_badge);
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mFriendPoints = (TextView) itemView.findViewById(R.id.friend_points);
            mFriendActivity = (TextView) itemView.findViewById(R.id.friend_activity);
            mFriendINeed = (TextView) itemView.findViewById(R.id.i_need);
            mFriendNeed = (TextView) itemView.findViewById(R.id.friend_need);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);
            // mExchangeButton is a LinearLayout, not a Button, so the click listener covers the
            // whole make-offer area.
            mExchangeButton = (LinearLayout) itemView.findViewById(R.id.make_offer_wrapper);
            mExchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read once into a local, so the check and the reported value
                    // are the same number. NO_POSITION means the row is leaving or not yet laid
                    // out.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(adapterPosition, RecyclerViewAction.FRIEND_STICKER_EXCHANGE);
                    }
                }
            });
        } else if (rowType == FriendsListAdapter.RowType.RemoteFriendListItem.getCode()) {
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);

            mSendRequestButton = (Button) itemView.findViewById(R.id.send_request_button);
            mSendRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(adapterPosition, RecyclerViewAction.SEND_FRIEND_REQUEST);
                    }
                }
            });
        } else if (rowType == FriendsListAdapter.RowType.ReceivedFriendRequestListItem.getCode()) {
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);

            mAcceptButton = (Button) itemView.findViewById(R.id.accept_button);
            mAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(adapterPosition, RecyclerViewAction.ACCEPT_FRIEND_REQUEST);
                    }
                }
            });

            mRejectButton = (Button) itemView.findViewById(R.id.reject_button);
            mRejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(adapterPosition, RecyclerViewAction.REJECT_FRIEND_REQUEST);
                    }
                }
            });
        } else if (rowType == FriendsListAdapter.RowType.SentFriendRequestListItem.getCode()) {
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);

            mCancelButton = (Button) itemView.findViewById(R.id.cancel_request_button);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickableRecyclerListener.onItemClick(adapterPosition, RecyclerViewAction.CANCEL_FRIEND_REQUEST);
                    }
                }
            });
        } else {
            // Any other row type is a header. Only mFriendNameView is set, pointing at the header
            // text, and every other view field stays null.
            mFriendNameView = (TextView) itemView.findViewById(R.id.section_header);
        }
    }

}
