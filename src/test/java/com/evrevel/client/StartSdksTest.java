/*
 * Tests application startup and install-referrer handling. Start.launch is expected to bring up
 * Firebase, the analytics library, Adjust and IronSource, and pausing any activity should reach
 * both lifecycle-aware SDKs. The Adjust configuration is chosen from the application's userAgent
 * when onCreate runs. One INSTALL_REFERRER broadcast is fanned out to three receivers in a fixed
 * order, and a failure in one must not block the rest. The assertions read static fields on the
 * SDK classes.
 */
package com.evrevel.client;

import static org.junit.Assert.*;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.cydero.analytics.Analytics;
import com.google.firebase.FirebaseApp;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.InstallReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class StartSdksTest {

  @Test
  public void startInitialisesSdksAndActivityLifecycleReachesThem() throws Exception {
    Start.launch(true, true);
    assertNotNull(FirebaseApp.getInstance());
    assertTrue(Analytics.isInitialized());
    assertEquals("YOUR_ADJUST_APP_TOKEN", Adjust.config.appToken);
    assertNull(Adjust.config.secretId);
    assertTrue(Adjust.resumed && IronSource.resumed);

    // A second, unrelated activity is paused, showing that lifecycle forwarding is not tied to the
    // launched activity.
    ActivityController<android.app.Activity> other = Robolectric.buildActivity(android.app.Activity.class).setup();
    other.pause();
    assertFalse(Adjust.resumed || IronSource.resumed);
  }

  @Test
  public void storeAgentChoosesAdjustConfig() {
    Application app = (Application) RuntimeEnvironment.getApplication();
    // Each case pairs a userAgent with the expected token; only the first case also expects
    // secretId 1.
    String[][] cases = {{"flexion-onestore", "YOUR_ADJUST_APP_TOKEN_ONESTORE"}, {"flexion-amazon", "YOUR_ADJUST_APP_TOKEN_FLEXION"}, {"onestore", "YOUR_ADJUST_APP_TOKEN"}};
    for (String[] c : cases) {
      app.userAgent = c[0];
      // The configuration is chosen in onCreate, so it runs again after each userAgent change.
      app.onCreate();
      assertEquals(c[1], Adjust.config.appToken);
      assertEquals(c == cases[0] ? Long.valueOf(1) : null, Adjust.config.secretId);
    }
  }

  @Test
  public void installReferrerReachesAdjustTuneTapjoyInOrder() {
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a"));
    // Delivers the queued broadcast so that all the receivers log before the logs are read.
    ShadowLooper.idleMainLooper();
    List<String> tags = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Only exact matches are kept, so the list of tags records the order in which the receivers
      // ran.
      if (item.msg.equals("install referrer: utm_source=a")) tags.add(item.tag);
    }
    assertEquals(List.of("Adjust", "Tune", "Tapjoy"), tags);
  }

  @Test
  public void aReceiverThatThrowsDoesNotStopTheOthers() {
    // Only the first reader of the extra (Adjust's receiver) fails on this intent.
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER") {
      int reads;

      @Override public String getStringExtra(String name) {
        if (reads++ == 0) throw new IllegalStateException("unreadable extras");
        return super.getStringExtra(name);
      }
    }.putExtra("referrer", "utm_source=b");
    new InstallReferrerBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    assertFalse(AdjustReferrerReceiver.referrers.contains("utm_source=b"));
    List<String> tune = com.mobileapptracker.Tracker.referrers;
    // The last element is read because the referrer list can already hold entries from earlier
    // calls.
    assertEquals("utm_source=b", tune.get(tune.size() - 1));
    assertEquals("utm_source=b", InstallReferrerReceiver.referrer);
  }
}
