/*
 * Connects the Helpshift support SDK to native code. install sets up the SDK and registers a
 * listener that maps Helpshift event names to native callbacks; other events are ignored. The show
 * methods build a config map and open FAQ or conversation screens on the current activity.
 * getBadge only asks for the unread count, which arrives later as a "receivedUnreadMessageCount"
 * event and is passed on to onNotificationCount.
 */
package com.evrevel.ext;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.UnsupportedOSVersionException;
import com.evrevel.client.Application;
import com.evrevel.igl.Activity;

import java.util.HashMap;
import java.util.Map;

public class HelpshiftWrapper
{
    private static final String TAG = "HelpshiftWrapper";

    public static void registerDeviceToken(String token)
    {
        // Passes the push token straight to the SDK.
        Helpshift.registerPushToken(token);
    }

    public static void install(String SDKID, String domainName, String APIKey) {
        Map<String, Object> config = new HashMap<>();
        // In-app notifications are turned off in the install config.
        config.put("enableInAppNotification", false);

        try {
            // An UnsupportedOSVersionException is swallowed, and the listener below is still
            // registered.
            Helpshift.install(Application.instance, APIKey, domainName, config);
        } catch (UnsupportedOSVersionException e) {

        }

        HelpshiftEventsListener listener = new HelpshiftEventsListener() {
            @Override
            public void onEventOccurred(String eventName, Map<String, Object> metadata) {
                switch(eventName) {

                    case "helpshiftSessionStarted": {
                        onSessionBegan();
                    }
                    break;
                    case "helpshiftSessionEnded": {
                        onSessionEnded();
                    }
                    break;
                    case "csatSubmit": {
                        // Needs metadata to carry an Integer "rating". The feedback string may be
                        // absent and is then passed on as null.
                        int rating = ((Integer) metadata.get("rating")).intValue();
                        String feedback = ((String) metadata.get("additionalFeedback"));
                        onUserCompletedCustomerSatisfactionSurvey(rating, feedback);
                    }
                    break;
                    case "conversationStart": {
                        String message = (String) metadata.get("message");
                        onNewConversationStarted(message);
                    }
                    break;
                    case "messageAdd": {
                        // Passes the event name itself as the message argument.
                        onUserRepliedToConversation(eventName);
                    }
                    break;
                    case "receivedUnreadMessageCount": {
                        // Delivers the count that getBadge requested.
                        int count = ((Integer) metadata.get("count")).intValue();
                        onNotificationCount(count);
                    }
                    break;
                    default: {
                        // Resolved and rejected conversation events are also reported as replies,
                        // again with the event name.
                        if (isAcceptedSolutionString(eventName) || isRejectedSolutionString(eventName)) {
                            onUserRepliedToConversation(eventName);
                        }
                    }
                    break;
                }
            }

            @Override
            public void onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason reason) {

            }
        };

        Helpshift.setHelpshiftEventsListener(listener);

    }

    // Request the badge count for unread messages
    public static void getBadge()
    {
        if (Activity.instance == null) return;

        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is not returned here; it arrives later through the listener.
                Helpshift.requestUnreadMessageCount(true);
            }
        });
    }


    public static void showFAQs(HashMap<String, Object> metaData, String[] withTags, boolean withFullScreenOn, boolean enableContactUs)
    {
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("tags", withTags);
        config.put("customMetadata", metaData);
        // The boolean maps to Helpshift's contact-us modes: after viewing FAQs, or never.
        config.put("enableContactUs", enableContactUs ? "AFTER_VIEWING_FAQS" : "NEVER");

        // Both show methods need Activity.instance to be set. Unlike getBadge, they do not check
        // for null.
        Activity.instance.m_blockSplashScreen = true;
        Helpshift.showFAQs(Activity.instance, config);
    }

    public static void showConversation(HashMap<String, Object> metaData, String[] withTags)
    {
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("tags", withTags);
        config.put("customMetadata", metaData);

        Activity.instance.m_blockSplashScreen = true;
        Helpshift.showConversation(Activity.instance, config);
    }


    public static boolean isAcceptedSolutionString(String str)
    {
        // An exact, case-sensitive match; a null string throws.
        return str.equals("conversationResolved");
    }


    public static boolean isRejectedSolutionString(String str)
    {
        return str.equals("conversationRejected");
    }

    static native void onNotificationCount(int count);

    static native void onUserCompletedCustomerSatisfactionSurvey(int stars, String comments);

    static native void onSessionBegan();

    static native void onSessionEnded();

    static native void onUserRepliedToConversation(String newMessage);

    static native void onNewConversationStarted(String newMessage);
}
