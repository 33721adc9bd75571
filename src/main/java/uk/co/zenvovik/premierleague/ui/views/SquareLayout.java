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
        // Takes the smaller of the offered sizes, ignoring the spec modes, and passes it as
        // EXACTLY for both sides, so children are measured against a square.
        int dimension = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY));
    }
}
