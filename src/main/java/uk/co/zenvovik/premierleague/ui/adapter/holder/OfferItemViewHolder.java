/*
 * Holds the views of one row in a tabbed offers list, and the row type chooses which views are
 * looked up and whether the row reacts to taps. Sent and received offers bind the friend, the
 * offer counts, the status and the end text. Every other type binds only a header title and a
 * notification label. Taps on rows that are not headers report the clicked view and the adapter
 * position to the listener.
 */
package uk.co.zenvovik.premierleague.ui.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.ui.adapter.IClickableRecycler;
import uk.co.zenvovik.premierleague.ui.adapter.TabbedOffersListAdapter;

public class OfferItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private IClickableRecycler mClickableRecyclerListener;

    public TextView mFriendNameView;
    public ImageView mFriendImageView;
    public ImageView mDividerImageView;
    public TextView mInExchangeFor;
    public TextView mOffering;
    public TextView mSenderNumber;
    public TextView mNewNumber;
    public TextView mReceiverNumber;
    public TextView mEndOffer;
    public TextView mOfferStatus;

    public OfferItemViewHolder(View itemView, IClickableRecycler clickableRecyclerListener, int rowType) {
        super(itemView);
        mClickableRecyclerListener = clickableRecyclerListener;

        // Any type other than SentOffer or ReceivedOffer takes this branch, so mOffering refers to
        // the notification label on those rows and to the offering text on offer rows.
        if (rowType != TabbedOffersListAdapter.RowType.SentOffer.getCode() &&
                rowType != TabbedOffersListAdapter.RowType.ReceivedOffer.getCode()) {

            mFriendNameView = (TextView) itemView.findViewById(R.id.section_header);
            mOffering = (TextView) itemView.findViewById(R.id.stickers_notification_icon);
        } else {
            mOfferStatus = (TextView) itemView.findViewById(R.id.offer_status_text);
            mFriendImageView = (ImageView) itemView.findViewById(R.id.friend_image);
            mFriendNameView = (TextView) itemView.findViewById(R.id.friend_name);
            mOffering = (TextView) itemView.findViewById(R.id.offering_text);
            mSenderNumber = (TextView) itemView.findViewById(R.id.number_of_sender_stickers_text);
            mNewNumber = (TextView) itemView.findViewById(R.id.number_of_new_stickers_text);
            mReceiverNumber = (TextView) itemView.findViewById(R.id.number_of_receiver_stickers_text);
            mEndOffer = (TextView) itemView.findViewById(R.id.end_offer_text);
            mDividerImageView = (ImageView) itemView.findViewById(R.id.invite_divider);
            mInExchangeFor = (TextView) itemView.findViewById(R.id.in_exchange_text);
        }

        // Only HeaderActive and HeaderInactive rows are left without a listener. Every other type,
        // including non-offer rows that took the header branch above, gets this holder as its
        // click handler.
        if (rowType == TabbedOffersListAdapter.RowType.HeaderActive.getCode() ||
                rowType == TabbedOffersListAdapter.RowType.HeaderInactive.getCode()) {
            itemView.setOnClickListener(null);
        } else {
            itemView.setOnClickListener(this);
        }


    }

    @Override
    public void onClick(View view) {
        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
            mClickableRecyclerListener.onItemClick(view, getAdapterPosition());
        }
    }
}
