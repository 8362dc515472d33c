/*
 * Logs only the intent's action under DeltaDNA.DELTADNA_TAG. The context, extras and data are
 * ignored.
 */
package com.evrevel.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrevel.igl.Helper;

/**
 * The receiver DeltaDNA's push notification events are delivered to; they are only logged.
 */
public class DeltaDNAPushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Helper.Log(DeltaDNA.DELTADNA_TAG, "DeltaDNA: Notification event " + intent.getAction());
    }
}
