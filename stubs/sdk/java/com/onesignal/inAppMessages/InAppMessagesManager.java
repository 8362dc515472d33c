// Stand-in for the OneSignal SDK's in-app messages manager: keeps the paused switch, triggers and lifecycle
// listeners; no message server, so messages show only through the test hook displayMessage().
package com.onesignal.inAppMessages;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppMessagesManager
{
    static final String TAG = "OneSignal";

    public boolean paused;
    public final Map<String, String> triggers = new LinkedHashMap<>();
    public final List<IInAppMessageLifecycleListener> lifecycleListeners = new ArrayList<>();

    public void addLifecycleListener(IInAppMessageLifecycleListener listener)
    {
        lifecycleListeners.add(listener);
        Log.i(TAG, "addLifecycleListener");
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
        Log.i(TAG, "in-app messages paused: " + paused);
    }

    public boolean getPaused()
    {
        return paused;
    }

    public void addTrigger(String key, String value)
    {
        triggers.put(key, value);
        Log.i(TAG, "addTrigger: " + key + " = " + value);
    }

    public void addTriggers(Map<String, String> keyValues)
    {
        triggers.putAll(keyValues);
        Log.i(TAG, "addTriggers: " + keyValues);
    }

    /**
     * Test hook: an in-app message arrives. Unless messages are paused, the lifecycle listeners get
     * onWillDisplay then onDidDisplay on the main looper. Returns whether it is shown.
     */
    public boolean displayMessage()
    {
        if (paused) {
            Log.i(TAG, "in-app message not shown: paused");
            return false;
        }
        Log.i(TAG, "in-app message shown");
        final List<IInAppMessageLifecycleListener> listeners = new ArrayList<>(lifecycleListeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both display callbacks run in one pass and no dismiss callback ever follows,
                // whereas the real SDK reports dismissal when the message closes.
                for (IInAppMessageLifecycleListener listener : listeners) {
                    listener.onWillDisplay(new IInAppMessageWillDisplayEvent() {});
                }
                for (IInAppMessageLifecycleListener listener : listeners) {
                    listener.onDidDisplay(new IInAppMessageDidDisplayEvent() {});
                }
            }
        });
        return true;
    }
}
