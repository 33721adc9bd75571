/*
 * A GridView that, when its height is wrap_content, measures tall enough to show every row instead
 * of a scrolling window; any other height is measured normally.
 */
package uk.co.zenvovik.premierleague.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With wrap_content, measure at full height so the grid does not scroll itself
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);

        // Shifting MAX_VALUE right by 2 gives 2^30 − 1, the largest size a MeasureSpec can hold,
        // because its top two bits carry the mode. AT_MOST lets the grid take only the height its
        // rows need.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
