// Stand-in for the Nanigans SDK's NanigansEventManager: keeps the app ids, user id, debug switch and the
// tracked events (type, name, parameters), and logs each under "Nanigans".
package com.nanigans.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NanigansEventManager
{
    static final String TAG = "Nanigans";

    private static final NanigansEventManager instance = new NanigansEventManager();

    public Context context;
    public String fbAppId;
    public int nanigansAppId;
    public boolean debug;
    public boolean created;
    public String userId;
    public final List<TrackedEvent> events = new ArrayList<>();

    public enum TYPE
    {
        INSTALL, PURCHASE, USER, VIRAL, VISIT
    }

    public static NanigansEventManager getInstance()
    {
        return instance;
    }

    public void onApplicationCreate(Context context, String fbAppId, int nanigansAppId)
    {
        // A start is a new process on a device: nothing tracked yet.
        events.clear();
        userId = null;
        this.context = context;
        this.fbAppId = fbAppId;
        this.nanigansAppId = nanigansAppId;
        created = true;
        Log.i(TAG, "onApplicationCreate: facebook app " + fbAppId + ", nanigans app " + nanigansAppId);
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
        Log.i(TAG, "setDebug: " + debug);
    }

    public void onDestroy()
    {
        created = false;
        Log.i(TAG, "onDestroy");
    }

    public void trackAppLaunch()
    {
        track(new TrackedEvent(TYPE.VISIT, "launch"));
    }

    public void trackAppLaunch(String url)
    {
        TrackedEvent event = new TrackedEvent(TYPE.VISIT, "launch");
        event.params.put("url", url);
        track(event);
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
        Log.i(TAG, "setUserId: " + userId);
    }

    /** value is in hundredths of the currency unit. */
    public void trackPurchase(float value, String sku, double quantity, NanigansEventParameter... params)
    {
        TrackedEvent event = new TrackedEvent(TYPE.PURCHASE, "purchase");
        event.params.put("value", value);
        event.params.put("sku", sku);
        event.params.put("qty", quantity);
        for (NanigansEventParameter param : params) {
            event.params.put(param.name, param.value);
        }
        track(event);
    }

    public void trackNanigansEvent(TYPE type, String name)
    {
        track(new TrackedEvent(type, name));
    }

    /**
     * Events are only kept and logged. The Nanigans SDK sends them to its servers.
     */
    private void track(TrackedEvent event)
    {
        events.add(event);
        Log.i(TAG, "track: " + event.type + " " + event.name + " " + event.params + (userId != null ? " user " + userId : ""));
    }

    public static class TrackedEvent
    {
        public final TYPE type;
        public final String name;
        public final Map<String, Object> params = new LinkedHashMap<>();

        TrackedEvent(TYPE type, String name)
        {
            this.type = type;
            this.name = name;
        }
    }
}
