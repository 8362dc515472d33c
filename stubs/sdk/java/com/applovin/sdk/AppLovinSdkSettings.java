// Stand-in for the AppLovin MAX SDK's AppLovinSdkSettings: keeps the user identifier.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings
{
    /** The last user identifier set, or null. */
    public String userIdentifier;

    public void setUserIdentifier(String userIdentifier)
    {
        this.userIdentifier = userIdentifier;
        Log.i("AppLovinSdk", "setUserIdentifier: " + userIdentifier);
    }
}
