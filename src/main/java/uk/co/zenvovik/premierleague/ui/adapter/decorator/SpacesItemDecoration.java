/*
 * Supplies per-item spacing for a RecyclerView. Every child gets the same column spacing on its
 * left, right and bottom, and its top offset depends on its layout position.
 */
package uk.co.zenvovik.premierleague.ui.adapter.decorator;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int leftRightSpace;
    private int middleSpace;
    private int mColumnSpacing;

    public SpacesItemDecoration(int leftRightSpace, int middleSpace, int columnSpacing) {
        this.leftRightSpace = leftRightSpace;
        this.middleSpace = middleSpace;
        mColumnSpacing = columnSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mColumnSpacing;
        outRect.right = mColumnSpacing;
        outRect.bottom = mColumnSpacing;

        // Only the child at layout position 1 gets middleSpace on top; position 0 and every later
        // position get leftRightSpace.
        if (parent.getChildLayoutPosition(view) == 1) {
            outRect.top = middleSpace;
        } else {
            outRect.top = leftRightSpace;
        }
    }
}
