/*
 * Binds coach items to RecyclerView rows that show a picture, a bold name and the burn progress.
 * The picture is loaded through Picasso from the local image folder when the item has a path and
 * the file exists; otherwise any pending load on that image view is cancelled and a placeholder
 * shown, so a recycled holder cannot receive a late image from its previous item. Clicks go to the
 * listener handed to each holder at creation.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.BGCoachItem;
import uk.co.zenvovik.premierleague.ui.BurnGameCoachListActivity;
import uk.co.zenvovik.premierleague.ui.adapter.holder.CoachItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class CoachListAdapter extends RecyclerView.Adapter<CoachItemViewHolder> {

    private IClickableRecyclerWithAction mClickableRecyclerListener;
    private final List<BGCoachItem> mCoachList;
    private final BurnGameCoachListActivity mActivity;

    public CoachListAdapter(BurnGameCoachListActivity activity, List<BGCoachItem> coachList, IClickableRecyclerWithAction clickableRecyclerListener) {
        this.mActivity = activity;
        this.mCoachList = coachList;
        this.mClickableRecyclerListener = clickableRecyclerListener;
    }

    @Override
    public CoachItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.coach_list_view_item, parent, false);
        return new CoachItemViewHolder(itemView, mClickableRecyclerListener);
    }

    @Override
    public void onBindViewHolder(CoachItemViewHolder holder, int position) {
        // A position beyond the list leaves the holder as it was.
        if (mCoachList.size() > position) {
            BGCoachItem coachItem = mCoachList.get(position);
            // getPicturePath must not be null, since isEmpty is called on it.
            if (!coachItem.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(coachItem.getPicturePath(), true)) {
                String stickerPath = FileUtils.getFullFilePath(coachItem.getPicturePath(), true);
                Uri uri = Uri.fromFile(new File(stickerPath));
                Picasso.with(mActivity).load(uri).into(holder.mStickerImageView);
            } else {
                // Cancelling first stops an earlier load for this recycled view from overwriting
                // the placeholder.
                Picasso.with(mActivity).cancelRequest(holder.mStickerImageView);
                holder.mStickerImageView.setImageResource(R.drawable.background_stickers);
            }

            holder.mCoachNameView.setText(coachItem.getName());
            holder.mCoachNameView.setTypeface(holder.mCoachNameView.getTypeface(), Typeface.BOLD);

            // Example: need 5, burned 2, available 1 gives 3 still to burn, capped to the 1
            // available, so the text gets 2, 5 and 1. Items not ready, or already burned up to the
            // need, show the earned text instead.
            if (coachItem.isReadyForBurn() && coachItem.getNumberOfBurned() < coachItem.getNeedToBurn()) {
                int burnNumber = coachItem.getNeedToBurn() - coachItem.getNumberOfBurned();
                if (coachItem.getNumberOfAvailable() <= burnNumber) {
                    burnNumber = coachItem.getNumberOfAvailable();
                }

                holder.mBurnInfo.setText(mActivity.getResources().getString(R.string.burn_info_text, coachItem.getNumberOfBurned(), coachItem.getNeedToBurn(), burnNumber));
                holder.mBurnInfo.setTextColor(ContextCompat.getColor(mActivity, R.color.solid_white));
            } else {
                holder.mBurnInfo.setText(R.string.earned_sticker);
                holder.mBurnInfo.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGoldCoin));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCoachList.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs come from the sticker ID; RecyclerView uses them only when stable IDs are enabled on
        // the adapter.
        return mCoachList.get(position).getStickerId();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so its resource ID serves as the single view type.
        return R.layout.coach_list_view_item;
    }
}
