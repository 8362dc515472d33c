/*
 * Fans one received broadcast out to three SDK referrer receivers in a fixed order, passing the
 * same context and intent to each.
 */
package com.evrevel.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.mobileapptracker.Tracker;
import com.tapjoy.InstallReferrerReceiver;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	    // Load and execute Adjust
	    try {
	        // A fresh receiver is built for each broadcast, and any exception it throws is dropped
	        // so the later receivers still run.
	        AdjustReferrerReceiver adjust = new AdjustReferrerReceiver();
	        adjust.onReceive(context, intent);
	    } catch (Exception e) {}
	    // Load and execute Tune
	    try {
	        com.mobileapptracker.Tracker tune = new com.mobileapptracker.Tracker();
	        tune.onReceive(context, intent);
	    } catch (Exception e) {}
	    // Load and execute Tapjoy
	    try {
	        // Runs last, so it is still reached even if both earlier calls threw.
	        com.tapjoy.InstallReferrerReceiver tapjoy = new com.tapjoy.InstallReferrerReceiver();
	        tapjoy.onReceive(context, intent);
	    } catch (Exception e) {}
    }
}
