package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.adapter.holder.ExchangeNFCItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;

/**
 * A custom Adapter class for use together with a RecyclerView
 * <p>
 * The class extends the {@link android.support.v7.widget.RecyclerView.Adapter} class
 * using the corresponding custom ViewHolder class {@link ExchangeNFCItemViewHolder} created
 * for sticker images retrieved from the {@link Sticker} list.
 */
public class RecyclerExchangeNFCAdapter extends RecyclerView.Adapter<ExchangeNFCItemViewHolder> {

    /**
     * A list as class field containing the Sticker elements given in the constructor
     */
    private List<Sticker> mStickerElements;

    /**
     * A Context as class field used to accessing application specific resources
     */
    private Context mContext;

    /**
     * A IClickableRecycler Listener as class field injected by
     * the constructor and used to register clicks on the ListView
     */
    private IClickableRecycler mClickableRecyclerListener;

    /**
     * The target width and height in pixels used by Picasso
     * to resize the sticker images.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * A boolean class field used to check whether we should paint a frame around stickers with zero count or not
     */
    private boolean mPaintStickerFrame;

    /**
     * Constructor with four parameters
     * <p>
     * The method uses the local mContext, mStickerElements, mClickableRecyclerListener,
     * mPaintStickerFrame, mImageWidth and mImageHeight fields internally.
     * This method accepts four parameters
     *
     * @param context                   Context corresponding to current activity
     * @param stickerElements           List of stickers
     * @param clickableRecyclerListener Interface IClickableRecycler listener reference
     * @param paintStickerFrame         Boolean flag parameter whether a frame is painted around stickers with zero count
     */
    public RecyclerExchangeNFCAdapter(final Context context,
                                      final List<Sticker> stickerElements,
                                      final IClickableRecycler clickableRecyclerListener,
                                      final boolean paintStickerFrame) {
        this.mStickerElements = stickerElements;
        this.mContext = context;
        this.mClickableRecyclerListener = clickableRecyclerListener;
        // Thumbnails are 60 x 90 dp converted to pixels. For example, density 2.0 gives 120 x 180
        // and density 1.5 gives 90 x 135.
        this.mImageWidth = Math.round(60 * context.getResources().getDisplayMetrics().density);
        this.mImageHeight = Math.round(90 * context.getResources().getDisplayMetrics().density);
        this.mPaintStickerFrame = paintStickerFrame;
    }

    /**
     * Create a new view type
     * <p>
     * The method overrides the virtual {@code onCreateViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to create a new view type.
     *
     * @param viewGroup The ViewGroup object parameter is in this case the RecyclerView it self
     * @param position  The view type of the new view, as returned by {@code getItemViewType}.
     * @return An RecyclerView.ViewHolder object containing our custom defined ViewHolder class, named {@link ExchangeNFCItemViewHolder}.
     */
    @Override
    public ExchangeNFCItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        // Passing the parent with attachToRoot false gives the item RecyclerView layout params
        // without adding the view to the parent here.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nfc_offer_sticker_listview_item, viewGroup, false);
        // The holder gets the listener to report taps. The same listener also supplies the
        // selection that is read while binding.
        return new ExchangeNFCItemViewHolder(view, mClickableRecyclerListener);
    }

    /**
     * Displaying the data at a specified position
     * <p>
     * The method overrides the virtual {@code onBindViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to display the data at a specified position.
     *
     * @param exchangeNFCItemViewHolder The ExchangeNFCItemViewHolder parameter is a reference to a {@link ExchangeNFCItemViewHolder} object
     *                                  containing our views in the listview item
     * @param position                  The position parameter indicates the position of the current item
     *                                  the {@link android.support.v7.widget.RecyclerView.Adapter} is bound to in the local list adapter
     */
    @Override
    public void onBindViewHolder(final ExchangeNFCItemViewHolder exchangeNFCItemViewHolder, final int position) {
        // A position past the end of the list is skipped, and the holder keeps its previous
        // content.
        if (mStickerElements.size() > position) {

            Sticker sticker = mStickerElements.get(position);

            // The local file is used only when the picture path is non-empty and the file exists
            // in the image folder; otherwise the empty-sticker image is shown. getPicturePath must
            // not return null, because isEmpty is called on it.
            if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                final String fullPath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                final Uri uri = Uri.fromFile(new File(fullPath));

                // Picasso decodes the file scaled to the dp-based thumbnail size.
                Picasso
                        .with(mContext)
                        .load(uri)
                        .resize(mImageWidth, mImageHeight)
                        .into(exchangeNFCItemViewHolder.mStickerImageView);

            } else {
                Picasso.with(mContext).cancelRequest(exchangeNFCItemViewHolder.mStickerImageView);
                exchangeNFCItemViewHolder.mStickerImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
            }

            exchangeNFCItemViewHolder.mStickerIdView.setText(String.valueOf(sticker.getStickerId()));
            exchangeNFCItemViewHolder.mStickerItemWrapper.setGravity(Gravity.CENTER);

            // A placed sticker keeps one copy in the album, so only the rest count as duplicates.
            // Placed with count 3 gives 2; unplaced with count 3 gives 3.
            long stickerDuplicates = true != sticker.isPlaced() ? sticker.getCount() : sticker.getCount() - 1;
            // The badge appears only for more than one duplicate, so a placed sticker with count 2
            // shows none. GONE also removes the badge's space.
            if (stickerDuplicates > 1) {
                exchangeNFCItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.VISIBLE);
                exchangeNFCItemViewHolder.mStickerNumberOfDuplicates.setText(String.valueOf(stickerDuplicates));
                exchangeNFCItemViewHolder.mStickerNumberOfDuplicates.setTypeface(exchangeNFCItemViewHolder.mStickerNumberOfDuplicates.getTypeface(), Typeface.BOLD);
            } else
                exchangeNFCItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.GONE);

            // The selection is looked up on every bind, so after it changes, the affected rows
            // must be rebound for the overlay and tick to follow.
            if (mClickableRecyclerListener.getSelectedStickerData().contains(sticker)) {
                exchangeNFCItemViewHolder.mStickerItemOverlay.setVisibility(View.VISIBLE);
                exchangeNFCItemViewHolder.mStickerSelectedImageView.setVisibility(View.VISIBLE);
            } else {
                exchangeNFCItemViewHolder.mStickerItemOverlay.setVisibility(View.GONE);
                exchangeNFCItemViewHolder.mStickerSelectedImageView.setVisibility(View.GONE);
            }

            // The blue frame marks zero-count stickers, and only when the adapter was built with
            // paintStickerFrame. Every other row is given the normal background so recycled views
            // are reset.
            if (0 == sticker.getCount() && mPaintStickerFrame)
                exchangeNFCItemViewHolder.mStickerItemWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorButtonBlue));
            else
                exchangeNFCItemViewHolder.mStickerItemWrapper.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorStickerEmptyBackground));
        }
    }

    /**
     * Return the view type of the item at {@code position} for the purposes of view recycling.
     * <p>
     * The method overrides the {@link android.support.v7.widget.RecyclerView.Adapter#getItemViewType} method of the
     * {@link android.support.v7.widget.RecyclerView.Adapter} class in the Android framework.
     * <p>
     * This type can be any integer value you like corresponding to a view type layout
     * which are inflated onCreateViewHolder() creation.
     *
     * @param position The position parameter indicates the position of the current item
     *                 for which we query the view type
     * @return an int value refering to a XML layout resource id
     */
    @Override
    public int getItemViewType(final int position) {
        // All rows share one layout, so its id is the only view type.
        return R.layout.nfc_offer_sticker_listview_item;
    }

    /**
     * Return a unique id value of the item at the given position
     * <p>
     * The method overrides the virtual {@code getItemId} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to return a unique id value of the item at the given position.
     *
     * @param position The position parameter indicates the position of the current item
     *                 for which we query an unique id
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
