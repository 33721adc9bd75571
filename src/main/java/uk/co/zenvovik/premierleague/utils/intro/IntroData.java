/*
 * Holds what one intro showcase step needs: its stage, host activity, target view or view id,
 * title and text string resources, and pixel offsets. Both constructors are private, so instances
 * come only from IntroDataBuilder.createIntroData. IntroManager reads these values to build the
 * overlay. Equality and hashing look only at the stage code, so two instances for the same stage
 * count as one step whatever their target or text.
 */
package uk.co.zenvovik.premierleague.utils.intro;

import android.app.Activity;
import android.view.View;

public class IntroData {

    private IntroStage mIntroStage;
    private Activity mIntroActivity;
    private View mIntroView;
    private int mIntroViewId;
    private int mIntroTitleResourceId;
    private int mIntroTextResourceId;
    private int mXOffset;
    private int mYOffset;

    /**
     * Being private, this constructor only stops instances being made outside the builder.
     */
    private IntroData() {
    }

    private IntroData(IntroStage introStage, Activity introActivity, View introView, int viewId, int titleResourceId, int textResourceId, int xOffset, int yOffset) {
        mIntroStage = introStage;
        mIntroActivity = introActivity;
        mIntroView = introView;
        mIntroViewId = viewId;
        mIntroTitleResourceId = titleResourceId;
        mIntroTextResourceId = textResourceId;
        mXOffset = xOffset;
        mYOffset = yOffset;
    }

    public static class IntroDataBuilder {
        private IntroStage stage;
        private Activity activity;
        private View view;
        /**
         * Stays 0 unless set. IntroManager uses the id only when no view was given.
         */
        private int viewId;
        private int titleResourceId;
        /**
         * 0 means no title; IntroManager skips setting a title in that case.
         */
        private int textResourceId;
        private int xOffset;
        /**
         * The -20 initializer is always overwritten in the constructor, so it never reaches an
         * IntroData.
         */
        private int yOffset = -20;

        public IntroDataBuilder(IntroStage stage, Activity activity) {
            this.stage = stage;
            this.activity = activity;
            // Default vertical offset is 7 dp in pixels, rounded, e.g. density 2.0 gives 14 and
            // density 1.5 gives 11 (10.5 rounds up).
            yOffset = Math.round(7 * activity.getResources().getDisplayMetrics().density);
        }

        public IntroDataBuilder introView(View view) {
            this.view = view;
            return this;
        }

        public IntroDataBuilder introViewId(int viewId) {
            this.viewId = viewId;
            return this;
        }

        public IntroDataBuilder introTitleResourceId(int titleResourceId) {
            this.titleResourceId = titleResourceId;
            return this;
        }

        public IntroDataBuilder introTextResourceId(int textResourceId) {
            this.textResourceId = textResourceId;
            return this;
        }

        public IntroDataBuilder introXOffset(int offset) {
            this.xOffset = offset;
            return this;
        }

        public IntroDataBuilder introYOffset(int offset) {
            this.yOffset = offset;
            return this;
        }

        /**
         * The builder is not reset, so calling this again yields another IntroData with the same
         * values.
         */
        public IntroData createIntroData() {
            return new IntroData(stage, activity, view, viewId, titleResourceId, textResourceId, xOffset, yOffset);
        }
    }

    public IntroStage getIntroStage() {
        return mIntroStage;
    }

    public Activity getIntroActivity() {
        return mIntroActivity;
    }

    public View getIntroView() {
        return mIntroView;
    }

    public int getIntroViewId() {
        return mIntroViewId;
    }

    public int getIntroTitleResourceId() {
        return mIntroTitleResourceId;
    }

    public int getIntroTextResourceId() {
        return mIntroTextResourceId;
    }

    public int getXOffset() {
        return mXOffset;
    }

    public int getYOffset() {
        return mYOffset;
    }



    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof IntroData) || obj == null) return false;
        IntroData fd = (IntroData) obj;
        IntroStage thisStage = getIntroStage();
        IntroStage objectStage = fd.getIntroStage();
        // Only the integer codes are compared, so views, activity, offsets and texts do not affect
        // equality.
        if (thisStage.getCode() != objectStage.getCode()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, since the boxed Integer hashes to its own value, e.g. OFFERS_INTRO
        // hashes to 3.
        return Integer.valueOf(getIntroStage().getCode()).hashCode();
    }
}
