/*
 * Keeps frame animations in an image view running only while they can be seen. Every visibility
 * change, window focus change and image or background replacement funnels into refreshAnimation,
 * which works out one on/off flag and applies it to both the foreground drawable and the
 * background.
 */
package valrarix.gallerywp;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView
{
	
	public AnimatedImageView(Context context)
	{
		super(context);
	}

	public AnimatedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
	}
	
	// Animations only run while the view is visible and its window has focus.
	protected void refreshAnimation()
	{
		boolean animating = (getVisibility() == View.VISIBLE) && hasWindowFocus();
		applyAnimationState(getDrawable(), animating);
		applyAnimationState(getBackground(), animating);
	}
	
	/**
	 * Does nothing unless the drawable is an AnimationDrawable; a null or static drawable fails
	 * the instanceof test and is left untouched.
	 */
	protected void applyAnimationState(Drawable image, boolean animating)
	{
		if (image instanceof AnimationDrawable)
		{
			AnimationDrawable animation = (AnimationDrawable)image;

			if (animating)
			{
				animation.start();
			}
			else
			{
				animation.stop();
			}
		}		
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		
		refreshAnimation();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		
		refreshAnimation();
	}

	@Override
	public void setBackgroundDrawable(Drawable drawable)
	{
		super.setBackgroundDrawable(drawable);
		
		refreshAnimation();
	}

	@Override
	public void setBackgroundResource(int resid)
	{
		super.setBackgroundResource(resid);
		
		refreshAnimation();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// Re-checking after each replacement starts a newly set animation at once if the view is
		// showing, or keeps it stopped if it is not.
		super.setImageDrawable(drawable);
		
		refreshAnimation();
	}

	@Override
	public void setImageResource(int resid)
	{
		super.setImageResource(resid);
	
		refreshAnimation();
	}

}
