// Stand-in for the DeltaDNA SDK's DDNANotifications: keeps the receiver class push notifications go to.
package com.deltadna.android.sdk.notifications;

import android.content.BroadcastReceiver;
import android.util.Log;

public class DDNANotifications
{
    public static Class<? extends BroadcastReceiver> receiver;

    public static void setReceiver(Class<? extends BroadcastReceiver> receiverClass)
    {
        receiver = receiverClass;
        Log.i("DeltaDNA", "setReceiver: " + receiverClass.getName());
    }
}
