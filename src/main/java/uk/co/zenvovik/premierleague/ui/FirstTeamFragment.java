/*
 * Lays out an album's first-team stickers as four horizontal lines: attack, midfield, defence and
 * goalkeeper, in that order from the top. onCreateView takes the album and selected sticker from
 * AlbumActivity, sizes sticker images from dp, and has initializeControls sort the stickers into
 * lines by their left coordinate. After the first layout pass, each line gets a quarter of the
 * page height. Line lists, page wrapper and insert methods come from BaseAlbumFragment.
 */
package uk.co.zenvovik.premierleague.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Comparator;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.model.Sticker;
import uk.co.zenvovik.premierleague.utils.Log;

public class FirstTeamFragment extends BaseAlbumFragment {

    private static String LOG_TAG = FirstTeamFragment.class.getName();

    public FirstTeamFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = (AlbumActivity)getActivity();

        if (mActivity == null) {
            return null;
        }

        // Image size is 60 by 90 dp converted to pixels; at density 3.0 that is 180 by 270 px.
        mImageWidth = Math.round(60 * mActivity.getResources().getDisplayMetrics().density);
        mImageHeight = Math.round(90 * mActivity.getResources().getDisplayMetrics().density);
        mAlbum = mActivity.getAlbum();
        mSelectedSticker = mActivity.getSelectedSticker();
        mStickers = mAlbum.getFirstTeamStickers();

        View rootView = inflater.inflate(R.layout.fragment_first_team, container, false);

        initializeControls(rootView);
        final View finalRootView = rootView;
        // The page height is known only after layout. The listener removes itself on its first
        // call, so the line height is set exactly once.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    calculateLinesPadding(finalRootView);
                    removeLayoutListener(finalRootView.getViewTreeObserver(), this);
                }
            });
        }
        return rootView;
    }

    private void calculateLinesPadding(View rootView) {

        if (pageWrapper != null) {

            if (pageWrapper != null) {
                // One quarter per line, matching the weight sum of 4; a page 800 px tall gives 200
                // px lines.
                setLineHeight(pageWrapper.getHeight() / 4);
            }
        }
    }

    private void removeLayoutListener(ViewTreeObserver v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.removeOnGlobalLayoutListener(listener);
    }

    private void initializeControls(View rootView) {

        pageWrapper = (LinearLayout) rootView.findViewById(R.id.sticker_page_wrapper);
        // Four equal weights, one per line.
        pageWrapper.setWeightSum(4);

        getTeamLines();

        insertAttack();
        insertMidfield();
        insertDefence();
        insertGk();
    }

    /**
     * Lines are chosen by getLeft. Up to 5 goes to the goalkeeper, but only the first such
     * sticker; later ones match no branch and are dropped. Above 5 up to 35 goes to defence, above
     * 35 up to 65 to midfield, and above 65 to attack. Each line holds at most four, and defence
     * overflows into midfield and midfield into attack. For example, five stickers with left 20
     * give four defenders and one midfielder. Stickers already in a line are not added twice.
     */
    private void getTeamLines() {

        for (Sticker sticker :
                mStickers) {
            if (sticker.getLeft() <= 5 && mGoalkeeper == null) {

                mGoalkeeper = sticker;
            } else if (sticker.getLeft() > 5 && sticker.getLeft() <= 35) {

                if (mDefenderList.size() < 4) {
                    if (!mDefenderList.contains(sticker)) {

                        mDefenderList.add(sticker);
                    }
                } else {
                    if (mMidfielderList.size() < 4) {
                        if (!mMidfielderList.contains(sticker)) {

                            mMidfielderList.add(sticker);
                        }
                    }
                }
            } else if (sticker.getLeft() > 35 && sticker.getLeft() <= 65) {

                if (mMidfielderList.size() < 4) {
                    if (!mMidfielderList.contains(sticker)) {

                        mMidfielderList.add(sticker);
                    }
                } else {
                    if (mAttackerList.size() < 4) {
                        if (!mAttackerList.contains(sticker)) {

                            mAttackerList.add(sticker);
                        }
                    }
                }
            } else if (sticker.getLeft() > 65) {

                if (mAttackerList.size() < 4) {
                    if (!mAttackerList.contains(sticker)) {

                        mAttackerList.add(sticker);
                    }
                }
            }
        }

        // Each line is sorted by ascending top. The difference is truncated to int, so tops less
        // than one unit apart compare as equal.
        Collections.sort(mDefenderList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker o1, Sticker o2) {
                return (int) (o1.getTop() - o2.getTop());
            }
        });

        Collections.sort(mMidfielderList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker o1, Sticker o2) {
                return (int) (o1.getTop() - o2.getTop());
            }
        });

        Collections.sort(mAttackerList, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker o1, Sticker o2) {
                return (int) (o1.getTop() - o2.getTop());
            }
        });


        Log.i(LOG_TAG, "Album " + mAlbum.getName() + " First team stickers count: " + mStickers.size() + " DefenderList count: " + mDefenderList.size() +
                " MidfielderList count: " + mMidfielderList.size() + " AttackerList count: " + mAttackerList.size());

        getStickerIds();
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
