/*
 * Turns touch events on a view into left and right swipe callbacks. onTouch hands every event to a
 * GestureDetector, whose listener checks each fling and calls onSwipeRight or onSwipeLeft with the
 * horizontal speed. Both hooks are empty here, so a subclass overrides them to react.
 */
package uk.co.zenvovik.premierleague.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event unclaimed, so the view's own touch handling
            // still runs.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            if (e1 != null && e2 != null) {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // A fling counts only when it is mostly horizontal, longer than 100 pixels and
                // faster than 100 pixels per second. For example, x going from 50 to 250 with a y
                // change of 40 and a velocity of 800 gives onSwipeRight(800).
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight(Math.abs(velocityX));
                        } else if (diffX < 0) {
                            onSwipeLeft(Math.abs(velocityX));
                        }
                        result = true;
                    }
                }
            }
            return result;
        }
    }

    public void onSwipeRight(float velocity) {

    }

    public void onSwipeLeft(float velocity) {

    }
}
