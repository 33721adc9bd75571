/*
 * Draws a square wheel of item images in equal slices and spins the whole view by chaining short
 * rotation animators, one slice per step. onMeasure fixes the size, padding, radius and centre
 * that onDraw and drawImage use, and setData sets the slice angle. rotate() starts the step chain,
 * and each step's end starts the next until setTargetAndFinish raises the finish flag.
 * calculateCounter then fixes the step at which startLastAnimation runs, and that final animator
 * reports rotateDone. The PieRotateListener gets movePin after each step and movePinDown once per
 * step, while destroy and resetView cancel the chain and clear the counters.
 */
package uk.co.zenvovik.premierleague.ui.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.util.List;

import uk.co.zenvovik.premierleague.model.LWPieItem;
import uk.co.zenvovik.premierleague.utils.BitmapHelper;

public class PieView extends View implements Animation.AnimationListener {

    private RectF mRange = new RectF();
    /**
     * Set in onMeasure to the side length minus padding on both sides, so it spans the whole
     * drawable width; halves and quarters of it place the images.
     */
    private int mRadius;
    private int mPadding;
    private Paint mArcPaint;
    private Paint mTextPaint;
    /**
     * Degrees at which the first slice starts; drawImage adds 108 back, so images in the first
     * slice are drawn unrotated.
     */
    private float mStartAngle = -108;
    private int mCenter;
    private float mSweepAngle;
    /**
     * Slice to land on, set by setTargetAndFinish and added into the final step count.
     */
    private int mTargetIndex = 0;

    private boolean isRunning = false;
    private boolean mViewDestroyed = false;
    /**
     * Raised by setTargetAndFinish or destroy; while false, each step's end starts another step.
     */
    private boolean mAnimationHasToEnd = false;
    /**
     * Ensures calculateCounter runs once per finishing spin; startLastAnimation clears it again.
     */
    private boolean mCounterCalculated = false;

    private List<LWPieItem> mLuckyItemList;
    private int mNumberOfItems;
    /**
     * Step count at which the chain switches to startLastAnimation.
     */
    private int mTargetCounter;
    /**
     * Steps completed so far; it also scales each step's angles and duration.
     */
    private int mCounter;
    /**
     * Last step for which movePinDown was sent, so each step sends it at most once.
     */
    private int mLastUpdatedCounter;

    /**
     * Rotation last reported by whichever step animator is running.
     */
    private volatile float mAnimatedDegrees;

    private int textColor = Color.WHITE;
    /**
     * Play time in ms of the current step when the pin was moved down, passed on with movePin.
     */
    private long mLastDuration = 0;

    private PieRotateListener mPieRotateListener;
    private ObjectAnimator mWheelAnimator;

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callback for the view Animation API, separate from the ObjectAnimator listeners below.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        isRunning = false;
        if (mPieRotateListener != null) {
            mPieRotateListener.rotateDone();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isRunning = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // No-op
    }

    public void setPieRotateListener(PieRotateListener mPieRotateListener) {
        this.mPieRotateListener = mPieRotateListener;
    }

    public interface PieRotateListener {
        void rotateDone();

        void movePin(int i, long duration);

        void movePinDown(int i);
    }

    /**
     * Runs on every draw, so the text paint always picks up the current textColor and mRange
     * follows the latest measure.
     */
    private void init() {
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setDither(true);

        mTextPaint = new Paint();
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));

        mRange = new RectF(mPadding, mPadding, mPadding + mRadius, mPadding + mRadius);
    }

    public void setData(List<LWPieItem> _mLuckItemList) {
        mLuckyItemList = _mLuckItemList;

        // An empty list keeps the previous angle and count, and onDraw then resets the view.
        if (mLuckyItemList.size() != 0) {
            // Float division: with 7 items each slice gets about 51.43 degrees and the slices
            // cover the full circle.
            mSweepAngle = 360f / mLuckyItemList.size();
            mNumberOfItems = mLuckyItemList.size();
        }

        invalidate();
    }

    public void setPieTextColor(int _textColor) {
        textColor = _textColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mLuckyItemList == null || mLuckyItemList.size() == 0) {
            resetView();
            return;
        }

        init();

        float tmpAngle = mStartAngle;
        float sweepAngle = mSweepAngle;

        // Slices start at mStartAngle and advance by one sweep each; with 5 items they start at
        // -108, -36, 36, 108 and 180 degrees.
        for (int i = 0; i < mLuckyItemList.size(); i++) {

            drawImage(canvas, tmpAngle, sweepAngle, mLuckyItemList.get(i).getImagePath());

            tmpAngle += sweepAngle;
        }
    }

    /**
     * Returns the view to its unspun state; mViewDestroyed is only true for the cancel call and is
     * cleared at the end.
     */
    private void resetView() {
        // Set before cancel(), because cancel() still runs the end listener, which would otherwise
        // chain another step or report a finished spin.
        mViewDestroyed = true;
        mAnimationHasToEnd = false;
        if (mWheelAnimator != null) {
            mWheelAnimator.cancel();
            mWheelAnimator = null;
        }
        // The animators rotate the view itself, so its rotation must be zeroed along with the
        // counters.
        setRotation(0);
        mTargetIndex = 0;
        isRunning = false;
        mAnimatedDegrees = 0;
        mCounter = 0;
        mTargetCounter = 0;
        mLastUpdatedCounter = 0;
        mLastDuration = 0;
        mCounterCalculated = false;
        mViewDestroyed = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The smaller side makes the view square; for a 400x600 measure at density 2, padding is
        // 20, mRadius 360 and mCenter 200.
        int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
        mPadding = (int) (10 * getContext().getResources().getDisplayMetrics().density);

        mRadius = width - mPadding * 2;
        mCenter = width / 2;

        setMeasuredDimension(width, width);
    }

    private void drawImage(Canvas canvas, float tmpAngle, float sweepAngle, String luckItemImagePath) {
        // Scales with the chord of the slice; with mRadius 360 and 6 slices, sin(30°) is 0.5,
        // giving a width of 88 and a height of round(123.2), which is 123.
        int imageWidth = (int) (mRadius * 0.7 * Math.sin(sweepAngle * Math.PI / 180 / 2) * 0.7);
        int imageHeight = Math.round(imageWidth * 1.4f);

        float angle = (float) ((tmpAngle + sweepAngle / 2) * Math.PI / 180);
        // The image centre sits a quarter of mRadius (90 px for 360, integer division) from the
        // centre along the slice's bisector.
        int x = (int) (mCenter + mRadius / 2 / 2 * Math.cos(angle));
        int y = (int) (mCenter + mRadius / 2 / 2 * Math.sin(angle));

        // Decoded again on each draw; a slice whose bitmap fails to load is left empty.
        Bitmap srcBmp = BitmapHelper.decodeSampledBitmapFromPathWithForcedScaling(luckItemImagePath, imageWidth, imageHeight);
        if (srcBmp == null) {
            return;
        }

        Rect dstRect = new Rect(
                x - imageWidth / 2,
                y - imageHeight / 2,
                x + imageWidth / 2,
                y + imageHeight / 2
        );

        Matrix matrix = new Matrix();
        float pivotX = dstRect.exactCenterX();
        float pivotY = dstRect.exactCenterY();
        float postScaleX = imageWidth / (float) srcBmp.getWidth();
        float postScaleY = imageHeight / (float) srcBmp.getHeight();
        // The matrix scales the bitmap to the target size, moves its centre to the origin, rotates
        // it to match its slice, then moves it onto the slice's centre point.
        matrix.preScale(postScaleX, postScaleY);
        matrix.postTranslate(-dstRect.width() / 2, -dstRect.height() / 2);
        matrix.postRotate(tmpAngle + 108);
        matrix.postTranslate(pivotX, pivotY);

        canvas.save();
        canvas.drawBitmap(srcBmp, matrix, null);
        matrix.reset();
        canvas.restore();
    }

    /**
     * Lays the text along the slice's arc of mRange. hOffset is half the arc length
     * (π·mRadius/n/2) minus half the text width, which centres the text on the slice. vOffset
     * pushes it an eighth of mRadius inward.
     */
    private void drawText(Canvas canvas, float tmpAngle, float sweepAngle, String mStr) {
        Path path = new Path();
        path.addArc(mRange, tmpAngle, sweepAngle);
        float textWidth = mTextPaint.measureText(mStr);
        int hOffset = (int) (mRadius * Math.PI / mNumberOfItems / 2 - textWidth / 2);
        int vOffset = mRadius / 2 / 4;
        canvas.drawTextOnPath(mStr, path, hOffset, vOffset, mTextPaint);
    }

    private float getAngleOfIndexTarget() {
        // Index 0 is treated as 1, so with 60° slices both 0 and 1 give 60 and index 3 gives 180.
        int _tempIndex = (mTargetIndex == 0) ? 1 : mTargetIndex;
        return mSweepAngle * (_tempIndex);
    }

    public void rotate() {
        createAnimatorAndStart();
    }

    public void setTargetAndFinish(int mTargetIndex) {
        this.mTargetIndex = mTargetIndex;
        // Stops nothing by itself; the next step end computes how many more steps to run.
        mAnimationHasToEnd = true;
    }

    /**
     * Create ObjectAnimator from required start angle to required end angle and listen for updates
     * to pin position
     * When rotation is complete run the animation again.
     */
    private void createAnimatorAndStart() {
        // Blocks a second chain while a step runs, and any new step once the view is being torn
        // down.
        if (isRunning || mViewDestroyed) {
            return;
        }

        // Calculate rotation angle of current animator
        float startAngle = 0;
        float endAngle = -16;

        // After the first 0 to -16 step, each step covers exactly one slice while keeping the 16
        // degree lag; with 60° slices, step 1 goes from -16 to -76.
        if (mCounter != 0) {
            startAngle = -((mCounter - 1) * mSweepAngle + 16);
            endAngle = -(16 + mCounter * mSweepAngle);
        }

        mWheelAnimator = ObjectAnimator.ofFloat(this, "rotation", startAngle, endAngle);
        // Each step takes 10 ms longer than the one before (60 ms, then 70 ms, and so on), so the
        // wheel keeps slowing.
        mWheelAnimator.setDuration(60 + mCounter * 10);
        mWheelAnimator.setInterpolator(new LinearInterpolator());
        mWheelAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                isRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isRunning = false;
                // The counter must rise before the checks, since every angle, the target test and
                // movePin use the new value.
                mCounter++;

                if (!mAnimationHasToEnd) {
                    createAnimatorAndStart();
                } else {
                    if (!mCounterCalculated) {
                        mCounterCalculated = true;
                        calculateCounter();
                    }

                    if (mCounter < mTargetCounter) {
                        createAnimatorAndStart();
                    } else {
                        startLastAnimation();
                    }
                }

                // This runs after the next animator has already started, so the pin update matches
                // the slice just passed.
                if (mPieRotateListener != null) {
                    mPieRotateListener.movePin(mCounter, mLastDuration);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // No-op
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // No-op
            }

        });
        mWheelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The value name matches the "rotation" property given to ofFloat.
                mAnimatedDegrees = (Float) valueAnimator.getAnimatedValue("rotation");
                if (mPieRotateListener != null && shouldMovePinDown(valueAnimator.getAnimatedFraction())) {
                    mLastDuration = valueAnimator.getCurrentPlayTime();
                    mPieRotateListener.movePinDown(mCounter);
                }
            }
        });
        mWheelAnimator.start();
    }

    private void calculateCounter() {
        // Rounds mCounter down to a whole number of turns and adds 40 steps plus the target index;
        // with 6 items, mCounter 13 and index 2, this gives 42 + 12 = 54.
        mTargetCounter = (40 + mTargetIndex) + (mCounter - mCounter % mNumberOfItems);
    }

    private void startLastAnimation() {
        if (mViewDestroyed) {
            return;
        }

        // The final step drops the 16 degree lag; with 60° slices and mCounter 54 it turns from
        // -3196 to -3240, landing on a slice boundary.
        float startAngle = -(16 + (mCounter - 1) * mSweepAngle);
        float endAngle = -mCounter * mSweepAngle;

        mWheelAnimator = ObjectAnimator.ofFloat(this, "rotation", startAngle, endAngle);
        mWheelAnimator.setDuration(60 + mCounter * 10);
        mWheelAnimator.setInterpolator(new LinearInterpolator());
        mWheelAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // No-op
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The flag is read before it is cleared, so rotateDone fires only for a requested
                // finish, and clearing both flags lets the next spin start fresh.
                boolean finished = mAnimationHasToEnd;
                mAnimationHasToEnd = false;
                mCounterCalculated = false;
                if (mPieRotateListener != null && finished) {
                    mPieRotateListener.rotateDone();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // No-op
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // No-op
            }

        });
        mWheelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mAnimatedDegrees = (Float) valueAnimator.getAnimatedValue("rotation");
                if (mPieRotateListener != null && shouldMovePinDown(valueAnimator.getAnimatedFraction())) {
                    mLastDuration = valueAnimator.getCurrentPlayTime();
                    mPieRotateListener.movePinDown(mCounter);
                }
            }
        });
        mWheelAnimator.start();
    }

    /**
     * Will be called frequently during the animation, fraction will continuously increase from 0 to 1.
     * We have to check if the current angle of the animator is such that the pin should be moved
     * down.
     *
     * @param fraction Completion status of current animation, ranging from 0 to 1
     * @return Should the pin animate down (moving into slice)
     */
    private boolean shouldMovePinDown(float fraction) {
        // The first step (0 to -16) never moves the pin.
        if (mCounter == 0) {
            return false;
        }
        // The pin drops once a slice has turned 11 degrees; with 60° slices that happens at a
        // fraction of about 0.183.
        if (mSweepAngle * fraction >= 11f && mLastUpdatedCounter < mCounter) {
            mLastUpdatedCounter = mCounter;
            return true;
        }
        return false;
    }

    public void destroy() {
        // Both flags are set before cancel, so the end callbacks that cancel triggers start no new
        // step.
        mViewDestroyed = true;
        mAnimationHasToEnd = true;
        if (mWheelAnimator != null) {
            mWheelAnimator.cancel();
            mWheelAnimator = null;
        }
        if (getAnimation() != null) {
            clearAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // We have exactly nothing to do in our onTouchEvent
        return false;
    }
}
