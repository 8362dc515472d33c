// Stand-in for the OneSignal SDK's OneSignal: keeps the app id, consent flags, the logged-in external id and
// the in-app message, user and session managers; logs each call under "OneSignal".
package com.onesignal;

import android.content.Context;
import android.util.Log;

import com.onesignal.inAppMessages.InAppMessagesManager;
import com.onesignal.session.SessionManager;
import com.onesignal.user.UserManager;

public class OneSignal
{
    public static final String TAG = "OneSignal";

    public static Context context;
    public static String appId;
    public static boolean consentRequired;
    public static boolean consentGiven;
    /** The external id of the logged-in user; null when logged out. */
    public static String externalId;

    private static InAppMessagesManager inAppMessages = new InAppMessagesManager();
    private static UserManager user = new UserManager();
    private static SessionManager session = new SessionManager();

    public static void initWithContext(Context ctx, String id)
    {
        Context app = ctx.getApplicationContext();
        if (context != app) {
            // A new application is a new process on a device: nothing given yet.
            consentRequired = false;
            consentGiven = false;
            externalId = null;
            inAppMessages = new InAppMessagesManager();
            user = new UserManager();
            session = new SessionManager();
        }
        context = app;
        appId = id;
        Log.i(TAG, "initWithContext: app id " + id);
    }

    public static void setConsentRequired(boolean required)
    {
        consentRequired = required;
        Log.i(TAG, "setConsentRequired: " + required);
    }

    public static boolean getConsentRequired()
    {
        return consentRequired;
    }

    /**
     * Only stored, and nothing here waits on consent. OneSignal holds back its data until consent
     * is given when consent is required.
     */
    public static void setConsentGiven(boolean given)
    {
        consentGiven = given;
        Log.i(TAG, "setConsentGiven: " + given);
    }

    /**
     * Only stored. OneSignal also links the current user to this external id on its servers.
     */
    public static void login(String id)
    {
        externalId = id;
        Log.i(TAG, "login: " + id);
    }

    public static void logout()
    {
        externalId = null;
        Log.i(TAG, "logout");
    }

    public static InAppMessagesManager getInAppMessages()
    {
        return inAppMessages;
    }

    public static UserManager getUser()
    {
        return user;
    }

    public static SessionManager getSession()
    {
        return session;
    }
}
