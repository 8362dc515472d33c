/*
 * SurfaceView that passes its drawing surface, size changes, touches and back presses to native
 * code. It keeps native run state in step with both the surface lifecycle and the activity
 * lifecycle. Native resume runs only when the surface exists, the EGL surface has been handed
 * over, and the view is not paused. Teardown runs suspend before destroySurface. A single static
 * instance backs the static helpers, which post their work to the UI thread.
 */
package com.evrevel.igl;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GlSurfaceView extends SurfaceView
						   implements SurfaceHolder.Callback
{
	final static String TAG = "GlSurfaceView";

	static native void start();
	static native void destroy();
	static native boolean resume();
	static native void suspend();
	static native void destroySurface();
	static native void changeSurface( Surface surface );
	static native void changeSurfaceSize();
	static native void back();
	static native void beginTouch( int identifier, float x, float y );
	static native void moveTouches( final int[] identifier, final float[] x, final float[] y );
	static native void endTouch( int identifier, float x, float y );
	static native void cancelTouches( final int[] identifier, final float[] x, final float[] y );

	static native void startRefresh();
	static native void finishRefresh( float a_contentScale );
	static native int currentExtractedBytes();
	static native int totalExtractedBytes();
	static native boolean isExtracted();

	public static native boolean isPortrait();

	static GlSurfaceView instance;
	/**
	 * Content size is the view size times scale. For example, scale 0.5 on 1920x1080 gives
	 * 960x540.
	 */
	static int getContentWidth(){ return (int)(instance.scale*instance.width); }
	static int getContentHeight(){ return (int)(instance.scale*instance.height); }
	static void setContentScale( float a_scale ){
		instance.scale = a_scale;
	}

	boolean isSurfaceCreated = false;
	boolean isEglCreated     = false;
	boolean isPaused         = true;
	boolean isAppRunning     = false;

	float scale;
	int width;
	int height;

	public GlSurfaceView( Context context, int a_width, int a_height )
	{
		super(context);
		instance = this;

		width       = a_width;
		height      = a_height;

		setFocusableInTouchMode( true );
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			setDefaultFocusHighlightEnabled( false );
		}
		getHolder().addCallback(this);

		// Native start runs at construction, before any surface exists. Resume waits for
		// surfaceCreated or onResume.
		start();
	}

	@Override public void surfaceCreated( SurfaceHolder holder ) {
		Helper.Log( TAG, "surfaceCreated" );
		isSurfaceCreated = true;
		isEglCreated     = true;
		changeSurface( holder.getSurface() );

		// Native resume runs here only if onResume has already happened. Otherwise onResume starts
		// it.
		if( !isPaused && !isAppRunning )
			isAppRunning = resume();
	}

	@Override public void surfaceDestroyed( SurfaceHolder holder )
	{
		Helper.Log( TAG, "surfaceDestroyed" );
		if( isAppRunning ) {
			suspend();
			isAppRunning = false;
		}

		// The native app is suspended before its EGL surface is destroyed, and each step runs only
		// if its flag says it is active.
		if( isEglCreated ) {
			destroySurface();
			isEglCreated = false;
		}

		isSurfaceCreated = false;
	}

	@Override public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Helper.Log( TAG, "surfaceChanged" );
		this.width  = width;
		this.height = height;
		changeSurfaceSize();
	}

	/**
	 * Always measures in landscape, with the larger parent dimension as the width. For example, a
	 * 1080x1920 spec measures 1920x1080.
	 */
	@Override protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
		final int parentWidth  = MeasureSpec.getSize( widthMeasureSpec );
		final int parentHeight = MeasureSpec.getSize( heightMeasureSpec );
		if( parentWidth < parentHeight )
			setMeasuredDimension( parentHeight, parentWidth );
		else
			setMeasuredDimension( parentWidth, parentHeight );
	}

	public void onResume()
	{
		Helper.Log( TAG, "onResume" );
		isPaused = false;

		if( isSurfaceCreated )
		{
			// If onStop destroyed the EGL surface while the Android surface survived, the surface
			// is handed back before resuming.
			if( !isEglCreated ) {
				isEglCreated = true;
				changeSurface( getHolder().getSurface() );
			}

			if( !isAppRunning )
				isAppRunning = resume();
		}
	}
	public void onPause()
	{
		Helper.Log( TAG, "onPause" );
		isPaused = true;
	}
	public void onStop()
	{
		Helper.Log( TAG, "onStop" );
		// isSurfaceCreated is left set, so a later onResume can reattach the same surface.
		if( isSurfaceCreated ) {
			if( isAppRunning ) {
				suspend();
				isAppRunning = false;
			}

			if( isEglCreated ) {
				destroySurface();
				isEglCreated = false;
			}
		}
	}
	public void onDestroy()
	{
		Helper.Log( TAG, "onDestroy" );
		destroy();
		instance = null;
	}

	public void onBack()
	{
		if( isAppRunning )
			back();
	}

	@Override
	public boolean onTouchEvent( final MotionEvent event )
	{
		// Every pointer is scaled into content coordinates by scale.
		int points       = event.getPointerCount();
		int[] identifier = new int[points];
		float[] x        = new float[points];
		float[] y        = new float[points];
		for( int i=0; i<points; ++i ) {
			identifier[i] = event.getPointerId( i );
			x[i]          = scale * event.getX( i );
			y[i]          = scale * event.getY( i );
		}

		switch( event.getAction() & MotionEvent.ACTION_MASK )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The pointer index packed into the action bits picks the pointer that changed.
				// For ACTION_DOWN it is 0.
				int touchIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				beginTouch( identifier[touchIndex], x[touchIndex], y[touchIndex] );
			} break;
			case MotionEvent.ACTION_CANCEL:
			{
				cancelTouches( identifier, x, y );
			} break;
			case MotionEvent.ACTION_MOVE:
			{
				moveTouches( identifier, x, y );
			} break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				int touchIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				endTouch( identifier[touchIndex], x[touchIndex], y[touchIndex] );
			} break;
		}

		// Every event is consumed, including actions not handled above.
		return true;
	}


	static void appRefresh( final float a_contentScale )
	{
		Activity.instance.runOnUiThread( new Runnable() {
			@Override public void run()
			{
				// The surface is handed to native code again between startRefresh and
				// finishRefresh.
				startRefresh();
				changeSurface( instance.getHolder().getSurface() );
				finishRefresh( a_contentScale );
			}
		});
	}

	static void onExtracting( int current, int total, final boolean finished )
	{
		Activity.instance.runOnUiThread( new Runnable() {
			@Override public void run()
			{
				// current and total are not used here. Once extraction has finished, native run
				// starts if the EGL surface is up, the view is not paused, and nothing is running
				// yet.
				if (finished)
				{
					if( instance.isEglCreated && !instance.isPaused && !instance.isAppRunning )
						instance.isAppRunning = resume();
				}
			}
		});

	}

	static void ready(){ Activity.instance.splashView.ready(); }

	static void stopBackgroundTask( final long userData )
	{
		Activity.instance.runOnUiThread( new Runnable() {
			@Override public void run(){ forceStopBackgroundTask( userData ); }
		});
	}

	static native void forceStopBackgroundTask( long userData );

}
