/*
 * Passes setup and pause/resume events from the current Activity.instance to the IronSource ad
 * SDK, starting only its rewarded-video unit.
 */
package com.evrevel.ext;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.evrevel.igl.Activity;

public class IronSourceWrapper
{
    public static void onCreate(String appKey)
    {
        IronSource.init(Activity.instance, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
    }

    public static void onPause()
    {
        IronSource.onPause(Activity.instance);
    }

    public static void onResume()
    {
        IronSource.onResume(Activity.instance);
    }

    public static void onDestroy()
    {
    }

    public static void showDebugger()
    {
        // Runs the SDK's integration check on the current activity.
        IntegrationHelper.validateIntegration(Activity.instance);
    }
}
