/*
 * Tap-game animations that chain old-style view Animations and inflated property AnimatorSets
 * through their end listeners, then finish by calling an AnimationEndHandler. A miss scales one
 * view up to 1.2 and back. A hit scales both views up, then plays the out and in animators on the
 * previous and next views. It then scales the next view down while moving it by the negated
 * deltas. Each stage starts only from the previous stage's end callback, so the handler runs after
 * the last stage.
 */
package uk.co.zenvovik.premierleague.utils.animations;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import uk.co.zenvovik.premierleague.R;

/**
 * Tap game animations
 */
public class TapGameAnimationManager 
{
	/**
	 * Scales the view to 1.2 and back over two 400 ms stages, then calls the handler; both
	 * ScaleAnimations pivot at the view's top-left corner, the default for this constructor.
	 */
	public static void playMissAnimation(final View targetView, final AnimationEndHandler handler)
	{
		ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f);
		final ScaleAnimation originalScale = new ScaleAnimation(1.2f, 1f, 1.2f, 1f);
		
		shrinkAnim.setDuration(400);
		originalScale.setDuration(400);
	
		shrinkAnim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) 
			{
				// The second stage is attached and started only when the first ends.
				targetView.setAnimation(originalScale);
				originalScale.start();
			}
		});
		
		originalScale.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) 
			{
				handler.onAnimationEnd();
			}
		});
		
		targetView.setAnimation(shrinkAnim);
		shrinkAnim.start();
		
	}
	
	/**
	 * Runs the hit sequence: scale both views up over 500 ms, play the out and in animators, then
	 * scale nextView from 1.2 to 0.4 while moving it by (-deltaX, -deltaY) over 500 ms, then call
	 * the handler.
	 */
	public static void playHitAnimation(Context mContext,
			                            final View previousView,
			                            final View nextView,
			                            final int deltaX, final int deltaY, final AnimationEndHandler handler)
	{
		ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 1.2f, 1f, 1.2f);
		
		// Each call inflates fresh AnimatorSet instances; the casts require each resource's root
		// element to be a set.
		final AnimatorSet mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.out_animation);
        final AnimatorSet mSetLeftIn   = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.in_animation);

        ScaleAnimation scale = new ScaleAnimation(1.2f, 0.4f, 1.2f, 0.4f);

        // Offsets are negated, so positive deltas move the view left and up; for example, deltaX
        // 50 ends 50 px to the left.
        TranslateAnimation trans    = new TranslateAnimation(0, 0-deltaX, 0, 0-deltaY);
        // The true argument makes scale and translate share one interpolator.
        final AnimationSet moveAndDownAnim = new AnimationSet(true);
        moveAndDownAnim.addAnimation(scale);
        moveAndDownAnim.addAnimation(trans);
		
		shrinkAnim.setDuration(500);
		moveAndDownAnim.setDuration(500);
		
		shrinkAnim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) 
			{
                //show target image
                nextView.setVisibility(View.VISIBLE);
				// Targets are bound only now, so the inflated animators act on the two views only
				// after the scale-up ends.
				mSetRightOut.setTarget(previousView);
            	mSetLeftIn.setTarget(nextView);
            	mSetRightOut.start();
            	mSetLeftIn.start();
			}
		});

        mSetRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the properties the out animator may have changed, so previousView is back
                // at full alpha and no rotation before it is hidden.
                previousView.setAlpha(1.0f);
                previousView.setRotationY(0.0f);
                previousView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mSetLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The final scale-and-move stage starts only after the in animator ends, and its
                // end listener fires the handler.
                nextView.setAnimation(moveAndDownAnim);
                moveAndDownAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

		moveAndDownAnim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) 
			{
				handler.onAnimationEnd();
			}
		});
		
		//hide target image
		nextView.setAlpha(0.0f);
		// nextView starts fully transparent and previousView fully opaque, so only the previous
		// image shows during the first scale-up.
		previousView.setAlpha(1.0f);
		previousView.setAnimation(shrinkAnim);
		// One Animation instance is attached to both views and started once, so both scale
		// together.
		nextView.setAnimation(shrinkAnim);
		shrinkAnim.start();
		
	}
}
