/*
 * Ad network adapter that loads and shows one Tapjoy placement at a time and reports each outcome
 * through the NetworkWrapper callbacks. Static flags are shared by all instances: pluginAvailable
 * comes from a class lookup at load time, initialized guards a single connect attempt, and
 * hasConnected is set by the connect callback. The expected order is init, then connection
 * success, then loadAd, then displayAd once content is ready. tjPlacement is cleared after a
 * failure, dismissal, video error or completion, so the next loadAd builds a fresh placement.
 * isLoading decides whether a request failure counts as a load failure or a display failure.
 */
package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ads.model.AdapterLoadError;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;

public class TapjoyAdAdapter extends NetworkWrapper implements TJConnectListener, TJPlacementListener, TJVideoListener
{
    public static final String name = "Tapjoy";

    private static boolean initialized = false;
    private static boolean hasConnected = false;
    private static boolean pluginAvailable;
    static
    {
        try
        {
            // Looks the SDK class up by reflection so that a build without the SDK does not crash.
            // Every entry point returns early when the class is missing.
            Class.forName("com.tapjoy.Tapjoy");
            pluginAvailable = true;
        }
        catch (final ClassNotFoundException e)
        {
            pluginAvailable = false;
        }
    }

    private Activity activity;
    private TJPlacement tjPlacement = null;
    private String placementId;
    private boolean isLoading = false;
    private boolean isRewarded;

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void init(@NonNull final Activity activity, @NonNull final HashMap<String, String> params)
    {
        if (!pluginAvailable)
            return;

        this.activity = activity;

        // If the key is absent, null is passed on to connect unchanged.
        String sdkKey = params.get("tapjoy_key");

        String userID = null;
        if (params.containsKey("tapjoy_user_id"))
            userID = params.get("tapjoy_user_id");
        // Boolean.parseBoolean returns false for a missing or null value, so rewards are off
        // unless the parameter is explicitly "true".
        isRewarded = Boolean.parseBoolean(params.get("isRewarded"));

        // Locks on the class object so that concurrent init calls from several instances start
        // only one connect.
        synchronized (getClass())
        {
            if (!initialized)
            {
                try
                {
                    if (userID != null)
                        Tapjoy.setUserID(userID);

                    // Connect is asynchronous. Its result arrives later in onConnectSuccess or
                    // onConnectFailure on this instance.
                    Tapjoy.connect(activity.getApplicationContext(), sdkKey, null, this);
                }
                catch (final Exception e)
                {
                    logError("Exception thrown while trying to initialize Tapjoy.", e);
                    onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                    return;
                }
                catch (final Throwable t)
                {
                    // A Throwable that is not an Exception, such as a linkage error, disables the
                    // adapter for the rest of the process.
                    pluginAvailable = false;
                    logError("Critical error while trying to initialize Tapjoy. Disabling TapjoyAdAdapter.", t);
                    onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
                    return;
                }

                // Set once connect returns without throwing; a failure reported later resets it
                // through onConnectFailure.
                initialized = true;
            }
        }
    }

    @Override
    public void loadAd(@NonNull final Activity activity, @NonNull final HashMap<String, String> params)
    {
        if (!pluginAvailable)
            return;
        this.activity = activity;

        // Unpack the parameters
        placementId = params.get("tapjoy_placement_id");

        // Check if the parameters are valid and load
        if (placementId == null)
            onAdFailedToLoad(AdapterLoadError.INVALID_PARAMETERS);
        else if (hasConnected && Tapjoy.isConnected())
        {
            try
            {
                // If a placement already exists, the call does nothing and fires no callback, so
                // an in-progress or loaded placement is kept.
                if (tjPlacement == null)
                {
                    // Set before the request so that a failure reaching onRequestFailure is
                    // reported as a load failure.
                    isLoading = true;
                    tjPlacement = new TJPlacement(activity, placementId, this);
                    tjPlacement.requestContent();
                }
            }
            catch (final Exception e)
            {
                onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
            }
        }
        else
            onAdFailedToLoad(AdapterLoadError.PROVIDER_LOAD_NOT_STARTED);
    }

    @Override
    public void displayAd()
    {
        if (!pluginAvailable)
            return;

        if (!isAdAvailable())
            onAdFailedToDisplay();
        else
        {
            // Cleared before showing, so any later request failure is reported as a display
            // failure.
            isLoading = false;
            try
            {
                // The video listener is attached just before showing and detached again on video
                // error or completion.
                Tapjoy.setVideoListener(this);
                tjPlacement.showContent();
            }
            catch (final Exception e)
            {
                onAdFailedToDisplay();
            }
        }
    }

    @Override
    public boolean isAdAvailable()
    {
        return pluginAvailable && tjPlacement != null && tjPlacement.isContentReady();
    }

    @Override
    public void onConnectSuccess()
    {
        // Only success is recorded here; loadAd also checks Tapjoy.isConnected.
        hasConnected = true;
    }

    @Override
    public void onConnectFailure()
    {
        // Allow a later init to try connecting again.
        initialized = false;
        hasConnected = false;
        onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement)
    {
        // Request to get content for the placement was successful. Without content, it ends as a
        // failed request.
        if (!tjPlacement.isContentAvailable())
            onRequestFailure(tjPlacement, null);
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError)
    {
        // Request to get content for the placement was a failure.
        if (isLoading)
            onAdFailedToLoad(AdapterLoadError.PROVIDER_ADAPTER_ERROR);
        else
            onAdFailedToDisplay();
        // Clearing the placement lets the next loadAd create a new one.
        this.tjPlacement = null;
        isLoading = false;
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement)
    {
        // Content is available to be displayed.
        isLoading = false;
        // Reaching this point means a later request failure will be treated as a display failure.
        onAdLoaded();
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement)
    {
        onAdDisplayed();
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement)
    {
        onAdClosed();
        // Cleared after the close callback, so the next load starts fresh.
        this.tjPlacement = null;
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId)
    {
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity)
    {
    }

    //
    // TJVideoListener
    //
    @Override
    public void onVideoStart()
    {
        // Called when a video begins playing.
    }

    @Override
    public void onVideoError(int statusCode)
    {
        // This is called when a video has failed.
        tjPlacement = null;
        Tapjoy.setVideoListener(null);
        // The placement and listener are dropped before the failure is reported, so a retry can
        // load again.
        onAdFailedToDisplay();
    }

    @Override
    public void onVideoComplete()
    {
        // Called when a video is finished playing completely.
        if (isRewarded)
            onRewardedVideoCompleted();
        onAdCompleted();
        tjPlacement = null;
        Tapjoy.setVideoListener(null);
    }
}
