// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that hands a
// "com.google.firebase.MESSAGING_EVENT" intent's extras to onMessageReceived as a RemoteMessage and a
// "com.google.firebase.messaging.NEW_TOKEN" intent's "token" to onNewToken;
// the default handling of tokens and messages logs them under "FirebaseMessaging".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i(FirebaseMessaging.TAG, "service created: " + getClass().getName());
    }

    public void onNewToken(String token)
    {
        Log.i(FirebaseMessaging.TAG, "onNewToken: " + token);
    }

    public void onMessageReceived(RemoteMessage message)
    {
        Log.i(FirebaseMessaging.TAG, "message from " + message.getFrom() + " handled by default: " + message.getData());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
