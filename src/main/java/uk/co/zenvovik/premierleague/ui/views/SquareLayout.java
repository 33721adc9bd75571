package uk.co.zenvovik.premierleague.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that highjacks the onMeasure process to always create a square view area.
 * Will use the smaller dimension (height or width)
 */
public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the offered sizes, skipping a side whose mode is UNSPECIFIED, and
        // passes it as EXACTLY for both sides, so children are measured against a square.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) height = width;
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) width = height;
        int dimension = Math.min(width, height);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY));
    }
}
