// Stand-in for the Tapjoy SDK's Tapjoy: connects (on the main looper), keeps the user id, level, cohorts, privacy
// and tracked purchase, and the session state. Placements have no content unless a test's own call says otherwise.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tapjoy
{
    private static final String TAG = "Tapjoy";
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();

    // Test hooks' values, read by TJPlacement too.
    private static boolean connectSucceeds = true;
    private static boolean userIDSucceeds = true;
    static boolean contentAvailable = false;
    static boolean requestFails = false;
    static long responseDelay = 0;

    private static boolean connected = false;
    static TJVideoListener videoListener;

    /** What the SDK was given, for a test to read. */
    public static String sdkKey;
    public static String userID;
    public static Integer userLevel;
    public static final Map<Integer, String> userCohortVariables = new HashMap<>();
    public static boolean sessionStarted;
    public static boolean activityStarted;
    public static String purchaseProductId;
    public static String purchaseCurrencyCode;
    public static double purchasePrice;
    public static String purchaseCampaignId;

    /** Test hook: whether later connects succeed (true by default; a connect also fails without an SDK key). */
    public static void setConnectSucceeds(boolean succeeds)
    {
        connectSucceeds = succeeds;
    }

    /** Test hook: whether later setUserID calls with a listener succeed (true by default). */
    public static void setUserIDSucceeds(boolean succeeds)
    {
        userIDSucceeds = succeeds;
    }

    /** Test hook: whether placement requests find content (false by default). */
    public static void setContentAvailable(boolean available)
    {
        contentAvailable = available;
    }

    /** Test hook: whether placement requests fail (false by default). */
    public static void setRequestFails(boolean fails)
    {
        requestFails = fails;
    }

    /** Test hook: how long, in milliseconds, a placement request takes to be answered (0 by default). */
    public static void setResponseDelay(long millis)
    {
        responseDelay = millis;
    }

    public static void connect(Context context, final String key, Map<String, ?> connectFlags, final TJConnectListener listener)
    {
        sdkKey = key;
        final boolean succeeds = connectSucceeds && key != null && !key.isEmpty();
        Log.i(TAG, "connect: " + key);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                connected = succeeds;
                Log.i(TAG, succeeds ? "connected" : "connect failed");
                if (listener == null)
                    return;
                if (succeeds)
                    listener.onConnectSuccess();
                else
                    listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected()
    {
        return connected;
    }

    public static void setUserID(String id)
    {
        userID = id;
        Log.i(TAG, "setUserID: " + id);
    }

    public static void setUserID(final String id, final TJSetUserIDListener listener)
    {
        final boolean succeeds = userIDSucceeds;
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (succeeds)
                {
                    setUserID(id);
                    if (listener != null)
                        listener.onSetUserIDSuccess();
                }
                else
                {
                    Log.w(TAG, "setUserID failed: " + id);
                    if (listener != null)
                        listener.onSetUserIDFailure("Failed to set the user ID");
                }
            }
        });
    }

    public static void setUserLevel(int level)
    {
        userLevel = level;
        Log.i(TAG, "setUserLevel: " + level);
    }

    public static void setUserCohortVariable(int index, String value)
    {
        userCohortVariables.put(index, value);
        Log.i(TAG, "setUserCohortVariable: " + index + " = " + value);
    }

    public static TJPrivacyPolicy getPrivacyPolicy()
    {
        return privacyPolicy;
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId)
    {
        purchaseProductId = productId;
        purchaseCurrencyCode = currencyCode;
        purchasePrice = price;
        purchaseCampaignId = campaignId;
        Log.i(TAG, "trackPurchase: " + productId + " " + price + " " + currencyCode);
    }

    public static void setVideoListener(TJVideoListener listener)
    {
        videoListener = listener;
    }

    public static void onActivityStart(Activity activity)
    {
        activityStarted = true;
        Log.i(TAG, "onActivityStart");
    }

    public static void onActivityStop(Activity activity)
    {
        activityStarted = false;
        Log.i(TAG, "onActivityStop");
    }

    public static void startSession()
    {
        sessionStarted = true;
        Log.i(TAG, "startSession");
    }

    public static void endSession()
    {
        sessionStarted = false;
        Log.i(TAG, "endSession");
    }

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
