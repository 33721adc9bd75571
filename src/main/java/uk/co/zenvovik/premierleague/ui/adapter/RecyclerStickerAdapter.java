package uk.co.zenvovik.premierleague.ui.adapter;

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
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.BaseActivity;
import uk.co.zenvovik.premierleague.ui.adapter.holder.StickerItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.MapUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

/**
 * A custom Adapter class for use together with a RecyclerView
 * <p>
 * The class extends the {@link android.support.v7.widget.RecyclerView.Adapter} class
 * using the corresponding custom ViewHolder class {@link StickerItemViewHolder} created
 * for sticker images retrieved from the {@link Sticker} list.
 */

public class RecyclerStickerAdapter extends RecyclerView.Adapter<StickerItemViewHolder> {

    /**
     * Maps an album id to its flag drawable. It is built once and shared by every instance of this
     * adapter.
     */
    private static final Map<Long, Integer> mFlagImageResources = MapUtils.createFlagMap();
    /**
     * A list as class field containing the Sticker elements given in the constructor
     */
    private List<Sticker> mStickerElements;

    /**
     * An Activity instance field which will be set in constructor.
     * It is necessary to keep a local reference of the current activity
     */
    private BaseActivity mActivity;

    /**
     * A Activity implementation of the IClickableRecycler interface as class field
     * which listen on click events to the stickers in the ListView
     */
    private IClickableRecycler mClickableRecyclerListener;
    /**
     * The target width and height in pixels used by Picasso
     * to resize the sticker images.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Whether the sticker intro has already been shown by this adapter
     */
    private boolean mIntroShown;
    /**
     * Constructor with three parameters
     * <br>
     * <p>
     * The method uses the local mActivity, mStickerElements, mClickableRecyclerListener,
     * mImageWidth and mImageHeight fields internally. This method has three parameters
     *
     * @param activity                  Activity corresponding to current activity
     * @param stickerElements           List of stickers
     * @param clickableRecyclerListener Interface listener reference
     */
    public RecyclerStickerAdapter(final BaseActivity activity,
                                  final List<Sticker> stickerElements,
                                  final IClickableRecycler clickableRecyclerListener) {
        this.mStickerElements = stickerElements;
        this.mActivity = activity;
        this.mClickableRecyclerListener = clickableRecyclerListener;
        // Thumbnails are 60 x 90 dp in pixels. For example, density 2.0 gives 120 x 180.
        this.mImageWidth = Math.round(60 * activity.getResources().getDisplayMetrics().density);
        this.mImageHeight = Math.round(90 * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Create a new view type
     * <p>
     * The method overrides the virtual {@code onCreateViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to create a new view type.
     *
     * @param viewGroup The {@link ViewGroup} object parameter is in this case the RecyclerView it self
     * @param position  The view type of the new view, as returned by {@code getItemViewType}.
     * @return An RecyclerView.ViewHolder object containing our custom defined ViewHolder class,
     * named {@link StickerItemViewHolder}.
     */
    @Override
    public StickerItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        // Passing the parent with attachToRoot false gives the item RecyclerView layout params
        // without attaching it here.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.st_sticker_listview_item, viewGroup, false);
        return new StickerItemViewHolder(view, mClickableRecyclerListener);
    }

    /**
     * Displaying the data at a specified position
     * <p>
     * The method overrides the virtual {@code onBindViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to display the data at a specified position.
     *
     * @param stickerItemViewHolder The StickerItemViewHolder parameter is a reference to a {@link StickerItemViewHolder} object
     *                              containing our views in the listview item
     * @param position              The position parameter indicates the position of the current item
     *                              the {@link android.support.v7.widget.RecyclerView.Adapter} is bound to in the local list adapter.
     */
    @Override
    public void onBindViewHolder(final StickerItemViewHolder stickerItemViewHolder, final int position) {

        // A position past the end of the list is skipped, and the holder keeps its previous
        // content.
        if (mStickerElements.size() > position) {

            Sticker sticker = mStickerElements.get(position);

            // The local file is used only when the picture path is non-empty and the file exists
            // in the image folder; otherwise the empty-sticker image is shown. getPicturePath must
            // not return null.
            if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                final String fullRemoteFilePath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                final Uri uri = Uri.fromFile(new File(fullRemoteFilePath));

                Picasso
                        .with(mActivity)
                        .load(uri)
                        .resize(mImageWidth, mImageHeight)
                        .into(stickerItemViewHolder.mStickerImageView);
            } else {
                Picasso.with(mActivity).cancelRequest(stickerItemViewHolder.mStickerImageView);
                stickerItemViewHolder.mStickerImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
            }

            stickerItemViewHolder.mStickerIdView.setText(String.valueOf(sticker.getStickerId()));
            stickerItemViewHolder.mStickerItemWrapper.setGravity(Gravity.CENTER);

            //Checking sticker for duplicates and displaying them
            //We only want to show the number of duplicates if we have more than one sticker
            //with the same id.
            long stickerDuplicates = true != sticker.isPlaced() ?
                    sticker.getCount() :
                    sticker.getCount() - 1;
            // For example, a placed sticker with count 3 shows 2, while a placed sticker with
            // count 2 gives 1 and the badge is hidden. An unplaced sticker shows its full count.
            if (stickerDuplicates > 1) {
                stickerItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.VISIBLE);
                stickerItemViewHolder.mStickerNumberOfDuplicates.setText(String.valueOf(stickerDuplicates));
                stickerItemViewHolder.mStickerNumberOfDuplicates.setTypeface(stickerItemViewHolder.mStickerNumberOfDuplicates.getTypeface(), Typeface.BOLD);
            } else
                stickerItemViewHolder.mStickerNumberOfDuplicatesWrapper.setVisibility(View.GONE);

            //If a sticker has not been placed we show the place icon and
            //highlight the item background, otherwise we reset both.
            if (true != sticker.isPlaced()) {
                stickerItemViewHolder.mPlaceImageView.setVisibility(View.VISIBLE);
                stickerItemViewHolder.mStickerItemWrapper.setBackgroundColor(
                        ContextCompat.getColor(
                                mActivity,
                                R.color.colorButtonBlue));
            } else {
                stickerItemViewHolder.mPlaceImageView.setVisibility(View.GONE);
                stickerItemViewHolder.mStickerItemWrapper.setBackgroundColor(
                        ContextCompat.getColor(
                                mActivity,
                                R.color.colorStickerEmptyBackground));
            }
            // The flag map must hold an entry for the sticker's album id. The Integer is unboxed
            // for setImageResource, so a missing entry throws a NullPointerException.
            stickerItemViewHolder.mStickerFlagImageView.setImageResource(mFlagImageResources.get(sticker.getAlbumId()));

            // The sticker intro runs at most once per adapter instance, and only while the
            // activity's intro is running. It needs the row at position 0 to be an unplaced
            // sticker, and it points at that row's place icon, which is visible for unplaced
            // stickers.
            if (mActivity.isIntroRunning() && !mIntroShown && !sticker.isPlaced()) {
                if (position == 0) {
                    // The flag is set before the dialog is shown, so rebinding position 0 while
                    // the dialog is open does not start the intro again.
                    mIntroShown = true;

                    IntroData introData = new IntroData.IntroDataBuilder(
                            IntroStage.STICKER_INTRO,
                            mActivity)
                            .introView(stickerItemViewHolder.mPlaceImageView)
                            .introTitleResourceId(R.string.intro_sticker_title)
                            .introTextResourceId(R.string.intro_sticker_text)
                            .introYOffset(0)
                            .createIntroData();

                    mActivity.showcaseDialogTutorial(introData);
                }
            }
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
     * @return an int value referring to a XML layout resource id.
     */
    @Override
    public int getItemViewType(final int position) {
        // This value only serves as the type key for the single view type. The layout that is
        // actually inflated is chosen in onCreateViewHolder.
        return R.layout.sticker_listview_item;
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
