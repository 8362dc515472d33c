// Stand-in for Firebase's FirebaseAnalytics: keeps the user id, user properties, collection switch and
// logged events (name and parameters), and logs each under "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics
{
    static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public final Context applicationContext;
    public String userId;
    public final Map<String, String> userProperties = new LinkedHashMap<>();
    public boolean analyticsCollectionEnabled = true;
    public final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /** One instance per application. */
    public static FirebaseAnalytics getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        if (instance == null || instance.applicationContext != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void setUserId(String id)
    {
        userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    public void setUserProperty(String name, String value)
    {
        // A null value is stored as null, whereas Firebase clears the property then; names are not
        // checked here either.
        userProperties.put(name, value);
        Log.i(TAG, "setUserProperty: " + name + " = " + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled)
    {
        analyticsCollectionEnabled = enabled;
        Log.i(TAG, "setAnalyticsCollectionEnabled: " + enabled);
    }

    public void logEvent(String name, Bundle params)
    {
        Event event = new Event(name, params == null ? null : new Bundle(params));
        // Events are kept even while collection is off and their names are not validated, unlike
        // Firebase, which drops both.
        events.add(event);
        Log.i(TAG, "logEvent: " + name + " " + (params == null ? "{}" : params.toString()));
    }

    public static class Event
    {
        public final String name;
        /** Null when logged without parameters. */
        public final Bundle params;

        Event(String name, Bundle params)
        {
            this.name = name;
            this.params = params;
        }
    }
}
