// Stand-in for the Tapjoy SDK's InstallReferrerReceiver: keeps the install referrer it is broadcast.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    /** The last referrer received, or null. */
    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        referrer = intent.getStringExtra("referrer");
        Log.i("Tapjoy", "install referrer: " + referrer);
    }
}
