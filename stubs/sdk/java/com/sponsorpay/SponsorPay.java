// Stand-in for the SponsorPay (Fyber) SDK's SponsorPay: start keeps the credentials under a token made locally.
// No offers are available unless a test called setOffersAvailable(true).
package com.sponsorpay;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SponsorPay
{
    private static final Map<String, String[]> credentials = new HashMap<>();
    private static boolean offersAvailable = false;

    /** Test hook: whether rewarded video offers are available from now on (false by default). */
    public static void setOffersAvailable(boolean available)
    {
        offersAvailable = available;
    }

    /** Read by the publisher stand-in when a video is requested. */
    public static boolean areOffersAvailable()
    {
        return offersAvailable;
    }

    /** Returns the token of the credentials {appId, userId, securityToken}. */
    public static synchronized String start(String appId, String userId, String securityToken, Activity activity)
    {
        String token = UUID.randomUUID().toString();
        credentials.put(token, new String[] { appId, userId, securityToken });
        Log.i("SponsorPay", "start: app " + appId + ", user " + userId);
        return token;
    }

    /** The credentials {appId, userId, securityToken} started under a token, or null for an unknown token. */
    public static synchronized String[] getCredentials(String token)
    {
        return credentials.get(token);
    }
}
