/*
 * Checks finer rules of NotificationService: the group file's layout, the timestamp log kept for
 * scheduled notifications, and how push ids and badges are read. It uses the helpers and the
 * JobScheduler shadow of NotificationsTest. Times are given in seconds, and offsets from T set
 * their order. deliver plays out what the device would do before the shown notifications are read.
 */
package com.evrevel.igl;

import android.app.Notification;
import android.os.Bundle;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.Start;

import static com.evrevel.igl.NotificationsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsTest.Jobs.class)
public class NotificationRulesTest {
  /**
   * Base time in seconds; tests add a few seconds to it to order notifications.
   */
  static final long T = 2000000000L;

  @Before
  public void setUp() throws Exception {
    Engine.reset();
    Jobs.queue.clear();
    // NotificationsTest's helpers read its static app, so it is pointed at this test's
    // application.
    app = org.robolectric.RuntimeEnvironment.getApplication();
  }

  /**
   * Uses title "T", number 0 and the string "null" for the sound; the image is passed on as given.
   */
  static void schedule(int id, long time, String body, String image) {
    NotificationService.ScheduleLocalNotification(id, time, "T", body, 0, "null", image);
  }

  @Test
  public void groupFile() throws Exception {
    File files = Start.launch(true, true).getFilesDir();
    NotificationService.SetupGroupNotification("Headshot", "news");
    schedule(3, T + 1, "a", "null");
    deliver();
    // Same id 3 again: the new text replaces the old one, leaving one notification.
    schedule(3, T + 2, "b", "null");
    deliver();
    assertEquals(1, shown().size());
    assertEquals("b", text(shown().getNotification(3), Notification.EXTRA_TEXT));
    // An image notification is shown on its own, while ids 1 and 3 collapse into the summary,
    // newest first.
    schedule(8, T + 3, "image", "/sdcard/a.png");
    schedule(1, T + 4, "c", "null");
    deliver();
    assertEquals(2, shown().size());
    assertNotNull(shown().getNotification(8));
    Notification summary = shown().getNotification(NotificationService.GROUP_NOTIFICATION_ID);
    assertArrayEquals(new CharSequence[] {"c", "b"}, summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    assertEquals(2, summary.number);
    // The group file holds an int id and a UTF text for each grouped notification, newest first,
    // with nothing after them.
    DataInputStream in = new DataInputStream(new FileInputStream(new File(files, "group_notify.txt")));
    assertEquals(1, in.readInt());
    assertEquals("c", in.readUTF());
    assertEquals(3, in.readInt());
    assertEquals("b", in.readUTF());
    assertEquals(-1, in.read());
    in.close();
    // Cancelling all clears the group, so the next notification shows alone.
    NotificationService.CancelAllLocalNotifications();
    schedule(2, T + 5, "d", "null");
    deliver();
    assertEquals(1, shown().size());
    assertEquals("d", text(shown().getNotification(2), Notification.EXTRA_TEXT));
  }

  /**
   * Each entry is one 8-byte time; reading stops when no bytes remain.
   */
  static List<Long> read(File log) throws Exception {
    List<Long> times = new ArrayList<>();
    DataInputStream in = new DataInputStream(new FileInputStream(log));
    while (in.available() > 0) {
      times.add(in.readLong());
    }
    in.close();
    return times;
  }

  @Test
  public void timestampLog() throws Exception {
    File log = new File(Start.launch(true, true).getFilesDir(), "local_notify.txt");
    // Cancelling what was never scheduled still returns true and creates no log.
    assertTrue(NotificationService.CancelLocalNotification(1, T + 1));
    assertFalse(log.exists());
    schedule(1, T + 1, "a", "null");
    schedule(2, T + 2, "b", "null");
    schedule(3, T + 1, "c", "null");
    schedule(4, T + 3, "d", "null");
    // Four schedules give only three alarms because ids 1 and 3 share T + 1, while the log keeps
    // one time for each schedule.
    assertEquals(3, alarms().getScheduledAlarms().size());
    assertEquals(Arrays.asList(T + 1, T + 2, T + 1, T + 3), read(log));
    // Cancelling id 3 at T + 1 removes both T + 1 times from the log, and one alarm.
    NotificationService.CancelLocalNotification(3, T + 1);
    assertEquals(Arrays.asList(T + 2, T + 3), read(log));
    assertEquals(2, alarms().getScheduledAlarms().size());
  }

  static void push(String id, String badge, String action) {
    Bundle data = new Bundle();
    // This marker key is what makes NotificationsTest.push's message count as this app's; any null
    // value here is stored as null.
    data.putString("com.evrevel", "1");
    data.putString("notify_id", id);
    data.putString("badge", badge);
    data.putString("action", action);
    NotificationsTest.push(data);
  }

  @Test
  public void pushIdsAndBadges() throws Exception {
    Start.launch(true, true);
    // Id 999 is shown as 1999 and 1000 stays 1000. Badges "0" and "x" both give number 0, and an
    // https action still opens Activity.
    push("999", "0", "https://example.com/");
    push("1000", "x", null);
    push(null, null, "headshot://store");
    deliver();
    assertEquals(3, shown().size());
    for (Notification n : new Notification[] {shown().getNotification(1999), shown().getNotification(1000)}) {
      assertEquals(0, n.number);
      assertEquals(Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
    // With no id, the notification id is the current time in seconds.
    Notification n = shown().getNotification((int) (ShadowSystem.currentTimeMillis() / 1000));
    assertEquals("headshot://store", shadowOf(n.contentIntent).getSavedIntent().getDataString());
  }
}
