/*
 * Builds the substitutes page of the album: the first eleven substitute stickers are sorted into
 * attack, midfield, defence and goalkeeper rows by horizontal position, and any left over are laid
 * out four per row below them. onCreateView reads the album data from the hosting AlbumActivity
 * and then calls initializeControls, which fills the row lists before it sets the weight sum and
 * adds the rows. After the first layout pass, and again whenever visibility changes, each row gets
 * a minimum height of a quarter of the top wrapper's measured height. A "scroll to bottom" view is
 * shown while leftover rows exist and is hidden on any scroll or tap.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;

public class SubstitutesFragment extends BaseAlbumFragment implements View.OnClickListener {
    /**
     * Used only for its measured height, which sets the minimum height of each row in pageWrapper.
     */
    protected LinearLayout topPageWrapper;
    private ScrollView mSubstitutesScrollView;
    private RelativeLayout mScrollToBottomView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an AlbumActivity host there is no album to read, so no view is created.
        mActivity = (AlbumActivity) getActivity();
        if (mActivity == null) return null;

        float density = mActivity.getResources().getDisplayMetrics().density;
        // Sticker size is given in dp and converted to pixels: at density 2.0 this gives 120 by
        // 180.
        mImageWidth = Math.round(60 * density);
        mImageHeight = Math.round(90 * density);

        mAlbum = mActivity.getAlbum();
        mSelectedSticker = mActivity.getSelectedSticker();
        mStickers = mAlbum.getSubstitutesStickers();

        final View view = inflater.inflate(
                R.layout.fragment_substitutes,
                container,
                false);

        initializeControls(view);

        ViewTreeObserver vto = view.getViewTreeObserver();

        if (vto.isAlive()) {
            // Heights are only known after layout, so row sizing waits for the first global layout
            // and the listener then removes itself so it runs once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setLayoutHeight();
                    removeLayoutListener(view.getViewTreeObserver(), this);
                }
            });
        }

        return view;
    }

    private void setLayoutHeight(){
        if(topPageWrapper != null && pageWrapper != null){
            for(int i=0; i<pageWrapper.getChildCount(); i++){
                // For example, a top wrapper 800 px high gives every row a minimum height of 200
                // px.
                pageWrapper.getChildAt(i).setMinimumHeight(topPageWrapper.getHeight()/4);
            }
        }
    }

    private void removeLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
        vto.removeOnGlobalLayoutListener(listener);
    }

    private void initializeControls(final View view){
        mSubstitutesScrollView = view.findViewById(R.id.substitutes_scroll_view);
        // Any scroll, whether by the user or by the button, hides the scroll-to-bottom view.
        mSubstitutesScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                mScrollToBottomView.setVisibility(View.INVISIBLE);
            }
        });
        mScrollToBottomView = view.findViewById(R.id.scroll_to_bottom_view);
        mScrollToBottomView.setOnClickListener(this);

        topPageWrapper = view.findViewById(R.id.top_page_wrapper);
        pageWrapper = view.findViewById(R.id.sticker_page_wrapper);
        // The line lists must be filled before the weight sum is worked out and before any row is
        // inserted.
        getTeamLines();
        pageWrapper.setWeightSum(calculateWeightSum());
        // Rows are added to pageWrapper from top to bottom, so attack appears first and the
        // goalkeeper last, followed by the leftover rows.
        insertAttack();
        insertMidfield();
        insertDefence();
        insertGk();
        if(!mOtherList.isEmpty()){
           for(List<Sticker> row: chopped(mOtherList, 4)){
               insertRow(row);
           }
        }
    }

    /**
     * Each non-empty line adds one weight and the leftovers add one per row of four, rounded up,
     * matching the rows added with weight 1. For example, a goalkeeper, 4 defenders, 4
     * midfielders, 2 attackers and 7 others give 4 + 1 + 1 = 6.
     */
    private float calculateWeightSum(){
        int weightSum = 0;
        if(mGoalkeeper != null){
            weightSum += 1;
        }
        if(mDefenderList.size() > 0){
            weightSum += 1;
        }
        if(mMidfielderList.size() > 0){
            weightSum += 1;
        }
        if(mAttackerList.size() > 0){
            weightSum += 1;
        }
        int otherListSize = mOtherList.size();
        if(otherListSize > 0){
            weightSum += otherListSize/4;
           if(otherListSize % 4 > 0){
               weightSum += 1;
           }
        }
        return (float)weightSum;
    }

    // The first 11 stickers are split into lines by their horizontal position; the rest go to the other list.
    private void getTeamLines() {
        // Only the first eleven stickers, or fewer if the list is shorter, are placed into lines;
        // later stickers can only become the goalkeeper or go to the other list.
        int maxSubstitutions = Math.min(mStickers.size(), 11);
        int count = 0;
        for (Sticker sticker: mStickers) {
            if (maxSubstitutions > count) {
                // A left value of 5 or less takes the goalkeeper slot only while it is empty.
                if (sticker.getLeft() <=5 && mGoalkeeper == null) {
                    mGoalkeeper = sticker;
                } else if (sticker.getLeft() > 5 && sticker.getLeft() <= 35) {
                    // Once four defenders are held, further stickers in this range go to midfield.
                    // Likewise, extra midfielders go to attack. Extra attackers and a second
                    // goalkeeper go to the other list.
                    if (mDefenderList.size() < 4) {
                        if (!mDefenderList.contains(sticker)) {
                            mDefenderList.add(sticker);
                        }
                    } else if (!mMidfielderList.contains(sticker)) {
                        mMidfielderList.add(sticker);
                    }
                } else if (sticker.getLeft() > 35 && sticker.getLeft() <= 65) {
                    if (mMidfielderList.size() < 4) {
                        if (!mMidfielderList.contains(sticker)) {
                            mMidfielderList.add(sticker);
                        }
                    } else if (!mAttackerList.contains(sticker)) {
                        mAttackerList.add(sticker);
                    }
                } else if (sticker.getLeft() > 65) {
                    if (mAttackerList.size() < 4) {
                        if (!mAttackerList.contains(sticker)) {
                            mAttackerList.add(sticker);
                        }
                    } else {
                        mOtherList.add(sticker);
                    }
                } else {
                    mOtherList.add(sticker);
                }
            } else {
                // Beyond the first eleven, a sticker can still fill an empty goalkeeper slot.
                if (sticker.getLeft() <=5 && mGoalkeeper == null) {
                    mGoalkeeper = sticker;
                } else {
                    mOtherList.add(sticker);
                }
            }
            count ++;
        }

        // Each line is ordered by ascending top; because Collections.sort is stable, stickers with
        // equal tops keep their input order.
        Collections.sort(mDefenderList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker stickerOne, Sticker stickerTwo) {
                return (int)(stickerOne.getTop() - stickerTwo.getTop());
            }
        });

        Collections.sort(mMidfielderList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker stickerOne, Sticker stickerTwo) {
                return (int)(stickerOne.getTop() - stickerTwo.getTop());
            }
        });

        Collections.sort(mAttackerList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker stickerOne, Sticker stickerTwo) {
                return (int)(stickerOne.getTop() - stickerTwo.getTop());
            }
        });

        // Runs only once the lines are filled and sorted.
        getStickerIds();
    }

    private void insertRow(List<Sticker> stickers){
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        for(Sticker s: stickers){
            insertSticker(linearLayout, s);
        }
        // Zero height with weight 1 gives each row an equal share of the wrapper's weight sum.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        pageWrapper.addView(linearLayout, linearLayoutParams);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reapplies the quarter-height minimum each time visibility changes.
        setLayoutHeight();
        // The hint is shown only when leftover rows exist below the line rows.
        if(!mOtherList.isEmpty() && isVisibleToUser) {
            mScrollToBottomView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The type parameter named Sticker is generic here. Splits the list into consecutive pieces of
     * at most L items, each copied into its own ArrayList; for example, 10 items with L of 4 give
     * pieces of 4, 4 and 2, and an empty list gives no pieces. L must be positive, or the loop
     * never advances.
     */
    private <Sticker> List<List<Sticker>> chopped(List<Sticker> list, final int L) {
        List<List<Sticker>> parts = new ArrayList<List<Sticker>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList<Sticker>(
                    list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }

    @Override
    public void onClick(View view) {
        // Tapping the hint hides it and scrolls the page to its last row.
        mScrollToBottomView.setVisibility(View.INVISIBLE);
        mSubstitutesScrollView.fullScroll(View.FOCUS_DOWN);
    }
}
