// Stand-in for the MoPub SDK's MoPubRewardedVideos: a load fails with NO_FILL unless a test called
// MoPub.setAdAvailable(true); a loaded video starts, completes and closes; showing none is a playback error.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos
{
    private static final String TAG = "MoPub";
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    /** The parameters of the last load request, or null. */
    public static MoPubRewardedVideoManager.RequestParameters lastRequestParameters;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener)
    {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters)
    {
        lastRequestParameters = parameters;
        Log.i(TAG, "loadRewardedVideo: " + adUnitId + ", customer id " + (parameters != null ? parameters.customerId : null));
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Fill depends only on the test switch, not on an ad request as in MoPub.
                if (MoPub.isAdAvailable())
                {
                    loaded.add(adUnitId);
                    if (listener != null)
                        listener.onRewardedVideoLoadSuccess(adUnitId);
                }
                else if (listener != null)
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /**
     * No video is shown: start, completion with an empty reward and close are all called in one
     * posted task. MoPub fires them as the ad plays and is dismissed.
     */
    public static void showRewardedVideo(final String adUnitId)
    {
        final boolean ready = loaded.remove(adUnitId);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;
                if (!ready)
                {
                    listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                    return;
                }
                listener.onRewardedVideoStarted(adUnitId);
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
