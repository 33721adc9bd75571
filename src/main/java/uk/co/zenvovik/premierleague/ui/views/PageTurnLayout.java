package uk.co.zenvovik.premierleague.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A stack of pages: the children of this FrameLayout, the last one on top. Turning the page
 * rotates the top visible child away around one of its side edges, like a book page, and then
 * hides it, so the child beneath is shown.
 */
public class PageTurnLayout extends FrameLayout {

    private static final long PAGE_TURN_DURATION_MS = 600;

    public PageTurnLayout(Context context) {
        super(context);
    }

    public PageTurnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the top page to the left, around its left edge.
     */
    public void changePageToLeft() {
        turnPage(PageTurnDirection.LEFT);
    }

    private void turnPage(PageTurnDirection direction) {
        final View page = getTopVisiblePage();
        if (page == null) {
            return;
        }

        // A far camera keeps the rotated page from being drawn oversized.
        page.setCameraDistance(8000 * getResources().getDisplayMetrics().density);
        page.setPivotY(page.getHeight() / 2f);
        float endRotation;
        if (direction == PageTurnDirection.LEFT) {
            page.setPivotX(0);
            endRotation = -90f;
        } else {
            page.setPivotX(page.getWidth());
            endRotation = 90f;
        }

        page.animate()
                .rotationY(endRotation)
                .setDuration(PAGE_TURN_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Edge-on at 90 degrees: the page is hidden and laid flat again.
                        page.setVisibility(View.GONE);
                        page.setRotationY(0f);
                        page.animate().setListener(null);
                    }
                });
    }

    private View getTopVisiblePage() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }
}
