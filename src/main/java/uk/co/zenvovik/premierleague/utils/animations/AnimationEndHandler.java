/*
 * Abstract callback that the animation helpers invoke when an animation sequence ends.
 */
package uk.co.zenvovik.premierleague.utils.animations;

public abstract class AnimationEndHandler 
{
	public abstract void onAnimationEnd();
}
