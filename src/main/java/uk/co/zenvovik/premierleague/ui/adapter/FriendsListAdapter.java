/*
 * Drives a RecyclerView that mixes section headers with four kinds of friend rows: registered
 * friends, remote contacts, received requests and sent requests. getItemViewType reads each
 * FriendWrapper's header, friend, remote-contact and request flags to pick a RowType code.
 * onCreateViewHolder turns that code into a layout, and onBindViewHolder reads the same flags
 * again to fill the holder. The list is the caller's own reference, and the listener passed in is
 * handed to every holder and also tells the adapter whether the tutorial intro may run.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.FriendWrapper;
import uk.co.zenvovik.premierleague.ui.FriendsActivity;
import uk.co.zenvovik.premierleague.ui.adapter.holder.FriendItemViewHolder;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * Adapter class for list with friends list.
 */
public class FriendsListAdapter extends RecyclerView.Adapter<FriendItemViewHolder> {
    /**
     * Assigned straight from the constructor argument, so entries the owner adds or removes show
     * up once the adapter is notified.
     */
    private final List<FriendWrapper> mFriendList;
    private final Context mContext;
    private IClickableRecyclerWithAction mClickableRecyclerListener;
    /**
     * Set once the add-friend intro has been launched, so rebinding the matching row later (for
     * example after scrolling) does not open a second tutorial from this adapter instance.
     */
    private boolean mFirstIntroShown;

    public FriendsListAdapter(Context context, List<FriendWrapper> friendList, IClickableRecyclerWithAction clickableRecyclerListener) {
        mContext = context;
        mFriendList = friendList;
        mClickableRecyclerListener = clickableRecyclerListener;
    }

    /**
     * inflate layout depending on the item type
     */
    @Override
    public FriendItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v;

        // Codes 3 to 6 each get their own layout; the three header codes 0, 1 and 2 all fall to
        // the final else and share the header layout.
        if (RowType.FriendListItem.getCode() == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.friend_list_view_item, parent, false);

        } else if (RowType.RemoteFriendListItem.getCode() == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.remote_friend_list_view_item, parent, false);

        } else if (RowType.ReceivedFriendRequestListItem.getCode() == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.friend_request_list_view_item, parent, false);

        } else if (RowType.SentFriendRequestListItem.getCode() == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.sent_friend_request_list_view_item, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.friend_list_view_header, parent, false);
        }


        // The holder gets the same listener used for the intro checks below, plus the view type
        // that chose its layout.
        return new FriendItemViewHolder(v, mClickableRecyclerListener, viewType);
    }

    /**
     * called to bind the data to the TextViews and ImageViews in each row
     */
    @Override
    public void onBindViewHolder(FriendItemViewHolder holder, int position) {
        // Positions past the end of the list are skipped and leave the holder as it was.
        if (mFriendList.size() > position) {
            final FriendWrapper currentFriend = mFriendList.get(position);
            // Replaced on every bind, so a recycled holder always points at the wrapper it
            // currently shows.
            holder.mCurrentFriend = currentFriend;
            // A friend header shows the find-friends title when it is also flagged as a remote
            // contact, otherwise the friends title; non-friend headers split on the
            // received-request flag.
            if (currentFriend.isHeader()) {//header row
                if (currentFriend.isFriend()) {
                    //friends&contacts
                    if (currentFriend.isRemoteContact()) {
                        holder.mFriendNameView.setText(R.string.find_friends_header);
                    } else {
                        holder.mFriendNameView.setText(R.string.friends_header);
                    }
                } else if (currentFriend.isReceivedFriendRequest()) {
                    //received requests
                    holder.mFriendNameView.setText(R.string.received_friend_requests_header);
                } else {
                    //sent requests
                    holder.mFriendNameView.setText(R.string.sent_friend_requests_header);
                }
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(),
                        Typeface.BOLD);
            } else {
                /*PICTURE*/
                if (!currentFriend.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(currentFriend.getImagePath(), false)) {
                    String localPath = FileUtils.getFullFilePath(currentFriend.getImagePath(), false);
                    Uri finalImageUri = Uri.fromFile(new File(localPath));
                    // Picasso loads the local file URI, crops it to a circle, and shows the
                    // rounded no-image drawable if loading fails.
                    StickersApplication.getPicasso().load(finalImageUri).error(R.drawable.no_image_rounded).transform(new CropCircleTransformation()).into(holder.mFriendImageView);
                } else {
                    // Cancelling first matters for recycled holders: a load started for the row
                    // previously bound here could otherwise finish later and replace the
                    // placeholder.
                    StickersApplication.getPicasso().cancelRequest(holder.mFriendImageView);
                    holder.mFriendImageView.setImageResource(R.drawable.no_image_rounded);
                }

                /*NAME*/
                holder.mFriendNameView.setText(currentFriend.getUsername());
                holder.mFriendNameView.setTypeface(holder.mFriendNameView.getTypeface(), Typeface.BOLD);
                // Only registered friends (friend and not remote contact) get points, activity,
                // need counts, online state and the new badge. Remote contacts show just picture,
                // name and divider, and non-friend rows go to the intro check.
                if (currentFriend.isFriend()) {
                    /*friends&contacts*/
                    if (!currentFriend.isRemoteContact()) {
                        /*registered user*/
                        holder.mFriendPoints.setText(String.valueOf(currentFriend.getPoints()));
                        holder.mFriendActivity.setText(currentFriend.getActivityLevel().toString());
                        holder.mFriendINeed.setText(String.valueOf(currentFriend.getINeed()));
                        holder.mFriendNeed.setText(String.valueOf(currentFriend.getFriendNeed()));

                        // Exactly one of the two circles is visible at a time.
                        if (currentFriend.isFriendOnline()) {
                            holder.mFriendOnlineCircle.setVisibility(View.VISIBLE);
                            holder.mFriendOfflineCircle.setVisibility(View.GONE);
                        } else {
                            holder.mFriendOnlineCircle.setVisibility(View.GONE);
                            holder.mFriendOfflineCircle.setVisibility(View.VISIBLE);
                        }
                        //new label, shown for friends added within the last 24 hours
                        if (System.currentTimeMillis() - currentFriend.getTimeCreated() < 86400000L) {
                            holder.mFriendNewBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.mFriendNewBadge.setVisibility(View.GONE);
                        }
                    }
                } else {
                    /*add friend intro*/
                    if (mClickableRecyclerListener.isIntroRunning() &&
                            mClickableRecyclerListener.isActivityWithIntro() &&
                            currentFriend.getUsername().equals("Demo Crew") &&
                            currentFriend.getEmail().equals("crew@mail.example") &&
                            !mFirstIntroShown) {
                        // Set before building the dialog, so the check above fails on every later
                        // bind.
                        mFirstIntroShown = true;
                        // Converts 2 dp to pixels: at density 3.0 this is Math.round(6.0) = 6 px,
                        // and at 1.5 it is 3 px.
                        int ytopmargin = Math.round(2 * mContext.getResources().getDisplayMetrics().density);

                        // The intro targets this row's accept button, with the friend intro title
                        // and text and the pixel offset computed above.
                        IntroData introData = new IntroData.IntroDataBuilder(
                                IntroStage.FRIEND_INTRO, mClickableRecyclerListener.getActivity())
                                .introView(holder.mAcceptButton)
                                .introTitleResourceId(R.string.intro_friend_title)
                                .introTextResourceId(R.string.intro_friend_text)
                                .introYOffset(ytopmargin)
                                .createIntroData();
                        ((FriendsActivity) mClickableRecyclerListener.getActivity()).showcaseDialogTutorial(introData);
                    }
                }

                /*DIVIDER*/
                if (currentFriend.isLastElement()) {
                    // INVISIBLE hides the divider but keeps its space, so the last row has the
                    // same height as the others.
                    holder.mDividerImageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.mDividerImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * used to provide the activity with a unique id for each row
     */
    @Override
    public long getItemId(int position) {
        // Taken from the wrapper's hashCode, so the id follows whatever fields FriendWrapper uses
        // for it.
        return mFriendList.get(position).hashCode();
    }

    /**
     * used to provide the total count of rows
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (mFriendList != null ? mFriendList.size() : 0);
    }

    /**
     * used to provide the item type at the specific position, used at binding to fill correct data
     */
    @Override
    public int getItemViewType(int position) {
        // A null or empty list, or a position past its end, falls back to FriendListItem (code 3).
        if ((mFriendList != null) && (!mFriendList.isEmpty()) && (mFriendList.size() > position)) {
            FriendWrapper tmpItem = mFriendList.get(position);
            // Headers split on the friend flag and then on isReceivedFriendRequest. Items split on
            // the friend flag, then the remote-contact flag, then getFriendRequestSide, and any
            // side other than RECEIVED_REQUEST counts as a sent request.
            if (tmpItem.isHeader()) {
                //header
                if (tmpItem.isFriend()) {
                    //friend header
                    return RowType.HeaderFriend.getCode();

                } else if (tmpItem.isReceivedFriendRequest()) {
                    //received request header
                    return RowType.HeaderReceivedRequest.getCode();

                } else {
                    //sent request header
                    return RowType.HeaderSentRequest.getCode();
                }
            } else {
                //item
                if (tmpItem.isFriend()) {
                    //friend
                    if (tmpItem.isRemoteContact()) {
                        //remotecontact
                        return RowType.RemoteFriendListItem.getCode();

                    } else {
                        //friend
                        return RowType.FriendListItem.getCode();
                    }

                } else if (tmpItem.getFriendRequestSide() == FriendRequestSide.RECEIVED_REQUEST) {
                    //received request
                    return RowType.ReceivedFriendRequestListItem.getCode();

                } else {
                    //sent request
                    return RowType.SentFriendRequestListItem.getCode();
                }
            }
        } else {
            return RowType.FriendListItem.getCode();
        }
    }

    /**
     * These codes are the int view types RecyclerView passes back into onCreateViewHolder. They
     * must stay distinct, since 0 to 2 select the header layout and 3 to 6 each select one row
     * layout.
     */
    public enum RowType {
        HeaderFriend(0), HeaderReceivedRequest(1), HeaderSentRequest(2), FriendListItem(3),
        SentFriendRequestListItem(4), ReceivedFriendRequestListItem(5), RemoteFriendListItem(6);

        private int code;

        RowType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
