// Stand-in for Google Play services' GoogleApiClient: nobody is signed in by default, so connect() fails
// (on the main looper) with a resolvable SIGN_IN_REQUIRED whose resolution is a plain sign-in Intent;
// after the test hook setSignedIn(true), connect() reaches onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    private static final String TAG = "GoogleApiClient";
    private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";

    private static volatile boolean signedIn;
    private static volatile ConnectionResult failure;

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder)
    {
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    /** Test hook: whether a player is signed in on the device (nobody by default). Games.signOut sets it back to false. */
    public static void setSignedIn(boolean isSignedIn)
    {
        signedIn = isSignedIn;
    }

    /** Test hook: the failure connect() ends in while nobody is signed in (null, the default: a resolvable SIGN_IN_REQUIRED). */
    public static void setFailure(ConnectionResult result)
    {
        failure = result;
    }

    public static final class Builder
    {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
        private final List<Object> apisAndScopes = new ArrayList<Object>();

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            failedListeners.add(listener);
            return this;
        }

        /**
         * APIs and scopes are only logged by build here; none is checked, and connect succeeds or
         * fails the same whichever were added.
         */
        public Builder addApi(Api api)
        {
            apisAndScopes.add(api);
            return this;
        }

        public Builder addScope(Scope scope)
        {
            apisAndScopes.add(scope);
            return this;
        }

        /**
         * The view is ignored here; Google Play services uses it to place Games popups.
         */
        public Builder setViewForPopups(View view)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            Log.d(TAG, "build " + apisAndScopes);
            return new GoogleApiClient(this);
        }
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    public synchronized void connect()
    {
        if (connected || connecting)
            return;
        connecting = true;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                finishConnect();
            }
        });
    }

    private void finishConnect()
    {
        synchronized (this)
        {
            if (!connecting)
                return;
            connecting = false;
            connected = signedIn;
        }
        if (signedIn)
        {
            Log.d(TAG, "connected");
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks))
                callbacks.onConnected(null);
        }
        else
        {
            ConnectionResult result = failure != null ? failure : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN));
            Log.d(TAG, "connection failed: " + result);
            for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
                listener.onConnectionFailed(result);
        }
    }

    public synchronized void disconnect()
    {
        connecting = false;
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void reconnect()
    {
        disconnect();
        connect();
    }
}
