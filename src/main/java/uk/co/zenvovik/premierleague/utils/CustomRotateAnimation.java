package uk.co.zenvovik.premierleague.utils;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * A RotateAnimation that remembers the angle of its latest transformation, so a new animation can
 * start from where a running one is.
 */
public class CustomRotateAnimation extends RotateAnimation {

    private final float mFromDegrees;
    private final float mToDegrees;
    private float mAnimatedDegrees;

    public CustomRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
                                 int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mAnimatedDegrees = fromDegrees;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // The same formula RotateAnimation uses for the applied rotation.
        mAnimatedDegrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
    }

    public float getAnimatedDegrees() {
        return mAnimatedDegrees;
    }
}
