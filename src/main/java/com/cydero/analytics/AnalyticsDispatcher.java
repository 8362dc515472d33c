/*
 * Hands the flush alarm on to the library: each broadcast is logged, and then the shared Analytics
 * instance is asked to send its queued events.
 */
package com.cydero.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydero.analytics.util.LogUtils;

/**
 * Receives the alarm set by {@link AlarmFlushScheduler} and flushes the queued events. Before the
 * library is initialized the flush is the no-op instance's, which only logs.
 */
public class AnalyticsDispatcher extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    LogUtils.log("Flush alarm received");
    // The instance is looked up on every alarm rather than kept, so the flush always goes to the
    // instance that is current at that moment.
    Analytics.getInstance().flushEvents();
  }
}
