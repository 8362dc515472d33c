/*
 * Schedules a single wake-up alarm that broadcasts to AnalyticsDispatcher once the configured
 * flush interval has passed. Repeated schedule calls within one interval set no new alarm.
 */
package com.cydero.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cydero.analytics.util.LogUtils;

/**
 * Default implementation for flush alarms scheduling, using {@link android.app.AlarmManager}
 */
class AlarmFlushScheduler implements FlushScheduler {
  private final Context context;
  /**
   * Epoch millis of the last alarm set. It starts at 0, so the first call passes the throttle. It
   * stays unchanged when setting fails, so the next call retries.
   */
  private long lastTimeScheduled;
  public static final int REQUEST_CODE = 420;
  private final long flushInterval;
  AlarmFlushScheduler(Context context, Settings settings){
    this.context = context;
    this.flushInterval = settings.getFlushInterval();
  }

  @Override
  public void schedule() {
    long currentTime = System.currentTimeMillis();
    long diff = (currentTime - lastTimeScheduled);
    // A message was scheduled less than an interval ago. Don't schedule another one.
    if (diff < flushInterval){
      return;
    }
    try {
      LogUtils.log("Scheduling flush in %dms", flushInterval);
      Intent intent = new Intent(context, AnalyticsDispatcher.class);
      // The request code and target are the same each time, so the same PendingIntent is reused
      // and AlarmManager replaces any earlier alarm instead of stacking another.
      PendingIntent intentDispatch = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

      AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC_WAKEUP, flushInterval + currentTime, intentDispatch);
      lastTimeScheduled = currentTime;
    } catch (SecurityException ex){
      LogUtils.log("Exception setting alarms", ex);
    }
  }
}
