/*
 * Overlay that shows extraction progress read from native code on each refresh call. It fades in
 * after a delay, and once extraction finishes it fades out and removes itself from its parent. The
 * animationFrame field drives this: -1 before the first refresh, 0 while waiting or showing
 * progress, and 1 once the fade-out is scheduled. refresh returns false exactly once, on the call
 * that schedules the fade-out.
 */
package com.evrevel.igl;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevel.client.R;

public class Extracting extends LinearLayout implements // Animation
													   Animation.AnimationListener,
								  						   Runnable
{

	static final int DURATION = 500;
	static final int DELAY    = 3000;

	int animationFrame = -1;
	long animationTime;

	int currentBytes = 0;
	int totalBytes   = 0;
	int percent      = 0;

	ProgressBar progressBar;
	TextView progressAsPercentage;

	public Extracting( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		// A zero-to-zero alpha animation with fill-after keeps the view fully transparent until
		// refresh schedules the fade-in.
		AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 0 );
		alphaAnimation.setFillAfter( true );
		startAnimation( alphaAnimation );
	}

	public boolean refresh()
	{
		switch( animationFrame )
		{
			case -1:
			{
				long now = SystemClock.uptimeMillis();
				animationFrame = 0;
				// The fade-in starts DELAY ms from now. For example, a first refresh at 10000
				// fades in from 13000 to 13500.
				animationTime = (now + DELAY);

				AlphaAnimation alphaAnimation = new AlphaAnimation( 0, 1 );
				alphaAnimation.setDuration( DURATION );
				alphaAnimation.setStartTime( animationTime );
				alphaAnimation.setFillAfter( true );
				setAnimation( alphaAnimation );
				((View)getParent()).invalidate();
				invalidate();
			} break;
			case 0: break;
			default: return true;
		}

		if( GlSurfaceView.isExtracted() )
		{
			long now = SystemClock.uptimeMillis();
			animationFrame = 1;
			// If the fade-in has not ended, the fade-out start moves back by the remaining time.
			// For example, with the fade-in ending at 13500 and now at 11000, the start is
			// 11000-2500=8500, so the fade-out is already over when drawn. After 13500 the offset
			// is clamped to 0 and the fade-out starts now.
			animationTime = (now + Math.min( (now - (animationTime + DURATION)), 0 ));

			AlphaAnimation alphaAnimation = new AlphaAnimation( 1, 0 );
			alphaAnimation.setDuration( DURATION );
			alphaAnimation.setStartTime( animationTime );
			alphaAnimation.setFillAfter( true );
			alphaAnimation.setAnimationListener( this );
			setAnimation( alphaAnimation );
			((View)getParent()).invalidate();
			invalidate();
			return false;
		} else {
			int extracted = GlSurfaceView.currentExtractedBytes();
			int total     = GlSurfaceView.totalExtractedBytes();
			// Integer truncation applies: 1234 of 5000 bytes gives 24.
			int percent = (int)((extracted / ((float)total)) * 100);

			// The bar and text update only when the whole percent rises. Byte changes within one
			// percent, or a drop, are not shown.
			if( this.percent < percent ) {
				if( this.totalBytes != total ) {
					this.totalBytes = total;
					progressBar.setMax( total );
				}
				if( this.currentBytes != extracted ) {
					this.currentBytes = extracted;
					progressBar.setProgress( extracted );
				}
				this.percent = percent;
				progressAsPercentage.setText( Integer.toString( this.percent )+"%" );
			}
		}

		return true;
	}

	@Override
	public void onAnimationRepeat( Animation animation ){}

	@Override
	public void onAnimationStart( Animation animation ){}

	@Override
	public void onAnimationEnd( Animation animation ){ post( this ); }

	@Override
	public void run(){ ((ViewManager)getParent()).removeView( this ); }

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		progressBar        = (ProgressBar)findViewById( R.id.progressBar );
		progressAsPercentage = (TextView)findViewById( R.id.progressAsPercentage );
	}

}
