package uk.co.zenvovik.premierleague.utils;

import android.app.Activity;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * ShowcaseView target at the centre of a view, moved by a fixed offset in pixels.
 */
public class CustomViewTarget implements Target {

    private final View mView;
    private final int mXOffset;
    private final int mYOffset;

    public CustomViewTarget(View view, int xOffset, int yOffset, Activity activity) {
        mView = view;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    public CustomViewTarget(int viewId, int xOffset, int yOffset, Activity activity) {
        this(activity.findViewById(viewId), xOffset, yOffset, activity);
    }

    /**
     * The view's centre in window coordinates, where the showcase is drawn, plus the offsets. On a
     * ViewPager page, where the page shows once the pager has settled on it (a step shown as its
     * page is selected is placed while the page still slides in).
     */
    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        for (View child = mView; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof ViewPager) {
                location[0] += parent.getScrollX() + parent.getPaddingLeft() - child.getLeft();
                break;
            }
        }
        int x = location[0] + mView.getWidth() / 2 + mXOffset;
        int y = location[1] + mView.getHeight() / 2 + mYOffset;
        return new Point(x, y);
    }
}
