/*
 * Builds the sticker album page and handles taps on its slots. Row builders each add one
 * equal-height horizontal row to pageWrapper and call insertSticker for every sticker in one
 * position list. insertSticker draws each slot in one of three ways: as the selected sticker being
 * placed (page-turn view), as a sticker already placed, or as an empty slot. Placing the selected
 * sticker marks it placed, saves it through DatabaseManager and sends broadcasts, then
 * placeSticker runs the page turn 500 ms later. Empty slots open a buy dialog priced by
 * ProbabilityType, and placed ones open StickerInfoActivity with the ids of all placed stickers.
 */
package uk.co.zenvovik.premierleague.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.model.ProbabilityType;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.persistance.DatabaseManager;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.ui.views.PageTurnLayout;
import uk.co.zenvovik.premierleague.utils.BroadcastHelper;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class BaseAlbumFragment extends Fragment {

	/**
	 * Slot kinds passed to openGame; only CREST is handled apart, and every other value opens the
	 * coach game screen.
	 */
	protected enum StickerPositionInMisc
	{
	    CREST,
	    COACH,
        LEFT,
		CENTER,
	    RIGHT
	}
	
	/**
	 * Stickers per row, filled by subclasses and read by the row builders and getStickerIds;
	 * mOtherList is read only by getStickerIds.
	 */
	protected List<Sticker> mDefenderList = new ArrayList<Sticker>();
	protected List<Sticker> mMidfielderList = new ArrayList<Sticker>();
	protected List<Sticker> mAttackerList = new ArrayList<Sticker>();
	protected List<Sticker> mOtherList = new ArrayList<Sticker>();
	protected Sticker mGoalkeeper;
	/**
	 * When its id equals the id of a sticker given to insertSticker, that slot gets the page-turn
	 * view; placeSticker sets it back to null, so a later rebuild draws the sticker as a normal
	 * placed one.
	 */
	protected Sticker mSelectedSticker;
	/**
	 * Target size for Picasso resizing of sticker pictures; club background pictures always use a
	 * fixed 540x540.
	 */
	protected int mImageWidth;
	protected int mImageHeight;
	protected AlbumActivity mActivity;
	protected List<Sticker> mStickers;
	protected LinearLayout pageWrapper;
	/**
	 * Set by insertSticker only for the selected sticker; placeSticker reads it, so it stays null
	 * until that branch has run.
	 */
	protected PageTurnLayout stickerCurlView;
	protected Album mAlbum;
	/**
	 * Ids of placed stickers as strings, in the order attack, midfield, defence, goalkeeper,
	 * other; rebuilt by getStickerIds and sent to StickerInfoActivity.
	 */
	protected ArrayList<String> mStickersIdList = new ArrayList<>();

	@Override public void onResume()
	{
		super.onResume();

	}

	/**
	 * Runs from the delayed Runnable posted in insertSticker and finishes the placement: turns the
	 * page, clears the selection, and plays a sound if the sound service exists.
	 */
	protected void placeSticker() {
		stickerCurlView.changePageToLeft();
		mSelectedSticker = null;
		// Stops parent views from intercepting touch events meant for the curl view.
		stickerCurlView.requestDisallowInterceptTouchEvent(true);
		SoundService soundService = StickersApplication.getSoundService();
		if (soundService != null) {
			soundService.playEffect(R.raw.sticker_placed_into_album);
		}
	}

	protected void insertSticker(final LinearLayout parentLayout, final Sticker sticker)
	{
		String loadPath;
		Uri imageUri;
		Context context = getContext();
		final LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Stickers are matched by id, not by reference, so a reloaded copy of the selected sticker
		// still takes this branch.
		if (mSelectedSticker != null && sticker != null && mSelectedSticker.getStickerId() == sticker.getStickerId()) {
			//Selected sticker being placed with the page-turn animation
			stickerCurlView =
					(PageTurnLayout) inflater.inflate(R.layout.album_sticker_image_curl_view, null);
            ImageView clubImage = (ImageView) stickerCurlView.findViewById(R.id.club_image);
			TextView stickerInitials = (TextView) stickerCurlView.findViewById(R.id.sticker_number);
			TextView stickerName = (TextView) stickerCurlView.findViewById(R.id.sticker_title1);
			stickerInitials.setText(sticker.getIniInAlbum());
			stickerName.setText(getFormattedName(sticker.getName()));
			stickerName.setTypeface(stickerName.getTypeface(), Typeface.BOLD);
			// The club background is loaded only if the path is non-empty and the file exists; the
			// false flag selects the background image folder, while sticker pictures use true.
			if (!mAlbum.getBackgroundPicturePath().isEmpty()) {
				boolean fileExistsInImageFolder =
						FileUtils.fileExistsInImageFolder(mAlbum.getBackgroundPicturePath(), false);
				if (fileExistsInImageFolder) {
					loadPath = FileUtils.getFullFilePath(mAlbum.getBackgroundPicturePath(), false);
					imageUri = Uri.fromFile(new File(loadPath));
					Picasso.with(mActivity).load(imageUri).resize(540, 540).into(clubImage);
				}
			}
            ImageView imageView = (ImageView) stickerCurlView.findViewById(R.id.sticker_image);
			if (!sticker.getPicturePath().isEmpty()) {
				boolean fileExistsInImageFolder =
						FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true);
				if (fileExistsInImageFolder) {
					loadPath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
					imageUri = Uri.fromFile(new File(loadPath));
					Picasso.with(mActivity)
							.load(imageUri)
							.resize(mImageWidth, mImageHeight)
							.into(imageView);
				}
			}
			RelativeLayout stickerParent = (RelativeLayout) stickerCurlView.findViewById(R.id.sticker_wrapper);
			stickerParent.setVisibility(View.VISIBLE);
			parentLayout.addView(stickerCurlView);
			stickerCurlView.setClickable(false);
			stickerCurlView.setFocusable(false);
			// The curl view is made non-clickable above, so the listener goes on the whole row: a
			// tap anywhere in that row opens this sticker's info page.
			parentLayout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					openStickerInfoPage(sticker);
				}
			});
			// Handler() binds to the current thread's Looper; the page turn starts 500 ms after
			// the curl view has been added to the row.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					placeSticker();
				}
			}, 500);
            // The in-memory flag is set before saving, so getStickerIds already counts this
            // sticker; the broadcast carries a list holding only its id.
            sticker.setPlaced(true);
            ArrayList<String> stickerIds = new ArrayList<>();
            stickerIds.add(String.valueOf(sticker.getStickerId()));
			sendPlaceBroadcast(stickerIds);
		}
		else {
			View view;
			// A placed sticker first shows the empty-pack image, which Picasso replaces only if
			// the picture file exists.
			if (sticker != null && sticker.isPlaced()) {
				//Already placed stickers
				view = inflater.inflate(R.layout.album_sticker_image, parentLayout, false);
				parentLayout.addView(view);
				ImageView imageView = (ImageView) view.findViewById(R.id.sticker_image);
				imageView.setImageResource(R.drawable.new_pack_sticker_image_empty);
				if (!sticker.getPicturePath().isEmpty()) {
					boolean fileExistsInImageFolder =
							FileUtils.fileExistsInImageFolder(sticker.getPicturePath(), true);
					if (fileExistsInImageFolder) {
						loadPath = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
						imageUri = Uri.fromFile(new File(loadPath));
						Picasso.with(mActivity)
								.load(imageUri)
								.resize(mImageWidth, mImageHeight)
								.into(imageView);
					}
				}
			}
			else {
				//Empty placements
				view = inflater.inflate(R.layout.album_sticker_image_empty, parentLayout, false);
				parentLayout.addView(view);
				ImageView clubImage = (ImageView) view.findViewById(R.id.club_image);
				TextView stickerNumber = (TextView) view.findViewById(R.id.sticker_number);
				TextView stickerName = (TextView) view.findViewById(R.id.sticker_title1);
				final ImageView buyButton = (ImageView) view.findViewById(R.id.buy_sticker_button);
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (sticker != null) {
                            openGetStickerDialog(sticker);
                        }
                    }
                });

				String stickerNameText = "";
				if (sticker != null) {
					stickerNumber.setText(sticker.getIniInAlbum());
					stickerNameText = getFormattedName(sticker.getName());
				}

				stickerName.setText(stickerNameText);
				stickerName.setTypeface(stickerName.getTypeface(), Typeface.BOLD);
				if (!mAlbum.getBackgroundPicturePath().isEmpty()) {
					boolean fileExistsInImageFolder = FileUtils.fileExistsInImageFolder(
							mAlbum.getBackgroundPicturePath(), false);
					if (fileExistsInImageFolder) {
						loadPath =
								FileUtils.getFullFilePath(mAlbum.getBackgroundPicturePath(), false);
						imageUri = Uri.fromFile(new File(loadPath));
						Picasso.with(mActivity).load(imageUri).resize(540, 540).into(clubImage);
					}
				}
			}
			// Set for both placed and empty slots; openStickerInfoPage then chooses between
			// opening the info page and only playing a sound.
			view.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (sticker != null) {
						openStickerInfoPage(sticker);
					}
				}
			});

		}
	}


	/**
	 * Does nothing if mActivity is null, and otherwise builds the dialog on the UI thread. The
	 * three options are added in a fixed order (gold, silver, duplicates), and the click handler
	 * depends on that order through its index. For example, a Medium sticker shows 5 gold, 3000
	 * silver and 150 duplicates.
	 */
	protected void openGetStickerDialog(final Sticker sticker)
    {
        if (null != mActivity) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    List<String> spinnerItems = new ArrayList<>();
                    final int priceInGold = getPriceInGold(sticker.getProbabilityType());
                    final int priceInSilver = getPriceInSilver(sticker.getProbabilityType());
                    final int priceInDuplicates = getPriceInDuplicates(sticker.getProbabilityType());
                    String buyForGoldTitle = getResources().getString(R.string.buy_sticker_for_gold_title, priceInGold);
                    String buyForSilverTitle = getResources().getString(R.string.buy_sticker_for_silver_title, priceInSilver);
                    String buyForDuplicatesTitle = getResources().getString(R.string.buy_sticker_burn_duplicates_title, priceInDuplicates);
                    spinnerItems.add(buyForGoldTitle);
                    spinnerItems.add(buyForSilverTitle);
                    spinnerItems.add(buyForDuplicatesTitle);
                    int buyGoldIconId = R.drawable.gold_coins;
                    int buySilverIconId = R.drawable.silver_coins;
                    int buyForDuplicatesIcon = R.drawable.duplicate;
                    final int[] iconIds = new int[]{
                            buyGoldIconId,
                            buySilverIconId,
                            buyForDuplicatesIcon
                    };

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog));
                    List<Map<String, Object>> data = new ArrayList<>();
                    // iconIds[i] and spinnerItems.get(i) make up row i, so both arrays must keep
                    // the same order and length.
                    for (int i = 0; i < spinnerItems.size(); i++) {
                        Map<String, Object> datum = new HashMap<>();
                        datum.put("image", iconIds[i]);
                        datum.put("text", spinnerItems.get(i));
                        data.add(datum);
                    }
                    // SimpleAdapter binds the "image" and "text" keys to the two view ids by their
                    // matching position in the arrays.
                    ListAdapter adapter = new SimpleAdapter(mActivity,
                            data,
                            R.layout.alert_dialog_item_view,
                            new String[]{"image", "text"},
                            new int[]{R.id.alert_dialog_item_image, R.id.alert_dialog_item_text}
                    );

                    alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Each choice checks the balance in its own currency and sends a buy
                            // request with only that currency's price, leaving the other two at 0;
                            // too few credits opens the buy-credits page.
                            if (which == 0) {
                                if (mActivity.getUser_2().getCreditsGold() < priceInGold) {
                                    mActivity.openBuyCreditsPage();
                                }
                                else {
                                    mActivity.sendBuyRequest(sticker.getStickerId(), priceInGold, 0, 0);
                                }
                            } else if (which == 1) {
                                if (mActivity.getUser_2().getCreditsSilver() < priceInSilver) {
                                    mActivity.openBuyCreditsPage();
                                }
                                else {
                                    mActivity.sendBuyRequest(sticker.getStickerId(), 0, priceInSilver, 0);
                                }
                            } else if (which == 2) {
                                // Too few duplicates shows a centred toast instead of the
                                // buy-credits page.
                                int numberOfDuplicates = mActivity.getNumberOfDuplicates();
                                if (numberOfDuplicates < priceInDuplicates) {
                                    //If the number of available duplicates is less than the price, pop up a Toast
                                    Toast toast = Toast.makeText(mActivity, R.string.no_enough_duplicates_warning,
                                            Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                else {
                                    mActivity.sendBuyRequest(sticker.getStickerId(), 0, 0, priceInDuplicates);
                                }
                            }
                        }
                    });

                    View view = getLayoutInflater().inflate(R.layout.alert_dialog_titlebar, null);
                    TextView textLabel = (TextView) view.findViewById(R.id.alert_dialog_title);
                    setStars(view, sticker.getProbabilityType());
                    // When the sticker has no name, the title falls back to the name of its type.
                    String name =
                            sticker.getName().isEmpty() ? sticker.getType().name() : sticker.getName();
                    textLabel.setText(name);

                    alertDialogBuilder.setCustomTitle(view);
                    alertDialogBuilder.show();

                }
            });
        }
    }

    /**
     * Price tables keyed by ProbabilityType: High costs the most, then Medium, then Low. Any other
     * value, including NoFree, NoExchange or null, returns 0.
     */
    private int getPriceInDuplicates(ProbabilityType probabilityType) {
        if (probabilityType == ProbabilityType.High) {
            return 500;
        } else if (probabilityType == ProbabilityType.Medium) {
            return 150;
        } else if (probabilityType == ProbabilityType.Low) {
            return 50;
        }
        return 0;
    }

    private int getPriceInSilver(ProbabilityType probabilityType) {
        if (probabilityType == ProbabilityType.High) {
            return 10000;
        } else if (probabilityType == ProbabilityType.Medium) {
            return 3000;
        } else if (probabilityType == ProbabilityType.Low) {
            return 1000;
        }
        return 0;
    }

    private int getPriceInGold(ProbabilityType probabilityType) {
        if (probabilityType == ProbabilityType.High) {
            return 10;
        } else if (probabilityType == ProbabilityType.Medium) {
            return 5;
        } else if (probabilityType == ProbabilityType.Low) {
            return 2;
        }
        return 0;
    }

    /**
     * Resets all three stars to empty. The switch then falls through on purpose, filling stars
     * from the matched level down: High, NoFree and NoExchange fill three, Medium fills two and
     * Low fills one.
     */
    private void setStars(View view, ProbabilityType pobabilityType)
    {
        ImageView star1 = (ImageView) view.findViewById(R.id.sticker_star_one);
        ImageView star2 = (ImageView) view.findViewById(R.id.sticker_star_two);
        ImageView star3 = (ImageView) view.findViewById(R.id.sticker_star_three);
        star1.setImageResource(R.drawable.star_empty);
        star2.setImageResource(R.drawable.star_empty);
        star3.setImageResource(R.drawable.star_empty);

        // A switch on a null enum throws a NullPointerException, so a null type leaves all three
        // stars empty.
        if (pobabilityType != null) {

            switch (pobabilityType) {
                case NoFree:
                case NoExchange:
                case High:
                    star3.setImageResource(R.drawable.star_fill);
                case Medium:
                    star2.setImageResource(R.drawable.star_fill);
                case Low:
                    star1.setImageResource(R.drawable.star_fill);
                    break;
            }
        }
    }

    /**
     * Saves the placement in the database first, then sends a DATABASE_UPDATED broadcast with an
     * update-id extra, and last asks the service to place the stickers.
     */
    protected void sendPlaceBroadcast(ArrayList<String> stickerIds) {
        DatabaseManager.getInstance(mActivity.getApplicationContext())
                .placeStickers(stickerIds);
        HashMap<String, String> data = new HashMap<>();
        data.put("DatabaseUpdated.UPDATED_ID", "UpdateService.STICKERS_PLACED_SUCCESSFULLY");
        BroadcastHelper
                .sendBroadcastMessage(getActivity(), "UpdateService.DATABASE_UPDATED", data);

        //Ask the service to place the stickers.
        BroadcastHelper.sendBroadcastMessage(getActivity(), "UpdateService.REQUEST_PLACE_STICKERS");
    }

    protected void openStickerInfoPage(Sticker sticker) {

        // For an unplaced sticker, only a sound plays and no screen opens.
        if (!sticker.isPlaced()) {
            SoundService soundService = StickersApplication.getSoundService();
            if (soundService != null) {
                soundService.playEffect(R.raw.empty_card_tapped);
            }
        } else {

            // update placed stickers list.
            String selectedStickerId = String.valueOf(sticker.getStickerId());
            // The cached id list is rebuilt only when it lacks the tapped id. For example, a
            // sticker placed just now is missing, so the list is rebuilt; otherwise the cached
            // list is sent as it is.
            if (!mStickersIdList.contains(selectedStickerId)) {
                getStickerIds();
            }

            Intent intent = new Intent();
            intent.putExtra("selected_sticker_id", selectedStickerId);
            intent.putExtra("sticker_array", mStickersIdList);
            intent.setClass(mActivity, StickerInfoActivity.class);

            startActivity(intent);
        }
    }

	/**
	 * CREST opens the wall screen with the id cast to int; every other position sends the id
	 * uncast as an extra to the coach game activity.
	 */
	protected void openGame(Sticker sticker, StickerPositionInMisc positionOn)
    {
        if (positionOn == StickerPositionInMisc.CREST)
        {
            StickerWallActivity.startActivity(getActivity(), (int) sticker.getStickerId());
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("selected_sticker_id", sticker.getStickerId());
            intent.setClass(mActivity, BurnGameCoachStickerActivity.class);
            startActivity(intent);
        }
	}

	/**
	 * Trims the name and swaps its first space for the line separator, so the name shows on two
	 * lines; " Ab Cd Ef " becomes "Ab", newline, "Cd Ef". A null name gives "" and a name with no
	 * space stays as it is.
	 */
	protected String getFormattedName(String stickerName)
	{
		String formattedName = "";
		if (stickerName != null) {
			formattedName = stickerName.trim();
			if (formattedName.contains(" ")) {
				formattedName =
						formattedName.replaceFirst(" ", System.getProperty("line.separator"));
			}
		}
		return formattedName;
	}

	/**
	 * Height 0 with weight 1 makes every row added to pageWrapper share its height equally; the
	 * order of these calls sets the order of the rows from top to bottom.
	 */
	protected void insertAttack()
	{
		LinearLayout innerLayout = new LinearLayout(getContext());
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		innerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		for (Sticker sticker : mAttackerList) {
			insertSticker(innerLayout, sticker);
		}
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1);
		pageWrapper.addView(innerLayout, layoutParams);
	}

	/**
	 * Same row building as insertAttack, over mMidfielderList.
	 */
	protected void insertMidfield()
	{
		LinearLayout innerLayout = new LinearLayout(getContext());
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		innerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		for (Sticker sticker : mMidfielderList) {
			insertSticker(innerLayout, sticker);
		}
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1);
		pageWrapper.addView(innerLayout, layoutParams);
	}

	/**
	 * Same row building as insertAttack, over mDefenderList.
	 */
	protected void insertDefence()
	{
		LinearLayout innerLayout = new LinearLayout(getContext());
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		innerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		for (Sticker sticker : mDefenderList) {
			insertSticker(innerLayout, sticker);
		}
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1);
		pageWrapper.addView(innerLayout, layoutParams);
	}

	/**
	 * The row is added even when mGoalkeeper is null, so an empty row still takes its equal share
	 * of height.
	 */
	protected void insertGk()
	{
		LinearLayout innerLayout = new LinearLayout(getContext());
		innerLayout.setOrientation(LinearLayout.HORIZONTAL);
		innerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if (mGoalkeeper != null) {
			insertSticker(innerLayout, mGoalkeeper);
		}
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						0, 1);
		pageWrapper.addView(innerLayout, layoutParams);
	}

    /**
     * Rebuilds mStickersIdList from copies of each list, keeping only placed stickers; the
     * goalkeeper's id comes between the defenders and mOtherList.
     */
    protected void getStickerIds()
    {
        mStickersIdList.clear();
        for (Sticker s : new ArrayList<Sticker>(mAttackerList)) {
            if (s.isPlaced()) {
                mStickersIdList.add(String.valueOf(s.getStickerId()));
            }
        }
        for (Sticker s : new ArrayList<Sticker>(mMidfielderList)) {
            if (s.isPlaced()) {
                mStickersIdList.add(String.valueOf(s.getStickerId()));
            }
        }
        for (Sticker s : new ArrayList<Sticker>(mDefenderList)) {
            if (s.isPlaced()) {
                mStickersIdList.add(String.valueOf(s.getStickerId()));
            }
        }
        if (mGoalkeeper != null && mGoalkeeper.isPlaced()) {
            mStickersIdList.add(String.valueOf(mGoalkeeper.getStickerId()));
        }
        for (Sticker s : new ArrayList<Sticker>(mOtherList)) {
            if (s.isPlaced()) {
                mStickersIdList.add(String.valueOf(s.getStickerId()));
            }
        }
    }

	/**
	 * Saves the height to private shared preferences; commit writes at once. Does nothing when the
	 * fragment has no activity.
	 */
	protected void setLineHeight(int height)
	{
		if (getActivity() != null) {
			SharedPreferences sp = getActivity().getSharedPreferences(
					"stickersSharedPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("album_line_height", height);
			editor.commit();
		}
	}

	/**
	 * Returns 0 when the fragment has no activity or no height has been saved yet.
	 */
	protected int getLineHeight()
	{
		int lineHeight = 0;
		if (getActivity() != null) {
			SharedPreferences sp = getActivity().getSharedPreferences(
					"stickersSharedPrefs", Context.MODE_PRIVATE);

			lineHeight = sp.getInt("album_line_height", 0);
		}
		return lineHeight;
	}

	/**
	 * Empties the position lists and the selection before they are refilled; mStickersIdList is
	 * not cleared here.
	 */
	protected void cleanStickerDataHolders()
	{
		mSelectedSticker = null;
		mGoalkeeper = null;
		mDefenderList.clear();
		mMidfielderList.clear();
		mAttackerList.clear();
		mOtherList.clear();
	}
}
