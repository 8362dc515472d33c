/*
 * Tests the A/B testing client against a local collector and against an HTTP server that always
 * fails. It covers the uninitialized fallbacks, fetching and caching enrollment values, and ETag
 * revalidation. It also checks what happens when a request fails with and without a stored ETag.
 * The second test drives the enrollment cache and the JSON parser directly. Shared singletons are
 * reset with forget() at the start and end of each test, and one listener reports into the answer
 * array.
 */
package com.cydero.analytics.ab;

import static com.cydero.analytics.AnalyticsCollectorTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.cydero.analytics.Analytics;
import com.cydero.analytics.DataRepository;
import com.cydero.analytics.SimpleSettings;
import com.cydero.analytics.collector.CollectorServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import retrofit.converter.ConversionException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbTestingTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * A one-element array lets the anonymous listener publish its result to the test thread; callers
   * set it to null before an asynchronous call and then await a non-null value.
   */
  private final String[] answer = new String[1];
  /**
   * Success is reported as the map's toString and failure with an "error " prefix, so one string
   * comparison checks either outcome.
   */
  private final AbTestValuesListener listener = new AbTestValuesListener() {
    @Override public void onValuesReceived(Map<String, String> values) { answer[0] = values.toString(); }
    @Override public void onError(String reason) { answer[0] = "error " + reason; }
  };

  /**
   * Runs the blocking call on a new thread and waits for it; any exception comes back wrapped in
   * ExecutionException, which is what the failure cases catch.
   */
  private static <T> T offMain(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task).start();
    return task.get();
  }

  @Test
  public void valuesComeFromTheCollectorAndThenFromTheCache() throws Exception {
    forget();
    AbTesting early = AbTesting.getInstance();
    // Before initialization, getValueOr returns the given default and the blocking fetch returns
    // an empty map.
    assertEquals("d {}", early.getValueOr("color", "d") + " " + early.getEnrollmentsValues());
    early.getEnrollmentsValues(listener);
    // Read right after the call without awaiting, so the not-initialized error is expected to
    // reach the listener synchronously.
    assertEquals("error Not initialized!", answer[0]);

    CollectorServer collector = CollectorServer.start();
    Analytics.initialize(context, settings(collector.url(), 30720).withInstallTracking(false));
    token();
    collector.setEnrollmentValues(Collections.singletonMap("color", "red"));
    AbTesting ab = AbTesting.getInstance();
    assertEquals("{color=red}", offMain(ab::getEnrollmentsValues).toString());
    assertEquals("{color=red}", offMain(ab::getEnrollmentsValues).toString());
    await(() -> collector.requests().stream().anyMatch(r -> r.endsWith("304")));
    answer[0] = null;
    // This overload answers through the listener, possibly on another thread, so the result is
    // awaited.
    ab.getEnrollmentsValues(listener);
    assertEquals("{color=red}", await(() -> answer[0]));
    // getValue answers from the cached values without a request; "size" is absent, so the default
    // "d" comes back.
    assertEquals("red d", ab.getValue("color") + " " + ab.getValueOr("size", "d"));

    // A new process whose A/B server fails answers from the stored values.
    HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request gets status 500 and no body.
    failing.createContext("/", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
    failing.start();
    forget();
    Analytics.initialize(context, new SimpleSettings(context, "api-key") {
      @Override public String endpoint() { return collector.url(); }
      @Override public String abTestingEndpoint() { return "http://127.0.0.1:" + failing.getAddress().getPort(); }
    }.withInstallTracking(false));
    AbTesting restarted = AbTesting.getInstance();
    try {
      // The 500 from the A/B endpoint surfaces as a failed fetch.
      offMain(restarted::getEnrollmentsValues);
      fail();
    } catch (ExecutionException expected) {
    }
    failing.stop(0);
    assertEquals("red", restarted.getValue("color"));
    collector.close();
    // With the collector closed but an ETag still stored, the fetch is expected to fall back to
    // the cached body.
    assertEquals("red", offMain(ab::getEnrollmentsValues).get("color"));
    // Clearing the ETag removes that fallback, so the next fetch must fail with
    // AbTestingException.
    Analytics.getInstance().repository().set("LAST_ETAG", (String) null);
    try {
      offMain(ab::getEnrollmentsValues);
      fail();
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof AbTestingException);
    }
    answer[0] = null;
    ab.getEnrollmentsValues(listener);
    assertTrue(await(() -> answer[0]).startsWith("error "));
    forget();
  }

  @Test
  public void theCacheKeepsOneBodyAndJsonValuesBecomeText() throws Exception {
    forget();
    Analytics.initialize(context, "key");
    DataRepository repository = Analytics.getInstance().repository();
    // The cache is built over the same repository the assertions inspect.
    EnrollmentCacheController cache = new EnrollmentCacheController(repository, new JsonConverter());
    cache.cacheResponse(new ByteArrayInputStream("{\"values\":{\"a\":1}}".getBytes()), "\"e1\" ");
    // An empty body under a new ETag is ignored: the ETag stays e1 and the values stay {a=1}.
    cache.cacheResponse(new ByteArrayInputStream(new byte[0]), "\"e2\"");
    assertEquals("e1 {a=1}", cache.getLastEtag() + " " + cache.getCachedValues());
    cache.cacheResponse(new ByteArrayInputStream("{\"values\":{\"a\":2}}".getBytes()), "\"e2\"");
    // A new body replaces the old one, and the entry under the old ETag key e1 is removed, so only
    // one body is kept.
    assertEquals("e2 {a=2} false", cache.getLastEtag() + " " + cache.getCachedValues() + " " + repository.has("e1"));
    repository.set("e2", (String) null);
    // Without the body stored under its key, the last ETag reads as null and the values are empty.
    assertEquals("null {}", cache.getLastEtag() + " " + cache.getCachedValues());
    EnrollmentResponse response = JsonUtil.parseEnrollmentResponse(
        "{\"enrollmentNames\":{\"t\":\"b\"},\"values\":{\"n\":3,\"on\":true,\"s\":\"x\"}}");
    // Numbers and booleans arrive as text; the TreeMap fixes the key order for the comparison.
    assertEquals("{t=b} {n=3, on=true, s=x}", response.enrollmentNames + " " + new TreeMap<>(response.values));
    // Unparsable text yields an empty map rather than an exception.
    assertTrue(JsonUtil.parseEnrollmentValues("not json").isEmpty());
    try {
      // Values given as an array instead of an object are rejected with ConversionException.
      JsonUtil.parseEnrollmentResponse("{\"values\":[1]}");
      fail();
    } catch (ConversionException expected) {
    }
    forget();
  }
}
