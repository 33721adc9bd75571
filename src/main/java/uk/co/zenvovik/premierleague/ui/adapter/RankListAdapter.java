package uk.co.zenvovik.premierleague.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.PlayerRank;
import uk.co.zenvovik.premierleague.ui.adapter.holder.RankItemViewHolder;
import uk.co.zenvovik.premierleague.utils.CropCircleTransformation;

/**
 * Shows friends' rankings, one row per PlayerRank, with medals for the top three places and the
 * current user's row highlighted. The list is kept by reference, not copied, so the caller must
 * notify this adapter after changing it.
 */
public class RankListAdapter extends RecyclerView.Adapter<RankItemViewHolder> {

    /**
     * A private Context field
     */
    private final Context mContext;

    /**
     * A private List {@link PlayerRank} field
     */
    private final List<PlayerRank> mRankList;

    /**
     * Constructor with two parameters
     * <p>
     * The method uses the local mContext and mRankList fields internally.
     * This method accepts two parameters
     *
     * @param context  Context corresponding to current activity
     * @param rankList List of PlayerRanks
     */
    public RankListAdapter(Context context, List<PlayerRank> rankList) {
        this.mContext = context;
        this.mRankList = rankList;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so its id is the only view type. RecyclerView hands it
        // back to onCreateViewHolder.
        return R.layout.rank_list_view_item;
    }

    /**
     * Create a new view type
     * <p>
     * The method overrides the virtual {@code onCreateViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to create a new view type.
     *
     * @param viewGroup The {@link ViewGroup} object parameter is in this case the {@link RecyclerView} it self
     * @param position  The view type of the new view, as returned by {@code getItemViewType}.
     * @return An {@link RecyclerView.ViewHolder} object containing our custom defined ViewHolder class, named {@link RankItemViewHolder}.
     */

    @Override
    public RankItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        //from layout
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rank_list_view_item, viewGroup, false);

        // The second argument is the view type from getItemViewType, that is the layout id, not an
        // adapter position.
        return new RankItemViewHolder(view, position);
    }

    /**
     * Displaying the data at a specified position
     * <p>
     * The method overrides the virtual {@code onBindViewHolder} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to display the data at a specified position.
     *
     * @param rankItemViewHolder The {@link RankItemViewHolder} parameter is a reference to a {@link RankItemViewHolder} object
     *                           containing our views in the listview item
     * @param position           The position parameter indicates the position of the current item
     *                           the {@link android.support.v7.widget.RecyclerView.Adapter} is bound to in the local list adapter
     */
    @Override
    public void onBindViewHolder(RankItemViewHolder rankItemViewHolder, int position) {
        // A position past the end of the list is skipped, and the holder keeps whatever an earlier
        // bind left in it.
        if (mRankList.size() > position) {
            PlayerRank playerRank = mRankList.get(position);

            // The rank is passed as a format argument to the friend_position_title string
            // resource.
            rankItemViewHolder.mFriendPositionTextView
                    .setText(mContext.getResources()
                            .getString(R.string.friend_position_title, playerRank.getPosition()));

            // Avatars are cropped to a circle. If the load fails, the rounded placeholder image is
            // shown instead.
            StickersApplication
                    .getPicasso()
                    .load(playerRank.getcUrl())
                    .error(R.drawable.no_image_rounded)
                    .transform(new CropCircleTransformation())
                    .into(rankItemViewHolder.mFriendImageView);

            rankItemViewHolder.mFriendNameTextView.setText(playerRank.getUsername());
            // Bold is added on top of the view's current typeface, so its font family is kept.
            rankItemViewHolder.mFriendNameTextView.setTypeface(rankItemViewHolder.mFriendNameTextView.getTypeface(), Typeface.BOLD);
            rankItemViewHolder.mFriendPointsTextView.setText(String.valueOf(playerRank.getPoint()));

            // Each medal case sets both the image and the visibility, because a recycled row may
            // have been hidden by NONE. NONE uses INVISIBLE, so the medal keeps its space and the
            // row layout does not shift.
            switch (playerRank.getContactRanking()) {
                case FIRST_PLACE:
                    rankItemViewHolder.mFriendTrophyImageView.setImageResource(R.drawable.medal_first_place_80);
                    rankItemViewHolder.mFriendTrophyImageView.setVisibility(View.VISIBLE);
                    break;

                case SECOND_PLACE:
                    rankItemViewHolder.mFriendTrophyImageView.setImageResource(R.drawable.medal_second_place_80);
                    rankItemViewHolder.mFriendTrophyImageView.setVisibility(View.VISIBLE);
                    break;

                case THIRD_PLACE:
                    rankItemViewHolder.mFriendTrophyImageView.setImageResource(R.drawable.medal_third_place_80);
                    rankItemViewHolder.mFriendTrophyImageView.setVisibility(View.VISIBLE);
                    break;

                case NONE:
                    rankItemViewHolder.mFriendTrophyImageView.setVisibility(View.INVISIBLE);
                    break;
            }

            // Colours and name size are set in both branches so a recycled row never keeps another
            // row's look. The current user gets gold and 18sp; everyone else gets white and 16sp.
            if (playerRank.isActualUserInRankings()) {
                rankItemViewHolder.mFriendPositionTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorGoldCoin));
                rankItemViewHolder.mFriendNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorGoldCoin));
                rankItemViewHolder.mFriendPointsTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorGoldCoin));
                rankItemViewHolder.mFriendNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            } else {
                rankItemViewHolder.mFriendPositionTextView.setTextColor(ContextCompat.getColor(mContext, R.color.solid_white));
                rankItemViewHolder.mFriendNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                rankItemViewHolder.mFriendPointsTextView.setTextColor(ContextCompat.getColor(mContext, R.color.solid_white));
                rankItemViewHolder.mFriendNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.solid_white));
            }
        }
    }

    /**
     * Return an id value of the item at the given position
     * <p>
     * The method overrides the virtual {@code getItemId} of the {@link android.support.v7.widget.RecyclerView.Adapter} class.
     * It is used to return an id value of the item at the given position.
     *
     * @param position The position parameter indicates the position of the current item
     *                 for which we query an id
     * @return the hash code of the item at the given position
     */
    @Override
    public long getItemId(int position) {
        // RecyclerView uses this only when stable ids are enabled. The int hash code is widened to
        // long, so ranks with equal hash codes get the same id.
        return mRankList.get(position).hashCode();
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
        return null != mRankList ? mRankList.size() : 0;
    }
}
