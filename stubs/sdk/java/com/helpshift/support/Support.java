// Stand-in for the Helpshift SDK's Support (older API): keeps the delegate and the FAQ and conversation
// requests (no support server, so nothing is shown); the unread count is answered through the handler.
package com.helpshift.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Support
{
    static final String TAG = "Helpshift";

    private static final Support instance = new Support();

    public static Delegate delegate;
    /** The unread message count answered; none without a server. A test may set it. */
    public static int unreadCount = 0;
    public static final List<Request> requests = new ArrayList<>();

    public enum EnableContactUs
    {
        AFTER_VIEWING_FAQS, NEVER
    }

    public static Support getInstance()
    {
        return instance;
    }

    public static void setDelegate(Delegate supportDelegate)
    {
        delegate = supportDelegate;
        Log.i(TAG, "setDelegate");
    }

    /** Answers the count through success's looper, as a Bundle in Message.obj holding "value". */
    public static void getNotificationCount(Handler success, Handler failure)
    {
        // The count is never fetched from a server and the failure handler is never used. The
        // Helpshift SDK reports a failed fetch through that handler.
        Log.i(TAG, "getNotificationCount: " + unreadCount);
        Bundle bundle = new Bundle();
        bundle.putInt("value", unreadCount);
        Message message = success.obtainMessage();
        message.obj = bundle;
        success.sendMessage(message);
    }

    /**
     * Only records the request. The Helpshift SDK opens its FAQ screen over the activity.
     */
    public static void showFAQs(Activity activity, Map<String, Object> config)
    {
        requests.add(new Request("FAQs", config));
        Log.i(TAG, "showFAQs: " + config + " (no support server, nothing shown)");
    }

    /**
     * Only records the request. The Helpshift SDK opens a conversation screen.
     */
    public static void showConversation(Activity activity, Map<String, Object> config)
    {
        requests.add(new Request("conversation", config));
        Log.i(TAG, "showConversation: " + config + " (no support server, nothing shown)");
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

    public interface Delegate
    {
        void sessionBegan();

        void sessionEnded();

        void newConversationStarted(String newConversationId);

        void userRepliedToConversation(String message);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

        void displayAttachmentFile(File file);

        void displayAttachmentFile(Uri uri);

        void didReceiveNotification(int count);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);

        void conversationEnded();

        void userClickOnAction(ActionType actionType, String actionData);
    }
}
