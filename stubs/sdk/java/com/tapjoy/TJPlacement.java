// Stand-in for the Tapjoy SDK's TJPlacement: a request is answered on the main looper (failure, or success with
// content only if a test made it available); ready content shows, plays its video to the end and is dismissed.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TJPlacement
{
    private static final String TAG = "Tapjoy";

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentAvailable;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener)
    {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent()
    {
        Log.i(TAG, "requestContent: " + name);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!Tapjoy.isConnected() || Tapjoy.requestFails)
                {
                    listener.onRequestFailure(TJPlacement.this,
                            new TJError(Tapjoy.isConnected() ? "Content request failed" : "Tapjoy is not connected"));
                    return;
                }
                contentAvailable = Tapjoy.contentAvailable;
                listener.onRequestSuccess(TJPlacement.this);
                if (contentAvailable)
                {
                    contentReady = true;
                    listener.onContentReady(TJPlacement.this);
                }
            }
        }, Tapjoy.responseDelay);
    }

    public boolean isContentAvailable()
    {
        return contentAvailable;
    }

    public boolean isContentReady()
    {
        return contentReady;
    }

    public void showContent()
    {
        if (!contentReady)
        {
            Log.w(TAG, "showContent: no content is ready for " + name);
            return;
        }
        contentReady = false;
        contentAvailable = false;
        Tapjoy.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onContentShow(TJPlacement.this);
                TJVideoListener video = Tapjoy.videoListener;
                if (video != null)
                {
                    // The video starts and completes at once and onVideoError is never called,
                    // whereas the real SDK reports these as the video plays.
                    video.onVideoStart();
                    video.onVideoComplete();
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
