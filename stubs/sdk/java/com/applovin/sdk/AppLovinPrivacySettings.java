// Stand-in for the AppLovin MAX SDK's AppLovinPrivacySettings: keeps the user's consent and do-not-sell flags.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings
{
    /** The last values set; null until set. */
    public static Boolean hasUserConsent;
    public static Boolean doNotSell;

    public static void setHasUserConsent(boolean consent, Context context)
    {
        hasUserConsent = consent;
        Log.i("AppLovinSdk", "setHasUserConsent: " + consent);
    }

    public static void setDoNotSell(boolean value, Context context)
    {
        doNotSell = value;
        Log.i("AppLovinSdk", "setDoNotSell: " + value);
    }
}
