// Stand-in for the Facebook SDK's LoginManager: there is no login screen; a login answers on the main
// looper with onSuccess (and a new current token) when a test signed a user in on the device
// (AccessToken.signInForTest), with onCancel otherwise.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphResponse;

import java.util.Collection;

public class LoginManager
{
    private static final String TAG = "Facebook";
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager()
    {
    }

    public static synchronized LoginManager getInstance()
    {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    /**
     * The CallbackManager is ignored here; in the Facebook SDK the login result reaches the
     * callback through callbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        Log.d(TAG, "logInWithReadPermissions " + permissions);
        logIn();
    }

    /** The recovery of a LOGIN_RECOVERABLE error is a new login. */
    public void resolveError(Activity activity, GraphResponse response)
    {
        Log.d(TAG, "resolveError " + response);
        logIn();
    }

    public void logOut()
    {
        Log.d(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AccessToken token = AccessToken.forSignedInUser();
                if (token != null)
                    AccessToken.setCurrentAccessToken(token);
                if (callback == null)
                    return;
                if (token != null)
                    callback.onSuccess(new LoginResult(token));
                else
                    callback.onCancel();
            }
        });
    }
}
