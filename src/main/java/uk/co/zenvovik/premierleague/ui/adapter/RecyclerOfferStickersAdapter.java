package uk.co.zenvovik.premierleague.ui.adapter;

import android.net.Uri;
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
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.ui.BaseMakeOfferFragment;
import uk.co.zenvovik.premierleague.ui.TabbedMakeOfferActivity;
import uk.co.zenvovik.premierleague.ui.adapter.holder.OfferStickerItemViewHolder;
import uk.co.zenvovik.premierleague.utils.FileUtils;
import uk.co.zenvovik.premierleague.utils.MapUtils;

/**
 * A custom Adapter class for use together with a RecyclerView
 * <p>
 * The class extends the {@link android.support.v7.widget.RecyclerView.Adapter} class using the
 * corresponding custom ViewHolder class {@link OfferStickerItemViewHolder} created for sticker images retrieved from
 * the {@link Sticker} list.
 */
public class RecyclerOfferStickersAdapter extends RecyclerView.Adapter<OfferStickerItemViewHolder> {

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
     * A reference to the fragment class in which to transfer click events
     * from the CheckedImageView to
     */
    private BaseMakeOfferFragment mFragment;

    /**
     * A Activity instance field which will be set in constructor.
     * It is necessary to keep a local reference of the current activity
     */
    private TabbedMakeOfferActivity mActivity;

    /**
     * The target width and height in pixels used by Picasso
     * to resize the sticker images.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * A boolean flag field used to distinguish between "My Offer"
     * stickers and "All Stickers" allowing duplicate icon displaying or not
     */
    private boolean mIsMyOffer;

    /**
     * Assigning values to the internal list of elements and the context object.
     * <p>
     * The method uses the local mActivity and mStickerElements fields internally.
     * This method is a constructor and accepts four parameters
     *
     * @param activity          The Activity instance parameter necessary for accessing application specific resources
     * @param fragment          The fragment instance parameter for controlling click events in our AdapterViews
     * @param stickerElements   List of stickers
     * @param myOffer           indicates whether it is a "My Offer" or a "All Stickers" recycler list
     */
    public RecyclerOfferStickersAdapter(final TabbedMakeOfferActivity activity,
                                        final BaseMakeOfferFragment fragment,
                                        final List<Sticker> stickerElements,
                                        final boolean myOffer) {
        this.mStickerElements = stickerElements;
        this.mActivity = activity;
        this.mFragment = fragment;
        // Thumbnails are 60 x 90 dp in pixels. For example, density 1.5 gives 90 x 135.
        this.mImageWidth = Math.round(60 * activity.getResources().getDisplayMetrics().density);
        this.mImageHeight = Math.round(90 * activity.getResources().getDisplayMetrics().density);
        this.mIsMyOffer = myOffer;
    }

    /**
     * Create a new view type
     * <p>
     * The method overrides the virtual {@code onCreateViewHolder}
     * of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to create a new view type.
     *
     * @param viewGroup The {@link android.view.ViewGroup} object parameter is in this case the RecyclerView it self
     * @param position  The view type of the new view, as returned by {@code getItemViewType}.
     * @return An RecyclerView.ViewHolder object containing our custom defined ViewHolder class, named {@link OfferStickerItemViewHolder}.
     */
    @Override
    public OfferStickerItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        // Passing the parent with attachToRoot false gives the item RecyclerView layout params
        // without attaching it here.
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.offer_sticker_listview_item, viewGroup, false);
        // Clicks go to the fragment, which also holds the selected stickers read when binding.
        return new OfferStickerItemViewHolder(view, mFragment);
    }

    /**
     * Displaying the data at a specified position
     * <p>
     * The method overrides the virtual {@code onBindViewHolder}
     * of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to display the data at a specified position.
     *
     * @param offerStickerItemViewHolder The OfferStickerItemViewHolder parameter is a reference to
     *                                   a {@link OfferStickerItemViewHolder} object containing
     *                                   our views in the listview item
     * @param position                   The position parameter indicates the position
     *                                   of the current item the {@link android.support.v7.widget.RecyclerView.Adapter}
     *                                   is bound to in the local list adapter.
     */
    @Override
    public void onBindViewHolder(final OfferStickerItemViewHolder offerStickerItemViewHolder, final int position) {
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
                        .into(offerStickerItemViewHolder.mStickerImageView);

            } else {
                Picasso.with(mActivity).cancelRequest(offerStickerItemViewHolder.mStickerImageView);
                offerStickerItemViewHolder.mStickerImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
            }

            offerStickerItemViewHolder.mStickerIdView.setText(String.valueOf(sticker.getStickerId()));
            offerStickerItemViewHolder.mStickerItemWrapper.setGravity(Gravity.CENTER);

            /*
            Show the checked or unchecked image depending on whether this sticker
            is among the fragment's selected stickers or not
             */
            if (mFragment.getSelectedStickers().contains(sticker))
                offerStickerItemViewHolder.mStickerCheckedImageView.setImageResource(R.drawable.sticker_checked);
            else
                offerStickerItemViewHolder.mStickerCheckedImageView.setImageResource(R.drawable.sticker_not_checked);

            // In "My Offer" the counter depends only on whether the activity's needed stickers
            // contain this sticker id; the count is not checked. In "All Stickers" it depends on
            // whether the count is zero.
            if (mIsMyOffer) {
                //If this sticker is in the needed list we want to remove the duplicate counter
                if (mActivity.getNeededStickers().contains(sticker.getStickerId())) {
                    //Hiding duplicate counter
                    offerStickerItemViewHolder.mStickerDuplicateView.setVisibility(View.GONE);
                } else {
                    //Show duplicate counter
                    offerStickerItemViewHolder.mStickerDuplicateView.setVisibility(View.VISIBLE);
                }
            } else {
                //If a sticker has zero count we hide the duplicate view
                if (0 == sticker.getCount()) {
                    offerStickerItemViewHolder.mStickerDuplicateView.setVisibility(View.GONE);
                } else {
                    offerStickerItemViewHolder.mStickerDuplicateView.setVisibility(View.VISIBLE);

                    // The burn icon is only decided for stickers with a nonzero count. INVISIBLE
                    // keeps its space when hidden.
                    if (sticker.canBeUsedForBurn()) {
                        offerStickerItemViewHolder.mStickerBurnImageView.setVisibility(View.VISIBLE);
                    } else
                        offerStickerItemViewHolder.mStickerBurnImageView.setVisibility(View.INVISIBLE);
                }
            }

            // The flag map must hold an entry for the sticker's album id. The Integer is unboxed
            // for setImageResource, so a missing entry throws a NullPointerException.
            offerStickerItemViewHolder.mStickerFlagImageView.setImageResource(mFlagImageResources.get(sticker.getAlbumId()));

            setStars(offerStickerItemViewHolder, sticker.getProbabilityType());
        }
    }

    /**
     * Shows up to three stars for a probability type. High, NoExchange and NoFree fill three,
     * Medium fills two and Low fills one. Null or any other type leaves all three empty.
     */
    private void setStars(final OfferStickerItemViewHolder offerStickerItemViewHolder, final ProbabilityType probType) {

        // All stars are cleared first, because a recycled holder may still show another sticker's
        // stars and the cases below only fill stars.
        offerStickerItemViewHolder.mStickerStarThreeImageView.setImageResource(R.drawable.star_empty);
        offerStickerItemViewHolder.mStickerStarTwoImageView.setImageResource(R.drawable.star_empty);
        offerStickerItemViewHolder.mStickerStarOneImageView.setImageResource(R.drawable.star_empty);

        // Switching on a null enum would throw a NullPointerException, so null skips the switch
        // and leaves the stars empty.
        if (null != probType) {
            switch (probType) {
                case NoExchange:
                case NoFree:
                case High:
                    offerStickerItemViewHolder.mStickerStarThreeImageView.setImageResource(R.drawable.star_fill);
                    /* No break here since we want to fill out the two first stars as well */
                case Medium:
                    offerStickerItemViewHolder.mStickerStarTwoImageView.setImageResource(R.drawable.star_fill);
                    /* No break here since we want to fill out the first star as well */
                case Low:
                    offerStickerItemViewHolder.mStickerStarOneImageView.setImageResource(R.drawable.star_fill);
                    break;

                default:
                    /* Do nothing */
            }
        }
    }

    /**
     * Return the view type of the item at {@code position} for the purposes of view recycling.
     * <p>
     * This type can be any integer value you like corresponding to a view type layout
     * which are inflated onCreateViewHolder() creation.
     * <p>
     * The method overrides the {@link RecyclerView.Adapter#getItemViewType} method of the
     * {@link RecyclerView.Adapter} class in the Android framework.
     *
     * @param position The position parameter indicates the position of the current item
     *                 for which we query the view type
     * @return an int value referring to a XML layout resource id.
     */
    @Override
    public int getItemViewType(final int position) {
        // All rows share one layout, so its id is the only view type.
        return R.layout.offer_sticker_listview_item;
    }

    /**
     * Return a unique id value of the item at the given position
     * <p>
     * The method overrides the virtual {@code getItemId} of the
     * {@link android.support.v7.widget.RecyclerView.Adapter} class.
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
     * The method overrides the virtual {@code getItemCount} of the
     * {@link android.support.v7.widget.RecyclerView.Adapter} class.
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
