/*
 * Shows the splash video, the raw resource splash, on a full-screen SurfaceView. It fades out once
 * both conditions hold: the video ended or the user touched the screen, which sets isFinished, and
 * the app called ready(), which sets isReady. Whichever comes second calls hide, and isHiding
 * keeps the fade from starting twice. The video starts when the surface reports its size, pauses
 * and resumes with the app, and loses its display when the surface goes away.
 */
package com.evrevel.igl;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evrevel.client.R;

public class SplashScreen extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * volatile because ready() may be called from another thread; it writes isReady there and
     * reads these flags again on the UI thread.
     */
    volatile boolean isFinished = false;
    volatile boolean isReady = false;
    volatile boolean isHiding = false;
    MediaPlayer mediaPlayer;

    public SplashScreen(Context context) {
        super(context);
        this.setFocusableInTouchMode(true);

        // Media-overlay order draws this surface above other surface views in the window, such as
        // the GL view it later hands focus to.
        this.setZOrderMediaOverlay(true);
        getHolder().addCallback(this);
        // MediaPlayer.create returns null on failure, which every use below checks.
        mediaPlayer = MediaPlayer.create(context, R.raw.splash);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setDefaultFocusHighlightEnabled(false);
        }
    }

    /**
     * Fades alpha from 1 to 0 over 200 ms, and fillAfter keeps the view transparent afterwards. At
     * the end the view becomes GONE and focus passes to the GL surface view if it exists.
     */
    void hide() {
        if (!isHiding) {
            isHiding = true;
            AlphaAnimation mAnimation = new AlphaAnimation(1.0f, 0.0f);
            mAnimation.setDuration(200);
            mAnimation.setFillAfter(true);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                    clearAnimation();
                    if(Activity.instance.glSurfaceView != null) {
                        Activity.instance.glSurfaceView.requestFocus();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            startAnimation(mAnimation);
        }
    }

    void startMediaPlayer(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    // When already finished, for example after onResume, this seeks to the end
                    // instead of replaying, so the video is not shown again from the start.
                    if (isFinished) {
                        int position = mediaPlayer.getDuration();
                        if (position >= 0) {
                            mediaPlayer.seekTo(position);
                        }
                    } else {
                        // hide runs from here only if ready() has already run; otherwise ready()
                        // later sees isFinished and hides.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (!isFinished) {
                                    isFinished = true;
                                    if (isReady) {
                                        hide();
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (IllegalArgumentException | IllegalStateException e) {
                //Ignore
            }
        }
    }

    public void ready() {
        isReady = true;
        if (!isHiding) {
            Activity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or stopped player counts as finished, so a splash whose video failed
                    // to load or already ended hides at once.
                    isFinished = isFinished || mediaPlayer == null || !mediaPlayer.isPlaying();
                    if (isFinished) {
                        hide();
                    }
                }
            });
        }
    }

    public void onPause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Makes the splash visible again and resumes the player on its current display. isReady and
     * isHiding are reset, so the splash stays up until ready() is called again, while isFinished
     * is kept.
     */
    public void onResume() {
        setAlpha(1f);
        requestFocus();
        setVisibility(View.VISIBLE);
        startMediaPlayer(null);
        isReady = false;
        isHiding = false;
    }

    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int mask = event.getAction() & MotionEvent.ACTION_MASK;
        // Any first or extra finger down skips the video; the splash still waits for ready()
        // before hiding.
        if (mask == MotionEvent.ACTION_DOWN || mask == MotionEvent.ACTION_POINTER_DOWN) {
            if (!isFinished) {
                isFinished = true;
                if (isReady) {
                    hide();
                }
            }
        }
        // Consumes every touch, so nothing beneath receives input while the splash is shown.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        //do nothing
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // surfaceChanged follows surfaceCreated with the surface size, so playback starts once the
        // surface can show it.
        startMediaPlayer(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            try {
                // The player keeps its state without a display; a player in an invalid state
                // throws IllegalStateException here, which is ignored.
                mediaPlayer.setDisplay(null);
            } catch (IllegalStateException e) {
                //Ignore
            }
        }
    }
}
