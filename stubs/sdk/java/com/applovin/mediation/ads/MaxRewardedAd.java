// Stand-in for the AppLovin MAX SDK's MaxRewardedAd: one instance per ad unit; a load fails with no fill unless
// a test called AppLovinSdk.setAdAvailable(true); a ready ad shows, rewards and hides. Callbacks come on the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd
{
    private static final String TAG = "AppLovinSdk";
    private static final int NO_FILL = 204;
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAd loadedAd;

    private MaxRewardedAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context)
    {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null)
        {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public void setListener(MaxRewardedAdListener listener)
    {
        this.listener = listener;
    }

    public boolean isReady()
    {
        return loadedAd != null;
    }

    public void loadAd()
    {
        Log.i(TAG, "loadAd: " + adUnitId);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Fill depends only on AppLovinSdk's test flag, read when this task runs; no
                // network is asked.
                if (AppLovinSdk.isAdAvailable())
                {
                    loadedAd = new MaxAd(adUnitId, "AppLovin");
                    if (listener != null)
                        listener.onAdLoaded(loadedAd);
                }
                else if (listener != null)
                    listener.onAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No fill"));
            }
        });
    }

    public void showAd()
    {
        final MaxAd ad = loadedAd;
        if (ad == null)
        {
            Log.w(TAG, "showAd: no ad is ready for " + adUnitId);
            return;
        }
        loadedAd = null;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;
                // No ad screen is shown: display, reward and hide arrive back to back in one task,
                // to whichever listener is set when it runs.
                listener.onAdDisplayed(ad);
                listener.onUserRewarded(ad, new MaxReward());
                listener.onAdHidden(ad);
            }
        });
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
