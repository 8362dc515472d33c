// Stand-in for the Fuse mediation SDK's NetworkWrapper: the base of an ad network adapter, which the mediation
// drives (init, loadAd, displayAd) and which reports back through the callbacks below; each report is kept in order.
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.util.Log;

import com.zalvebex.ads.model.AdapterLoadError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class NetworkWrapper
{
    /** The callbacks this adapter reported, in order, e.g. "onAdLoaded" or "onAdFailedToLoad INVALID_PARAMETERS". */
    public final List<String> reported = new ArrayList<>();

    public abstract String getName();

    public abstract void init(Activity activity, HashMap<String, String> params);

    public abstract void loadAd(Activity activity, HashMap<String, String> params);

    public abstract void displayAd();

    public abstract boolean isAdAvailable();

    protected void onAdLoaded()
    {
        report("onAdLoaded");
    }

    protected void onAdFailedToLoad(AdapterLoadError error)
    {
        report("onAdFailedToLoad " + error);
    }

    protected void onAdDisplayed()
    {
        report("onAdDisplayed");
    }

    protected void onAdFailedToDisplay()
    {
        report("onAdFailedToDisplay");
    }

    protected void onRewardedVideoCompleted()
    {
        report("onRewardedVideoCompleted");
    }

    protected void onAdCompleted()
    {
        report("onAdCompleted");
    }

    protected void onAdClosed()
    {
        report("onAdClosed");
    }

    protected void logError(String message, Throwable throwable)
    {
        Log.e(getName(), message, throwable);
    }

    private void report(String callback)
    {
        synchronized (reported)
        {
            reported.add(callback);
        }
        Log.i(getName(), callback);
    }
}
