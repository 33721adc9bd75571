/*
 * Static helpers for the wheel game that animate views inside a RelativeLayout by rewriting their
 * layout-param size and their X/Y properties. The two stake methods read the screen rectangles of
 * a source view and a target view. Each hands them to one of the view-to-view builders and calls
 * the supplied handler when the resulting AnimatorSet ends. The builders turn screen coordinates
 * into parent-local ones by subtracting the parent's global left and top. Any view they resize
 * must carry RelativeLayout.LayoutParams, because every size update casts to that type. The
 * remaining helpers run a repeating pulse, a fade-out that ends in GONE, and a grow-and-fade-in.
 */
package uk.co.zenvovik.premierleague.utils.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Wheel game animations
 */
public class LuckyWheelGameAnimationManager {
	/**
	 * Length of one pulse half-cycle in milliseconds; with REVERSE repeat mode, growing takes 500
	 * ms and shrinking back takes another 500 ms.
	 */
	private static final int PULSE_ANIM_DURATION   			   = 500;
    /**
     * Moves viewToAnimate from previousView's top-left towards nextView's centre while its size
     * falls to 10x10 px, over 1000 ms with no delay, then calls the handler.
     */
    public static void playStakeAnimation(final RelativeLayout parent, final View previousView,
                                          final View nextView,  final View viewToAnimate, 
                                          final AnimationEndHandler handler)
    {
        Rect previousViewRect = new Rect();
        Rect nextViewRect     = new Rect();
        // Both rectangles are in screen coordinates; the builder converts them relative to parent.
        previousView.getGlobalVisibleRect(previousViewRect);
        nextView.getGlobalVisibleRect(nextViewRect);

        AnimatorSet switchAnimation = getViewToViewScalingAnimator(parent, viewToAnimate,
                                                                previousViewRect, nextViewRect, 1000, 0);

        switchAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                    // Animator also delivers onAnimationEnd after a cancel, so the handler runs
                    // whether the set finishes or is cancelled.
                    handler.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        switchAnimation.start();
    }

    /**
     * Mirror of playStakeAnimation: the view grows from 0x0 at previousView's centre up to
     * nextView's size at nextView's top-left.
     */
    public static void playRemoveStakeAnimation(final RelativeLayout parent, final View previousView,
                                                final View nextView,  final View viewToAnimate,
                                                final AnimationEndHandler handler)
    {
        Rect previousViewRect = new Rect();
        Rect nextViewRect     = new Rect();
        previousView.getGlobalVisibleRect(previousViewRect);
        nextView.getGlobalVisibleRect(nextViewRect);

        AnimatorSet switchAnimation = getViewToViewScalingAnimatorOpposite(parent, viewToAnimate,
                previousViewRect, nextViewRect, 1000, 0);

        switchAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handler.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        switchAnimation.start();
    }


    // Shrinks the view while moving it from the previous position to the centre of the next one
    public static AnimatorSet getViewToViewScalingAnimator(final RelativeLayout parent,
                                                            final View viewToAnimate,
                                                            Rect previousPosition,
                                                            Rect nextPosition,
                                                            long  duration,
                                                            long  delay)
    {
        // Only parentPosition feeds the maths below, as the origin for turning global coordinates
        // into parent-local X/Y.
        Rect parentPosition  = new Rect();
        Rect originalPosition= new Rect();
        parent.getGlobalVisibleRect(parentPosition);
        viewToAnimate.getGlobalVisibleRect(originalPosition);

        // Scale is reset to 1 so the visible size equals the animated layout width and height; the
        // opposite builder uses 0.95 instead.
        viewToAnimate.setScaleX(1f);
        viewToAnimate.setScaleY(1f);

        // Width shrinks linearly in value from the source width to 10 px; for example, 200 px
        // steps down towards 10.
        final ValueAnimator valueAnimatorWidth  = ValueAnimator.ofInt(previousPosition.width(), 10);
        valueAnimatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	int value = (Integer) valueAnimatorWidth.getAnimatedValue();

                // Each frame writes the new width into the layout params and reassigns them, which
                // requests a relayout per frame; a non-RelativeLayout params object makes this
                // cast throw.
                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
                params.width = value;
                viewToAnimate.setLayoutParams(params);
            }

        });

        final ValueAnimator valueAnimatorHeight = ValueAnimator.ofInt(previousPosition.height(), 10);
        valueAnimatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            	int value = (Integer)valueAnimatorHeight.getAnimatedValue();

                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
                params.height = value;
                viewToAnimate.setLayoutParams(params);
            }
        });
        // Made visible before the set is returned, so the view shows at its current place even
        // before start() or during a start delay.
        viewToAnimate.setVisibility(View.VISIBLE);

        // Start point is the source's top-left in parent coordinates; for example, source left 300
        // and parent left 100 give posX 200.
        int posX = previousPosition.left - parentPosition.left;
        int posY  = previousPosition.top - parentPosition.top;
        // End point is the target's centre; for example, target left 500, width 80 and parent left
        // 100 give 500 + 40 - 100 = 440, where the 10 px view's top-left lands.
        int nposX = nextPosition.left + nextPosition.width()/2 - parentPosition.left;
        int nposY = nextPosition.top  + nextPosition.height()/2 - parentPosition.top;
        // Animating "X" and "Y" sets the view's visual position through translation, so it
        // overrides wherever the RelativeLayout rules place it.
        ObjectAnimator liftX  = ObjectAnimator.ofFloat(viewToAnimate, "X", posX, nposX);
        ObjectAnimator liftY  = ObjectAnimator.ofFloat(viewToAnimate, "Y", posY, nposY);

        AnimatorSet animSet = new AnimatorSet();
        // Interpolator and duration set on the AnimatorSet override those of all four children, so
        // size and position ease out in step.
        animSet.setInterpolator(new DecelerateInterpolator(1.f));
        animSet.setDuration(duration);
        animSet.setStartDelay(delay);
        animSet.playTogether(valueAnimatorWidth, valueAnimatorHeight, liftX, liftY);

        return animSet;
    }

    // Grows the view while moving it from the centre of the previous position to the next one
    public static AnimatorSet getViewToViewScalingAnimatorOpposite(final RelativeLayout parent,
                                                                    final View viewToAnimate,
                                                                    Rect previousPosition,
                                                                    Rect nextPosition,
                                                                    long  duration,
                                                                    long  delay)
    {
        Rect parentPosition  = new Rect();
        Rect originalPosition= new Rect();
        parent.getGlobalVisibleRect(parentPosition);
        viewToAnimate.getGlobalVisibleRect(originalPosition);

        // Scale is never animated here, so the view stays at 95% of its layout size for the whole
        // run.
        viewToAnimate.setScaleX(0.95f);
        viewToAnimate.setScaleY(0.95f);

        // Size grows from 0 to the target's dimensions, the reverse of the 10 px floor used by the
        // shrinking builder.
        final ValueAnimator valueAnimatorWidth  = ValueAnimator.ofInt(0, nextPosition.width());
        valueAnimatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) valueAnimatorWidth.getAnimatedValue();

                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
                params.width = value;
                viewToAnimate.setLayoutParams(params);
            }

        });

        final ValueAnimator valueAnimatorHeight = ValueAnimator.ofInt(0, nextPosition.height());
        valueAnimatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)valueAnimatorHeight.getAnimatedValue();

                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) viewToAnimate.getLayoutParams();
                params.height = value;
                viewToAnimate.setLayoutParams(params);
            }
        });
        viewToAnimate.setVisibility(View.VISIBLE);

        // Start is the source's centre and end is the target's top-left, so the growing view ends
        // aligned with the target's box.
        int posX = previousPosition.left + previousPosition.width()/2 - parentPosition.left;
        int posY  = previousPosition.top + previousPosition.height()/2 - parentPosition.top;
        int nposX = nextPosition.left - parentPosition.left;
        int nposY = nextPosition.top - parentPosition.top;
        ObjectAnimator liftX  = ObjectAnimator.ofFloat(viewToAnimate, "X", posX, nposX);
        ObjectAnimator liftY  = ObjectAnimator.ofFloat(viewToAnimate, "Y", posY, nposY);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new DecelerateInterpolator(1.f));
        animSet.setDuration(duration);
        animSet.setStartDelay(delay);
        animSet.playTogether(valueAnimatorWidth, valueAnimatorHeight, liftX, liftY);

        return animSet;
    }

	/**
	 * Pulses the view's scale between its current value and 1.2 without end, for as long as the
	 * view stays attached.
	 */
	public static void playPulseAnimation(ImageView targetView) 
	{
		// Only an end value is given, so the animator reads the view's current scale as the start
		// value when it starts.
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);

		final ObjectAnimator pulseAnim = ObjectAnimator.ofPropertyValuesHolder(targetView, scaleX, scaleY);
		pulseAnim.setDuration(PULSE_ANIM_DURATION);
		pulseAnim.setInterpolator(new DecelerateInterpolator());
		// Repeats while the view is attached to a window; it stops on detach and starts again on reattach.
		pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
		pulseAnim.setRepeatMode(ValueAnimator.REVERSE);

		// The attach listener restarts the pulse after a reattach; the isStarted check stops a
		// second start() while it is already running.
		targetView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (!pulseAnim.isStarted()) {
					pulseAnim.start();
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				pulseAnim.cancel();
			}
		});

		// Started at once, whether or not the view is attached yet.
		pulseAnim.start();
	}
	
	/**
	 * Fades the image out over 1000 ms with acceleration, then sets it to GONE.
	 */
	public static void fadeOutAndHideImage(final ImageView img)
	{
         // This is a view Animation, which changes only drawing and not the alpha property, so the
         // GONE in the end callback is what keeps the image hidden afterwards.
         Animation fadeOut = new AlphaAnimation(1, 0);
         fadeOut.setInterpolator(new AccelerateInterpolator());
         fadeOut.setDuration(1000);

         fadeOut.setAnimationListener(new Animation.AnimationListener()
         {
                 public void onAnimationEnd(Animation animation)
                 {
                     img.setVisibility(View.GONE);
                 }
                 public void onAnimationRepeat(Animation animation) {}
                 public void onAnimationStart(Animation animation) {}
         });

         img.startAnimation(fadeOut);
	}

    /**
     * Grows the image from 22x32 px to its current laid-out size and raises alpha from 0.2 to 1
     * over 3000 ms, then calls the handler.
     */
    public static void showAndFadeInImage(final ImageView img, final AnimationEndHandler handler)
    {
        // The end size is read from getWidth()/getHeight() at call time; on a view that has not
        // been laid out these return 0, so the size would animate down from 22x32 to 0.
        final ValueAnimator valueAnimatorWidth  = ValueAnimator.ofInt(22, img.getWidth());
        valueAnimatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) valueAnimatorWidth.getAnimatedValue();

                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) img.getLayoutParams();
                params.width = value;
                img.setLayoutParams(params);
            }

        });

        final ValueAnimator valueAnimatorHeight = ValueAnimator.ofInt(32, img.getHeight());
        valueAnimatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)valueAnimatorHeight.getAnimatedValue();

                RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) img.getLayoutParams();
                params.height = value;
                img.setLayoutParams(params);
            }
        });

        // Alpha starts at 0.2, not 0, so the image is faintly visible on the first frame.
        ObjectAnimator fadeIn  = ObjectAnimator.ofFloat(img, "alpha", 0.2f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new DecelerateInterpolator(1.f));
        animSet.setDuration(3000);
        animSet.playTogether(fadeIn, valueAnimatorWidth, valueAnimatorHeight);
        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is switched on when the set starts, so an image that was hidden or
                // gone appears as the growth begins.
                img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on normal end and, through Animator's cancel-then-end sequence, after a
                // cancel as well.
                handler.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animSet.start();
    }
}
