/*
 * Shows a list of Stickers as tiles, each with the sticker's picture and a duplicate-count badge.
 * Pictures load through Picasso, resized to 60x90 dp in pixels. A built-in placeholder is used
 * when the path is empty or the file is not in the image folder. Click handling is left to
 * TapGameStickerItemViewHolder, which receives the IClickableRecycler given at construction.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.adapter.holder.TapGameStickerItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class RecyclerTapGameStickerAdapter extends RecyclerView.Adapter<TapGameStickerItemViewHolder> {

    private Context mContext;

    private List<Sticker> mStickerElements;
    private IClickableRecycler mClickableRecyclerListener;
    private int mImageWidth;
    private int mImageHeight;

    public RecyclerTapGameStickerAdapter(Context context, List<Sticker> mStickerElements, IClickableRecycler _listener) {
        this.mStickerElements = mStickerElements;
        this.mContext = context;

        final float scale = context.getResources().getDisplayMetrics().density;
        mImageWidth = Math.round(60 * scale);
        // Pixel size is dp times display density: at density 2.0, 60 and 90 dp become 120 and 180
        // px, and at 1.5 they become 90 and 135.
        mImageHeight = Math.round(90 * scale);

        this.mClickableRecyclerListener = _listener;
    }

    @Override
    public TapGameStickerItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tap_game_sticker_listview_item, parent, false);

        return new TapGameStickerItemViewHolder(v, mClickableRecyclerListener);
    }

    @Override
    public void onBindViewHolder(TapGameStickerItemViewHolder holder, int position) {
        if ((position < mStickerElements.size())) {
            Sticker sticker = mStickerElements.get(position);

            // The empty path is checked first, so fileExistsInImageFolder is never asked about it.
            // On this branch the row's pending load is cancelled, so a late result from an earlier
            // sticker cannot replace the placeholder.
            if ((sticker.getPicturePath().isEmpty()) || (!FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true))) {
                Picasso.with(mContext).cancelRequest(holder.mStickerImageView);
                holder.mStickerImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
            } else {

                String picturePath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);

                Uri stickerUri = Uri.fromFile(new File(picturePath));
                Picasso.with(mContext).load(stickerUri).resize(mImageWidth, mImageHeight).into(holder.mStickerImageView);
            }

            long numberOfDuplicates;
            // A placed sticker has one copy in use, so only the rest count as duplicates: count 3
            // placed gives 2, and count 3 unplaced gives 3.
            if (!sticker.isPlaced()) {
                numberOfDuplicates = sticker.getCount();
            } else {
                numberOfDuplicates = sticker.getCount() - 1;
            }

            // The cap keeps the badge to at most two digits; a count of 150 shows "99".
            if (numberOfDuplicates > 99) {
                numberOfDuplicates = 99;
            }
            // The badge shows only for more than one duplicate, so count 2 placed gives 1 and
            // hides it. The else branch is needed because a recycled holder may still show a badge
            // from an earlier row.
            if (numberOfDuplicates > 1) {
                holder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.VISIBLE);
                holder.mStickerNumberOfDuplicates.setText(String.valueOf(numberOfDuplicates));
                holder.mStickerNumberOfDuplicates.setTypeface(holder.mStickerNumberOfDuplicates.getTypeface(), Typeface.BOLD);
            } else {
                holder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return (null != mStickerElements ? mStickerElements.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return mStickerElements.get(position).getStickerId();
    }

    @Override
    public int getItemViewType(int position) {
        // The same layout id is returned for every row, and onCreateViewHolder inflates that
        // layout whatever the viewType.
        return R.layout.tap_game_sticker_listview_item;
    }
}
