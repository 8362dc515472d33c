// Stand-in for the AppLovin MAX SDK's AppLovinSdk: initializes at once (on the main looper), keeps the settings,
// shows no debugger. By default no ad fills; a test's own call to setAdAvailable(true) makes rewarded ads fill.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk
{
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;
    private static boolean adAvailable = false;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    /** The configuration given to initialize, or null before it. */
    public AppLovinSdkInitializationConfiguration initializationConfiguration;
    /** How many times the mediation debugger was asked for. */
    public int mediationDebuggerRequests;

    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    /** Test hook: whether rewarded ads fill from now on (false by default). */
    public static void setAdAvailable(boolean available)
    {
        adAvailable = available;
    }

    /** Read by the MAX rewarded ad stand-in when a load is answered. */
    public static boolean isAdAvailable()
    {
        return adAvailable;
    }

    public static synchronized AppLovinSdk getInstance(Context context)
    {
        if (instance == null)
            instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings()
    {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener)
    {
        initializationConfiguration = configuration;
        Log.i(TAG, "initialize: sdk key " + configuration.sdkKey + ", mediation provider " + configuration.mediationProvider);
        // Initialization always succeeds on the next main-looper turn with an empty configuration,
        // without contacting any server.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public void showMediationDebugger()
    {
        // Only counts and logs; no debugger screen opens, unlike the real SDK.
        mediationDebuggerRequests++;
        Log.i(TAG, "showMediationDebugger: no mediation networks to show");
    }
}
