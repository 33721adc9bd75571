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
import uk.co.zenvovik.premierleague.ui.adapter.holder.LuckyWheelGameStickerItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;

/**
 * A custom Adapter class for use together with a RecyclerView
 * <p>
 * The class extends the {@link android.support.v7.widget.RecyclerView.Adapter} class
 * using the corresponding custom ViewHolder class {@link LuckyWheelGameStickerItemViewHolder} created
 * for sticker images retrieved from the {@link Sticker} list.
 */
public class RecyclerLuckyWheelGameStickerAdapter extends RecyclerView.Adapter<LuckyWheelGameStickerItemViewHolder> {

    /**
     * A list as class field containing the Sticker elements given in the constructor
     */
    private List<Sticker> mStickerElements;

    /**
     * A Context as class field used to accessing application specific resources
     */
    private Context mContext;

    /**
     * A IClickableRecyclerWithResultView Listener as class field injected by
     * the constructor and used to register clicks on the ListView
     */
    private IClickableRecyclerWithResultView mClickableRecyclerListener;

    /**
     * The target width and height in pixels used by Picasso
     * to resize the sticker images.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Constructor with three parameters
     * <p>
     * The method uses the local mContext, mStickerElements, mClickableRecyclerListener, mImageWidth
     * and mImageHeight fields internally. This method has three parameters
     * @param context                   Context corresponding to current activity
     * @param stickerElements           List of stickers
     * @param clickableRecyclerListener  Interface IClickableRecyclerWithResultView listener reference
     */
    public RecyclerLuckyWheelGameStickerAdapter(final Context context,
                                                final List<Sticker> stickerElements,
                                                final IClickableRecyclerWithResultView clickableRecyclerListener) {
        this.mStickerElements = stickerElements;
        this.mContext = context;
        // Thumbnails are 60 x 90 dp in pixels. For example, density 2.0 gives 120 x 180.
        this.mImageWidth = Math.round(60 * context.getResources().getDisplayMetrics().density);
        this.mImageHeight = Math.round(90 * context.getResources().getDisplayMetrics().density);
        this.mClickableRecyclerListener = clickableRecyclerListener;
    }

    /**
     * Create a new view type
     * <p>
     * The method overrides the virtual {@code onCreateViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to create a new view type.
     *
     * @param viewGroup             The {@link ViewGroup} object parameter is in this case the RecyclerView it self
     * @param position              The view type of the new view, as returned by {@code getItemViewType}.
     * @return An RecyclerView.ViewHolder object containing our custom defined ViewHolder class,
     * named {@link LuckyWheelGameStickerItemViewHolder}.
     */
    @Override
    public LuckyWheelGameStickerItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        // Passing the parent with attachToRoot false gives the item RecyclerView layout params
        // without attaching it here.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lucky_wheel_game_sticker_listview_item, viewGroup, false);
        // The listener handles clicks and also supplies the selected data read in
        // onBindViewHolder.
        return new LuckyWheelGameStickerItemViewHolder(view, mClickableRecyclerListener);
    }

    /**
     * Displaying the data at a specified position
     * <p>
     * The method overrides the virtual {@code onBindViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to display the data at a specified position.
     *
     * @param stickerItemViewHolder The LuckyWheelGameStickerItemViewHolder parameter is a reference to a {@link LuckyWheelGameStickerItemViewHolder} object
     *                              containing our views in the listview item
     * @param position              The position parameter indicates the position of the current item
     *                              the {@link RecyclerView.Adapter} is bound to in the local list adapter.
     */
    @Override
    public void onBindViewHolder(final LuckyWheelGameStickerItemViewHolder stickerItemViewHolder, final int position) {
        // A position past the end of the list is skipped, and the holder keeps its previous
        // content.
        if (mStickerElements.size() > position) {

            Sticker sticker = mStickerElements.get(position);

            // The local file is used only when the picture path is non-empty and the file exists
            // in the image folder; otherwise the empty-sticker image is shown. getPicturePath must
            // not return null.
            if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                final String fullPath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                final Uri uri = Uri.fromFile(new File(fullPath));

                Picasso
                        .with(mContext)
                        .load(uri)
                        .resize(mImageWidth, mImageHeight)
                        .into(stickerItemViewHolder.mStickerImageView);

            } else {
                Picasso.with(mContext).cancelRequest(stickerItemViewHolder.mStickerImageView);
                stickerItemViewHolder.mStickerImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
            }

            //Check to see if this image is in the selected list or not
            if (mClickableRecyclerListener.getSelectedData().contains(sticker)) {
                // The overlay and the tick are always shown or hidden together, and both are reset
                // on each bind.
                stickerItemViewHolder.mStickerItemOverlay.setVisibility(View.VISIBLE);
                stickerItemViewHolder.mStickerSelectedImageView.setVisibility(View.VISIBLE);
            } else {
                stickerItemViewHolder.mStickerItemOverlay.setVisibility(View.GONE);
                stickerItemViewHolder.mStickerSelectedImageView.setVisibility(View.GONE);
            }

            //Checking sticker for duplicates and displaying them
            // We only want to show the number of duplicates if we have more than one sticker with the same id.
            // The id itself is not displayed in the list.
            long stickerDuplicates = true != sticker.isPlaced() ? sticker.getCount() : sticker.getCount() - 1;
            // The displayed number of duplicates is capped at 99
            if (stickerDuplicates > 99L)
                stickerDuplicates = 99L;

            // After the cap, values from 2 to 99 show a badge. For example, a placed sticker with
            // count 150 gives 149, shown as 99. INVISIBLE keeps the badge's space when it is
            // hidden.
            if (stickerDuplicates > 1) {
                stickerItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.VISIBLE);
                stickerItemViewHolder.mStickerNumberOfDuplicates.setText(String.valueOf(stickerDuplicates));
                stickerItemViewHolder.mStickerNumberOfDuplicates.setTypeface(stickerItemViewHolder.mStickerNumberOfDuplicates.getTypeface(), Typeface.BOLD);
            } else
                stickerItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Return the view type of the item at {@code position} for the purposes of view recycling.
     * <p>
     * The method overrides the {@link android.support.v7.widget.RecyclerView.Adapter#getItemViewType} method of the
     * {@link android.support.v7.widget.RecyclerView.Adapter} class in the Android framework.
     * <p>
     * This type can be any integer value you like corresponding to a view type layout
     * which are inflated on {@code onCreateViewHolder} creation.
     *
     * @param position              The position parameter indicates the position of the current item
     *                              for which we query the view type
     * @return an int value referring to a XML layout resource id.
     */
    @Override
    public int getItemViewType(final int position) {
        // All rows share one layout, so its id is the only view type.
        return R.layout.lucky_wheel_game_sticker_listview_item;
    }

    /**
     * Return a unique id value of the item at the given position
     * <p>
     * The method overrides the virtual {@code getItemId} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to return a unique id value of the item at the given position.
     *
     * @param position              The position parameter indicates the position of the current item
     *                              for which we query an unique id
     * @return the sticker id of the item
     */
    @Override
    public long getItemId(final int position) {
        // Ids are sticker ids. RecyclerView uses them only when stable ids are enabled.
        return mStickerElements.get(position).getStickerId();
    }

    /**
     * Get the size of the data list
     * <p>
     * The method overrides the virtual {@code getItemCount} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to get the size of the data list.
     *
     * @return the size of the data list
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mStickerElements != null ? mStickerElements.size() : 0;
    }
}
