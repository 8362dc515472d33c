/*
 * Passes analytics calls from the rest of the app to Firebase Analytics through one static handle.
 * onCreate creates the handle and onDestroy drops it. Every tracking method checks for both a
 * current activity and the handle, then posts the real work to the UI thread with runOnUiThread
 * and returns at once. Calls made before onCreate, after onDestroy or while no activity exists are
 * dropped, not queued.
 */
package com.evrevel.ext;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Application;

import java.util.HashMap;

public class FirebaseAnalyticManager
{
    private static final String LOG_TAG = "FirebaseAnalyticManager";

    /**
     * Shared by all methods; null before onCreate and after onDestroy, and every tracking method
     * does nothing while it is null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void onCreate()
    {
        // Created from the application object, so creating it does not need Activity.instance; the
        // tracking methods still need an activity to post to the UI thread.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.instance);
    }

    public static void onDestroy()
    {
        mFirebaseAnalytics = null;
    }

    public static void start(final String userID)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        // The user ID is applied later on the UI thread, so it may not be set yet when start
        // returns.
        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mFirebaseAnalytics.setUserId(userID);
            }
        });
    }

    public static void setUserProperties(final String realm_id)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Always stored under the single property name "realmID", so each call replaces
                // the previous value.
                mFirebaseAnalytics.setUserProperty("realmID", realm_id);
            }
        });
    }

    public static void shareData(final boolean enable)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Passing false turns collection off until a later call passes true.
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
            }
        });
    }

    public static void trackSkuPurchase(final String sku, final long productID, final float usdCost)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String eventName = "purchase";

                Bundle bundle = new Bundle();
                // The float is widened to double, so its binary rounding carries over: 4.99f
                // arrives as 4.989999771118164.
                bundle.putDouble("value", usdCost);
                // The currency is fixed, so callers must pass the cost already converted to US
                // dollars.
                bundle.putString("currency", "USD");
                bundle.putString("sku", sku);
                bundle.putLong("productID", productID);

                mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        });
    }

    public static void trackEventWithParams(final String eventName, final HashMap<String, Object> map)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A null map leaves the bundle null, so the event is logged with no parameters,
                // the same as trackEvent.
                Bundle bundle = null;

                if (map != null)
                {
                    bundle = new Bundle();
                    // Keys come in HashMap order; each key appears once, so no bundle entry
                    // overwrites another.
                    for (String key : map.keySet())
                    {
                        Object val = map.get(key);
                        // Only Long, Boolean, Integer and String values are carried. Other types,
                        // such as Double or Float, and null values are logged and left out.
                        if (val instanceof Long)
                            bundle.putLong(key, (Long) val);
                        else if (val instanceof Boolean)
                            bundle.putBoolean(key, (Boolean) val);
                        else if (val instanceof Integer)
                            bundle.putInt(key, (Integer) val);
                        else if (val instanceof String)
                            bundle.putString(key, (String) val);
                        else
                            Log.d(this.getClass().getName(), "Unknown parameter type " + (val == null ? "null" : val.getClass().getName()) + "skipping...\n");
                    }
                }

                mFirebaseAnalytics.logEvent(eventName, bundle);
            }
        });
    }

    public static void trackEvent(final String eventName)
    {
        if (Activity.instance == null || mFirebaseAnalytics == null) return;

        Activity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Logged with no parameter bundle.
                mFirebaseAnalytics.logEvent(eventName, null);
            }
        });
    }
}
