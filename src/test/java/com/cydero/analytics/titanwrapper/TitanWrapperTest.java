/*
 * Tests the static TitanWrapper facade that the engine calls. It checks how the initializeSDK
 * overloads set build type and flags, how the profile setters and removers write into the shared
 * repository, and how queued values attach to tracked events. Values queued with enqueue or
 * enqueueTransaction under a number are expected to join the next tracked event that uses the same
 * number. After a flush, the events received by a local collector are compared one line per event.
 */
package com.cydero.analytics.titanwrapper;

import static com.cydero.analytics.AnalyticsCollectorTest.*;
import static com.cydero.analytics.titanwrapper.TitanWrapper.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.cydero.analytics.Analytics;
import com.cydero.analytics.DataRepository;
import com.cydero.analytics.EventType;
import com.cydero.analytics.Settings;
import com.cydero.analytics.Tracker;
import com.cydero.analytics.collector.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TreeMap;
import java.util.stream.Collectors;

/** The engine's entry to the analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TitanWrapperTest {

  /**
   * Joins the three settings the initializeSDK flags control, so one string checks each overload.
   */
  private static String mode() {
    Settings settings = Analytics.getInstance().getSettings();
    return settings.buildType() + " " + settings.installTrackingEnabled() + " " + settings.allowSysEventsAsCustomEvents();
  }

  @Test
  public void engineTracksWithQueuedValuesAndEditsTheProfile() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    forget();
    // With these arguments the five-argument overload gives DEBUG, install tracking off and system
    // events allowed as custom events.
    initializeSDK(context, "app", false, true, true);
    assertEquals("DEBUG false true", mode());
    forget();
    initializeSDK(context, "app", true, false);
    assertEquals("PRODUCTION true false", mode());
    forget();
    CollectorServer collector = CollectorServer.start();
    Analytics.initialize(context, settings(collector.url(), 30720).withInstallTracking(false));
    // The wrapper is initialized on top of a library already pointed at the local collector; the
    // final assertion depends on events still reaching that collector.
    initializeSDK(context, "app", true, false);
    token();
    DataRepository profile = Analytics.getInstance().repository();

    setProfileAge(30);
    setProfileGender(1);
    setProfileUserId("u1");
    setProfileFacebookId("f");
    setProfilePushToken("p");
    setProfileLat(1.5);
    setProfileLng(2.5);
    setProfileStore("s");
    setProfileCustomProperty("s", "v");
    setProfileCustomProperty("d", 0.25);
    setProfileCustomProperty("b", true);
    setProfileCustomProperty("l", 7L);
    // Custom properties are stored under their own keys, while built-in fields go under a "sys."
    // prefix; gender 1 is stored as "m".
    assertEquals("{b=true, d=0.25, l=7, s=v, sys.age=30, sys.app_version=38.4.1.105358, sys.facebook_uid=f, "
        + "sys.gender=m, sys.lat=1.5, sys.lng=2.5, sys.push_token=p, sys.store=s, sys.user_id=u1}",
        new TreeMap<>(profile.contents()).toString());
    removeProfileAge();
    removeProfileGender();
    removeProfileUserId();
    removeProfileFacebookId();
    removeProfilePushToken();
    removeProfileLat();
    removeProfileLng();
    removeProfileStore();
    removeProfileCustomProperty("s");
    // Removing the age leaves sys.age at 0 instead of deleting it; removing custom "s" leaves d, b
    // and l, and sys.app_version stays.
    assertEquals("{b=true, d=0.25, l=7, sys.age=0, sys.app_version=38.4.1.105358}",
        new TreeMap<>(profile.contents()).toString());
    enqueue(1, "s", "v");
    enqueue(1, "i", 2);
    enqueue(1, "l", 3L);
    enqueue(1, "d", 0.5);
    enqueue(1, "c", 'c');
    enqueue(1, "b", true);
    // Queued under 2, so it waits for trackCustomEvent(2, ...) and appears as "custom [1]".
    enqueue(2, "o", 1);
    enqueueTransaction(1, "gems", 5, 20);
    enqueueTransaction(1, "gold", 1, 7);
    // This event takes every value queued under 1, including both transactions, in key order:
    // [true, c, shop, 0.5, 5, 20, 1, 7, 2, t, 3, v, buy].
    trackGameTransaction(1, "buy", "shop", "t");
    // It has no extra values, which shows the queue for 1 was emptied by the previous call.
    trackLevelUp(1, "1", "2");
    trackCustomEvent(2, "custom");
    trackAbTest(0, "t", "v");
    trackAppOpen(0, "5");
    trackFirstTimeExperienceFlow(0, 2, true, false, 30);
    trackPayment(0, true, null, 450, 499, "EUR", "data", "sig", "sku", "gsku", "p");
    // With a null error the event carries the values e, 0, true and email; with "denied" it
    // carries e, denied and email.
    trackRegistration(0, "e", "email", null, true);
    trackRegistration(0, "e", "email", "denied", true);
    trackViral(0, "invite");
    trackPromo(0, "show", "banner", "p");
    trackAchievement(0, "a", "First", "gpgs");
    // Year, month and day 1990, 5, 3 become the single value 1990-05-03.
    trackConnect(0, "fb", "Ann", "Lee", 2, 1990, 5, 3, "f1", "e");
    enqueue(4, "k", 1);
    // A NONE ad produces no event and leaves k queued; the SHOW call then carries it as the
    // trailing 1.
    trackAd(4, "NONE", true, null, "max", "VIDEO");
    trackAd(4, "SHOW", true, null, "max", "VIDEO");
    trackAdController(0, "FAIL", "timeout", "max", "BANNER");
    Tracker.flushEvents();
    // The events are expected to arrive together in one flush, so waiting for "custom" is enough
    // before reading them all.
    await(() -> collector.events().stream().anyMatch(e -> "custom".equals(e.getName())));
    // Only EventType.EVENT records are kept; each line shows an event's property values sorted by
    // key.
    assertEquals("sys.game_transaction [true, c, shop, 0.5, 5, 20, 1, 7, 2, t, 3, v, buy]\n"
        + "sys.level_up [2, 1]\n"
        + "sys.ab_test [t, v]\n"
        + "sys.app_open [5]\n"
        + "sys.fte_flow [30, true, false, 2]\n"
        + "sys.payment [450, 499, gsku, EUR, p, data, sig, sku, true]\n"
        + "sys.registration [e, 0, true, email]\n"
        + "sys.registration [e, denied, email]\n"
        + "sys.viral [invite]\n"
        + "sys.promo [show, p, banner]\n"
        + "sys.achievement [a, gpgs, First]\n"
        + "sys.connect [1990-05-03, fb, e, Ann, f, f1, Lee]\n"
        + "sys.ad [SHOW, max, VIDEO, true, 1]\n"
        + "sys.ad_controller [FAIL, timeout, max, BANNER]\n"
        + "custom [1]", collector.events().stream().filter(e -> e.getEventType() == EventType.EVENT)
        .map(e -> e.getName() + " " + new TreeMap<>(e.getProperties()).values()).collect(Collectors.joining("\n")));
    collector.close();
    forget();
  }
}
