// Stand-in for the MoPub SDK's MoPub: initializes at once (on the main looper), takes the activity lifecycle and
// gives the personal-information manager. By default no ad fills; a test's own setAdAvailable(true) makes rewarded videos fill.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPub
{
    private static final String TAG = "MoPub";
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();
    private static boolean adAvailable = false;

    /** The configuration given to initializeSdk, or null before it. */
    public static SdkConfiguration sdkConfiguration;
    /** The last activity lifecycle call passed on (e.g. "onResume"), or null. */
    public static String lastLifecycleCall;

    /** Test hook: whether rewarded videos fill from now on (false by default). */
    public static void setAdAvailable(boolean available)
    {
        adAvailable = available;
    }

    /** Read by the rewarded video stand-in when a load is answered. */
    public static boolean isAdAvailable()
    {
        return adAvailable;
    }

    /**
     * Finishes with no network work and calls back on the next main-looper turn. MoPub fetches
     * configuration and adapters before calling back.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener)
    {
        sdkConfiguration = configuration;
        Log.i(TAG, "initializeSdk: ad unit " + configuration.adUnitId + ", log level " + configuration.logLevel);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager()
    {
        return personalInfoManager;
    }

    public static void onCreate(Activity activity)
    {
        lifecycle("onCreate");
    }

    public static void onStart(Activity activity)
    {
        lifecycle("onStart");
    }

    public static void onResume(Activity activity)
    {
        lifecycle("onResume");
    }

    public static void onPause(Activity activity)
    {
        lifecycle("onPause");
    }

    public static void onStop(Activity activity)
    {
        lifecycle("onStop");
    }

    public static void onDestroy(Activity activity)
    {
        lifecycle("onDestroy");
    }

    public static void onBackPressed(Activity activity)
    {
        lifecycle("onBackPressed");
    }

    /**
     * Only records the call. MoPub passes lifecycle events on to its mediated networks.
     */
    private static void lifecycle(String call)
    {
        lastLifecycleCall = call;
        Log.i(TAG, call);
    }
}
