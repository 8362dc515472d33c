// Stand-in for the Facebook SDK's AccessToken: the current session token. Nobody is signed in by default;
// only the test hook signInForTest puts a Facebook user on the device.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class AccessToken
{
    static final String TAG = "Facebook";
    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    // The Facebook user signed in on this device (set by a test only), and the profile Graph answers for "me".
    static String signedInUserId;
    static Set<String> signedInPermissions = Collections.emptySet();
    static JSONObject signedInProfile = new JSONObject();

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final long expiresAtMillis;

    private AccessToken(String userId, Set<String> permissions)
    {
        this.token = UUID.randomUUID().toString();
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.expiresAtMillis = System.currentTimeMillis() + LIFETIME_MILLIS;
    }

    public static synchronized AccessToken getCurrentAccessToken()
    {
        return currentAccessToken;
    }

    /**
     * Here the token is only kept in memory and logged; the Facebook SDK also caches it and
     * broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken)
    {
        currentAccessToken = accessToken;
        Log.d(TAG, "current access token: " + accessToken);
    }

    /** Replaces the current token with a fresh one while its user is still signed in on the device. */
    public static void refreshCurrentAccessTokenAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AccessToken current = getCurrentAccessToken();
                if (current != null && current.userId.equals(signedInUserId))
                    setCurrentAccessToken(new AccessToken(signedInUserId, signedInPermissions));
            }
        });
    }

    /**
     * Used by the login stand-in: a new token for the user signed in on the device, or null when
     * nobody is.
     */
    public static synchronized AccessToken forSignedInUser()
    {
        return signedInUserId == null ? null : new AccessToken(signedInUserId, signedInPermissions);
    }

    /**
     * Test hook: a Facebook user (numeric id, granted permissions, profile fields such as first_name,
     * last_name, email, gender, age_range) is signed in on the device; the current token is set for it.
     */
    public static synchronized void signInForTest(String userId, Collection<String> permissions, JSONObject profile)
    {
        signedInUserId = userId;
        signedInPermissions = new HashSet<String>(permissions);
        signedInProfile = profile != null ? profile : new JSONObject();
        setCurrentAccessToken(new AccessToken(userId, signedInPermissions));
    }

    /** Test hook: back to nobody signed in and no current token. */
    public static synchronized void signOutForTest()
    {
        signedInUserId = null;
        signedInPermissions = Collections.emptySet();
        signedInProfile = new JSONObject();
        setCurrentAccessToken(null);
    }

    /** Whether Graph accepts this token: unexpired and its user still signed in. */
    boolean isValidForGraph()
    {
        return !isExpired() && userId.equals(signedInUserId);
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    public String getUserId()
    {
        return userId;
    }

    @Override
    public String toString()
    {
        return "{AccessToken userId:" + userId + " permissions:" + permissions + "}";
    }
}
