/*
 * A square view that stacks a spinning PieView with a pointer image and animates the pointer while
 * the wheel turns. init inflates the layout, reads the text colour and pointer drawable from XML
 * attributes, and registers this view as the pie's rotate listener. Through that interface,
 * movePin swings the pointer up to 55 degrees and movePinDown brings it back to 0, while
 * rotateDone is forwarded to any registered LuckyRoundItemSelectedListener. Callers pass items
 * with setData, start a spin with startLuckyWheel, choose the result with setTargetAndFinish and
 * call destroy to stop the animations.
 */
package uk.co.zenvovik.premierleague.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import uk.co.zenvovik.premierleague.R;
import uk.co.zenvovik.premierleague.StickersApplication;
import uk.co.zenvovik.premierleague.model.LWPieItem;
import uk.co.zenvovik.premierleague.services.SoundService;
import uk.co.zenvovik.premierleague.utils.CustomRotateAnimation;

public class LuckyWheelView extends SquareLayout implements PieView.PieRotateListener {

    private PieView pieView;
    private ImageView ivCursorView;
    private Drawable mCursorImage;
    private int mTextColor;

    /**
     * The pointer swing that is running now or ran last. movePin and movePinDown read its live
     * angle, so a new swing starts where the old one is instead of jumping.
     */
    private CustomRotateAnimation mRotateAnimation;

    private LuckyRoundItemSelectedListener mLuckyRoundItemSelectedListener;

    @Override
    public void rotateDone() {
        if (null != mLuckyRoundItemSelectedListener)
            mLuckyRoundItemSelectedListener.LuckyRoundItemSelected();
    }

    @Override
    public void movePin(int fromAngle, long delay) {
        if (ivCursorView == null)
            return;

        // A zero delay would give a zero-length swing, so it becomes 100 ms.
        if (delay == 0) {
            delay = 100;
        }

        // Both branches build the same decelerating swing to 55 degrees, pivoting at the pointer's
        // horizontal centre, 10% down from its top. They differ only in the start angle: the live
        // angle if a swing is still running, otherwise 0.
        if (mRotateAnimation != null && !mRotateAnimation.hasEnded()) {
            float from = mRotateAnimation.getAnimatedDegrees();

            mRotateAnimation = new CustomRotateAnimation(from, 55, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
            mRotateAnimation.setInterpolator(new DecelerateInterpolator());
            mRotateAnimation.setDuration(delay);
        } else {
            float from = 0.0f;

            mRotateAnimation = new CustomRotateAnimation(from, 55, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
            mRotateAnimation.setInterpolator(new DecelerateInterpolator());
            mRotateAnimation.setDuration(delay);
        }

        ivCursorView.startAnimation(mRotateAnimation);

        // Each call starts a new thread that plays the pin sound, so playEffect runs off the
        // calling thread; nothing plays when the sound service is null.
        Thread lwPinBounce = new Thread(new Runnable() {
            @Override
            public void run() {
                SoundService soundService = StickersApplication.getSoundService();
                if (soundService != null) soundService.playEffect(R.raw.lw_pin_bounce);
            }
        });
        lwPinBounce.start();
    }

    @Override
    public void movePinDown(int fromAngle) {
        if (ivCursorView == null)
            return;

        // Builds a 150 ms accelerating swing back to 0 degrees. It starts from the live angle if a
        // swing is running, otherwise from the 55-degree top. It is stored in mRotateAnimation
        // and started on the cursor view.
        if (mRotateAnimation != null && !mRotateAnimation.hasEnded()) {
            float from = mRotateAnimation.getAnimatedDegrees();

            mRotateAnimation = new CustomRotateAnimation(from, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
            mRotateAnimation.setInterpolator(new AccelerateInterpolator());
            mRotateAnimation.setDuration(150);
        } else {
            float from = 55;

            mRotateAnimation = new CustomRotateAnimation(from, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.1f);
            mRotateAnimation.setInterpolator(new AccelerateInterpolator());
            mRotateAnimation.setDuration(150);
        }

        ivCursorView.startAnimation(mRotateAnimation);
    }

    /**
     * Stops the pointer animation and drops it, so later pin calls start from their default
     * angles. It then clears any animation still on the view and destroys the pie.
     */
    public void destroy() {
        if (mRotateAnimation != null) {
            mRotateAnimation.reset();
            mRotateAnimation.cancel();
            mRotateAnimation = null;
        }

        if (null != ivCursorView.getAnimation())
            ivCursorView.clearAnimation();

        pieView.destroy();
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener mLuckyRoundItemSelectedListener) {
        this.mLuckyRoundItemSelectedListener = mLuckyRoundItemSelectedListener;
    }

    public interface LuckyRoundItemSelectedListener {
        void LuckyRoundItemSelected();
    }

    public LuckyWheelView(Context context) {
        super(context);
        init(context, null);
    }

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Styleable index 1 is read as the text colour, white by default, and index 0 as the
        // pointer drawable. Without XML attributes the colour stays 0 and the drawable stays null.
        if (attrs != null) {
            TypedArray typedValue = context.obtainStyledAttributes(attrs, R.styleable.LuckyWheelView);
            mTextColor = typedValue.getColor(1, Color.WHITE);
            mCursorImage = typedValue.getDrawable(0);
            typedValue.recycle();
        }

        // Inflated with attachToRoot false and added below with addView, so the fields are looked
        // up on the inflated layout before it joins this view.
        RelativeLayout customView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.lucky_wheel_layout, this, false);

        pieView = (PieView) customView.findViewById(R.id.pieView);
        ivCursorView = (ImageView) customView.findViewById(R.id.wheel_thicker);
        pieView.setPieRotateListener(this);
        pieView.setPieTextColor(mTextColor);
        ivCursorView.setImageDrawable(mCursorImage);

        addView(customView);
    }

    public void setLuckyWheelCursorImage(int resId) {
        // This sets the background, so a drawable set from the XML attribute stays drawn on top of
        // it.
        ivCursorView.setBackgroundResource(resId);
    }

    public void setLuckyWheelTextColor(int color) {
        pieView.setPieTextColor(color);
    }

    public void setData(List<LWPieItem> mData) {
        pieView.setData(mData);
    }

    public void startLuckyWheel() {
        pieView.rotate();
    }

    public void setTargetAndFinish(int position) {
        pieView.setTargetAndFinish(position);
    }
}
