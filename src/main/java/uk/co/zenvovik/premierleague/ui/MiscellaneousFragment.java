/*
 * Builds the miscellaneous album page from the album's miscellaneous stickers, which it takes from
 * the hosting AlbumActivity. It sorts those stickers into five areas: one crest slot, one coach
 * slot, and three-slot rows for stadium, fans and team. It then inflates a view for each slot into
 * its wrapper. A slot shows a page-curl view if its sticker is the activity's selected sticker;
 * that path also marks the sticker placed, broadcasts its id and schedules placeSticker. Otherwise
 * it shows a filled image if the sticker is placed, or an empty placeholder. refreshCrest and
 * refreshCoach later redraw a single slot.
 */
package uk.co.zenvovik.premierleague.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.model.StickerType;
import uk.co.zenvovik.premierleague.ui.views.PageTurnLayout;
import uk.co.zenvovik.premierleague.utils.FileUtils;

public class MiscellaneousFragment extends BaseAlbumFragment {

  /**
   * Holds the sticker of type COUCH. It stays null if the album has none, and its slot then gets
   * the empty placeholder with no click action.
   */
  private Sticker mCouch;
  /**
   * Index i holds the STADIUM sticker numbered i + 1, and mFans and mTeam follow the same rule. A
   * slot with no matching sticker stays null.
   */
  private Sticker[] mStadium = new Sticker[3];
  private Sticker[] mFans = new Sticker[3];
  private Sticker[] mTeam = new Sticker[3];
  /**
   * Filled by either a CREST or a TOTEM sticker. If both exist, the one that comes later in
   * mStickers overwrites the other.
   */
  private Sticker mCrest;

  private RelativeLayout crestWrapper;
  private RelativeLayout coachWrapper;
  private LinearLayout stadiumWrapper;
  private LinearLayout supportersWrapper;
  private LinearLayout teamWrapper;

  public MiscellaneousFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    // Without an attached activity no view is built, and the fragment is left with no view.
    mActivity = (AlbumActivity) getActivity();
    if (mActivity == null) return null;

    // The sticker image size is 60 x 90 dp converted to pixels; for example, a density of 2.0
    // gives 120 x 180 px. Picasso resizes sticker pictures to this size.
    mImageWidth = Math.round(
        60 * mActivity.getResources().getDisplayMetrics().density
    );
    mImageHeight = Math.round(
        90 * mActivity.getResources().getDisplayMetrics().density
    );

    mAlbum = mActivity.getAlbum();
    mSelectedSticker = mActivity.getSelectedSticker();
    mStickers = mAlbum.getMiscellaneousStickers();

    View view = inflater.inflate(
        R.layout.fragment_miscellaneous, container, false
    );
    initializeControls(view);

    return view;
  }

  private void initializeControls(View view) {

    crestWrapper = (RelativeLayout) view.findViewById(R.id.club_crest);
    coachWrapper = (RelativeLayout) view.findViewById(R.id.club_coach);
    stadiumWrapper = (LinearLayout) view.findViewById(R.id.stadium);
    supportersWrapper = (LinearLayout) view.findViewById(R.id.supporters);
    teamWrapper = (LinearLayout) view.findViewById(R.id.team);

    // Must run before the insert calls, because they read mCrest, mCouch and the three arrays that
    // it fills.
    getStickerPositions();

    insertCrest();
    insertCoach();
    insertStadium();
    insertFans();
    insertTeam();

  }

  private void getStickerPositions(){

    // Each sticker is matched by type only. A type not listed here is ignored and gets no slot.
    for (Sticker sticker : mStickers) {
      if (sticker.getType() == StickerType.COUCH) {
        mCouch = sticker;
      } else if (sticker.getType() == StickerType.CREST || sticker.getType()
          == StickerType.TOTEM) {
        mCrest = sticker;
      } else if (sticker.getType() == StickerType.TEAM) {
        int num = sticker.getNumber();
        // Numbers below 1 or above 3 would fall outside the three-element arrays, so those
        // stickers are dropped. For example, TEAM number 2 goes into mTeam[1], and TEAM number 4
        // is skipped.
        if (num < 4 && num > 0) {
          mTeam[num - 1] = sticker;
        }
      } else if (sticker.getType() == StickerType.STADIUM) {
        int num = sticker.getNumber();
        if (num < 4 && num > 0) {
          mStadium[num - 1] = sticker;
        }
      } else if (sticker.getType() == StickerType.FANS) {
        int num = sticker.getNumber();
        if (num < 4 && num > 0) {
          mFans[num - 1] = sticker;
        }
      }
    }
    getStickerIds();
  }

  @Override
  protected void getStickerIds() {
    // Cleared first so repeated calls rebuild the list instead of appending duplicate ids.
    mStickersIdList.clear();
    List<Sticker> sortedList = new ArrayList<>(mStickers);
    // Sorts a copy, so mStickers keeps its order. Enums compare by declaration order, and
    // Collections.sort is stable, so stickers of the same type keep their relative order.
    Collections.sort(
        sortedList, new Comparator<Sticker>() {
          public int compare(Sticker f1, Sticker f2) {
            return f1.getType().compareTo(f2.getType());
          }
        }
    );
    for (Sticker sticker : sortedList) {
      // Only placed stickers contribute ids. The list holds ids as strings, in StickerType order.
      if (sticker.isPlaced()) {
        mStickersIdList.add(String.valueOf(sticker.getStickerId()));
      }
    }
  }

  public void insertCrest() {
    insertSticker(crestWrapper, mCrest, StickerPositionInMisc.CREST);
  }

  public void refreshCrest(Sticker sticker) {
    // The field is updated first, so later reads of mCrest match the slot that is redrawn.
    mCrest = sticker;
    refreshSticker(crestWrapper, mCrest, StickerPositionInMisc.CREST);
  }

  public void insertCoach() {
    insertSticker(coachWrapper, mCouch, StickerPositionInMisc.COACH);
  }

  public void refreshCoach(Sticker sticker) {
    mCouch = sticker;
    refreshSticker(coachWrapper, mCouch, StickerPositionInMisc.COACH);
  }
  /**
   * The wrapper holds only this slot, so whatever view it shows (empty, placed or being placed)
   * is removed here, and then the new view is added.
   */
  private void refreshSticker(
      RelativeLayout wrapper, Sticker sticker, StickerPositionInMisc position
  ) {
    // Remove the old view
    wrapper.removeAllViews();
    insertSticker(wrapper, sticker, position);
  }

  /**
   * A LinearLayout lays out children in the order they are added, so these calls must stay in
   * LEFT, CENTER, RIGHT order to put stickers 1, 2 and 3 in sequence.
   */
  private void insertStadium() {
    insertSticker(stadiumWrapper, mStadium[0], StickerPositionInMisc.LEFT);
    insertSticker(stadiumWrapper, mStadium[1], StickerPositionInMisc.CENTER);
    insertSticker(stadiumWrapper, mStadium[2], StickerPositionInMisc.RIGHT);
  }

  private void insertFans() {
    insertSticker(supportersWrapper, mFans[0], StickerPositionInMisc.LEFT);
    insertSticker(supportersWrapper, mFans[1], StickerPositionInMisc.CENTER);
    insertSticker(supportersWrapper, mFans[2], StickerPositionInMisc.RIGHT);
  }

  private void insertTeam() {
    insertSticker(teamWrapper, mTeam[0], StickerPositionInMisc.LEFT);
    insertSticker(teamWrapper, mTeam[1], StickerPositionInMisc.CENTER);
    insertSticker(teamWrapper, mTeam[2], StickerPositionInMisc.RIGHT);
  }

  private void insertSticker(
      ViewGroup wrapper, final Sticker sticker, final StickerPositionInMisc position
  ) {
    try {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE
      );
      View stickerViewItem = null;
      // The selected-sticker branch matches by sticker id rather than by reference. A null sticker
      // never matches and falls through to the empty branch.
      if (mSelectedSticker != null && sticker != null && mSelectedSticker.getStickerId() == sticker
          .getStickerId()) {
        switch (position) {
          case CREST:
            // Inflated without a parent, and kept in the inherited stickerCurlView field. Crest
            // and coach share one curl layout; the three row positions each have their own.
            stickerCurlView = (PageTurnLayout) inflater.inflate(
                R.layout.album_sticker_image_curl_view, null
            );
            break;
          case COACH:
            stickerCurlView = (PageTurnLayout) inflater.inflate(
                R.layout.album_sticker_image_curl_view, null
            );
            break;
          case LEFT:
            stickerCurlView = (PageTurnLayout) inflater.inflate(
                R.layout.misc_album_sticker_curl_view_left, null
            );
            break;
          case CENTER:
            stickerCurlView = (PageTurnLayout) inflater.inflate(
                R.layout.misc_album_sticker_curl_view_center, null
            );
            break;
          case RIGHT:
            stickerCurlView = (PageTurnLayout) inflater.inflate(
                R.layout.misc_album_sticker_curl_view_right, null
            );
            break;
        }
        ImageView backgroundImage = (ImageView) stickerCurlView.findViewById(
            R.id.club_image
        );
        TextView stickerIniView = (TextView) stickerCurlView.findViewById(
            R.id.sticker_number
        );
        TextView stickerNameView = (TextView) stickerCurlView.findViewById(
            R.id.sticker_title1
        );
        // These setText calls use the sticker's album number and formatted name; the name is
        // forced to bold while keeping the existing typeface family.
        stickerIniView.setText(sticker.getIniInAlbum());
        stickerNameView.setText(getFormattedName(sticker.getName()));
        stickerNameView.setTypeface(stickerNameView.getTypeface(), Typeface.BOLD);
        // The album background is drawn only when its path is non-empty and the file exists; it is
        // resized to 540 x 540 px. The album background passes false to the FileUtils calls, while
        // sticker pictures pass true.
        if (!mAlbum.getBackgroundPicturePath().isEmpty()
            && FileUtils.fileExistsInImageFolder(mAlbum.getBackgroundPicturePath(), false)) {
          final String path = FileUtils.getFullFilePath(
              mAlbum.getBackgroundPicturePath(), false
          );
          final Uri fileUri = Uri.fromFile(new File(path));
          Picasso.with(mActivity).load(fileUri).resize(540, 540).into(backgroundImage);
        }
        ImageView stickerImage = (ImageView) stickerCurlView.findViewById(
            R.id.sticker_image
        );
        // Set the sticker image
        if (!sticker.getPicturePath().isEmpty() && FileUtils.fileExistsInImageFolder(
            sticker.getPicturePath(), true
        )) {
          final String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
          final Uri fileUri = Uri.fromFile(new File(path));
          Picasso.with(mActivity)
              .load(fileUri)
              .resize(mImageWidth, mImageHeight)
              .into(stickerImage);
        }
        RelativeLayout stickerBackground = (RelativeLayout) stickerCurlView.findViewById(
            R.id.sticker_wrapper
        );
        stickerBackground.setVisibility(View.VISIBLE);
        wrapper.addView(stickerCurlView);
        // The curl view is made non-clickable and non-focusable so it does not consume taps,
        // letting the wrapper's listener set just below receive them.
        stickerCurlView.setClickable(false);
        stickerCurlView.setFocusable(false);
        wrapper.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                openStickerInfoPage(sticker);
              }
            }
        );
        // The Handler binds to the thread running onCreateView, so placeSticker runs there 500 ms
        // after the curl view has been added.
        final Handler handler = new Handler();
        handler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                placeSticker();
              }
            }, 500
        );
        // The sticker is marked placed and broadcast right away, before the delayed placeSticker
        // call runs. The broadcast carries a one-element id list.
        sticker.setPlaced(true);
        ArrayList<String> stickerIdList = new ArrayList<>();
        stickerIdList.add(String.valueOf(sticker.getStickerId()));
        sendPlaceBroadcast(stickerIdList);
      } else if (sticker != null && sticker.isPlaced()) {
        switch (position) {
          case CREST:
            stickerViewItem = inflater.inflate(R.layout.album_sticker_image, wrapper, false);
            break;
          case COACH:
            stickerViewItem = inflater.inflate(R.layout.album_sticker_image, wrapper, false);
            break;
          case LEFT:
            stickerViewItem = inflater.inflate(R.layout.misc_album_sticker_image_left, wrapper, false);
            break;
          case CENTER:
            stickerViewItem = inflater.inflate(R.layout.misc_album_sticker_image_center, wrapper, false);
            break;
          case RIGHT:
            stickerViewItem = inflater.inflate(R.layout.misc_album_sticker_image_right, wrapper, false);
            break;
        }
        wrapper.addView(stickerViewItem);
        stickerViewItem.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                openStickerInfoPage(sticker);
              }
            }
        );
        ImageView stickerImage = (ImageView) stickerViewItem.findViewById(R.id.sticker_image);
        // Starts from the empty-sticker drawable, so the slot still shows an image when the
        // picture path is empty or the file is missing.
        stickerImage.setImageResource(R.drawable.new_pack_sticker_image_empty);
        if (!sticker.getPicturePath()
            .isEmpty() && FileUtils.fileExistsInImageFolder(
            sticker.getPicturePath(), true
        )) {
          final String path = FileUtils.getFullFilePath(sticker.getPicturePath(), true);
          final Uri fileUri = Uri.fromFile(new File(path));
          Picasso.with(mActivity)
              .load(fileUri)
              .resize(mImageWidth, mImageHeight)
              .into(stickerImage);
        }
      } else {
        // Reached when there is no sticker for the slot or it is not placed; sticker may be null
        // from here on.
        switch (position) {
          case CREST:
            stickerViewItem = inflater.inflate(
                R.layout.game_sticker_image_empty, wrapper, false
            );
            break;
          case COACH:
            stickerViewItem = inflater.inflate(
                R.layout.game_sticker_image_empty, wrapper, false
            );
            break;
          case LEFT:
            stickerViewItem = inflater.inflate(
                R.layout.misc_album_sticker_empty_left, wrapper, false
            );
            break;
          case CENTER:
            stickerViewItem = inflater.inflate(
                R.layout.misc_album_sticker_empty_center, wrapper, false
            );
            break;
          case RIGHT:
            stickerViewItem = inflater.inflate(
                R.layout.misc_album_sticker_empty_right, wrapper, false
            );
            break;
        }
        wrapper.addView(stickerViewItem);
        // Row slots get a number, a name, the album background and a buy button. Crest and coach
        // placeholders get only a fixed drawable.
        if (position != StickerPositionInMisc.CREST && position != StickerPositionInMisc.COACH) {
          ImageView backgroundImage = (ImageView) stickerViewItem.findViewById(
              R.id.club_image
          );
          TextView stickerIniView = (TextView) stickerViewItem.findViewById(
              R.id.sticker_number
          );
          TextView stickerNameView = (TextView) stickerViewItem.findViewById(
              R.id.sticker_title1
          );
          ImageView stickerButton = (ImageView) stickerViewItem.findViewById(
              R.id.buy_sticker_button
          );
          stickerButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // When the slot has no sticker the button does nothing.
                  if (sticker != null) {
                    openGetStickerDialog(sticker);
                  }
                }
              }
          );
          // With no sticker the name is set to empty, and the number view keeps whatever text its
          // layout gives it.
          String stickerName = "";
          if (sticker != null) {
            stickerIniView.setText(sticker.getIniInAlbum());
            stickerName = getFormattedName(sticker.getName());
          }
          stickerNameView.setText(stickerName);
          stickerNameView.setTypeface(stickerNameView.getTypeface(), Typeface.BOLD);
          if (!mAlbum.getBackgroundPicturePath().isEmpty()
              && FileUtils.fileExistsInImageFolder(mAlbum.getBackgroundPicturePath(), false)) {
            final String path = FileUtils.getFullFilePath(
                mAlbum.getBackgroundPicturePath(), false
            );
            final Uri fileUri = Uri.fromFile(new File(path));
            Picasso.with(mActivity).load(fileUri).resize(540, 540).into(backgroundImage);
          }
        } else {
          ImageView backgroundImage = (ImageView) stickerViewItem.findViewById(
              R.id.club_image
          );
          if (position == StickerPositionInMisc.CREST) {
            backgroundImage.setImageResource(R.drawable.hammer);
          } else if (position == StickerPositionInMisc.COACH) {
            backgroundImage.setImageResource(R.drawable.fire);
          }
        }
        stickerViewItem.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (sticker != null) {
                  // isPlaced is read at tap time, not when the view was built. An unplaced crest
                  // or coach opens the game, while unplaced row slots do nothing on a tap outside
                  // their buy button.
                  if (sticker.isPlaced()) {
                    openStickerInfoPage(sticker);
                  } else if (position == StickerPositionInMisc.CREST || position == StickerPositionInMisc.COACH) {
                    openGame(sticker, position);
                  }
                }
              }
            }
        );
      }
    } catch (Exception e) {}
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

}
