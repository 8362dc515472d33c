// Stand-in for the Tune (MobileAppTracker) SDK's Tracker: the install-referrer receiver, which keeps the
// referrer of each broadcast and logs it under "Tune".
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker extends BroadcastReceiver
{
    public static final List<String> referrers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only recorded and logged. Tune's receiver passes the referrer on to its SDK for
        // attribution.
        String referrer = intent.getStringExtra("referrer");
        referrers.add(referrer);
        Log.i("Tune", "install referrer: " + referrer);
    }
}
