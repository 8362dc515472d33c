/*
 * Forwards each intent unchanged to NotificationService.runIntentInService and does nothing
 * itself. Because the class shares the platform base class's simple name, the base class is
 * written out in full.
 */
package com.evrevel.igl;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a scheduled local notification and hands it to NotificationService,
 * which posts the notification.
 */
public class BroadcastReceiver extends android.content.BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		NotificationService.runIntentInService( context, intent, NotificationService.class.getName() );
	}
}
