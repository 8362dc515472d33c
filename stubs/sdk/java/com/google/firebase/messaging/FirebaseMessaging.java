// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the registration token is made locally (a random
// UUID, kept in the app's SharedPreferences) and returned through a completed Task.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging
{
    static final String TAG = "FirebaseMessaging";

    private static FirebaseMessaging instance;

    public final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app)
    {
        this.app = app;
    }

    public static FirebaseMessaging getInstance()
    {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public Task<String> getToken()
    {
        SharedPreferences prefs = app.applicationContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            Log.i(TAG, "new token: " + token);
        }
        Log.i(TAG, "getToken: " + token);
        return new Task<>(token);
    }
}
