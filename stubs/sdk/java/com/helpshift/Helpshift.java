// Stand-in for the Helpshift SDK's Helpshift (newer API): keeps the install, the push token, the events listener and the
// FAQ and conversation requests (no support server, so nothing is shown); unread counts are answered
// through the listener's "receivedUnreadMessageCount" event.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the install settings, events listener, push token and each FAQ or conversation request
 * in public static fields, and shows no screen, unlike the Helpshift SDK.
 */
public class Helpshift
{
    static final String TAG = "Helpshift";

    public static Application application;
    public static String platformId;
    public static String domain;
    public static Map<String, Object> config;
    public static boolean installed;
    public static HelpshiftEventsListener eventsListener;
    public static String pushToken;
    /** The unread message count answered; none without a server. A test may set it. */
    public static int unreadMessageCount = 0;
    public static final List<Request> requests = new ArrayList<>();

    public static void install(Application app, String id, String domainName, Map<String, Object> installConfig) throws UnsupportedOSVersionException
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOSVersionException();
        }
        application = app;
        platformId = id;
        domain = domainName;
        config = installConfig;
        installed = true;
        Log.i(TAG, "install: domain " + domainName + ", config " + installConfig);
    }

    public static void setHelpshiftEventsListener(HelpshiftEventsListener listener)
    {
        eventsListener = listener;
        Log.i(TAG, "setHelpshiftEventsListener");
    }

    public static void registerPushToken(String token)
    {
        pushToken = token;
        Log.i(TAG, "registerPushToken: " + token);
    }

    /**
     * The shouldFetchFromServer argument is ignored. The answer is the unreadMessageCount field as
     * read at call time, posted to the main looper, and dropped if no listener is set by then.
     */
    public static void requestUnreadMessageCount(boolean shouldFetchFromServer)
    {
        final int count = unreadMessageCount;
        Log.i(TAG, "requestUnreadMessageCount: " + count);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("count", count);
                    eventsListener.onEventOccurred("receivedUnreadMessageCount", data);
                }
            }
        });
    }

    public static void showFAQs(Activity activity, Map<String, Object> faqConfig)
    {
        requests.add(new Request("FAQs", faqConfig));
        Log.i(TAG, "showFAQs: " + faqConfig + " (no support server, nothing shown)");
    }

    public static void showConversation(Activity activity, Map<String, Object> conversationConfig)
    {
        requests.add(new Request("conversation", conversationConfig));
        Log.i(TAG, "showConversation: " + conversationConfig + " (no support server, nothing shown)");
    }

    public static class Request
    {
        public final String screen;
        public final Map<String, Object> config;

        Request(String screen, Map<String, Object> config)
        {
            this.screen = screen;
            this.config = config;
        }
    }
}
