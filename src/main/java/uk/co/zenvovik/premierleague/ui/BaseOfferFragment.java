/*
 * Shows up to five stickers of an offer in fixed slots, each made of a picture, a check mark,
 * three rating stars, a gradient backdrop, a deselect overlay and a duplicate marker.
 * mStickerList, mActivity and the image size need values before initializeControls is called with
 * the inflated view, because that method binds every slot's views, attaches a tap handler to each
 * picture and ends by calling loadData. loadData fills the occupied slots from last to first. For
 * each one it loads the picture with Picasso, rates it through setStars and marks it checked when
 * getSelectedStickers contains it. A tap asks mActivity.addSelectedData whether the sticker was
 * added, removed or blocked, then flips only that slot's check mark and overlay;
 * updateStickerImage later reloads one picture without touching the rest of its slot.
 */
package uk.co.zenvovik.premierleague.ui;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.FileUtils;

/**
 * Subclasses decide whose offer is shown and which stickers count as selected; everything else
 * about the five slots lives here, addressed by a 0-based position in clicks and
 * updateStickerImage but by a 1-based index in setStars.
 */
public abstract class BaseOfferFragment extends Fragment {

    /**
     * Starts empty, so loadData run before any stickers are added leaves every slot untouched.
     * Only its first five entries are ever drawn; position i in the list feeds slot i + 1.
     */
    protected List<Sticker> mStickerList = new ArrayList<Sticker>();

    /**
     * Slot one's views; the Two to Five groups below hold the same eight views for their slots,
     * and all are assigned in initializeControls, so none may be read before it runs.
     */
    protected RelativeLayout mStickerOneGradientView;
    protected ImageView mStickerOneImageView;
    protected ImageView mStickerOneCheckedImageView;
    protected ImageView mStickerOneStarOneImageView;
    protected ImageView mStickerOneStarTwoImageView;
    protected ImageView mStickerOneStarThreeImageView;
    protected RelativeLayout mStickerOneDeselectView;
    protected RelativeLayout mStickerOneDuplicateView;

    protected RelativeLayout mStickerTwoGradientView;
    protected ImageView mStickerTwoImageView;
    protected ImageView mStickerTwoCheckedImageView;
    protected ImageView mStickerTwoStarOneImageView;
    protected ImageView mStickerTwoStarTwoImageView;
    protected ImageView mStickerTwoStarThreeImageView;
    protected RelativeLayout mStickerTwoDeselectView;
    protected RelativeLayout mStickerTwoDuplicateView;

    protected RelativeLayout mStickerThreeGradientView;
    protected ImageView mStickerThreeImageView;
    protected ImageView mStickerThreeCheckedImageView;
    protected ImageView mStickerThreeStarOneImageView;
    protected ImageView mStickerThreeStarTwoImageView;
    protected ImageView mStickerThreeStarThreeImageView;
    protected RelativeLayout mStickerThreeDeselectView;
    protected RelativeLayout mStickerThreeDuplicateView;

    protected RelativeLayout mStickerFourGradientView;
    protected ImageView mStickerFourImageView;
    protected ImageView mStickerFourCheckedImageView;
    protected ImageView mStickerFourStarOneImageView;
    protected ImageView mStickerFourStarTwoImageView;
    protected ImageView mStickerFourStarThreeImageView;
    protected RelativeLayout mStickerFourDeselectView;
    protected RelativeLayout mStickerFourDuplicateView;

    protected RelativeLayout mStickerFiveGradientView;
    protected ImageView mStickerFiveImageView;
    protected ImageView mStickerFiveCheckedImageView;
    protected ImageView mStickerFiveStarOneImageView;
    protected ImageView mStickerFiveStarTwoImageView;
    protected ImageView mStickerFiveStarThreeImageView;
    protected RelativeLayout mStickerFiveDeselectView;
    protected RelativeLayout mStickerFiveDuplicateView;

    /**
     * Target size passed to Picasso's resize for every sticker picture, in loadData and in
     * updateStickerImage alike.
     */
    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Serves both as the Picasso context for image loads and as the owner of the selection,
     * through addSelectedData.
     */
    protected TabbedOfferDetailsActivity mActivity;

    protected Button mAcceptButton;
    protected Button mRejectButton;

    /**
     * When true, loadData leaves each slot's duplicate marker as it is; when false, it shows or
     * hides the marker from the sticker's count.
     */
    protected abstract boolean isMyOffer();
    /**
     * Queried once per drawn slot in loadData with contains, so whether a slot starts checked
     * depends on how Sticker compares for equality.
     */
    protected abstract List<Sticker> getSelectedStickers();

    /**
     * Expects a view whose layout holds all forty sticker_* ids; findViewById returns null for any
     * id it lacks, and setOnClickListener on a missing picture would then fail. Only the picture
     * views get tap handlers, so taps on stars, gradient or overlays do nothing here.
     */
    protected void initializeControls(View view) {
        mStickerOneGradientView = (RelativeLayout) view.findViewById(R.id.sticker_one_gradient);
        mStickerOneImageView = (ImageView) view.findViewById(R.id.sticker_one_image);
        // Each handler passes the fixed 0-based slot position, so slot one reports 0 and slot five
        // reports 4, matching the list index of the sticker it shows.
        mStickerOneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(0);
            }
        });
        mStickerOneCheckedImageView = (ImageView) view.findViewById(R.id.sticker_one_checked);
        mStickerOneStarOneImageView = (ImageView) view.findViewById(R.id.sticker_one_star_one);
        mStickerOneStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_one_star_two);
        mStickerOneStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_one_star_three);
        mStickerOneDeselectView = (RelativeLayout) view.findViewById(R.id.sticker_one_image_deselect_indicator);
        mStickerOneDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_one_duplicate);

        mStickerTwoGradientView = (RelativeLayout) view.findViewById(R.id.sticker_two_gradient);
        mStickerTwoImageView = (ImageView) view.findViewById(R.id.sticker_two_image);
        mStickerTwoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(1);
            }
        });
        mStickerTwoCheckedImageView = (ImageView) view.findViewById(R.id.sticker_two_checked);
        mStickerTwoStarOneImageView = (ImageView) view.findViewById(R.id.sticker_two_star_one);
        mStickerTwoStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_two_star_two);
        mStickerTwoStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_two_star_three);
        mStickerTwoDeselectView = (RelativeLayout) view.findViewById(R.id.sticker_two_image_deselect_indicator);
        mStickerTwoDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_two_duplicate);

        mStickerThreeGradientView = (RelativeLayout) view.findViewById(R.id.sticker_three_gradient);
        mStickerThreeImageView = (ImageView) view.findViewById(R.id.sticker_three_image);
        mStickerThreeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(2);
            }
        });
        mStickerThreeCheckedImageView = (ImageView) view.findViewById(R.id.sticker_three_checked);
        mStickerThreeStarOneImageView = (ImageView) view.findViewById(R.id.sticker_three_star_one);
        mStickerThreeStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_three_star_two);
        mStickerThreeStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_three_star_three);
        mStickerThreeDeselectView = (RelativeLayout) view.findViewById(R.id.sticker_three_image_deselect_indicator);
        mStickerThreeDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_three_duplicate);

        mStickerFourGradientView = (RelativeLayout) view.findViewById(R.id.sticker_four_gradient);
        mStickerFourImageView = (ImageView) view.findViewById(R.id.sticker_four_image);
        mStickerFourImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(3);
            }
        });
        mStickerFourCheckedImageView = (ImageView) view.findViewById(R.id.sticker_four_checked);
        mStickerFourStarOneImageView = (ImageView) view.findViewById(R.id.sticker_four_star_one);
        mStickerFourStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_four_star_two);
        mStickerFourStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_four_star_three);
        mStickerFourDeselectView = (RelativeLayout) view.findViewById(R.id.sticker_four_image_deselect_indicator);
        mStickerFourDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_four_duplicate);

        mStickerFiveGradientView = (RelativeLayout) view.findViewById(R.id.sticker_five_gradient);
        mStickerFiveImageView = (ImageView) view.findViewById(R.id.sticker_five_image);
        mStickerFiveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(4);
            }
        });
        mStickerFiveCheckedImageView = (ImageView) view.findViewById(R.id.sticker_five_checked);
        mStickerFiveStarOneImageView = (ImageView) view.findViewById(R.id.sticker_five_star_one);
        mStickerFiveStarTwoImageView = (ImageView) view.findViewById(R.id.sticker_five_star_two);
        mStickerFiveStarThreeImageView = (ImageView) view.findViewById(R.id.sticker_five_star_three);
        mStickerFiveDeselectView = (RelativeLayout) view.findViewById(R.id.sticker_five_image_deselect_indicator);
        mStickerFiveDuplicateView = (RelativeLayout) view.findViewById(R.id.sticker_five_duplicate);

        // Drawing must come after all the findViewById calls above, since loadData writes to every
        // view of each occupied slot.
        loadData();
    }

    /**
     * The fragment keeps no selection state of its own: the activity decides the outcome, and this
     * method only mirrors it on the tapped slot's check mark and deselect overlay.
     */
    private void itemClicked(int itemPosition) {
        // The returned action says what the activity did with the sticker at this position, and
        // drives every visual change below.
        SelectedDataPostAction action = mActivity.addSelectedData(itemPosition);

        // A blocked tap leaves the slot exactly as it was, with no icon or overlay change.
        if (action == SelectedDataPostAction.ACTION_BLOCKED) {
            return;
        }

        // ADD shows the checked icon and hides the overlay; REMOVE does the reverse. Any other
        // action, or a position outside 0 to 4, changes nothing. The check mark's visibility is
        // not set here, because loadData has already made it visible for every drawn slot.
        switch (itemPosition) {
            case 0:
                if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                    mStickerOneCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerOneDeselectView.setVisibility(View.INVISIBLE);
                }
                else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                    mStickerOneCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerOneDeselectView.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                    mStickerTwoCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerTwoDeselectView.setVisibility(View.INVISIBLE);
                }
                else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                    mStickerTwoCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerTwoDeselectView.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                    mStickerThreeCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerThreeDeselectView.setVisibility(View.INVISIBLE);
                }
                else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                    mStickerThreeCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerThreeDeselectView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                    mStickerFourCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerFourDeselectView.setVisibility(View.INVISIBLE);
                }
                else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                    mStickerFourCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerFourDeselectView.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (action.equals(SelectedDataPostAction.ACTION_ADD)) {
                    mStickerFiveCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerFiveDeselectView.setVisibility(View.INVISIBLE);
                }
                else if (action.equals(SelectedDataPostAction.ACTION_REMOVE)) {
                    mStickerFiveCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerFiveDeselectView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Example: with three stickers, Math.min gives 3, so drawing starts at case 3 and fills slots
     * three, two and one before the break. With seven stickers it starts at case 5 and the last
     * two are never shown. With none, no case matches and nothing is drawn. Slots beyond the list
     * size keep whatever state the layout or an earlier call gave them.
     */
    protected void loadData() {
        // Each case falls through so that all stickers up to the list size, at most five, are shown
        switch (Math.min(mStickerList.size(), 5)) {
            case 5:
                // Index 4 is the fifth sticker; each case reads its own index, so the cases stay
                // correct whatever slot the switch entered at.
                Sticker stickerFive = mStickerList.get(4);
                mStickerFiveImageView.setVisibility(View.VISIBLE);
                // The empty-path test runs first and short-circuits, so FileUtils is asked about
                // the file only when there is a name to check. Otherwise the slot shows the
                // empty-pack placeholder rather than keeping an older picture.
                if (!stickerFive.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(stickerFive.getPicturePath(), true)) {
                    String path = FileUtils.getFullFilePath(stickerFive.getPicturePath(), true);
                    Uri myUri = Uri.fromFile(new File(path));

                    // Picasso decodes the local file off the main thread and scales it to
                    // mImageWidth by mImageHeight before setting it on the slot's view, so the
                    // picture may appear after loadData returns.
                    Picasso.with(mActivity).load(myUri).
                            resize(mImageWidth, mImageHeight).
                            into(mStickerFiveImageView);
                }
                else
                    mStickerFiveImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                // setStars takes the 1-based slot number, here 5, not the list index 4 used just
                // above.
                setStars(stickerFive.getProbabilityType(), 5);

                // A checked sticker gets the checked icon with the deselect overlay hidden; an
                // unchecked one gets the empty icon with the overlay shown. The check mark is made
                // visible in both branches.
                if (getSelectedStickers().contains(stickerFive)) {
                    mStickerFiveCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerFiveCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerFiveDeselectView.setVisibility(View.INVISIBLE);
                }
                else {
                    mStickerFiveCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerFiveCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerFiveDeselectView.setVisibility(View.VISIBLE);
                }

                // A count above zero shows the duplicate marker; zero or less removes it from the
                // layout with GONE. In the caller's own offer the marker is not touched at all.
                if (!isMyOffer()) {
                    if (stickerFive.getCount() > 0)
                        mStickerFiveDuplicateView.setVisibility(View.VISIBLE);
                    else
                        mStickerFiveDuplicateView.setVisibility(View.GONE);
                }
            // No break above, so after slot five is drawn, control falls straight into slot four;
            // each case from here down repeats the same steps for its own slot.
            case 4:
                Sticker stickerFour = mStickerList.get(3);
                mStickerFourImageView.setVisibility(View.VISIBLE);
                if (!stickerFour.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(stickerFour.getPicturePath(), true)) {
                    String path = FileUtils.getFullFilePath(stickerFour.getPicturePath(), true);
                    Uri myUri = Uri.fromFile(new File(path));

                    Picasso.with(mActivity).load(myUri).
                            resize(mImageWidth, mImageHeight).
                            into(mStickerFourImageView);
                }
                else
                    mStickerFourImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                setStars(stickerFour.getProbabilityType(), 4);

                if (getSelectedStickers().contains(stickerFour)) {
                    mStickerFourCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerFourCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerFourDeselectView.setVisibility(View.INVISIBLE);
                }
                else {
                    mStickerFourCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerFourCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerFourDeselectView.setVisibility(View.VISIBLE);
                }

                if (!isMyOffer()) {
                    if (stickerFour.getCount() > 0)
                        mStickerFourDuplicateView.setVisibility(View.VISIBLE);
                    else
                        mStickerFourDuplicateView.setVisibility(View.GONE);
                }
            case 3:
                Sticker stickerThree = mStickerList.get(2);
                mStickerThreeImageView.setVisibility(View.VISIBLE);
                if (!stickerThree.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(stickerThree.getPicturePath(), true)) {
                    String path = FileUtils.getFullFilePath(stickerThree.getPicturePath(), true);
                    Uri myUri = Uri.fromFile(new File(path));

                    Picasso.with(mActivity).load(myUri).
                            resize(mImageWidth, mImageHeight).
                            into(mStickerThreeImageView);
                }
                else
                    mStickerThreeImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                setStars(stickerThree.getProbabilityType(), 3);

                if (getSelectedStickers().contains(stickerThree)) {
                    mStickerThreeCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerThreeCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerThreeDeselectView.setVisibility(View.INVISIBLE);
                }
                else {
                    mStickerThreeCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerThreeCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerThreeDeselectView.setVisibility(View.VISIBLE);
                }

                if (!isMyOffer()) {
                    if (stickerThree.getCount() > 0)
                        mStickerThreeDuplicateView.setVisibility(View.VISIBLE);
                    else
                        mStickerThreeDuplicateView.setVisibility(View.GONE);
                }
            case 2:
                Sticker stickerTwo = mStickerList.get(1);
                mStickerTwoImageView.setVisibility(View.VISIBLE);
                if (!stickerTwo.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(stickerTwo.getPicturePath(), true)) {
                    String path = FileUtils.getFullFilePath(stickerTwo.getPicturePath(), true);
                    Uri myUri = Uri.fromFile(new File(path));

                    Picasso.with(mActivity).load(myUri).
                            resize(mImageWidth, mImageHeight).
                            into(mStickerTwoImageView);
                }
                else
                    mStickerTwoImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                setStars(stickerTwo.getProbabilityType(), 2);

                if (getSelectedStickers().contains(stickerTwo)) {
                    mStickerTwoCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerTwoCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerTwoDeselectView.setVisibility(View.INVISIBLE);
                }
                else {
                    mStickerTwoCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerTwoCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerTwoDeselectView.setVisibility(View.VISIBLE);
                }

                if (!isMyOffer()) {
                    if (stickerTwo.getCount() > 0)
                        mStickerTwoDuplicateView.setVisibility(View.VISIBLE);
                    else
                        mStickerTwoDuplicateView.setVisibility(View.GONE);
                }
            case 1:
                Sticker stickerOne = mStickerList.get(0);
                mStickerOneImageView.setVisibility(View.VISIBLE);
                if (!stickerOne.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(stickerOne.getPicturePath(), true)) {
                    String path = FileUtils.getFullFilePath(stickerOne.getPicturePath(), true);
                    Uri myUri = Uri.fromFile(new File(path));

                    Picasso.with(mActivity).load(myUri).
                            resize(mImageWidth, mImageHeight).
                            into(mStickerOneImageView);
                }
                else
                    mStickerOneImageView.setImageResource(R.drawable.new_pack_sticker_image_empty);

                setStars(stickerOne.getProbabilityType(), 1);

                if (getSelectedStickers().contains(stickerOne)) {
                    mStickerOneCheckedImageView.setImageResource(R.drawable.sticker_checked);
                    mStickerOneCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerOneDeselectView.setVisibility(View.INVISIBLE);
                }
                else {
                    mStickerOneCheckedImageView.setImageResource(R.drawable.sticker_not_checked);
                    mStickerOneCheckedImageView.setVisibility(View.VISIBLE);
                    mStickerOneDeselectView.setVisibility(View.VISIBLE);
                }

                if (!isMyOffer()) {
                    if (stickerOne.getCount() > 0)
                        mStickerOneDuplicateView.setVisibility(View.VISIBLE);
                    else
                        mStickerOneDuplicateView.setVisibility(View.GONE);
                }
                // The only break in the switch, so every entry point ends after slot one, whose
                // sticker is at index 0.
                break;
        }
    }

    /**
     * Turns a rating into zero to three filled stars on the slot named by the 1-based imageIndex.
     * Then it makes that slot's gradient and all three stars visible, whatever the rating.
     */
    protected void setStars(ProbabilityType probabilityType, int imageIndex) {
        // Indexes 1 to 4 pick their slot. Any other value, such as 0 or 6, falls to the last
        // branch and draws on slot five.
        if (imageIndex == 1) {
            // All three stars are cleared first, so a lower rating redrawn onto a slot never keeps
            // fills left from an earlier, higher one.
            mStickerOneStarThreeImageView.setImageResource(R.drawable.star_empty);
            mStickerOneStarTwoImageView.setImageResource(R.drawable.star_empty);
            mStickerOneStarOneImageView.setImageResource(R.drawable.star_empty);

            // A null rating skips the switch, so the slot keeps three empty stars.
            if (probabilityType != null) {
                switch (probabilityType) {
                    // These three ratings all fill the third star, then fall through to fill the
                    // second and first, giving three stars.
                    case High:
                    case NoExchange:
                    case NoFree:
                        mStickerOneStarThreeImageView.setImageResource(R.drawable.star_fill);
                    // Medium enters here and fills the second star, then falls through to fill the
                    // first, giving two stars.
                    case Medium:
                        mStickerOneStarTwoImageView.setImageResource(R.drawable.star_fill);
                    // Low fills only the first star. The break stops the chain, and any rating not
                    // listed matches no case, which leaves all three stars empty.
                    case Low:
                        mStickerOneStarOneImageView.setImageResource(R.drawable.star_fill);
                        break;
                }
            }

            // The gradient and stars are shown only for slots that loadData draws, so an unused
            // slot's rating area keeps its layout visibility.
            mStickerOneGradientView.setVisibility(View.VISIBLE);
            mStickerOneStarThreeImageView.setVisibility(View.VISIBLE);
            mStickerOneStarTwoImageView.setVisibility(View.VISIBLE);
            mStickerOneStarOneImageView.setVisibility(View.VISIBLE);
        }
        else if (imageIndex == 2) {
            mStickerTwoStarThreeImageView.setImageResource(R.drawable.star_empty);
            mStickerTwoStarTwoImageView.setImageResource(R.drawable.star_empty);
            mStickerTwoStarOneImageView.setImageResource(R.drawable.star_empty);

            if (probabilityType != null) {
                switch (probabilityType) {
                    case High:
                    case NoExchange:
                    case NoFree:
                        mStickerTwoStarThreeImageView.setImageResource(R.drawable.star_fill);
                    case Medium:
                        mStickerTwoStarTwoImageView.setImageResource(R.drawable.star_fill);
                    case Low:
                        mStickerTwoStarOneImageView.setImageResource(R.drawable.star_fill);
                        break;
                }
            }

            mStickerTwoGradientView.setVisibility(View.VISIBLE);
            mStickerTwoStarThreeImageView.setVisibility(View.VISIBLE);
            mStickerTwoStarTwoImageView.setVisibility(View.VISIBLE);
            mStickerTwoStarOneImageView.setVisibility(View.VISIBLE);
        }
        else if (imageIndex == 3) {
            mStickerThreeStarThreeImageView.setImageResource(R.drawable.star_empty);
            mStickerThreeStarTwoImageView.setImageResource(R.drawable.star_empty);
            mStickerThreeStarOneImageView.setImageResource(R.drawable.star_empty);

            if (probabilityType != null) {
                switch (probabilityType) {
                    case High:
                    case NoExchange:
                    case NoFree:
                        mStickerThreeStarThreeImageView.setImageResource(R.drawable.star_fill);
                    case Medium:
                        mStickerThreeStarTwoImageView.setImageResource(R.drawable.star_fill);
                    case Low:
                        mStickerThreeStarOneImageView.setImageResource(R.drawable.star_fill);
                        break;
                }
            }

            mStickerThreeGradientView.setVisibility(View.VISIBLE);
            mStickerThreeStarThreeImageView.setVisibility(View.VISIBLE);
            mStickerThreeStarTwoImageView.setVisibility(View.VISIBLE);
            mStickerThreeStarOneImageView.setVisibility(View.VISIBLE);
        }
        else if (imageIndex == 4) {
            mStickerFourStarThreeImageView.setImageResource(R.drawable.star_empty);
            mStickerFourStarTwoImageView.setImageResource(R.drawable.star_empty);
            mStickerFourStarOneImageView.setImageResource(R.drawable.star_empty);

            if (probabilityType != null) {
                switch (probabilityType) {
                    case High:
                    case NoExchange:
                    case NoFree:
                        mStickerFourStarThreeImageView.setImageResource(R.drawable.star_fill);
                    case Medium:
                        mStickerFourStarTwoImageView.setImageResource(R.drawable.star_fill);
                    case Low:
                        mStickerFourStarOneImageView.setImageResource(R.drawable.star_fill);
                        break;
                }
            }

            mStickerFourGradientView.setVisibility(View.VISIBLE);
            mStickerFourStarThreeImageView.setVisibility(View.VISIBLE);
            mStickerFourStarTwoImageView.setVisibility(View.VISIBLE);
            mStickerFourStarOneImageView.setVisibility(View.VISIBLE);
        }
        else {
            mStickerFiveStarThreeImageView.setImageResource(R.drawable.star_empty);
            mStickerFiveStarTwoImageView.setImageResource(R.drawable.star_empty);
            mStickerFiveStarOneImageView.setImageResource(R.drawable.star_empty);

            if (probabilityType != null) {
                switch (probabilityType) {
                    case High:
                    case NoExchange:
                    case NoFree:
                        mStickerFiveStarThreeImageView.setImageResource(R.drawable.star_fill);
                    case Medium:
                        mStickerFiveStarTwoImageView.setImageResource(R.drawable.star_fill);
                    case Low:
                        mStickerFiveStarOneImageView.setImageResource(R.drawable.star_fill);
                        break;
                }
            }

            mStickerFiveGradientView.setVisibility(View.VISIBLE);
            mStickerFiveStarThreeImageView.setVisibility(View.VISIBLE);
            mStickerFiveStarTwoImageView.setVisibility(View.VISIBLE);
            mStickerFiveStarOneImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads just the picture of the 0-based position, for example once its file has become
     * available. Check mark, stars and markers are left as they are.
     */
    protected void updateStickerImage(int position) {
        // Only the upper bound is checked, so callers pass a position of zero or more. A position
        // past the list's end does nothing.
        if (position < mStickerList.size()) {
            Sticker sticker = mStickerList.get(position);

            // Positions 0 to 4 map to slots one to five. A position of 5 or more that is still
            // inside the list matches no case and is ignored, like the stickers loadData never
            // shows.
            switch (position) {
                case 0:
                    // Unlike loadData, a missing or empty path does not set the placeholder, so
                    // the slot keeps its current picture.
                    if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                        String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                        Uri myUri = Uri.fromFile(new File(path));

                        Picasso.with(mActivity).load(myUri).
                                resize(mImageWidth, mImageHeight).
                                into(mStickerOneImageView);
                    }
                    // Each case breaks, so exactly one slot is reloaded per call.
                    break;
                case 1:
                    if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                        String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                        Uri myUri = Uri.fromFile(new File(path));

                        Picasso.with(mActivity).load(myUri).
                                resize(mImageWidth, mImageHeight).
                                into(mStickerTwoImageView);
                    }
                    break;
                case 2:
                    if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                        String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                        Uri myUri = Uri.fromFile(new File(path));

                        Picasso.with(mActivity).load(myUri).
                                resize(mImageWidth, mImageHeight).
                                into(mStickerThreeImageView);
                    }
                    break;
                case 3:
                    if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                        String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                        Uri myUri = Uri.fromFile(new File(path));

                        Picasso.with(mActivity).load(myUri).
                                resize(mImageWidth, mImageHeight).
                                into(mStickerFourImageView);
                    }
                    break;
                case 4:
                    if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true)) {
                        String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
                        Uri myUri = Uri.fromFile(new File(path));

                        Picasso.with(mActivity).load(myUri).
                                resize(mImageWidth, mImageHeight).
                                into(mStickerFiveImageView);
                    }
                    break;
            }
        }
    }
}
