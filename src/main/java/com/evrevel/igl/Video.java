/*
 * Plays a full-screen video over the app, from a raw resource named by string or from a file path,
 * and tells native code when it ends through onVideoComplete. The static entry points move onto
 * the UI thread and forward to the activity's shared videoView. That instance replaces any earlier
 * MediaPlayer, sizes the surface with Activity.getCorrectedVideoSize and starts playback on the
 * surface holder. When playback finishes, a 200 ms fade-out ends in interrupt. A touch on a
 * skippable video calls interrupt at once. interrupt hides the views, releases the player,
 * notifies native code and gives focus back to the GL surface.
 */
package com.evrevel.igl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.io.File;

public class Video
{
	public FrameLayout layout;

	private MediaPlayer mediaPlayer;
	private VideoSurfaceView videoSurfaceView;
	private View backgroundView;
	/**
	 * Set by interrupt and hide, and cleared by startMediaPlayer. hide checks it so that a second
	 * completion callback cannot start a second fade.
	 */
	private volatile boolean isHiding;
	private boolean canSkip;

	public static void ShowFromResRaw(final String resourceName, final boolean canSkip)
	{
		Activity.executeOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity.instance.videoView.showFromResRaw(resourceName, canSkip);
			}
		});
	}

	public static void ShowFromFilePath(final String filePath, final boolean canSkip)
	{
		Activity.executeOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity.instance.videoView.showFromFilePath(filePath, canSkip);
			}
		});
	}

	public static void Interrupt()
	{
		Activity.executeOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity.instance.videoView.interrupt();
			}
		});
	}

	public Video(Context context)
	{
		// Initialize this class' layout.
		layout = new FrameLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setVisibility(View.INVISIBLE);
		// While the video is visible, every touch is consumed so it never reaches the views
		// underneath. Only a skippable video ends early on touch.
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Consume the event if the video view is visible.
				if (isVisible())
				{
					// If the video is 'skippable'; then interrupt it.
					if (canSkip)
					{
						interrupt();
					}
					return true;
				}
				return false;
			}
		});

		// Initialize the background view.
		this.backgroundView = new View(context);
		this.backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// An opaque black backdrop fills whatever space the centred surface leaves uncovered when
		// the video's aspect ratio differs from the screen's.
		this.backgroundView.setBackgroundColor(Color.parseColor("#ff000000"));
		this.layout.addView(this.backgroundView);

		// Initialize the video surface;
		this.videoSurfaceView = new VideoSurfaceView(context);
		this.videoSurfaceView.setVisibility(View.INVISIBLE);
		this.layout.addView(this.videoSurfaceView);
	}

	public void onResume()
	{
		// Play the video if it's not playing already
		if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying())
		{
			startMediaPlayer();
		}
	}

	public void onPause()
	{
		if (this.mediaPlayer != null)
		{
			this.mediaPlayer.pause();
		}
	}

	/**
	 * The show methods call this first, so at most one player exists at a time. Because the field
	 * is nulled, repeated calls do nothing.
	 */
	public void onDestroy()
	{
		if (this.mediaPlayer != null)
		{
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	public boolean isVisible()
	{
		return this.layout.getVisibility() == View.VISIBLE;
	}

	private void showFromResRaw(final String resourceName, final boolean canSkip)
	{
		this.canSkip = canSkip;

		// Restart the mediaPlayer.
		onDestroy();

        // MediaPlayer.create returns null when it cannot build a player. show() then reports the
        // video as finished instead of displaying anything.
        this.mediaPlayer = MediaPlayer.create(Activity.instance.getApplicationContext(), Activity.instance.getResources().getIdentifier(resourceName, "raw", Activity.instance.getPackageName()));

		// Show the video.
		show();
	}

	private void showFromFilePath(final String filePath, final boolean canSkip)
	{
		this.canSkip = canSkip;

		// Restart the mediaPlayer.
		onDestroy();

		// Create the media player to attached to the video surface.
		this.mediaPlayer = MediaPlayer.create(Activity.instance.getApplicationContext(), Uri.fromFile(new File(filePath)));

		// Show the video.
		show();
	}

	private class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
		public VideoSurfaceView(Context context)
		{
			super(context);
			setFocusableInTouchMode(true);
			// Draws the video surface above the window's other surface views, such as the GL
			// surface, so the video is not hidden behind them.
			setZOrderMediaOverlay(true);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if (mediaPlayer != null)
			{
				// Detaches the player from the surface that is going away. An
				// IllegalStateException thrown by a player in the wrong state is ignored.
				try {mediaPlayer.setDisplay(null);} catch (IllegalStateException e) {}
			}
		}
	}

	private void show()
	{
		// Without a media player the video is finished immediately.
		if (this.mediaPlayer == null)
		{
			onVideoComplete();
		}
		else
		{
			// Size and place the view correctly.
			Point correctedScreenSize = Activity.getCorrectedVideoSize(mediaPlayer, false);
			// The surface gets the corrected video size and is centred. The black backdrop shows
			// around it.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(correctedScreenSize.x, correctedScreenSize.y);
			params.gravity = Gravity.CENTER;
			this.videoSurfaceView.setLayoutParams(params);

			// Show the media player.
			startMediaPlayer();
		}
	}

	// Forces the view to immediately go away.
	private void interrupt()
	{
		// This is set first so that a fade still pending in hide() cannot start another one. The
		// player is released before native code is told the video is complete.
		this.isHiding = true;
		this.videoSurfaceView.setVisibility(View.GONE);
		this.layout.clearAnimation();
		this.layout.setVisibility(View.INVISIBLE);
		onDestroy();
		onVideoComplete();

		// Make sure Activity.instance.glSurfaceView has taken focus again.
		if (Activity.instance.glSurfaceView != null)
		{
			Activity.instance.glSurfaceView.requestFocus();
		}
		// Clears the splash-screen block that startMediaPlayer set when playback began.
		Activity.instance.m_blockSplashScreen = false;
	}

	private void hide()
	{
		if (!this.isHiding)
		{
			this.isHiding = true;
			AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(200);
			// Fill-after keeps the layout transparent once the fade ends, until interrupt hides
			// it.
			fadeOut.setFillAfter(true);
			fadeOut.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Interrupt the current state.
					interrupt();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}
			});
			this.layout.startAnimation(fadeOut);
		}
	}

	private void startMediaPlayer()
	{
		// Restart the animation and set the visibility to begin showing.
		if (this.mediaPlayer != null)
		{
			this.videoSurfaceView.setAlpha(1.0f);
			this.videoSurfaceView.setVisibility(View.VISIBLE);
			this.layout.setAlpha(1.0f);
			this.layout.setVisibility(View.VISIBLE);
			this.layout.requestFocus();
			// Reset here so that the next completion can fade out again.
			this.isHiding = false;

			// Get the video surface's holder to setup the associated video view.
			SurfaceHolder videoHolder = this.videoSurfaceView.getHolder();
			if (videoHolder != null)
			{
				// Initialize the media player.
				try
				{
					// Either of these exceptions from setDisplay or start ends the video through
					// interrupt, which releases the player and notifies native code.
					this.mediaPlayer.setDisplay(videoHolder);
					this.mediaPlayer.setScreenOnWhilePlaying(true);
					if (!this.mediaPlayer.isPlaying())
					{
						// The block is set only when playback actually starts. The completion
						// listener is registered again on every start, including a resume after a
						// pause.
						Activity.instance.m_blockSplashScreen = true;
						this.mediaPlayer.start();
						// Fade out once playback completes.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer player) {
								hide();
							}
						});
					}
				}
				catch (IllegalArgumentException e)
				{
					interrupt();
				}
				catch (IllegalStateException e)
				{
					interrupt();
				}
			}
		}
	}

	public static native void onVideoComplete();
}
