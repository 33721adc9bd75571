// Stand-in for the FeatureCoverFlow view of the moondroid CoverFlow library: a horizontally
// scrolling row of its adapter's views. When scrolling stops, the item nearest the middle is
// brought to the centre and reported to the OnScrollPositionListener; taps go to the item click
// listener with the adapter's position and item id.
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays the adapter's views out once, side by side, in a plain horizontal scroll view: the row is
 * finite, with half-width padding so the end items can reach the centre, and items are not drawn
 * with cover-flow transforms, unlike the library's view, which loops its items endlessly and
 * transforms them.
 */
public class FeatureCoverFlow extends HorizontalScrollView {

    public interface OnScrollPositionListener {
        void onScrolledToPosition(int position);

        void onScrolling();
    }

    private static final long SETTLE_DELAY_MS = 150;

    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnScrollPositionListener mOnScrollPositionListener;
    private int mPendingPosition = -1;
    private int mReportedPosition = -1;
    private boolean mTouching;
    private boolean mScrollingToPending;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillRow();
        }

        @Override
        public void onInvalidated() {
            fillRow();
        }
    };

    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            settle();
        }
    };

    public FeatureCoverFlow(Context context) {
        this(context, null);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        fillRow();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnScrollPositionListener(OnScrollPositionListener listener) {
        mOnScrollPositionListener = listener;
    }

    /** Centres the item at this position (after the next layout) and reports it. */
    public void setSeletedItemPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    private void fillRow() {
        mRow.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            View itemView = mAdapter.getView(position, null, mRow);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        // The parent passed here is null, unlike the library's view, which is
                        // itself an AdapterView and hands itself to the listener.
                        mOnItemClickListener.onItemClick(null, view, position, mAdapter.getItemId(position));
                    }
                }
            });
            mRow.addView(itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Half the view's width of padding on each side lets the first and last items reach the
        // centre.
        int halfWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
        if (mRow.getPaddingLeft() != halfWidth) {
            mRow.setPadding(halfWidth, 0, halfWidth, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mPendingPosition >= 0 && mPendingPosition < mRow.getChildCount() && getWidth() > 0) {
            int position = mPendingPosition;
            mPendingPosition = -1;
            mScrollingToPending = true;
            scrollTo(centredScrollX(position), 0);
            mScrollingToPending = false;
            report(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            removeCallbacks(mSettle);
            postDelayed(mSettle, SETTLE_DELAY_MS);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollingToPending) {
            return;
        }
        if (mOnScrollPositionListener != null) {
            mOnScrollPositionListener.onScrolling();
        }
        removeCallbacks(mSettle);
        postDelayed(mSettle, SETTLE_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSettle);
        super.onDetachedFromWindow();
    }

    /** Brings the item nearest the middle to the centre; once it is there, reports it. */
    private void settle() {
        if (mTouching || mRow.getChildCount() == 0) {
            return;
        }
        int middle = getScrollX() + getWidth() / 2;
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < mRow.getChildCount(); i++) {
            View child = mRow.getChildAt(i);
            int distance = Math.abs(child.getLeft() + child.getWidth() / 2 - middle);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        int target = centredScrollX(nearest);
        if (getScrollX() != target) {
            smoothScrollTo(target, 0);
        } else {
            report(nearest);
        }
    }

    private int centredScrollX(int position) {
        View child = mRow.getChildAt(position);
        return child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
    }

    private void report(int position) {
        if (position != mReportedPosition) {
            mReportedPosition = position;
            if (mOnScrollPositionListener != null) {
                mOnScrollPositionListener.onScrolledToPosition(position);
            }
        }
    }
}
