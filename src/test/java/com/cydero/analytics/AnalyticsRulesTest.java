/*
 * Checks the rules the library rests on, without sending anything: settings bounds, Tracker's
 * input checks and key order, partial dates, duplicate removal, the byte-bounded queue and its
 * iterator, logger loading and asset reading. Every test runs between two forget() calls, so no
 * static instance survives from one test to the next. Events are captured by a Tracker installed
 * with Tracker.setTracker, which keeps capturing after initialize.
 */
package com.cydero.analytics;

import static com.cydero.analytics.Tracker.*;
import static com.cydero.analytics.model.PartialDateInfo.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.content.res.AssetManager;

import com.cydero.analytics.model.*;
import com.cydero.analytics.queue.InMemoryObjectQueue;
import com.cydero.analytics.util.LogUtils;
import com.cydero.analytics.util.MsgPackUtil;
import com.cydero.analytics.util.Slurp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;

/** The rules the analytics jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsRulesTest {

  /**
   * Runs both before and after each test.
   */
  @Before
  @After
  public void newProcess() throws Exception {
    AnalyticsCollectorTest.forget();
  }

  /**
   * The context is null. withBuildType(null) lets the bounds check show that the build type still
   * comes back as PRODUCTION.
   */
  private static Settings bounded(long cache, long batch, int retries, long interval) {
    return new SimpleSettings(null, "key") {
      @Override public long maxCacheSizeInBytes() { return cache; }
      @Override public long maxBatchSizeInBytes() { return batch; }
      @Override public int flushRetriesIntents() { return retries; }
      @Override public long flushInterval() { return interval; }
    }.withBuildType(null);
  }

  private static String bounds(Settings settings) {
    return settings.getMaxCacheSizeInBytes() + " " + settings.getMaxBatchSizeInBytes() + " "
        + settings.getMaxFlushRetries() + " " + settings.getFlushInterval() + " " + settings.getBuildType();
  }

  @Test
  public void settingsKeepTheirBounds() {
    // A cache below 10240 rises to 10240, a batch of -1 gives 30636, and a 1000 ms interval rises
    // to 30000.
    assertEquals("10240 30636 3 30000 PRODUCTION", bounds(bounded(5000, -1, 3, 1000)));
    // At the upper ends, a 1048576 cache and interval are kept, the batch is cut to 30636, and 11
    // retries become 10.
    assertEquals("1048576 30636 10 1048576 PRODUCTION", bounds(bounded(1 << 20, 1 << 20, 11, 1 << 20)));
    // A 20480-byte batch comes back as 20396, 84 less, the same gap as between 30720 and 30636.
    // Zero retries is kept.
    assertEquals("10240 20396 0 30000 PRODUCTION", bounds(bounded(0, 20480, 0, 0)));
  }

  @Test
  public void trackerDropsInvalidInputAndPutsItsFixedKeysLast() throws Exception {
    AnalyticsCollectorTest.forget();
    List<EventDto> tracked = new ArrayList<>();
    // Captures events instead of sending them; the tracker works here before any initialize.
    Tracker.setTracker(tracked::add);
    // Each call up to the isEmpty check breaks an input rule, such as a null or empty required
    // value, a name starting SYS., an empty transaction list or a null payment, so none produces
    // an event.
    track(null);
    track("SYS.custom");
    trackAbTest("test", "");
    trackGameTransaction("", "c", null, withTransactions("gems", 1));
    trackGameTransaction("buy", "c", null, new Transactions());
    trackPayment(null);
    trackPayment(new PaymentInfo().storeSku("sku"));
    trackPayment(withAmountUS(1));
    trackRegistration("e", "", true);
    trackRegistrationFailure("e", null, "x");
    trackViral("");
    trackAchievement("a1", "");
    trackConnect("", null, null, null, null, null, null, null, null);
    trackAd(AdEvent.SHOW, false, null, null, AdType.VIDEO);
    trackAdController(AdEvent.SHOW, null, "n", null);
    trackLevelUp(null, "2");
    trackAirshipRegister(null);
    assertTrue(tracked.isEmpty());

    // The extras deliberately use keys that the calls below also set themselves.
    Map<String, Object> extras = withExtras("level", "x").and("context", "y");
    trackLevelUp("1", "2", extras);
    trackGameTransaction("buy", null, null, withTransactions("context", 1).and("id", 2, 3), extras);
    trackPayment(withAmountUS(100).success(false).localCurrencyType("EUR").gameSku("g"));
    trackPayment(withAmountUS(100).error("no").localCurrencyType("EUR").amountLocal(90)
        .special("s1", null).storeSku("s"));
    // The caller's extras map comes back unchanged after being used twice.
    assertEquals("{context=y, level=x}", new TreeMap<>(extras).toString());
    // Fixed keys are written last. level=2 replaces the extra level=x, and the null context
    // replaces both the transaction's context=1 and the extra's y. A null id is not written, so
    // the transaction's id=2 stays. EUR appears only in the payment that also has a local amount.
    assertEquals("[{context=y, level=2, previous_level=1}, "
        + "{context=null, id=2, id_balance=3, level=x, transaction_type=buy}, "
        + "{amount_us=100, game_sku=g, success=false}, "
        + "{amount_local=90, amount_us=100, error=no, local_currency_type=EUR, special=null, special_id=s1, store_sku=s}]",
        tracked.stream().map(e -> new TreeMap<>(e.getProperties())).collect(Collectors.toList()).toString());

    // Allows sys. names as custom events; the four events above stay at indexes 0 to 3.
    Analytics.initialize(RuntimeEnvironment.getApplication(), new Analytics.Builder()
        .withSettings(AnalyticsCollectorTest.settings("http://127.0.0.1:9", 30720).withSysAsCustomEvents(true)));
    track("sys.custom");
    // With that setting, the sys. name passes as an ordinary MEDIUM event.
    assertEquals("sys.custom MEDIUM", tracked.get(4).getName() + " " + tracked.get(4).getPriority());
  }

  @Test
  public void partialDatesTakeOnlyRealDates() {
    // --02-29 is accepted when no year is given.
    assertEquals("1990-05-03 --02-29 1990-12", yearMonthDay(1990, 5, 3) + " "
        + monthDay(2, 29) + " " + yearMonth(1990, 12));
    // Date.UTC counts years from 1900 and months from 0, so (101, 1, 3) is year 2001, month 2, day
    // 3. The day stays 3 at 23:00 UTC.
    assertEquals("2001-02-03", fromDate(new Date(Date.UTC(101, 1, 3, 23, 0, 0))).toString());
    // April has 30 days, so the 31st gives null.
    assertNull(yearMonthDay(1990, 4, 31));
    assertNull(monthDay(2, 30));
    assertNull(yearMonth(1990, 13));
    assertNull(yearMonth(-1, 5));
    assertNull(yearMonthDay(1990, -1, 3));
    // With no year, no age can be computed, and age() gives -1.
    assertEquals(-1, monthDay(1, 1).age());
    // A birth 20 years and 15 days ago in UTC must give age 20; the extra days keep the check
    // clear of the birthday itself.
    Calendar birth = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    birth.add(Calendar.YEAR, -20);
    birth.add(Calendar.DAY_OF_YEAR, -15);
    assertEquals(20, yearMonthDay(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1,
        birth.get(Calendar.DAY_OF_MONTH)).age());
  }

  private static EventDto event(String name, Object... keyValues) {
    EventDto event = new EventDto();
    event.setEventType(EventType.EVENT);
    event.setName(name);
    for (int i = 0; i < keyValues.length; i += 2) {
      event.getProperties().put((String) keyValues[i], keyValues[i + 1]);
    }
    return event;
  }

  @Test
  public void duplicatesKeepOnlyWhatDiffersFromTheirBase() {
    // An event with no base keeps its name and all its properties. Otherwise its name is null,
    // duplicateIndex is its base's position, and only keys that differ or are new remain. Here the
    // first event takes a{x=1} at position 3 as its base and keeps only y=2. The null entry is
    // dropped, so five results come back.
    assertEquals("[null@3{y=2}, null@0{y=3}, b@0{x=1, y=2}, a@0{x=1}, null@0{z=3}]", withoutDuplicates(event("a", "x", 1, "y", 2),
        event("a", "x", 1, "y", 3), event("b", "x", 1, "y", 2), event("a", "x", 1), null, event("a", "x", 1, "y", 2, "z", 3)));
    // A base holds no key its event lacks; a key's inherited value is the nearest base's (x=5, not x=1).
    assertEquals("[tap@0{n=1, s=1}, tap@0{b=2, s=1}, aim@0{x=1}, null@2{x=5, y=1}, null@3{x=1, z=1}]", withoutDuplicates(
        event("tap", "s", 1, "n", 1), event("tap", "s", 1, "b", 2),
        event("aim", "x", 1), event("aim", "x", 5, "y", 1), event("aim", "x", 1, "y", 1, "z", 1)));
  }

  private static String withoutDuplicates(EventDto... events) {
    // Renders each result as name@duplicateIndex followed by its key-sorted properties.
    return new EventsDuplicatesRemoverImpl().removeDuplicates(Arrays.asList(events)).stream()
        .map(e -> e.getName() + "@" + e.getDuplicateIndex() + new TreeMap<>(e.getProperties())).collect(Collectors.toList()).toString();
  }

  @Test
  public void queuesAndTheIteratorKeepToTheByteLimit() throws Exception {
    EventDto small = event("s");
    // A 100-character value pads this event past every byte limit used below.
    EventDto big = event("b", "pad", new String(new char[100]));
    long size = MsgPackUtil.sizeInBytes(small);
    InMemoryObjectQueue<EventDto> high = new InMemoryObjectQueue<>();
    InMemoryObjectQueue<EventDto> medium = new InMemoryObjectQueue<>();
    high.add(small);
    high.add(small);
    medium.add(small);
    medium.add(big);
    medium.add(small);
    // With one byte to spare, only the first small event fits, and big stops the peek.
    assertEquals(1, medium.peekUpTo(size + 1).getObject().size());
    // A limit below the head item's size gives null rather than an empty packet.
    assertNull(medium.peekUpTo(size - 1));
    // An empty queue gives a packet whose object is null.
    assertNull(new InMemoryObjectQueue<EventDto>().peekUpTo(size).getObject());
    try {
      // Asking to remove more than the queue holds throws and removes nothing; both items stay.
      high.removeFirst(3);
      fail();
    } catch (ArrayIndexOutOfBoundsException expected) {
      assertEquals(2, high.size());
    }

    // Walks the queues in the order given, high first, with each step peeking up to 3 * size
    // bytes.
    EventQueueIteratorImpl iterator = new EventQueueIteratorImpl(3 * size, high, medium);
    // The first step fills the limit across both queues: two small events from high and one from
    // medium.
    assertEquals(3, iterator.next().size());
    iterator.remove();
    assertEquals(2, iterator.size());
    // big alone exceeds the limit, so this step gives an empty list. big still leaves the queue
    // without a remove call, since size drops from 2 to 1.
    assertTrue(iterator.next().isEmpty());
    assertEquals(1, iterator.size());
    assertEquals(Arrays.asList(small), iterator.next());
    iterator.remove();
    assertFalse(iterator.hasNext());
  }

  /**
   * A Logger with a no-arg constructor that discards everything.
   */
  public static class Quiet implements Logger {
    @Override public void log(String message) { }
    @Override public void logException(Throwable t) { }
    @Override public void visibleLog(String message) { }
  }

  /**
   * Has only a String constructor, so it cannot be built by class name.
   */
  public static class Picky extends Quiet {
    public Picky(String name) {
    }
  }

  @Test
  public void instantiateLoggerNeedsANoArgLoggerClass() {
    // Builds a logger from its class name. A missing class, an interface, or a class with no
    // no-arg constructor each give null rather than an exception.
    assertTrue(LogUtils.instantiateLogger(Quiet.class.getName()) instanceof Quiet);
    assertNull(LogUtils.instantiateLogger("no.such.Logger"));
    assertNull(LogUtils.instantiateLogger(Logger.class.getName()));
    assertNull(LogUtils.instantiateLogger(Picky.class.getName()));
  }

  @Test
  public void slurpGivesAnAssetsLinesJoinedOrNull() throws Exception {
    // A zip with an assets/ entry is made and added to an AssetManager as its asset path.
    File apk = File.createTempFile("assets", ".zip");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("assets/notes.txt"));
      // Mixed \n and \r\n line endings; the expected result shows both are removed and the lines
      // are joined with nothing between them.
      zip.write("one\ntwo\r\nthree".getBytes());
    }
    // The AssetManager is created and given the zip through reflection.
    AssetManager assets = AssetManager.class.newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override public AssetManager getAssets() { return assets; }
    };
    assertEquals("onetwothree", Slurp.slurpAsset(context, "notes.txt"));
    // A missing asset gives null rather than an exception.
    assertNull(Slurp.slurpAsset(context, "missing.txt"));
  }
}
