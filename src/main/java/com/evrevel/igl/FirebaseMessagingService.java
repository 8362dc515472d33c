/*
 * Receives push tokens and messages. A new token is only held in a static field until
 * registerPendingToken forwards it to NotificationService and clears it. Until some other code
 * calls that method, the token is not registered. Matching messages are wrapped, together with the
 * whole RemoteMessage, in an Intent that NotificationService runs.
 */
package com.evrevel.igl;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.evrevel.client.R;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
	/**
	 * An empty string means no token is waiting. A second token arriving before registration
	 * replaces the first.
	 */
	private static String pending_token = "";

	@Override public void onCreate()
	{
		super.onCreate();
	}

	@Override public void onNewToken( String token )
	{
		super.onNewToken( token );

		Log.d( "Refreshed token: ", token );
		FirebaseMessagingService.pending_token = token;
	}

	@Override public void onMessageReceived( RemoteMessage remoteMessage )
	{
		Helper.Log( "Received Push Notification From: ", remoteMessage.getFrom() );

		Map<String, String> data = remoteMessage.getData();

		// Only data messages with the "com.evrevel" key go to NotificationService; all others get
		// the default handling.
		if( data.containsKey( "com.evrevel" ) ) {
			Intent intent = new Intent( this, android.app.Activity.class );
				   intent.setAction( R.string.push_notification );
				   intent.putExtra( "remote_message", remoteMessage );
			NotificationService.runIntentInService( getApplicationContext(), intent, NotificationService.class.getName() );
		} else {
			super.onMessageReceived( remoteMessage );
		}
	}

	public static void registerPendingToken()
	{
		// Clearing after forwarding means each token is registered at most once.
		if( !FirebaseMessagingService.pending_token.equals("") ) {
			NotificationService.registerPushToken( FirebaseMessagingService.pending_token );
			FirebaseMessagingService.pending_token = "";
		}
	}

}
