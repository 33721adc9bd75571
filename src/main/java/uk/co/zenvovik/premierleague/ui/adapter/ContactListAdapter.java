/*
 * Renders a list of contacts two to a row and turns taps on each card into friend-request dialogs,
 * offer screens or game requests handled by the owning BaseMatesActivity. getView and
 * getDropDownView both go through getCustomView, which looks up the row's mates by position and
 * fills the left and right card slots through setLeftMateContainer and setRightMateContainer. Each
 * card's click goes to createOfferOrProcessRequest, which picks the action from the mate type and
 * request side. Its long-click goes to processLongClick. During the activity's intro, the first
 * matching friend-request card also starts a one-time tutorial showcase.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.Constants;
import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.FriendRequestSide;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.model.LocalFriendRequestAction;
import uk.co.zenvovik.premierleague.model.MateWrapperType;
import uk.co.zenvovik.premierleague.model.StickerInfo;
import uk.co.zenvovik.premierleague.ui.BaseMatesActivity;
import uk.co.zenvovik.premierleague.ui.TabbedMakeOfferActivity;
import uk.co.zenvovik.premierleague.utils.AccountUtils;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

public class ContactListAdapter extends ArrayAdapter<Integer> {
    /**
     * Keyed by row position. Each value holds the mates for that row: index 0 fills the left card
     * and index 1 the right card.
     */
    private HashMap<Integer, List<IMateWrapper>> mMateMap;
    private BaseMatesActivity mActivity;
    /**
     * Overwritten on every getCustomView call, so it only ever holds the mates of the row rendered
     * last.
     */
    private List<IMateWrapper> mMateList;
    private List<Integer> mItems;
    private int mResourceViewId;
    private LinearLayout wrapper;
    /**
     * Set the first time the friend-request tutorial is launched and never cleared in this class,
     * so the tutorial starts at most once per adapter instance.
     */
    private boolean mFirstIntroShown;

    public ContactListAdapter(BaseMatesActivity activity, int textViewResourceId, List<Integer> items, HashMap<Integer, List<IMateWrapper>> inMateMap) {
        // The superclass gets the application context, so rows are inflated with it through
        // getContext(). Dialogs, colours, Picasso and activity starts use mActivity instead.
        super(activity.getApplicationContext(), textViewResourceId, items);
        mActivity = activity;
        mItems = items;
        mMateMap = inMateMap;
        mResourceViewId = textViewResourceId;
    }

    public int getCount() {
        // The row count comes from the items list, not the map, so getCustomView expects a map
        // entry for every position below this size.
        return mItems.size();
    }

    public Integer getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the same two-card layout and binding as normal rows.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row may still show a previous mate's cards and listeners, so every call
            // below sets both slots, either filling them or hiding them.
            row = inflater.inflate(mResourceViewId, parent, false);
        }
        mMateList = mMateMap.get(position);

        wrapper = (LinearLayout) row.findViewById(R.id.wrapper);

        // An empty list hides the left card; it is also hidden when the left slot is unused.
        if (!mMateList.isEmpty()) {
            setLeftMateContainer(row, mMateList.get(0));
        } else {
            PercentRelativeLayout leftLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_1);
            leftLayout.setVisibility(View.GONE);
        }
        // Only a list of exactly two fills the right card. For example, a list of one mate shows
        // the left card and hides the right one, and a list of three shows only the first mate on
        // the left.
        if (mMateList.size() == 2) {
            setRightMateContainer(row, mMateList.get(1));
        } else {
            PercentRelativeLayout rightLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_2);
            rightLayout.setVisibility(View.GONE);
        }

        // Start gravity keeps a lone left card aligned to the start edge instead of centred.
        wrapper.setGravity(Gravity.START);

        return row;
    }

    private void setLeftMateContainer(View row, final IMateWrapper inMateWrapper) {
        PercentRelativeLayout leftLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_1);
        leftLayout.setVisibility(View.VISIBLE);
        ImageView mateImage = (ImageView) row.findViewById(R.id.mate_image_1);
        // Placeholder branch is taken when the path is empty or the file is missing from the image
        // folder. Otherwise the stored file is loaded from disk and resized to 300 by 188 pixels.
        if (!inMateWrapper.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(inMateWrapper.getImagePath(), false)) {
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
            String imageFullPath = FileUtils.getFullFilePath(inMateWrapper.getImagePath(), false);
            Uri imageUri = Uri.fromFile(new File(imageFullPath));
            Picasso.with(mActivity).load(imageUri).resize(300, 188).into(mateImage);
        } else {
            // Cancelling stops a load still running from an earlier mate bound to this recycled
            // ImageView from replacing the placeholder once it finishes.
            Picasso.with(mActivity).cancelRequest(mateImage);
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorStickerEmptyBackground));
            mateImage.setImageResource(R.drawable.no_image);
        }
        // The request badge is hidden for every type except FRIEND_REQUEST, which shows it.
        ImageView request = (ImageView) row.findViewById(R.id.request_image_1);
        if (inMateWrapper.getMateType() != MateWrapperType.FRIEND_REQUEST) {
            request.setVisibility(View.GONE);
        } else {
            request.setVisibility(View.VISIBLE);
        }
        TextView mateUsername = (TextView) row.findViewById(R.id.mate_username_1);
        mateUsername.setText(inMateWrapper.getName());
        TextView mateEmail = (TextView) row.findViewById(R.id.mate_email_1);
        // In the sticker-info activity the email line is hidden. Elsewhere it shows the address
        // after AccountUtils.getRealEmail has processed it.
        if (mActivity.getActivityType() == BaseMatesActivity.ActivityType.STICKER_INFO_ACTIVITY) {
            mateEmail.setVisibility(View.GONE);
        } else {
            mateEmail.setText(AccountUtils.getRealEmail(inMateWrapper.getEmail()));
        }
        // Listeners are set again on every bind, replacing those from an earlier mate, so a tap
        // always acts on the mate now shown.
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOfferOrProcessRequest(inMateWrapper);
            }
        });

        leftLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                processLongClick(inMateWrapper);
                // Returning true marks the long press as handled, so the ordinary click listener
                // does not also fire.
                return true;
            }
        });

        // The tutorial needs all of the following: the activity's intro is running, the card is a
        // friend request, its name and email match one fixed pair, and the tutorial has not yet
        // been launched. Only the left card runs this check.
        if (mActivity.isIntroRunning() &&
                inMateWrapper.getMateType() == MateWrapperType.FRIEND_REQUEST &&
                inMateWrapper.getName().equals("STICKERS Team") &&
                inMateWrapper.getEmail().equals("team@company.example") &&
                !mFirstIntroShown) {
            mFirstIntroShown = true;
            // Converts 3 dp to pixels for the tutorial's vertical offset. For example, density 2.0
            // gives 6 px, and density 1.5 gives 4.5, which rounds to 5 px.
            int titleMarginPx = Math.round(3 * mActivity.getResources().getDisplayMetrics().density);
            IntroData introData = new IntroData.IntroDataBuilder(IntroStage.FRIEND_INTRO, mActivity).introView(mateImage)
                    .introTitleResourceId(R.string.intro_friend_title)
                    .introTextResourceId(R.string.intro_friend_text)
                    .introYOffset(titleMarginPx)
                    .createIntroData();
            mActivity.showcaseDialogTutorial(introData);
        }
    }

    private void processRequest(IMateWrapper inMateWrapper, LocalFriendRequestAction friendRequestAction) {
        // The activity carries out the request action; this adapter only decides which action to
        // send.
        mActivity.processFriendRequest(inMateWrapper, friendRequestAction);
    }

    private void createOfferOrProcessRequest(final IMateWrapper inMateWrapper) {
        AlertDialog.Builder builder;
        // Plain contacts branch on isRemoteContact. A remote contact gets a confirmation dialog
        // whose OK sends an ADD request. A local contact opens TabbedMakeOfferActivity straight
        // away, with the friend id and a sticker id as extras.
        if (inMateWrapper.getMateType() == MateWrapperType.CONTACT) {
            if (inMateWrapper.isRemoteContact()) {
                builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(true);
                builder.setTitle(R.string.send_request_title);
                builder.setMessage(mActivity.getString(R.string.send_request_question) + " " + inMateWrapper.getName());
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processRequest(inMateWrapper, LocalFriendRequestAction.ADD);
                    }
                });
                builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("selected_friend_id", inMateWrapper.getId());
                StickerInfo sticker = mActivity.getSelectedSticker();
                // With no sticker selected in the activity, the offer screen receives
                // Constants.INVALID_STICKER_ID rather than a missing extra.
                if (sticker != null) {
                    intent.putExtra("selected_sticker_id", sticker.getStickerId());
                } else {
                    intent.putExtra("selected_sticker_id", Constants.INVALID_STICKER_ID);
                }
                intent.setClass(mActivity, TabbedMakeOfferActivity.class);
                mActivity.startActivity(intent);
            }
        } else if (inMateWrapper.getMateType() == MateWrapperType.FRIEND_REQUEST) {
            builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(true);
            if (inMateWrapper.getRequestSide() == FriendRequestSide.MY_REQUEST) {
                builder.setTitle(R.string.cancel_request_title);
                builder.setMessage("" + mActivity.getString(R.string.cancel_request_question, inMateWrapper.getName()));

                builder.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processRequest(inMateWrapper, LocalFriendRequestAction.CANCEL);
                    }
                });
                builder.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            } else if (inMateWrapper.getRequestSide() == FriendRequestSide.RECEIVED_REQUEST) {
                builder.setTitle(R.string.accept_reject_request_title);
                builder.setMessage("" + mActivity.getString(R.string.accept_reject_request_question, inMateWrapper.getName()));
                builder.setPositiveButton(R.string.accept_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processRequest(inMateWrapper, LocalFriendRequestAction.ACCEPT);
                    }
                });
                builder.setNegativeButton(R.string.reject_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processRequest(inMateWrapper, LocalFriendRequestAction.REJECT);
                    }
                });
                builder.setNeutralButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Mirrors setLeftMateContainer using the second set of view ids, but never launches the intro
     * tutorial.
     */
    private void setRightMateContainer(View row, final IMateWrapper inMateWrapper) {
        PercentRelativeLayout rightLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_2);
        rightLayout.setVisibility(View.VISIBLE);
        ImageView mateImage = (ImageView) row.findViewById(R.id.mate_image_2);
        if (!inMateWrapper.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(inMateWrapper.getImagePath(), false)) {
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
            String imageFullPath = FileUtils.getFullFilePath(inMateWrapper.getImagePath(), false);
            Uri imageUri = Uri.fromFile(new File(imageFullPath));
            Picasso.with(mActivity).load(imageUri).resize(300, 188).into(mateImage);
        } else {
            Picasso.with(mActivity).cancelRequest(mateImage);
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorStickerEmptyBackground));
            mateImage.setImageResource(R.drawable.no_image);
        }
        ImageView request = (ImageView) row.findViewById(R.id.request_image_2);
        if (inMateWrapper.getMateType() != MateWrapperType.FRIEND_REQUEST) {
            request.setVisibility(View.GONE);
        } else {
            request.setVisibility(View.VISIBLE);
        }
        TextView mateUsername = (TextView) row.findViewById(R.id.mate_username_2);
        mateUsername.setText(inMateWrapper.getName());
        TextView mateEmail = (TextView) row.findViewById(R.id.mate_email_2);
        if (mActivity.getActivityType() == BaseMatesActivity.ActivityType.STICKER_INFO_ACTIVITY) {
            mateEmail.setVisibility(View.GONE);
        } else {
            mateEmail.setText(AccountUtils.getRealEmail(inMateWrapper.getEmail()));
        }
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOfferOrProcessRequest(inMateWrapper);
            }
        });
        rightLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                processLongClick(inMateWrapper);
                return true;
            }
        });
    }

    private void processLongClick(IMateWrapper matewrapper) {
        // Long presses act only on plain contacts and start a game request through the activity.
        // On friend-request cards they do nothing beyond consuming the press.
        if (matewrapper.getMateType() == MateWrapperType.CONTACT)
        mActivity.processGameRequest(matewrapper);
    }
}
