/*
 * Runs the library against a CollectorServer in the same JVM under Robolectric, then asserts on
 * what the collector recorded: registrations, batches, events and request statuses. Before and
 * after each test, forget() clears the static singletons by reflection, so initialize behaves as
 * in a new process. Work the library queues on its executor is drained by settle(). Answers that
 * retrofit posts to the main looper are drained by await(). The public helpers are reused by
 * AnalyticsRulesTest.
 */
package com.cydero.analytics;

import static com.cydero.analytics.Tracker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.cydero.analytics.ab.AbTesting;
import com.cydero.analytics.collector.CollectorServer;
import com.cydero.analytics.model.*;
import com.cydero.analytics.util.MsgPackUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

/** The analytics jobs against the collector stand-in; helpers for the other analytics tests. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsCollectorTest {
  /** Waits for the device token and the library's queued start-up work. */
  public static String token() throws Exception {
    // Without a listener, getDeviceToken returns null until registration has been answered, so
    // await polls it. settle then waits for work already on the library's executor.
    String token = await(() -> Analytics.getInstance().getDeviceToken());
    settle();
    return token;
  }

  /** As in a new process: forgets the static instances and the engine's queued values once queued start-up work ends. */
  public static void forget() throws Exception {
    // Settling first stops queued start-up work from running after the fields are cleared and
    // writing into the next test's state.
    settle();
    field(Analytics.class, "analytics").set(null, null);
    field(AbTesting.class, "instance").set(null, null);
    field(PaymentNotifier.class, "instance").set(null, null);
    field(SequenceCounterImpl.class, "instance").set(null, null);
    Tracker.setTracker(null);
    // TitanWrapper is reached by its class name through reflection. Its profileEditor is nulled
    // and its two static maps are emptied in place.
    Class<?> titanWrapper = Class.forName("com.cydero.analytics.titanwrapper.TitanWrapper");
    field(titanWrapper, "profileEditor").set(null, null);
    ((Map<?, ?>) field(titanWrapper, "extraMap").get(null)).clear();
    ((Map<?, ?>) field(titanWrapper, "transactionListMap").get(null)).clear();
  }

  /**
   * Submits an empty task and blocks on its Future, so everything submitted to the executor before
   * it is ahead of it.
   */
  private static void settle() throws Exception {
    ((ExecutorService) field(Analytics.class, "executor").get(null)).submit(() -> { }).get();
  }

  /**
   * setAccessible lets the tests read and write private fields; set(null, ...) and get(null) work
   * because these fields are static.
   */
  private static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Settings pointing both endpoints at the collector; one retry per flush. */
  public static SimpleSettings settings(String url, long batchBytes) {
    // Only these four settings are overridden; every other one keeps the SimpleSettings default,
    // with the API key "api-key".
    return new SimpleSettings(RuntimeEnvironment.getApplication(), "api-key") {
      @Override public String endpoint() { return url; }
      @Override public String abTestingEndpoint() { return url; }
      @Override public long maxBatchSizeInBytes() { return batchBytes; }
      // One retry per flush means a refused flush makes exactly two requests, the first try and
      // one retry, which the refusal test counts.
      @Override public int flushRetriesIntents() { return 1; }
    };
  }

  /** Runs the main looper (where retrofit answers) until the condition gives a value. */
  public static <T> T await(Callable<T> condition) throws Exception {
    // Polls every 20 ms for up to 10 s. Idling the main looper runs the retrofit callbacks posted
    // there, so the condition can see their effect.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = condition.call();
      // Both null and Boolean.FALSE mean "not yet", so a condition may return either a value to
      // fetch or a boolean to check.
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
    }
    throw new AssertionError("Timed out");
  }

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The library keeps install state in this preferences file. The tests read install_flag and
   * last_app_version from it, and write last_app_version to simulate an upgrade.
   */
  private final SharedPreferences installRepo = context.getSharedPreferences("install_repo", 0);
  private CollectorServer collector;

  @Before
  public void setUp() throws Exception {
    // Resetting before each test, not only after, stops state left by another test class from
    // leaking in.
    forget();
    collector = CollectorServer.start();
  }

  @After
  public void tearDown() throws Exception {
    collector.close();
    forget();
  }

  private void start(boolean installTracking) {
    // 30720 bytes is the batch limit for ordinary tests; the flush test uses 200 to force several
    // batches.
    Analytics.initialize(context, settings(collector.url(), 30720).withInstallTracking(installTracking));
  }

  private EventDto sent(String name) throws Exception {
    // Waits until an event with this name reaches the collector and returns the first one.
    return await(() -> collector.events().stream().filter(e -> name.equals(e.getName())).findFirst().orElse(null));
  }

  private List<String> sent(EventType type) {
    // Renders each event as priority, name and key-sorted properties, so assertions do not depend
    // on map order.
    return collector.events().stream().filter(e -> e.getEventType() == type)
        .map(e -> e.getPriority() + " " + e.getName() + " " + new TreeMap<>(e.getProperties()))
        .collect(Collectors.toList());
  }

  /**
   * Covers the state before initialize, the three ways to initialize, and the rule that a second
   * initialize in the same process is ignored.
   */
  @Test
  public void initializeRegistersTheDeviceAndTheFirstWins() throws Exception {
    String[] answered = new String[1];
    DeviceTokenListener listener = new DeviceTokenListener() {
      @Override public void onDeviceTokenRetrieved(String newToken) { answered[0] = newToken; }
      @Override public void onDeviceTokenFailed(Throwable cause) { answered[0] = "failed"; }
    };
    // Nothing is registered yet, so there is no token. A listener is held without being answered,
    // and a null listener is accepted.
    assertNull(Analytics.getInstance().getDeviceToken());
    Analytics.getInstance().getDeviceToken(listener);
    Analytics.getInstance().getDeviceToken((DeviceTokenListener) null);
    assertNull(answered[0]);
    // Tracking and flushing before initialize must not throw and must not initialize the library.
    track("early");
    flushEvents();
    assertFalse(Analytics.isInitialized());
    Analytics.initialize(context, "key-1");
    // Initializing with only an API key gives the default endpoint.
    assertEquals(Settings.DEFAULT_ENDPOINT, Analytics.getInstance().getSettings().endpoint());
    forget();
    // Arguments after the key: the logger, then false read back as installTrackingEnabled, then
    // true read back as allowSysEventsAsCustomEvents.
    Analytics.initialize(context, "key-2", Logger.NONE, false, true);
    Settings second = Analytics.getInstance().getSettings();
    assertEquals("key-2 false true true", second.apiKey() + " " + second.installTrackingEnabled() + " "
        + second.allowSysEventsAsCustomEvents() + " " + (second.logger() == Logger.NONE));
    forget();

    start(false);
    // This second initialize is ignored, so the key stays "api-key", not "key-3".
    Analytics.initialize(context, "key-3");
    assertEquals("api-key", Analytics.getInstance().getSettings().apiKey());
    String token = token();
    // The collector records each registration under the token it handed out.
    assertTrue(collector.registrations().containsKey(token));
    // Once a token exists, asking with a listener answers it with that same token.
    Analytics.getInstance().getDeviceToken(listener);
    assertEquals(token, answered[0]);
  }

  /**
   * Install tracking sends sys.install once across two starts, and a changed app version makes the
   * library register the device again.
   */
  @Test
  public void installIsTrackedOnceAndANewVersionRefreshesToken() throws Exception {
    start(true);
    flushEvents();
    sent("sys.install");
    DataRepository profile = Analytics.getInstance().repository();
    forget();
    // The repository object outlives forget, so these are the values the first start stored; the
    // same version string is expected throughout.
    assertTrue(Long.parseLong(profile.get("sys.install_time")) > 0);
    assertEquals("38.4.1.105358", profile.get("sys.app_version"));
    // Simulates an upgrade: a stored last version differs from the current one, and the profile's
    // version is cleared. commit() writes synchronously, so the next start sees it.
    installRepo.edit().putString("last_app_version", "38.3").commit();
    profile.set("sys.app_version", (String) null);
    int registrations = collector.registrations().size();
    start(true);
    token();
    track("again");
    flushEvents();
    sent("again");
    assertEquals(1, collector.events().stream().filter(e -> "sys.install".equals(e.getName())).count());
    // Waits for at least two more registrations, which is the refresh the test name refers to.
    await(() -> collector.registrations().size() >= registrations + 2);
    // The new version is written back asynchronously, so the test waits for it instead of
    // asserting at once.
    await(() -> installRepo.getString("last_app_version", "").equals("38.4.1.105358"));
    assertEquals("38.4.1.105358", profile.get("sys.app_version"));
  }

  /**
   * Calls every tracker method once and checks the exact events that were sent. System events go
   * out HIGH, ahead of the MEDIUM custom event, even though that one was tracked first.
   */
  @Test
  public void everyTrackerCallQueuesItsEvent() throws Exception {
    start(false);
    token();
    List<PaymentInfo> paid = new ArrayList<>();
    // Collects every PaymentInfo handed to payment listeners; exactly one payment is tracked
    // below.
    PaymentNotifier.getInstance().registerPaymentNotificationListener(paid::add);
    track("custom", withExtras("k", 1));
    trackInstall();
    trackAbTest("test", "b");
    trackAppOpen("5");
    trackFirstTimeExperienceFlow(2, true, false, 30);
    trackGameTransaction("buy", "shop", "t1", withTransactions("gems", 5, 20).and("gold", 2));
    // Only the US amount is given, yet the expected event also carries amount_local=499 and
    // local_currency_type=USD.
    trackPayment(withAmountUS(499).success(true).storeSku("sku"));
    trackRegistration("e", "email", true);
    // The null email is left out, so only error and registration_type remain in this event.
    trackRegistrationFailure(null, "facebook", "denied");
    trackViral("i");
    trackPromo("show", "banner", "p1");
    trackAchievement("a1", "First", "gpgs");
    // Birth year, month and day 1990, 5, 3 become birthday=1990-05-03, and Gender.FEMALE is sent
    // as f.
    trackConnect("facebook", "Ann", "Lee", Gender.FEMALE, 1990, 5, 3, "e2", "f1");
    // A null failure reason is left out of sys.ad, but sys.ad_controller sends
    // ad_failure_reason=none.
    trackAd(AdEvent.SHOW, true, null, "max", AdType.VIDEO);
    trackAdController(AdEvent.FAIL, null, "max", AdType.BANNER);
    trackLevelUp("1", "2");
    trackAirshipRegister("c1");
    flushEvents();
    // The MEDIUM custom event is expected last, so waiting for it means the HIGH events before it
    // have arrived.
    sent("custom");
    assertEquals("HIGH sys.install {}\n"
        + "HIGH sys.ab_test {test_name=test, variant=b}\n"
        + "HIGH sys.app_open {level=5}\n"
        + "HIGH sys.fte_flow {duration=30, fte_complete=true, skip=false, step=2}\n"
        + "HIGH sys.game_transaction {context=shop, gems=5, gems_balance=20, gold=2, id=t1, transaction_type=buy}\n"
        + "HIGH sys.payment {amount_local=499, amount_us=499, local_currency_type=USD, store_sku=sku, success=true}\n"
        + "HIGH sys.registration {email=e, error=0, is_new=true, registration_type=email}\n"
        + "HIGH sys.registration {error=denied, registration_type=facebook}\n"
        + "HIGH sys.viral {viral_type=i}\n"
        + "HIGH sys.promo {action=show, promo_id=p1, type=banner}\n"
        + "HIGH sys.achievement {achievement_id=a1, achievement_system=gpgs, name=First}\n"
        + "HIGH sys.connect {birthday=1990-05-03, connection=facebook, email=e2, first_name=Ann, gender=f, id=f1, last_name=Lee}\n"
        + "HIGH sys.ad {ad_event=SHOW, ad_network=max, ad_type=VIDEO, is_backfill=true}\n"
        + "HIGH sys.ad_controller {ad_event=FAIL, ad_failure_reason=none, ad_network=max, ad_type=BANNER}\n"
        + "HIGH sys.level_up {level=2, previous_level=1}\n"
        + "HIGH sys.airship_register {channel_id=c1}\n"
        + "MEDIUM custom {k=1}", String.join("\n", sent(EventType.EVENT)));
    assertEquals(1, paid.size());
    DataRepository profile = Analytics.getInstance().repository();
    assertEquals("36 f", profile.get("sys.session").length() + " " + profile.get("sys.gender"));
    // The age comes from the 1990 birthday and only grows, so a lower bound keeps the check true
    // as time passes.
    assertTrue(Integer.parseInt(profile.get("sys.age")) >= 35);
    assertEquals("true", installRepo.getString("install_flag", null));
  }

  /**
   * With a 200-byte limit, the seven events are split into several batches, each within the limit
   * and sent HIGH first with rising sequence numbers. A refused flush keeps its event until the
   * alarm flushes again.
   */
  @Test
  public void flushSendsBatchesByPriorityAndKeepsRefused() throws Exception {
    // Initialized directly rather than through start, so the batch limit can be 200.
    Analytics.initialize(context, settings(collector.url(), 200).withInstallTracking(false));
    for (int i = 0; i < 6; i++) {
      track("tap", withExtras("screen", "main").and("n", i));
    }
    ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    // Records the single scheduled alarm, so the test can later show that a refused flush does not
    // move it.
    long alarmAt = alarms.getScheduledAlarms().get(0).triggerAtTime;
    trackLevelUp("1", "2");
    flushEvents();
    await(() -> sent(EventType.EVENT).size() == 7);
    List<MessageDto> batches = collector.batches();
    for (int i = 0; i < batches.size(); i++) {
      assertTrue(MsgPackUtil.serialize(batches.get(i)).length <= 200);
      assertEquals(BuildType.PRODUCTION, batches.get(i).getBuildType());
      // Sequence numbers must rise strictly from batch to batch, in the order the collector
      // received them.
      assertTrue(i == 0 || batches.get(i).getSequence() > batches.get(i - 1).getSequence());
    }
    // sys.level_up was tracked last but is HIGH, so it leads; the taps keep their tracking order,
    // 0 to 5.
    assertEquals("[sys.level_up, 0, 1, 2, 3, 4, 5]", collector.events().stream()
        .filter(e -> e.getEventType() == EventType.EVENT)
        .map(e -> e.getName().equals("tap") ? e.getProperties().getString("n") : e.getName())
        .collect(Collectors.toList()).toString());
    // Some sent event has a null name and no screen key. A repeated event is sent without its name
    // or the properties it shares with its base, as the duplicate rules in AnalyticsRulesTest
    // show.
    assertTrue(batches.stream().flatMap(b -> b.getEvents().stream())
        .anyMatch(e -> e.getName() == null && !e.getProperties().containsKey("screen")));

    collector.setRefuseEvents(true);
    track("late");
    flushEvents();
    // Two 503 answers come from the first try and the one retry that flushRetriesIntents allows.
    await(() -> collector.requests().stream().filter(r -> r.endsWith("503")).count() == 2);
    collector.setRefuseEvents(false);
    // Giving up leaves the same single alarm at the same time; none is added or moved.
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(alarmAt, alarms.getScheduledAlarms().get(0).triggerAtTime);
    // Firing the alarm flushes again, now accepted, so "late" arrives as the eighth event.
    alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
    sent("late");
    assertEquals(8, sent(EventType.EVENT).size());
  }

  /**
   * Each profile setter stores its value and queues a DEVICE_PROPERTY event. Setting null removes
   * the stored value and queues an unregister event instead.
   */
  @Test
  public void profileSettersStoreAndQueueEachProperty() throws Exception {
    start(false);
    token();
    ProfilePropertiesEditor editor = Analytics.getInstance().getProfilePropertiesEditor();
    editor.setUserId("u1");
    editor.setAge(30);
    editor.setPushEnabled(true);
    editor.setLat(1.5);
    editor.setStore("play");
    editor.setStore(null);
    // Five setters and one clear leave exactly one alarm scheduled, not one per call.
    assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    String stored = new TreeMap<>(Analytics.getInstance().repository().contents()).toString();
    // The stored profile holds the app version recorded at start and no sys.store, because that
    // key was cleared.
    assertEquals("{sys.age=30, sys.app_version=38.4.1.105358, sys.lat=1.5, sys.push_enabled=true, sys.user_id=u1}", stored);
    flushEvents();
    sent("sys.ANALYTICS_UNREGISTER_PROPERTY");
    TreeMap<String, Object> queued = new TreeMap<>();
    collector.events().stream().filter(e -> e.getEventType() == EventType.DEVICE_PROPERTY)
        .forEach(e -> queued.putAll(e.getProperties()));
    // sys.store was queued with its value before it was cleared, so it is the one queued key
    // missing from the store. What remains must equal the stored profile.
    assertEquals("play", queued.remove("sys.store"));
    assertEquals(stored, queued.toString());
    assertEquals("[HIGH sys.ANALYTICS_UNREGISTER_PROPERTY {sys.store=null}]", sent(EventType.UNREGISTER_DEVICE_PROPERTY).toString());
  }
}
