// Stand-in for the Adjust SDK's AdjustReferrerReceiver: keeps the install referrer of each broadcast.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdjustReferrerReceiver extends BroadcastReceiver
{
    public static final List<String> referrers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        // Kept and logged only; the real receiver passes it on.
        referrers.add(referrer);
        Log.i(Adjust.TAG, "install referrer: " + referrer);
    }
}
