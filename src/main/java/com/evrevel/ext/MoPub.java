/*
 * Bridges the MoPub rewarded-video SDK to native code. onCreate configures and initializes the SDK
 * against the shared Activity.instance, then registers one listener that forwards load, start,
 * error, close and completion events to the native methods at the end. The lifecycle methods pass
 * each activity callback straight to the SDK. The user-id, preload, show and timeout calls are
 * posted to the UI thread and do nothing while Activity.instance is null. Since those posts run in
 * order, an id set by setRewardedVideoUserID is attached to every preload queued after it.
 */
package com.evrevel.ext;

import android.os.Handler;

import com.evrevel.igl.Activity;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

public class MoPub
{
    /**
     * Stays empty until setRewardedVideoUserID runs; it is written and read only inside UI-thread
     * runnables.
     */
    private static String mopubAccountId = "";

    public static void onCreate (String adunitid)
    {
        // The ad unit id passed in is the one the SDK configuration is built from, with DEBUG
        // logging fixed here.
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder (adunitid)
            .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .build();

        // The initialization callback body is empty, so the calls below run without waiting for
        // the SDK to finish starting.
        com.mopub.common.MoPub.initializeSdk (Activity.instance, sdkConfiguration, new SdkInitializationListener()
        {
            @Override
            public void onInitializationFinished ()
            {

            }
        });

        com.mopub.common.MoPub.onCreate(Activity.instance);

        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener()
        {
            @Override
            public void onRewardedVideoLoadSuccess (String adUnitId)
            {
                MoPub.videoLoadSuccess(adUnitId);
            }

            @Override
            public void onRewardedVideoLoadFailure (String adUnitId, MoPubErrorCode errorCode)
            {
                MoPub.videoLoadFailure(adUnitId, errorCode.toString());
            }

            @Override
            public void onRewardedVideoStarted (String adUnitId)
            {
                MoPub.videoStarted(adUnitId);
            }

            @Override
            public void onRewardedVideoPlaybackError (String adUnitId, MoPubErrorCode errorCode)
            {
                // Playback errors go through the same native callback as load failures, so native
                // code can only tell them apart by the error code's string.
                MoPub.videoLoadFailure(adUnitId, errorCode.toString());
            }

            // Clicks are not forwarded to native code.
            @Override
            public void onRewardedVideoClicked (String adUnitId)
            {

            }

            @Override
            public void onRewardedVideoClosed (String adUnitId)
            {
                MoPub.adWillClose();
            }

            @Override
            public void onRewardedVideoCompleted (Set<String> adUnitIds, MoPubReward reward)
            {
                // The reward and the set of ad unit ids are dropped; native code only learns that
                // a video completed.
                MoPub.videoCompleted();
            }
        });
    }

    public static void onDestroy()
    {
        com.mopub.common.MoPub.onDestroy(Activity.instance);
    }

    public static void onResume()
    {
        com.mopub.common.MoPub.onResume(Activity.instance);
    }

    public static void onStart()
    {
        com.mopub.common.MoPub.onStart(Activity.instance);
    }

    public static void onPause()
    {
        com.mopub.common.MoPub.onPause(Activity.instance);
    }

    public static void onStop()
    {
        com.mopub.common.MoPub.onStop(Activity.instance);
    }

    public static void onBackPressed()
    {
        com.mopub.common.MoPub.onBackPressed(Activity.instance);
    }

    public static void setRewardedVideoUserID (final String accountid)
    {
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread (new Runnable()
            {
                public void run()
                {
                    mopubAccountId = accountid;
                }
            });
        }
    }

    public static void preloadAdForAdID (final String adid)
    {
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread (new Runnable()
            {
                public void run()
                {
                    // The stored account id is passed as the last request parameter and the other
                    // three as null, so a preload queued before any id is set sends the empty
                    // string.
                    MoPubRewardedVideos.loadRewardedVideo (adid, new MoPubRewardedVideoManager.RequestParameters(null, null, null, mopubAccountId));
                }
            });
        }
    }

    public static void showAdForAdID (final String adid)
    {
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread (new Runnable()
            {
                public void run()
                {
                    MoPubRewardedVideos.showRewardedVideo (adid);
                }
            });
        }
    }

    public static void scheduleRequestTimeout (final long timeout, final int requestId)
    {
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread (new Runnable()
            {
                public void run()
                {
                    // The handler is built inside the UI-thread runnable, so it binds to that
                    // thread's looper. For example, timeout 5000 with requestId 7 calls
                    // requestTimeout(7) about five seconds later. The runnable is kept nowhere, so
                    // it fires once whatever else happens to the request.
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MoPub.requestTimeout(requestId);
                        }
                    };
                    handler.postDelayed(runnable, timeout);
                }
            });
        }
    }

    public static void setUserConsent ()
    {
        // Unlike the ad calls, this runs on the caller's thread and does not check
        // Activity.instance.
        com.mopub.common.MoPub.getPersonalInformationManager().grantConsent();
    }

    /**
     * Implemented in native code and called back from the listener and the timeout runnable above.
     */
    static native void videoLoadSuccess     (String adid);
    static native void videoLoadFailure     (String adid, String error);
    static native void videoStarted         (String adid);
    static native void adWillClose          ();
    static native void videoCompleted       ();
    static native void requestTimeout       (int requestId);
}
