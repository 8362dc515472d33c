// Stand-in for the IronSource mediation SDK's IntegrationHelper: validating the integration logs the SDK's state.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

import java.util.Arrays;

public class IntegrationHelper
{
    /** How many times the integration was validated. */
    public static int validations;

    /**
     * Checks nothing, unlike the SDK's helper, which verifies adapters and manifest entries.
     */
    public static void validateIntegration(Activity activity)
    {
        validations++;
        Log.i("IronSource", "validateIntegration: app key " + IronSource.appKey + ", ad units " + Arrays.toString(IronSource.adUnits)
                + ", no mediated networks");
    }
}
