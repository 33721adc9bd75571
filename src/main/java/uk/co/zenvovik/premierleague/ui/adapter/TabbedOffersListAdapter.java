/*
 * Lists offers and section headers from a list of OfferWrapper items, using RowType codes as view
 * types. The two header codes get the header layout and the two offer codes get the item layout.
 * Binding splits on isHeader. Headers get a title chosen by the active and received flags, plus a
 * count on active received headers. Offer rows get the friend's circle-cropped picture, names,
 * sticker counts, a status label when inactive, and a highlight colour when received, unviewed and
 * pending-like. While the activity's intro is running, one qualifying bind asks
 * TabbedOffersActivity to show a tutorial anchored to that row's friend image.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.OfferSide;
import uk.co.zenvovik.premierleague.model.OfferStatusType;
import uk.co.zenvovik.premierleague.model.OfferWrapper;
import uk.co.zenvovik.premierleague.ui.TabbedOffersActivity;
import uk.co.zenvovik.premierleague.ui.adapter.holder.OfferItemViewHolder;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

public class TabbedOffersListAdapter extends RecyclerView.Adapter<OfferItemViewHolder> {

    private final TabbedOffersActivity mActivity;
    private final List<OfferWrapper> mOfferList;
    /**
     * Set once the offer intro has been requested and never cleared, so repeated binds while
     * scrolling request the tutorial at most once per adapter.
     */
    private boolean mFirstIntroShown;
    private IClickableRecycler mClickableRecyclerListener ;

    public TabbedOffersListAdapter(TabbedOffersActivity act, List<OfferWrapper> offerList, IClickableRecycler _listener) {
        mActivity = act;
        mOfferList = offerList;
        mClickableRecyclerListener = _listener;
    }

    /**
     * getCode values serve as the view-type ints passed between getItemViewType,
     * onCreateViewHolder and OfferItemViewHolder.
     */
    public enum RowType {
        HeaderActive(0),
        HeaderInactive(1),
        ReceivedOffer(2),
        SentOffer(3);
        private int code;

        RowType(int val) {
            code = val;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public OfferItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // HeaderActive and HeaderInactive both fall to the header layout; the viewType is also
        // handed to the holder.
        if( (RowType.ReceivedOffer.getCode() == viewType) || (RowType.SentOffer.getCode() == viewType) ) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_view_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_view_header, parent, false);
        }

        OfferItemViewHolder viewHolder = new OfferItemViewHolder(v, mClickableRecyclerListener, viewType);

        return viewHolder;
    }

    public void onBindViewHolder(OfferItemViewHolder holder, int position) {


        if ((position < mOfferList.size())) {
            OfferWrapper offerWrapper = mOfferList.get(position);
            if (offerWrapper.isHeader()) {
                // mOffering is hidden by default. It is shown only on the active received header
                // when getNumberOfActiveOffer is above zero, and then it carries that count.
                holder.mOffering.setVisibility(View.GONE);
                if (offerWrapper.isActiveOffer()) {
                    if (offerWrapper.isReceivedOffer()) {
                        holder.mFriendNameView.setText(R.string.active_received_offers_header_title);
                        if (offerWrapper.getNumberOfActiveOffer() > 0) {
                            holder.mOffering.setText(String.valueOf(offerWrapper.getNumberOfActiveOffer()));
                            holder.mOffering.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.mFriendNameView.setText(R.string.active_sent_offers_header_title);
                    }
                } else {
                    if (offerWrapper.isReceivedOffer()) {
                        holder.mFriendNameView.setText(R.string.inactive_received_offers_header_title);
                    } else {
                        holder.mFriendNameView.setText(R.string.inactive_sent_offers_header_title);
                    }
                }
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);
            } else {

                boolean friendImageLoading = false;
                // The picture loads only when the friend is present, has a non-empty image path,
                // and that file exists in the image folder. Picasso's error drawable covers a load
                // that then fails, and CropCircleTransformation crops the image round.
                if ( (offerWrapper.getFriend() != null) && (offerWrapper.getFriend().getImagePath() != null) && (!offerWrapper.getFriend().getImagePath().isEmpty()) ) {
                    if (FileUtils.fileExistsInImageFolder(offerWrapper.getFriend().getImagePath(), false)) {
                        String picturePath = FileUtils.getFullFilePath(offerWrapper.getFriend().getImagePath(), false);
                        Uri stickerUri = Uri.fromFile(new File(picturePath));
                        StickersApplication.getPicasso().load(stickerUri).error(R.drawable.no_image_rounded).transform(new CropCircleTransformation()).into(holder.mFriendImageView);
                        friendImageLoading = true;
                    }
                }
                // Without a picture, a recycled row shows the rounded no-image drawable.
                if (!friendImageLoading) {
                    StickersApplication.getPicasso().cancelRequest(holder.mFriendImageView);
                    holder.mFriendImageView.setImageResource(R.drawable.no_image_rounded);
                }

                // A null friend leaves the name blank instead of throwing.
                holder.mFriendNameView.setText((offerWrapper.getFriend() != null ? offerWrapper.getFriend().getName() : (""))) ;
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);

                // Inactive offers show their status in upper case: green for ACCEPTED and red for
                // any other status, REJECTED and CANCELED included.
                if (!offerWrapper.isActiveOffer()) {
                    holder.mOfferStatus.setText(getOfferStatus(offerWrapper.getOffer().getStatus()));
                    holder.mOfferStatus.setTypeface(holder.mOfferStatus.getTypeface(), Typeface.BOLD);
                    holder.mOfferStatus.setVisibility(View.VISIBLE);
                    if (offerWrapper.getOffer().getStatus() == OfferStatusType.ACCEPTED) {
                        holder.mOfferStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.colorCircleGreen));
                    } else {
                        holder.mOfferStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.colorCircleRed));
                    }
                } else {
                    holder.mOfferStatus.setVisibility(View.GONE);

                    if (offerWrapper.isReceivedOffer()) {
                        // The tutorial needs all of these: a received active offer, the intro
                        // running, more than two list items, not yet shown by this adapter, the
                        // row at position 1, an offer not yet viewed, and a status of PENDING, NEW
                        // or ALTERED.
                        if (mActivity.isIntroRunning()) {

                            if (mOfferList.size() > 2) {

                                if(!mFirstIntroShown && position == 1 && !offerWrapper.getOffer().getOfferViewed()) {

                                    if (offerWrapper.getOffer().getStatus().equals(OfferStatusType.PENDING) || offerWrapper.getOffer().getStatus().equals(OfferStatusType.NEW) || offerWrapper.getOffer().getStatus().equals(OfferStatusType.ALTERED)) {
                                        mFirstIntroShown = true;

                                        final float scale = mActivity.getResources().getDisplayMetrics().density;
                                        // Shifts the intro two dp upwards: at density 3.0,
                                        // extraOffset is 6 and the y offset passed is -6 px.
                                        int extraOffset = Math.round(2 * scale);
                                        IntroData introData = new IntroData.IntroDataBuilder(IntroStage.OFFER_INTRO, mActivity)
                                                .introView(holder.mFriendImageView)
                                                .introTitleResourceId(R.string.intro_offer_title)
                                                .introTextResourceId(R.string.intro_offer_text)
                                                .introYOffset((-extraOffset))
                                                .createIntroData();

                                        mActivity.showcaseDialogTutorial(introData);
                                    }
                                }
                            }
                        }
                    }
                }


                // The new-stickers badge is hidden first, so a recycled row shows it only when
                // getNumberOfNewStickers is above zero. INVISIBLE keeps its space in the layout.
                holder.mNewNumber.setVisibility(View.INVISIBLE);
                String friendsFirstName = "";
                if (offerWrapper.getFriend() != null) {
                    // The first name is the username's text before its first space, and a username
                    // without spaces is used whole. With no friend, the name stays empty in the
                    // offer strings.
                    String[] names = offerWrapper.getFriend().getUsername().split(" ");
                    friendsFirstName = names[0];
                }
                // Received offers put the friend's name in mOffering and may show the new-stickers
                // badge. Sent offers put the friend's name in the end text instead. Both show
                // sender and receiver sticker counts.
                if (offerWrapper.isReceivedOffer()) {
                    holder.mOffering.setText(mActivity.getResources().getString(R.string.title_friends_offer, friendsFirstName));
                    holder.mSenderNumber.setText(String.valueOf(offerWrapper.getOffer().getSenderStickers().size()));
                    if (offerWrapper.getNumberOfNewStickers() > 0) {
                        holder.mNewNumber.setText(mActivity.getResources().getString(R.string.number_of_new_stickers, offerWrapper.getNumberOfNewStickers()));
                        holder.mNewNumber.setVisibility(View.VISIBLE);
                    }
                    holder.mReceiverNumber.setText(String.valueOf(offerWrapper.getOffer().getReceiverStickers().size()));
                    holder.mEndOffer.setText(R.string.received_offer_end_text);
                } else {
                    holder.mOffering.setText(R.string.title_your_offer);
                    holder.mSenderNumber.setText(String.valueOf(offerWrapper.getOffer().getSenderStickers().size()));
                    holder.mReceiverNumber.setText(String.valueOf(offerWrapper.getOffer().getReceiverStickers().size()));
                    holder.mEndOffer.setText(mActivity.getResources().getString(R.string.sent_offer_end_text, friendsFirstName));
                }

                // This uses the same status set as the tutorial check. An unviewed received offer
                // that is PENDING, NEW or ALTERED gets the highlight colour on four text views.
                // Every other offer row resets them to white, which clears a highlight left from
                // the holder's earlier row.
                if ( (!offerWrapper.getOffer().getOfferViewed()) && (offerWrapper.isReceivedOffer()) && ((offerWrapper.getOffer().getStatus().equals(OfferStatusType.PENDING) || (offerWrapper.getOffer().getStatus().equals(OfferStatusType.NEW)) || (offerWrapper.getOffer().getStatus().equals(OfferStatusType.ALTERED)) ))) {
                    final int colorHighlight = ContextCompat.getColor(mActivity, R.color.colorClubHighlight);
                    holder.mFriendNameView.setTextColor(colorHighlight);
                    holder.mOffering.setTextColor(colorHighlight);
                    holder.mEndOffer.setTextColor(colorHighlight);
                    holder.mInExchangeFor.setTextColor(colorHighlight);
                } else {
                    final int color = ContextCompat.getColor(mActivity, R.color.solid_white);
                    holder.mFriendNameView.setTextColor(color);
                    holder.mOffering.setTextColor(color);
                    holder.mEndOffer.setTextColor(color);
                    holder.mInExchangeFor.setTextColor(color);
                }

                // The divider under the last element becomes INVISIBLE rather than GONE, so its
                // space stays in the layout.
                if (offerWrapper.isLastElement()) {
                    holder.mDividerImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.mDividerImageView.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * ALTERED and NEW both map to the pending label, and any status without a case gives an empty
     * string. toUpperCase() with no argument uses the default locale.
     */
    private String getOfferStatus(OfferStatusType status) {
        String offerStatus = "";
        switch (status) {
            case PENDING:
                offerStatus = mActivity.getString(R.string.pending_status);
                break;
            case ACCEPTED:
                offerStatus = mActivity.getString(R.string.accepted_status);
                break;
            case REJECTED:
                offerStatus = mActivity.getString(R.string.rejected_status);
                break;
            case CANCELED:
                offerStatus = mActivity.getString(R.string.canceled_status);
                break;
            case UNKNOWN:
                offerStatus = mActivity.getString(R.string.title_unknown);
                break;
            case ALTERED:
                offerStatus = mActivity.getString(R.string.pending_status);
                break;
            case NEW:
                offerStatus = mActivity.getString(R.string.pending_status);
                break;
            default:
                offerStatus = "";
                break;
        }

        offerStatus = offerStatus.toUpperCase();
        return offerStatus;
    }


    @Override
    public long getItemId(int position) {
        // A position past the end gives -1 instead of throwing.
        if ((position < mOfferList.size()) ) {
            return mOfferList.get(position).getOffer().getId();
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return (null != mOfferList ? mOfferList.size() : 0);
    }


    @Override
    public int getItemViewType(int position) {
        int viewType;
        // A null list, an empty list or an out-of-range position falls back to the ReceivedOffer
        // code, which maps to the item layout.
        if(mOfferList != null && !mOfferList.isEmpty() && mOfferList.size() > position) {
            OfferWrapper offerWrapper = mOfferList.get(position);

            if (offerWrapper.isHeader()) {
                if (offerWrapper.isActiveOffer()) {
                    viewType = RowType.HeaderActive.getCode();
                } else {
                    viewType = RowType.HeaderInactive.getCode();
                }
            } else {
                // Offer rows take their type from getOfferSide on the offer, while binding reads
                // isReceivedOffer on the wrapper.
                if (offerWrapper.getOffer().getOfferSide() == OfferSide.RECEIVED_OFFER) {
                    viewType = RowType.ReceivedOffer.getCode();
                } else {
                    viewType = RowType.SentOffer.getCode();
                }
            }
        } else {
            viewType = RowType.ReceivedOffer.getCode();
        }

        return  viewType;
    }
}
