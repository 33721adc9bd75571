/*
 * Renders contacts two per row for a picker inside a dialog. Every card shows only the picture and
 * the name, and a tap on a card sends that mate to the activity's game-request handler. getView
 * and getDropDownView both go through getCustomView, which looks up the row's mates by position
 * and fills or hides the left and right cards. Unlike ContactListAdapter, it has no long-click, no
 * friend-request dialogs and no tutorial.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.IMateWrapper;
import uk.co.zenvovik.premierleague.ui.BaseMatesActivity;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class DialogContactListAdapter extends ArrayAdapter<Integer> {
    /**
     * Keyed by row position. Index 0 of each list fills the left card and index 1 fills the right
     * card.
     */
    private HashMap<Integer, List<IMateWrapper>> mMateMap;
    private BaseMatesActivity mActivity;
    /**
     * Replaced on each getCustomView call; only the latest row's mates remain here.
     */
    private List<IMateWrapper> mMateList;
    private List<Integer> mItems;
    private int mResourceViewId;
    private LinearLayout wrapper;

    public DialogContactListAdapter(BaseMatesActivity activity, int textViewResourceId, List<Integer> items, HashMap<Integer, List<IMateWrapper>> inMateMap) {
        super(activity.getApplicationContext(), textViewResourceId, items);
        mItems = new ArrayList<>();
        mActivity = activity;
        mItems = items;
        mMateMap = inMateMap;
        mResourceViewId = textViewResourceId;
    }

    public int getCount() {
        // The row count comes from the items list, so the map needs an entry for every position
        // below this size.
        return mItems.size();
    }

    public Integer getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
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
            // A recycled row keeps its old cards and listeners until the visibility and listener
            // calls below overwrite them.
            row = inflater.inflate(mResourceViewId, parent, false);
        }
        mMateList = mMateMap.get(position);

        wrapper = (LinearLayout) row.findViewById(R.id.wrapper);

        if (!mMateList.isEmpty()) {
            setLeftMateContainer(row, mMateList.get(0));
        } else {
            PercentRelativeLayout leftLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_1);
            leftLayout.setVisibility(View.GONE);
        }
        // The right card appears only when the row holds exactly two mates; a list of one or three
        // leaves it hidden.
        if (mMateList.size() == 2) {
            setRightMateContainer(row, mMateList.get(1));
        } else {
            PercentRelativeLayout rightLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_2);
            rightLayout.setVisibility(View.GONE);
        }

        // Start gravity keeps a single left card at the start edge.
        wrapper.setGravity(Gravity.START);

        return row;
    }

    private void setLeftMateContainer(View row, final IMateWrapper inMateWrapper) {
        PercentRelativeLayout leftLayout = (PercentRelativeLayout) row.findViewById(R.id.mate_1);
        leftLayout.setVisibility(View.VISIBLE);
        ImageView mateImage = (ImageView) row.findViewById(R.id.mate_image_1);
        // With an empty or missing image file, the placeholder and empty background are used.
        // Otherwise the file is loaded and resized to 300 by 188 pixels.
        if (!inMateWrapper.getImagePath().isEmpty() && FileUtils.fileExistsInImageFolder(inMateWrapper.getImagePath(), false)) {
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
            String imageFullPath = FileUtils.getFullFilePath(inMateWrapper.getImagePath(), false);
            Uri imageUri = Uri.fromFile(new File(imageFullPath));
            Picasso.with(mActivity).load(imageUri).resize(300, 188).into(mateImage);
        } else {
            // Cancels any load still running for this recycled view, so an older mate's picture
            // cannot replace the placeholder.
            Picasso.with(mActivity).cancelRequest(mateImage);
            mateImage.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorStickerEmptyBackground));
            mateImage.setImageResource(R.drawable.no_image);
        }
        ImageView request = (ImageView) row.findViewById(R.id.request_image_1);
        // The request badge and the email are always hidden in this dialog, whatever the mate
        // type.
        request.setVisibility(View.GONE);
        TextView mateUsername = (TextView) row.findViewById(R.id.mate_username_1);
        mateUsername.setText(inMateWrapper.getName());
        TextView mateEmail = (TextView) row.findViewById(R.id.mate_email_1);
        mateEmail.setVisibility(View.GONE);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRequest(inMateWrapper);
            }
        });
    }

    private void processRequest(IMateWrapper inMateWrapper) {
        // Any mate type is forwarded here. ContactListAdapter forwards only plain contacts, and
        // only on long press.
        mActivity.processGameRequest(inMateWrapper);
    }

    private void setRightMateContainer(View row, final IMateWrapper inMateWrapper) {
        // Same binding as the left card, using the second set of view ids.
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
        request.setVisibility(View.GONE);
        TextView mateUsername = (TextView) row.findViewById(R.id.mate_username_2);
        mateUsername.setText(inMateWrapper.getName());
        TextView mateEmail = (TextView) row.findViewById(R.id.mate_email_2);
        mateEmail.setVisibility(View.GONE);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processRequest(inMateWrapper);
            }
        });

    }
}
