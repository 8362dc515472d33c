package com.cydero.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.cydero.analytics.collector.CollectorServer;
import com.cydero.analytics.model.BuildType;
import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.model.MessageDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * End to end: the library registers with the collector stand-in, and a tracked event reaches it
 * in a batch after a flush.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsCollectorTest {

  private CollectorServer collector;

  @Before
  public void setUp() throws Exception {
    collector = CollectorServer.start();
  }

  @After
  public void tearDown() {
    collector.close();
  }

  @Test
  public void registersTracksAndFlushesToTheCollector() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    final String url = collector.url();
    Settings settings = new SimpleSettings(context, "test-api-key") {
      @Override public String endpoint() {
        return url;
      }

      @Override public String abTestingEndpoint() {
        return url;
      }
    }.withInstallTracking(false);

    Analytics.initialize(context, settings);
    String token = await(new Callable<String>() {
      @Override public String call() {
        return Analytics.getInstance().getDeviceToken();
      }
    });
    assertTrue(collector.registrations().containsKey(token));

    Tracker.track("level_started", Tracker.withExtras("level", 3));
    Tracker.flushEvents();
    EventDto event = await(new Callable<EventDto>() {
      @Override public EventDto call() {
        for (EventDto received : collector.events()) {
          if ("level_started".equals(received.getName())) {
            return received;
          }
        }
        return null;
      }
    });
    assertEquals(EventType.EVENT, event.getEventType());
    assertEquals("3", event.getProperties().getString("level"));

    MessageDto batch = collector.batches().get(collector.batches().size() - 1);
    assertTrue(collector.registrations().containsKey(batch.getDeviceToken()));
    assertNotNull(batch.getSession());
    assertTrue(batch.getSequence() > 0);
    assertEquals(BuildType.PRODUCTION, batch.getBuildType());
  }

  /**
   * Runs the main looper (where retrofit delivers its callbacks) until the condition answers a
   * value, for at most ten seconds.
   */
  private static <T> T await(Callable<T> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = condition.call();
      if (value != null) {
        return value;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("Timed out waiting for the collector");
  }
}
