// Stand-in for the Fuse SDK's FuseSDK: init starts a session (on the main looper); ad zones have no ad unless a
// test called setAdAvailable(true); a shown ad closes at once. Keeps the app id and rewarded video user id.
package com.zalvebex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FuseSDK
{
    private static final String TAG = "FuseSDK";
    private static final Set<String> loadedZones = new HashSet<>();
    private static boolean adAvailable = false;
    private static FuseSDKListener listener;

    /** What the SDK was given, for a test to read. */
    public static String appId;
    public static String rewardedVideoUserID;

    /** Test hook: whether ad zones have an ad from now on (false by default). */
    public static void setAdAvailable(boolean available)
    {
        adAvailable = available;
    }

    public static void init(String id, Activity activity, HashMap<String, String> options, FuseSDKListener sdkListener)
    {
        appId = id;
        listener = sdkListener;
        Log.i(TAG, "init: " + id);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.sessionStartReceived();
            }
        });
    }

    public static void setRewardedVideoUserID(String userID)
    {
        rewardedVideoUserID = userID;
        Log.i(TAG, "setRewardedVideoUserID: " + userID);
    }

    /** Answers adAvailabilityResponse: available with error code 0, or, with no ad, not available (error code 0). */
    public static void preloadAdForZoneID(final String zoneID)
    {
        Log.i(TAG, "preloadAdForZoneID: " + zoneID);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean available = adAvailable;
                if (available)
                    loadedZones.add(zoneID);
                if (listener != null)
                    listener.adAvailabilityResponse(available, zoneID, 0);
            }
        });
    }

    public static void showAdForZoneID(String zoneID, HashMap<String, String> options)
    {
        final boolean ready = loadedZones.remove(zoneID);
        Log.i(TAG, "showAdForZoneID: " + zoneID + (ready ? "" : ": no ad"));
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;
                if (ready)
                    listener.adWillClose();
                else
                    listener.adFailedToDisplay();
            }
        });
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
