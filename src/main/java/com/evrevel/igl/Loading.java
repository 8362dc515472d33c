/*
 * Spinner shown while native code reports lag. refresh polls isLagging and changes visibility only
 * when the result differs from the last one, invalidating when the spinner becomes visible. The
 * view starts invisible, and its drawable must be an AnimationDrawable, which is started once
 * after inflation.
 */
package com.evrevel.igl;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Loading extends ImageView
{
	int visibility = ImageView.INVISIBLE;

	public Loading( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public void refresh()
	{
		int visible = (isLagging()) ? ImageView.VISIBLE : ImageView.INVISIBLE;
		if( visibility != visible )
		{
			// The cached value saves redundant setVisibility calls on every poll.
			setVisibility( visibility = visible );
			if( visibility == ImageView.VISIBLE )
				invalidate();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setVisibility( visibility );
		((AnimationDrawable)getDrawable()).start();
	}

	static native boolean isLagging();
}
