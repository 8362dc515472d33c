/*
 * Tests the analytics bridges by calling their static methods and reading what the SDK classes
 * recorded in static fields. The bridges covered are Adjust, Firebase, Nanigans and Titan.
 * Firebase and Nanigans are used after Start.launch, and each is then destroyed to check what is
 * still recorded. The Titan tests reach into the analytics library by reflection and read its
 * event queue on the library's own handler thread.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.adjust.sdk.AdjustEvent;
import com.cydero.analytics.Analytics;
import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.queue.ObjectQueue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventManager.TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgesTest {

  @Test
  public void adjustTracksWhatItIsGiven() {
    HashMap<String, String> params = new HashMap<>();
    params.put("level", "3");
    // Sharing turned off is recorded as a third-party sharing entry that is not enabled.
    Adjust.shareData(false);
    Adjust.trackEvent("ev1", params);
    Adjust.trackRevenueEvent(4.99f, "rev1", "EUR");
    Adjust.trackURL("headshot://open?x=1");
    // The adid is set on the SDK class so that the bridge's getter can be checked to read it back.
    com.adjust.sdk.Adjust.adid = "adid-1";

    assertEquals("adid-1", Adjust.getAdid());
    assertFalse(com.adjust.sdk.Adjust.thirdPartySharing.get(0).isEnabled);
    AdjustEvent event = com.adjust.sdk.Adjust.events.get(0);
    assertEquals("ev1", event.eventToken);
    assertEquals(params, event.callbackParameters);
    AdjustEvent revenue = com.adjust.sdk.Adjust.events.get(1);
    assertEquals("rev1 4.99 EUR", revenue.eventToken + " " + revenue.revenue.floatValue() + " " + revenue.currency);
    assertEquals("headshot://open?x=1", com.adjust.sdk.Adjust.openedUrls.get(0).toString());
  }

  @Test
  public void firebaseKeepsUserAndEventsUntilDestroyed() throws Exception {
    Start.launch(true, true);
    FirebaseAnalyticManager.onCreate();
    FirebaseAnalyticManager.start("u1");
    FirebaseAnalyticManager.setUserProperties("realm9");
    // Turning data sharing off is expected to disable Firebase analytics collection.
    FirebaseAnalyticManager.shareData(false);
    // Becomes a purchase event with currency USD, the sku, productID 12 as a long and value 4.99.
    FirebaseAnalyticManager.trackSkuPurchase("sku.gems", 12, 4.99f);
    HashMap<String, Object> map = new HashMap<>();
    map.put("l", 5L);
    map.put("b", true);
    map.put("i", 2);
    map.put("s", "x");
    map.put("d", 1.5);
    // Only the long, boolean, int and string entries are expected in the bundle; the null and the
    // double 1.5 are absent.
    map.put("n", null);
    FirebaseAnalyticManager.trackEventWithParams("custom", map);
    FirebaseAnalyticManager.trackEvent("plain");
    FirebaseAnalyticManager.onDestroy();
    // Tracked after onDestroy, so it is not recorded; only three events are expected.
    FirebaseAnalyticManager.trackEvent("dropped");

    FirebaseAnalytics fa = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    assertEquals("u1", fa.userId);
    assertEquals("realm9", fa.userProperties.get("realmID"));
    assertFalse(fa.analyticsCollectionEnabled);
    assertEquals(3, fa.events.size());
    Bundle purchase = fa.events.get(0).params;
    assertEquals("purchase USD sku.gems 12 4.99", fa.events.get(0).name + " " + purchase.getString("currency") + " " + purchase.getString("sku") + " " + purchase.getLong("productID") + " " + (float) purchase.getDouble("value"));
    Bundle custom = fa.events.get(1).params;
    assertEquals("[b, i, l, s]", new java.util.TreeSet<>(custom.keySet()).toString());
    assertEquals(5L + 2 + "x", custom.getLong("l") + custom.getInt("i") + custom.getString("s"));
    assertTrue(custom.getBoolean("b"));
    // An event tracked without parameters has a null bundle.
    assertNull(fa.events.get(2).params);
  }

  @Test
  public void nanigansTracksSessionsPurchasesAndEvents() throws Exception {
    Start.launch(true, true);
    Nanigans.onCreate("123", true);
    Nanigans.onSession();
    Nanigans.onOpen("headshot://x");
    Nanigans.onAuth("user1");
    Nanigans.onIAP("Gems", "sku1", 4.99f);
    Nanigans.onEvent(2, "registered");
    Nanigans.onDestroy();

    NanigansEventManager m = NanigansEventManager.getInstance();
    assertEquals("0 123 true user1 false", m.fbAppId + " " + m.nanigansAppId + " " + m.debug + " " + m.userId + " " + m.created);
    // Event 1 is the open event, which carries the URL as "url".
    assertEquals("headshot://x", m.events.get(1).params.get("url"));
    Map<String, Object> purchase = m.events.get(2).params;
    // A price of 4.99 is stored as value 499.0, with quantity 1.0.
    assertEquals("{value=499.0, sku=sku1, qty=1.0, name=Gems}", purchase.toString());
    assertEquals(TYPE.USER + " registered", m.events.get(3).type + " " + m.events.get(3).name);
  }

  @Test
  public void nanigansEventTypesAndPriceInHundredths() throws Exception {
    Start.launch(true, true);
    Nanigans.onCreate("1", false);
    // Codes 0 to 3 map to INSTALL, PURCHASE, USER and VIRAL; 4, 5 and -1 all become VISIT.
    int[] codes = {0, 1, 2, 3, 4, 5, -1};
    for (int code : codes) Nanigans.onEvent(code, "e");
    Nanigans.onIAP("a", "s", 1.999f);
    // Prices are stored in hundredths and rounded: 1.999 × 100 = 199.9 gives 200, and 0.994 × 100
    // = 99.4 gives 99.
    Nanigans.onIAP("b", "s", 0.994f);
    List<Object> seen = new ArrayList<>();
    for (NanigansEventManager.TrackedEvent e : NanigansEventManager.getInstance().events) {
      seen.add(e.name.equals("e") ? e.type : e.params.get("value"));
    }
    assertEquals(List.of(TYPE.INSTALL, TYPE.PURCHASE, TYPE.USER, TYPE.VIRAL, TYPE.VISIT, TYPE.VISIT, TYPE.VISIT, 200f, 99f), seen);
  }

  @Test
  public void titanStartsTheLibraryAndQueuesEvents() throws Exception {
    Titan.initialize("token");
    assertTrue(Analytics.isInitialized());
    HashMap<String, Object> params = new HashMap<>();
    params.put("type", 7);
    Titan.trackAppOpen("group", params);
    Titan.trackFirstTimeExperienceFlow(11, false, true, 2, params);
    Titan.trackEvent("custom_titan", params);
    List<String> names = queuedNames();
    // The list itself is the failure message, so a mismatch shows what was queued.
    assertTrue(names.toString(), names.containsAll(List.of("sys.app_open", "sys.fte_flow", "custom_titan")));
  }

  @Test
  public void titanIsOffOnListedHtcDevices() throws Exception {
    // With this device name Titan stays off: the device token is empty and the event is not
    // queued.
    ReflectionHelpers.setStaticField(Build.class, "DEVICE", "HTC_M8");
    Titan.initialize("token");
    Titan.trackEvent("htc_event", new HashMap<String, Object>());
    assertEquals("", Titan.getDeviceToken());
    assertFalse(queuedNames().contains("htc_event"));
  }

  /** The names of the events in the analytics library's queue, read on the library's own thread after what was sent to it. */
  private static List<String> queuedNames() {
    // Reads private fields by name, so renaming eventsController, eventsHandler, delegate or
    // queues in the library breaks this helper.
    Object controller = ReflectionHelpers.getField(Analytics.getInstance(), "eventsController");
    Handler handler = ReflectionHelpers.getField(controller, "eventsHandler");
    Map<?, ObjectQueue<EventDto>> queues = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "delegate"), "queues");
    List<String> names = new ArrayList<>();
    handler.post(() -> {
      try {
        for (ObjectQueue<EventDto> queue : queues.values()) {
          // Asks for every queued event at once.
          for (EventDto event : queue.peekUpTo(Long.MAX_VALUE).getObject()) names.add(event.getName());
        }
      } catch (IOException e) {
        // A read failure fails the test instead of returning a partial list.
        throw new AssertionError(e);
      }
    });
    shadowOf(handler.getLooper()).idle();
    return names;
  }
}
