/*
 * Renders albums in a list or spinner drop-down using one row layout, in two modes chosen by
 * highlightItems. In highlight mode a row shows the name in a highlight colour and a new marker
 * when the album has unplaced, non-duplicate stickers, plus a green badge with its
 * duplicate-and-unplaced count; the all-stickers row can also start the intro showcase once.
 * Otherwise the badge shows the percentage of placed stickers, coloured by band. Row view
 * references are stored in adapter fields and refreshed on each getCustomView call, so they are
 * valid only within that call.
 */
package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Album;
import uk.co.zenvovik.premierleague.ui.BaseActivity;
import uk.co.zenvovik.premierleague.utils.MapUtils;
import uk.co.zenvovik.premierleague.utils.intro.IntroData;
import uk.co.zenvovik.premierleague.utils.intro.IntroStage;

public class AlbumsListAdapter extends ArrayAdapter<Album> {

    /**
     * Flag drawables keyed by album ID. Map.get returns null for a missing ID, and unboxing that
     * into setImageResource throws, so every album shown in a row with a flag view needs an entry.
     */
    private static final Map<Long, Integer> mFlagImageResources = MapUtils.createFlagMap();

    private BaseActivity mActivity;

    private LayoutInflater mInflater;
    private List<Album> mAlbumList;
    private boolean mHighlightItems;

    /**
     * These view fields are shared across rows and reassigned by initializeControls for whichever
     * row is being bound.
     */
    private TextView mAlbumNameView;
    private TextView mPercentageView;
    private LinearLayout mInfoPanelView;
    private ImageView mFlagImageView;
    private ImageView mNewImageView;
    /**
     * Set once the intro has started, so the showcase is launched for only one row over the
     * adapter's lifetime.
     */
    private boolean mIntroShown;
    private boolean mHaveNonPlacedStickers;
    private boolean mShowTeamTotemAndFlag;

    private boolean mHaveDuplicateOrNonPlacedStickers;

    public AlbumsListAdapter(BaseActivity context, int textViewResourceId, List<Album> objects, boolean highlightItems, boolean showTeamTotemAndFlag) {
        super(context, textViewResourceId, objects);
        this.mActivity = context;
        this.mAlbumList = objects;
        this.mHighlightItems = highlightItems;
        mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mShowTeamTotemAndFlag = showTeamTotemAndFlag;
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

        Album currentAlbum = mAlbumList.get(position);
        boolean haveNonPlacedNonDublicateStickers =  currentAlbum.haveNonPlacedNonDuplicateStickers();

        // The album at position 0 decides badge visibility for every row: when its
        // duplicate-and-unplaced count is zero, highlight-mode badges are hidden with GONE.
        Album allAlbum = mAlbumList.get(0);
        allAlbum.getNumberOfNonPlacedStickers();
        mHaveDuplicateOrNonPlacedStickers = allAlbum.getNumberOfDuplicateAndNonPlacedStickers() > 0;

        View itemView = convertView;
        if (null == itemView) {
            itemView = mInflater.inflate(R.layout.club_list_item, parent, false);
        }

        // Every field is rebound on each call, because a recycled convertView may still show
        // another album's data.
        initializeControls(itemView);

        mAlbumNameView.setText(currentAlbum.getName());
        mAlbumNameView.setTypeface(mAlbumNameView.getTypeface(), Typeface.BOLD);

        if (mHighlightItems) {
            if (haveNonPlacedNonDublicateStickers) {
                mAlbumNameView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorClubHighlight));
                // The row layout may lack the new-stickers view, so it is null-checked here and
                // below.
                if (mNewImageView != null) {
                    mNewImageView.setVisibility(View.VISIBLE);
                }
            } else {
                mAlbumNameView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorClubName));
                if (mNewImageView != null) {
                    mNewImageView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            mAlbumNameView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorClubName));
            if (mNewImageView != null) {
                mNewImageView.setVisibility(View.INVISIBLE);
            }
        }

        if (mFlagImageView != null) {
            mFlagImageView.setImageResource(mFlagImageResources.get(currentAlbum.getAlbumID()));
        }


        if (mHighlightItems) {
            // Example: if album 0 reports 5 and this album reports 0, the badge is INVISIBLE and
            // keeps its space; if album 0 reports 0, every badge is GONE.
            if (mHaveDuplicateOrNonPlacedStickers) {
                if (currentAlbum.getNumberOfDuplicateAndNonPlacedStickers() > 0) {
                    mInfoPanelView.setBackgroundResource(R.drawable.green_circle);
                    String text = String.valueOf(currentAlbum.getNumberOfDuplicateAndNonPlacedStickers());
                    mPercentageView.setText(text);
                    mInfoPanelView.setVisibility(View.VISIBLE);
                } else {
                    mInfoPanelView.setVisibility(View.INVISIBLE);
                }
            } else {
                mInfoPanelView.setVisibility(View.GONE);
            }

            if (mActivity.isIntroRunning()) {
                // The intro is anchored to the row whose name matches the all-stickers title, and
                // only while the activity reports an intro running.
                if (currentAlbum.getName().equals(mActivity.getString(R.string.title_list_item_all_stickers)) && !mIntroShown) {
                    mIntroShown = true;

                    float density = mActivity.getResources().getDisplayMetrics().density;
                    // Offsets are given in dp and converted to pixels: at density 2 this gives x =
                    // -68 and y = 6.
                    int xOffset = -Math.round(density * 34);
                    int yOffset = Math.round(3 * density);

                    IntroData introData = new IntroData.IntroDataBuilder(
                            IntroStage.ALL_STICKERS_INTRO,
                            mActivity)
                            .introView(mAlbumNameView)
                            .introTitleResourceId(R.string.intro_all_stickers_title)
                            .introTextResourceId(R.string.intro_all_stickers_text)
                            .introXOffset(xOffset)
                            .introYOffset(yOffset)
                            .createIntroData();
                    mActivity.showcaseDialogTutorial(introData);
                }
            }
        } else {
            // Example: 7 placed of 20 gives 35, shown as orange. An empty sticker list gives 0/0,
            // which is NaN in float, and Math.round turns that into 0, so the row shows the
            // disabled 0% style. The cap keeps placed counts above the total at 100.
            int percentage = Math.round(((float) (currentAlbum.getNumberOfPlacedStickers()) / (float) (currentAlbum.getStickers().size())) * 100);
            percentage = percentage > 100 ? 100 : percentage;

            String text = percentage + "%";
            mPercentageView.setVisibility(View.VISIBLE);
            mPercentageView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorClubName));

            // Bands: 0 is disabled with grey text, 1 to 32 red, 33 to 65 orange, 66 to 99 light
            // green, and 100 shows the completion drawable with the text hidden.
            if (percentage == 0) {
                mInfoPanelView.setBackgroundResource(R.drawable.disabled_circle);
                mPercentageView.setTextColor(ContextCompat.getColor(mActivity, R.color.colorGrayTransparent));
            } else if (percentage < 33) {
                mInfoPanelView.setBackgroundResource(R.drawable.red_circle);
            } else if (percentage < 66) {
                mInfoPanelView.setBackgroundResource(R.drawable.orange_circle);
            } else if (percentage < 100) {
                mInfoPanelView.setBackgroundResource(R.drawable.light_green_circle);
            } else {
                mInfoPanelView.setBackgroundResource(R.drawable.album_completed);
                mPercentageView.setVisibility(View.INVISIBLE);
            }

            mInfoPanelView.setVisibility(View.VISIBLE);
            mPercentageView.setText(text);
        }

        return itemView;
    }

    @Override
    public long getItemId(int position) {
        // IDs come from album IDs and hasStableIds returns true, so album IDs must be unique
        // within the list.
        return mAlbumList.get(position).getAlbumID();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.club_list_item;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void initializeControls(View view) {
        // The new-stickers and flag views can be null for this layout; getCustomView checks those
        // two before use.
        mInfoPanelView = (LinearLayout) view.findViewById(R.id.stickers_info_panel_border);
        mAlbumNameView = (TextView) view.findViewById(R.id.club_name);
        mPercentageView = (TextView) view.findViewById(R.id.percentage);
        mNewImageView = (ImageView) view.findViewById(R.id.new_stickers);
        mFlagImageView = (ImageView) view.findViewById(R.id.stickers_flag);
    }
}
