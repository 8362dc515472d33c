// Stand-in for the Adjust attribution SDK's Adjust: keeps the config, events, sharing choices and
// opened URLs it is given, and logs each under "Adjust". No attribution server, so no adid.
package com.adjust.sdk;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust
{
    static final String TAG = "Adjust";

    public static AdjustConfig config;
    public static boolean resumed;
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharing = new ArrayList<>();
    public static final List<Uri> openedUrls = new ArrayList<>();
    /** The adid the attribution server would assign; none here. A test may set it. */
    public static String adid;

    public static void onCreate(AdjustConfig adjustConfig)
    {
        // A start is a new process on a device: nothing tracked yet.
        config = adjustConfig;
        resumed = false;
        events.clear();
        thirdPartySharing.clear();
        openedUrls.clear();
        adid = null;
        Log.i(TAG, "onCreate: app token " + adjustConfig.appToken + ", environment " + adjustConfig.environment
                + (adjustConfig.secretId != null ? ", app secret " + adjustConfig.secretId : ""));
    }

    public static void onResume()
    {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    public static void onPause()
    {
        resumed = false;
        Log.i(TAG, "onPause");
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing)
    {
        thirdPartySharing.add(sharing);
        Log.i(TAG, "trackThirdPartySharing: " + sharing.isEnabled);
    }

    public static void trackEvent(AdjustEvent event)
    {
        // Only kept in events and logged; the real SDK sends each event to its servers.
        events.add(event);
        Log.i(TAG, "trackEvent: " + event.eventToken + " callback parameters " + event.callbackParameters
                + (event.revenue != null ? ", revenue " + event.revenue + " " + event.currency : ""));
    }

    public static void appWillOpenUrl(Uri url)
    {
        // Only kept and logged; the real SDK reports the opened URL to its servers for
        // attribution.
        openedUrls.add(url);
        Log.i(TAG, "appWillOpenUrl: " + url);
    }

    public static String getAdid()
    {
        Log.i(TAG, "getAdid: " + adid);
        return adid;
    }
}
