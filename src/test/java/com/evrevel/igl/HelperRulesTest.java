/*
 * Checks the Helper rules that depend on the platform: locale separators, the app version, date
 * formats, the time list and zone offsets, the device id, the regex helpers and the connection
 * type. Each test sets a global and then reads Helper's answer. The global may be the default
 * locale or zone, the package version name, the secure id or the active network. setUp clears
 * Engine's recordings and tearDown restores the default locale and zone, so changes made here do
 * not leak into later tests.
 */
package com.evrevel.igl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import start.Start;

import static com.evrevel.igl.HelperJobsTest.joinInit;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the helper calls rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class HelperRulesTest {
  /**
   * Captured when the test instance is built, before any test changes them, so tearDown can put
   * the JVM defaults back.
   */
  final android.app.Application app = RuntimeEnvironment.getApplication();
  final Locale locale = Locale.getDefault();
  final TimeZone zone = TimeZone.getDefault();

  @Before
  public void setUp() {
    Engine.reset();
  }

  @After
  public void tearDown() {
    Locale.setDefault(locale);
    TimeZone.setDefault(zone);
  }

  /**
   * Sets the default locale as a side effect, which tearDown undoes, and returns the decimal
   * separator followed by the grouping one, so "de-DE" gives ",.".
   */
  static String separators(String languageTag) {
    Locale.setDefault(Locale.forLanguageTag(languageTag));
    return "" + Helper.getDecimalSeparator() + Helper.getGroupingSeparator();
  }

  @Test
  public void separatorsMapNonBreakingSpaceToSpaceAndOtherNonPrintablesToDotAndComma() {
    assertEquals(",.", separators("de-DE"));
    assertEquals(", ", separators("sv-SE")); // U+00A0
    assertEquals(".,", separators("de-CH")); // U+2019
    // Neither Arabic separator is kept, so the pair falls back to the plain "." and ",".
    assertEquals(".,", separators("ar-EG")); // U+066B, U+066C
  }

  @Test
  public void versionDropsItsLastPart() throws Exception {
    Start.launch(true, true);
    // Each pair is a versionName and the expected result: "1.2.3" loses ".3", "2.0" loses ".0",
    // and "7", having no dot, is kept whole.
    String[][] names = {{"1.2.3", "1.2"}, {"2.0", "2"}, {"7", "7"}};
    for (String[] name : names) {
      // Changes the shadow's package info in place, so each pass of the loop changes the name
      // Helper reads.
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name[0];
      assertEquals(name[1], Helper.getAppVersion());
    }
  }

  @Test
  public void dateFormatFollowsTheFormatConstant() {
    // This is 365 days, 15 hours and 7 minutes after the epoch. The expected texts read it as 3:07
    // PM on 1/1/71, so they rely on a default zone with no offset at that moment.
    long time = 365 * 86400000L + 15 * 3600000L + 7 * 60000;
    String[] expected = {"1/1/71 3:07 PM", "1/1/71", "Jan 1, 1971 3:07 PM", "Jan 1, 1971", "January 1, 1971 3:07 PM",
        "January 1, 1971", "3:07 PM", "1/1/71 3:07 PM"};
    // Format 7 gives the same text as format 0, and so does -1 in the check after the loop.
    for (int format = 0; format < expected.length; format++) {
      assertEquals(expected[format], Helper.getDate(time, format));
    }
    assertEquals(expected[0], Helper.getDate(time, -1));
  }

  @Test
  public void timeListStartsAtLocalMidnightAndOffsetsFollowTheZone() {
    String[][] zones = {{"UTC", "12:00 AM"}, {"America/St_Johns", "12:30 AM"}, {"Australia/Hobart", "12:00 AM"},
        {"Europe/Berlin", "12:00 AM"}, {"Australia/Sydney", "12:00 AM"}};
    for (String[] zone : zones) {
      TimeZone.setDefault(TimeZone.getTimeZone(zone[0]));
      String[] times = Helper.getTimeList();
      assertEquals(zone[0], zone[1], times[0]);
      // Entries step by one hour: the second is the first with "12:" turned into "1:", e.g. "12:30
      // AM" into "1:30 AM".
      assertEquals(zone[0], times[0].replace("12:", "1:"), times[1]);
      long now = System.currentTimeMillis();
      // Offset in seconds at this instant, daylight saving included; the daylight part is this
      // minus the raw offset, e.g. 7200 - 3600 = 3600 for Berlin in summer.
      int offset = TimeZone.getDefault().getOffset(now) / 1000;
      assertEquals(zone[0], offset, Helper.getTimeZoneOffset());
      assertEquals(zone[0], offset - TimeZone.getDefault().getRawOffset() / 1000, Helper.getDaylightSavingsOffset());
    }
  }

  @Test
  public void udidFallsBackToRandomHexForMissingKnownBadOrShortIdsAndIsKept() throws Exception {
    Start.launch(true, true);
    // A null id, a known-bad id and a 14-character id must each be replaced by random hex.
    String[] ids = {null, "9774d56d682e549c", "12345678901234"};
    for (String id : ids) {
      Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
      // Removing the stored value makes init derive the id again instead of reusing the previous
      // one.
      app.getSharedPreferences("UUIDs", 0).edit().remove(Helper.UDID_PREF_KEY).commit();
      Helper.init();
      joinInit();
      assertTrue(Helper.getUDID(), Helper.getUDID().matches("[0-9a-f]{1,16}") && !Helper.getUDID().equals(id));
    }
    // A second init, with the value still stored, must give the same random id.
    String random = Helper.getUDID();
    Helper.init();
    joinInit();
    assertEquals(random, Helper.getUDID());
    // A 15-character id is used as is, so 15 is where ids stop being too short.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "123456789012345");
    app.getSharedPreferences("UUIDs", 0).edit().remove(Helper.UDID_PREF_KEY).commit();
    Helper.init();
    joinInit();
    assertEquals("123456789012345", Helper.getUDID());
  }

  @Test
  public void regexIgnoresCaseFindsAnywhereAndReplacesAll() {
    Pattern word = Helper.regexCompile("(\\w+)@example\\.com");
    assertTrue(Helper.regexMatches(word, "mail ANN@EXAMPLE.COM now"));
    assertFalse(Helper.regexMatches(word, "ann at example.com"));
    // Every match is replaced, "$1" keeps the captured name in its own case, and the text between
    // matches stays.
    assertEquals("ann, BOB", Helper.regexReplace(word, "ann@example.com, BOB@Example.com", "$1"));
  }

  @Test
  public void connectionTypeCountsConnectingWifiOrMobileOnly() throws Exception {
    Start.launch(true, true);
    Object[][] networks = {{NetworkInfo.State.CONNECTING, ConnectivityManager.TYPE_WIFI, Helper.INTERNET_WIFI},
        {NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, Helper.INTERNET_NO_CONNECTION},
        {NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_ETHERNET, Helper.INTERNET_NO_CONNECTION}};
    for (Object[] network : networks) {
      NetworkInfo.State state = (NetworkInfo.State) network[0];
      // The detailed state is taken from the state's name, e.g. CONNECTING maps to
      // DetailedState.CONNECTING; only the CONNECTING wifi row counts as a connection.
      shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.valueOf(state.name()), (int) network[1], 0, true, state));
      assertEquals(network[2], Helper.getIsInternetConnection());
    }
  }
}
