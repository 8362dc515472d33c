/*
 * Tests local and push notifications end to end under Robolectric: channel setup, the scheduling,
 * showing, grouping and cancelling of local notifications, push messages and tokens, and the
 * permission check. Scheduling sets an alarm for BroadcastReceiver. deliver fires those alarms and
 * idles the main looper so the receiver can enqueue work. It then runs each job's
 * NotificationService by hand, using the work the Jobs shadow kept. The static app and the helper
 * methods are shared with NotificationRulesTest, and setUp resets Engine, the kept work and app
 * before each test.
 */
package com.evrevel.igl;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import start.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsTest.Jobs.class)
public class NotificationsTest {
  /**
   * Static so the static helpers can use it; each setUp points it at the current application.
   */
  static android.app.Application app;

  /** The JobScheduler, keeping the work enqueued with a job (Robolectric's only records the job). */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static and shared by every test; both test classes clear it in setUp.
     */
    static final List<Object[]> queue = new ArrayList<>();

    @Implementation @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
      // Kept before delegating, so the shadow still records the job as usual.
      queue.add(new Object[] {job, work});
      return super.enqueue(job, work);
    }
  }

  @Before
  public void setUp() throws Exception {
    Engine.reset();
    Jobs.queue.clear();
    app = RuntimeEnvironment.getApplication();
  }

  static ShadowAlarmManager alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class));
  }

  static ShadowNotificationManager shown() {
    return shadowOf(app.getSystemService(NotificationManager.class));
  }

  static String text(Notification n, String key) {
    // String.valueOf gives "null" for a missing extra instead of throwing.
    return String.valueOf(n.extras.getCharSequence(key));
  }

  /** Does what the device does: fires the notification alarms, delivers the broadcasts, runs the enqueued jobs. */
  static void deliver() throws Exception {
    // Only alarms aimed at BroadcastReceiver are fired; any others stay scheduled.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BroadcastReceiver.class.getName())) {
        alarms().fireAlarm(alarm);
      }
    }
    // Idling delivers the fired broadcasts, whose receiver enqueues the jobs run below.
    shadowOf(Looper.getMainLooper()).idle();
    // Jobs are taken from the front in order. Work enqueued while a job runs is run too, as the
    // loop goes on until the list is empty.
    while (!Jobs.queue.isEmpty()) {
      Object[] job = Jobs.queue.remove(0);
      // The service class named in the job is built with the work intent, and its onHandleWork is
      // called directly.
      Class<?> service = Class.forName(((JobInfo) job[0]).getService().getClassName());
      Intent work = ((JobWorkItem) job[1]).getIntent();
      ((NotificationService) Robolectric.buildService(service.asSubclass(NotificationService.class), work).create().get()).onHandleWork(work);
    }
    // Runs whatever the jobs posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void channels() {
    // No Start.launch here: the channel already exists once the application is created.
    NotificationChannel general = app.getSystemService(NotificationManager.class).getNotificationChannel("general");
    assertEquals("General", general.getName().toString());
    assertEquals("Game news and reminders", general.getDescription());
  }

  @Test
  public void localNotification() throws Exception {
    Start.launch(true, true);
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // Registers the sound file with a 500 ms duration so the shadow player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///sdcard/ding.ogg"), new ShadowMediaPlayer.MediaInfo(500, 0));
    // Time is in seconds, one minute ahead; the alarm is set for time * 1000 ms as RTC_WAKEUP.
    long time = System.currentTimeMillis() / 1000 + 60;
    NotificationService.ScheduleLocalNotification(7, time, "Title", "Body", 3, "/sdcard/ding.ogg", "null");
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    assertEquals(time * 1000, alarm.triggerAtTime);
    // One 8-byte time in the log for one schedule.
    assertEquals(8, new java.io.File(Activity.instance.getFilesDir(), "local_notify.txt").length());
    deliver();
    Notification n = shown().getNotification(7);
    assertEquals("Title", text(n, Notification.EXTRA_TITLE));
    assertEquals("Body", text(n, Notification.EXTRA_TEXT));
    assertEquals("Body", text(n, Notification.EXTRA_BIG_TEXT));
    assertEquals(3, n.number);
    assertEquals(time * 1000, n.when);
    assertEquals("general", n.getChannelId());
    assertEquals(com.cydero.headshot.R.drawable.notification, n.getSmallIcon().getResId());
    assertNotNull(n.getLargeIcon());
    assertEquals(0xFFD32F2F, n.color);
    assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
    assertEquals(Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    // A "null" sound starts no player and number 0 stays 0, as the last checks show.
    NotificationService.ScheduleLocalNotification(8, time + 1, "Title", "Quiet", 0, "null", "null");
    deliver();
    assertEquals(0, shown().getNotification(8).number);
    assertEquals(1, players.size());
  }

  @Test
  public void grouping() throws Exception {
    Start.launch(true, true);
    NotificationService.SetupGroupNotification("Headshot", "news");
    // Id 9 has the earlier time and id 4 the later one, so the summary lists "first" before
    // "second", newest first. Only the summary is shown.
    NotificationService.ScheduleLocalNotification(9, 2000000001L, "T", "second", 0, "null", "null");
    NotificationService.ScheduleLocalNotification(4, 2000000002L, "T", "first", 0, "null", "null");
    deliver();
    assertEquals(1, shown().size());
    Notification summary = shown().getNotification(NotificationService.GROUP_NOTIFICATION_ID);
    assertEquals("Headshot", text(summary, Notification.EXTRA_TITLE));
    assertEquals("news", text(summary, Notification.EXTRA_SUMMARY_TEXT));
    assertArrayEquals(new CharSequence[] {"first", "second"}, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    assertEquals(2, summary.number);
    // An image notification is shown on its own and opens the image path as its data.
    NotificationService.ScheduleLocalNotification(5, 2000000003L, "T", "image", 0, "null", "/sdcard/a.png");
    deliver();
    assertEquals("image", text(shown().getNotification(5), Notification.EXTRA_TEXT));
    assertEquals("/sdcard/a.png", shadowOf(shown().getNotification(5).contentIntent).getSavedIntent().getDataString());
    // An empty title and summary turn grouping off: id 6 shows alone and the summary keeps its
    // count of 2.
    NotificationService.SetupGroupNotification("", "");
    NotificationService.ScheduleLocalNotification(6, 2000000004L, "T", "single", 0, "null", "null");
    deliver();
    assertEquals("single", text(shown().getNotification(6), Notification.EXTRA_TEXT));
    assertEquals(2, shown().getNotification(NotificationService.GROUP_NOTIFICATION_ID).number);
  }

  @Test
  public void cancelling() throws Exception {
    java.io.File files = Start.launch(true, true).getFilesDir();
    NotificationService.SetupGroupNotification("Headshot", "news");
    NotificationService.ScheduleLocalNotification(1, 2000000001L, "T", "one", 0, "null", "null");
    deliver();
    // Reschedules id 1; cancelling it later also removes the notification already shown.
    NotificationService.ScheduleLocalNotification(1, 2000000002L, "T", "again", 0, "null", "null");
    NotificationService.ScheduleLocalNotification(3, 2000000003L, "T", "three", 0, "null", "null");
    NotificationService.ScheduleLocalNotification(54, 2000000054L, "T", "pic", 0, "null", "/sdcard/a.png");
    NotificationService.ScheduleLocalNotification(55, 2000000055L, "T", "pic", 0, "null", "/sdcard/b.png");
    assertTrue(NotificationService.CancelLocalNotification(1, 2000000002L));
    assertTrue(NotificationService.CancelLocalNotification(54, 2000000054L));
    assertNull(shown().getNotification(1));
    // The next alarm is id 3's, and ids 3 and 55 leave two alarms. The log holds three 8-byte
    // times after two of the five schedules were cancelled.
    assertEquals(2000000003L * 1000, alarms().peekNextScheduledAlarm().triggerAtTime);
    assertEquals(2, alarms().getScheduledAlarms().size());
    assertEquals(24, new java.io.File(files, "local_notify.txt").length());
    // Cancelling all removes every alarm and deletes both the log and the group file.
    NotificationService.CancelAllLocalNotifications();
    assertEquals(0, alarms().getScheduledAlarms().size());
    assertFalse(new java.io.File(files, "local_notify.txt").exists());
    assertFalse(new java.io.File(files, "group_notify.txt").exists());
  }

  static void push(android.os.Bundle data) {
    // Starts the messaging service with a MESSAGING_EVENT intent carrying the bundle, which
    // startCommand hands to the service.
    Robolectric.buildService(com.evrevel.igl.FirebaseMessagingService.class,
        new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)).create().startCommand(0, 0);
  }

  @Test
  public void pushMessage() throws Exception {
    Start.launch(true, true);
    android.os.Bundle data = new android.os.Bundle();
    data.putString("com.evrevel", "1");
    data.putString("title", "Sale");
    data.putString("alert", "Half price");
    data.putString("badge", "2");
    data.putString("notify_id", "5");
    data.putString("action", "headshot://store");
    push(data);
    deliver();
    // Push id 5 is shown as 1005.
    Notification n = shown().getNotification(1005);
    assertEquals("Sale", text(n, Notification.EXTRA_TITLE));
    assertEquals("Half price", text(n, Notification.EXTRA_TEXT));
    assertEquals(2, n.number);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // The action string becomes an ACTION_VIEW intent with the string as its data.
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("headshot://store", tap.getDataString());
    // Without the marker key, nothing new is shown.
    data.remove("com.evrevel");
    push(data);
    deliver();
    assertEquals(1, shown().size());
  }

  @Test
  public void pushToken() throws Exception {
    Start.launch(true, true);
    // A NEW_TOKEN intent carrying the token as an extra.
    Robolectric.buildService(com.evrevel.igl.FirebaseMessagingService.class,
        new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-1")).create().startCommand(0, 0);
    // Called twice but reported once, as the count checks.
    com.evrevel.igl.FirebaseMessagingService.registerPendingToken();
    com.evrevel.igl.FirebaseMessagingService.registerPendingToken();
    assertEquals(1, Engine.calls("NotificationService.registerPushToken").size());
    assertEquals("t-1", Engine.last("NotificationService.registerPushToken")[0]);
    // Fetches the token from FirebaseMessaging; idling lets the task complete before the stored
    // and reported token are read.
    NotificationService.RegisterForPushNotifications();
    shadowOf(Looper.getMainLooper()).idle();
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    assertEquals(token, app.getSharedPreferences("push_notifications", Context.MODE_PRIVATE).getString("registration_id", null));
    assertEquals(token, Engine.last("NotificationService.registerPushToken")[0]);
  }

  @Test
  public void notificationsEnabled() throws Exception {
    Start.launch(true, true);
    // Returns false until POST_NOTIFICATIONS is granted.
    assertFalse(NotificationService.AreNotificationsEnabled());
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(NotificationService.AreNotificationsEnabled());
  }
}
