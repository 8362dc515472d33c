/*
 * Connects an Android SurfaceView to a native renderer. Surface callbacks pass the drawing surface
 * and its size to native code, activity lifecycle calls are forwarded, and touches are sent either
 * one pointer at a time (begin/end) or as whole-gesture arrays (move/cancel). Static flags, shared
 * by every instance, track whether a surface is ready, whether the renderer has one, whether the
 * activity is paused and whether native code is running. Native resume is attempted from
 * surfaceChanged, onResume and onExtracting, so whichever of these comes last starts it. Touch and
 * back input reach native code only while it runs, and the static onFrame times each frame and
 * drives the splash screen.
 */
package com.evrevel.igl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evrevel.client.Application;

public class NativeGlSurfaceView
    extends SurfaceView
    implements SurfaceHolder.Callback
{
    private static             String TAG                 = "NativeGlSurfaceView";
    public static              long   lastTickInNanoSeconds = 0;
    public static              long   startOfFrameInNanoSeconds = 0;
    public static              long   debugTimer = 0;
    /**
     * Set by surfaceCreated and cleared by the first accepted surfaceChanged, so later size
     * changes on the same surface are ignored until a new surface is created.
     */
    private static             boolean isSurfaceCreated     = false;
    private static             boolean isRendererCreated    = false;
    /**
     * Starts true so native code is not resumed before the activity's first onResume.
     */
    private static             boolean isPaused             = true;
    /**
     * Holds the last nativeOnResume result; a false result leaves it unset so a later event can
     * retry the resume.
     */
    private static             boolean isAppRunning         = false;

    public                     int    ScreenWidth;
    public                     int    ScreenHeight;
    public                     float  ScreenPPI; // Pixels per Inch

	public NativeGlSurfaceView(Context p_Context)
	{
        super(p_Context);

		getHolder().addCallback(this);

		// Focusability lets the requestFocus calls in onTouchEvent take effect.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
    {
        isSurfaceCreated = true;
    }

    @Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
        Helper.Log(TAG, "surfaceDestroyed");
        // Clearing isRendererCreated afterwards stops onResume from resuming native code until
        // surfaceChanged supplies a new surface.
        nativeSurfaceDestroy();
        isRendererCreated = false;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
        Helper.Log(TAG, "surfaceChanged");
        if(!isSurfaceCreated)
        {
            return;
        }
        // Only landscape sizes reach native code. A 1080x1920 callback is ignored but leaves
        // isSurfaceCreated set, so a following 1920x1080 callback is still accepted.
        if(width > height)
        {
            isSurfaceCreated = false;
            ScreenWidth = width;
            ScreenHeight = height;
            // Restarting the tick clock keeps the first onFrame delta from spanning the time
            // without a surface.
            lastTickInNanoSeconds = System.nanoTime();
            isRendererCreated = true;
            nativeSurfaceChanged(holder.getSurface(), ScreenWidth, ScreenHeight, ScreenPPI);
            // Resumes only if onResume has already run; otherwise onResume does it once the
            // renderer is flagged as created.
            if(!isPaused && !isAppRunning)
            {
                isAppRunning = nativeOnResume();
            }
        }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(!isInEditMode())
		{
			ScreenWidth = w;
			ScreenHeight = h;
		}
	}

    public void onStart()
    {
        nativeOnStart();
    }

    public void onResume()
    {
        Helper.Log(TAG, "onResume");
        // Cleared before the check so that a surfaceChanged arriving later can resume native code
        // itself.
        isPaused = false;
        if(isRendererCreated)
        {
            isAppRunning = nativeOnResume();
        }
    }

    public void onPause()
    {
        Helper.Log(TAG, "onPause");
        // nativeOnPause is sent only if resume succeeded, so native pause and resume stay paired.
        if(isAppRunning)
        {
            nativeOnPause();
            isAppRunning = false;
        }
        isPaused = true;
    }

    public void onStop()
    {
        nativeOnStop();
    }

    public void onDestroy()
    {
        Helper.Log(TAG, "onDestroy");
        nativeOnDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent p_Event)
    {
        // Full arrays of every pointer are built for the move and cancel cases; the down and up
        // cases send a single pointer.
        int count = p_Event.getPointerCount();
        int ids[] = new int[count];
        float xs[] = new float[count];
        float ys[] = new float[count];
        // Make arrays to hold all touches.
        for(int i = 0; i < count; i++)
        {
            ids[i] = p_Event.getPointerId(i);
            xs[i] = p_Event.getX(i);
            ys[i] = p_Event.getY(i);
        }
        switch(p_Event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                {
                int pID = p_Event.getPointerId(0);
                float pX = xs[0];
                float pY = ys[0];
                requestFocus();
                onTouchDown(pID, pX, pY);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                // Shifting the raw action yields the index of the pointer that changed. For action
                // 0x0105 the masked value 5 is POINTER_DOWN and the shifted value 1 selects the
                // second pointer.
                int pointerDownIndex = p_Event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                int pID = p_Event.getPointerId(pointerDownIndex);
                float pX = p_Event.getX(pointerDownIndex);
                float pY = p_Event.getY(pointerDownIndex);
                requestFocus();
                onTouchDown(pID, pX, pY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                {
                int pointUpIndex = p_Event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;       
                int pID = p_Event.getPointerId(pointUpIndex);
                float pX = p_Event.getX(pointUpIndex);
                float pY = p_Event.getY(pointUpIndex);
                onTouchUp(pID, pX, pY);
                }
                break;
            case MotionEvent.ACTION_UP:
                {
                int pID = p_Event.getPointerId(0);
                float pX = xs[0];
                float pY = ys[0];
                onTouchUp(pID, pX, pY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(ids, xs, ys);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(ids, xs, ys);
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void onTouchDown(int p_ID, float p_X, float p_Y)
    {
        if(isAppRunning)
        {
            nativeOnTouchesBegin(p_ID, p_X, p_Y);
        }
    }

    public void onTouchUp(int p_ID, float p_X, float p_Y)
    {
        if(isAppRunning)
        {
            nativeOnTouchesEnd(p_ID, p_X, p_Y);
        }
    }

    public void onTouchCancel(int[] p_IDs, float[] p_Xs, float[] p_Ys)
    {
        if(isAppRunning)
        {
            nativeOnTouchesCancel(p_IDs, p_Xs, p_Ys);
        }
    }

    public void onTouchMove(int[] p_IDs, float[] p_Xs, float[] p_Ys)
    {
        if(isAppRunning)
        {
            nativeOnTouchesMove(p_IDs, p_Xs, p_Ys);
        }
    }

    public void onBack()
    {
        if(isAppRunning)
        {
            nativeOnBack();
        }
    }

    /**
     * Posts to the UI thread, where lifecycle and surface callbacks run, so the static flags are
     * read and changed on one thread. When extraction finishes, native code starts if a surface
     * exists and the activity is resumed.
     */
    public static void onExtracting(int byte_count, int total_byte_count, boolean finished)
    {
        Activity.instance.runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    if(finished)
                    {
                        if(isRendererCreated && !isPaused && !isAppRunning)
                        {
                            isAppRunning = nativeOnResume();
                        }
                    }
                }
            }
        );
    }

    public static boolean onFrame()
    {
        startOfFrameInNanoSeconds = System.nanoTime();
        // The delta is nanoseconds since the previous frame, or since the last accepted
        // surfaceChanged; at 60 frames per second it is about 16,666,667.
        long delta = startOfFrameInNanoSeconds - lastTickInNanoSeconds;
        boolean tickFinished = Activity.instance.m_SplashScreen.onTick(delta);
        lastTickInNanoSeconds = startOfFrameInNanoSeconds;

        if(Application.setupSuccess)
        {
            // debug quit
            debugTimer += delta;
            // Frame deltas add up in debugTimer, so this check runs about every 300 frames at 60
            // frames per second. If a debugger is attached, a toast is shown and the process ends.
            if(debugTimer >= 5000000000L) // 5 seconds
            {
                debugTimer = 0;
                if(android.os.Debug.isDebuggerConnected())
                {
                    Activity.instance.runOnUiThread(
                        new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(Application.instance, "YOU ARE DEBUGGING", Toast.LENGTH_SHORT).show();
                                Helper.terminateProcess();
                            }
                        }
                    );
                }
            }
        }

        // Returns true until the splash screen reports that its tick is finished.
        return !tickFinished;
    }

//*************************************************************************************
// Java to Native functions
//*************************************************************************************

    public native static void nativeOnStart();
    public native static boolean nativeOnResume();
    public native static void nativeOnPause();
    public native static void nativeOnStop();
    public native static void nativeOnDestroy();
    public native static boolean nativeIsExtracted();
    public native static void nativeSurfaceChanged(Surface surface, int p_Width, int p_Height, float p_PPI);
    public native static void nativeSurfaceDestroy();
    public native static void nativeOnTouchesBegin(int p_ID, float p_X, float p_Y);
    public native static void nativeOnTouchesEnd(int p_ID, float p_X, float p_Y);
    public native static void nativeOnTouchesCancel(int[] p_IDs, float[] p_Xs, float[] p_Ys);
    public native static void nativeOnTouchesMove(int[] p_IDs, float[] p_Xs, float[] p_Ys);
    public native static void nativeOnBack();
}
