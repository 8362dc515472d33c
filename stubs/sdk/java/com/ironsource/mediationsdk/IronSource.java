// Stand-in for the IronSource mediation SDK's IronSource: keeps the app key and ad units it was initialized with,
// and whether the activity is resumed. No ad is ever loaded through it here.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class IronSource
{
    private static final String TAG = "IronSource";

    /** What init was given, or null before it. */
    public static String appKey;
    public static AD_UNIT[] adUnits;
    /** True between onResume and onPause. */
    public static boolean resumed;

    public enum AD_UNIT
    {
        REWARDED_VIDEO
    }

    /**
     * Only stores the key and units. The IronSource SDK also starts initializing the requested ad
     * units.
     */
    public static void init(Activity activity, String key, AD_UNIT... units)
    {
        appKey = key;
        adUnits = units;
        Log.i(TAG, "init: app key " + key + ", ad units " + Arrays.toString(units));
    }

    public static void onResume(Activity activity)
    {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity)
    {
        resumed = false;
        Log.i(TAG, "onPause");
    }
}
