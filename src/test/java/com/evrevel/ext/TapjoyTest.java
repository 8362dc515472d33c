/*
 * Robolectric tests for the Tapjoy bridge, run in a landscape screen setup. setUp connects with a
 * key and sets the user id, then clears Engine so only test calls are compared. tearDown resets
 * the static switches that shape the Tapjoy client's answers, so each test sets only the ones it
 * needs. The bridge ends each content request with exactly one onSessionEnded call, passing true
 * only when content was shown.
 */
package com.evrevel.ext;

import com.tapjoy.TJStatus;

import engine.Engine;
import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.evrevel.ext.AdBridgesTest.idle;
import static com.evrevel.ext.AdBridgesTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TapjoyTest {

  @Before
  public void setUp() throws Exception {
    Start.launch(true, true);
    Tapjoy.onCreate("key");
    Tapjoy.onAuth("user");
    idle();
    Engine.reset();
  }

  @After
  public void tearDown() {
    // These switches are static and would otherwise leak into the next test.
    com.tapjoy.Tapjoy.setUserIDSucceeds(true);
    com.tapjoy.Tapjoy.setContentAvailable(false);
    com.tapjoy.Tapjoy.setRequestFails(false);
    com.tapjoy.Tapjoy.setResponseDelay(0);
  }

  @Test
  public void requestContentShowsReadyContentAndEndsWithAReward() {
    assertTrue(com.tapjoy.Tapjoy.isConnected());
    assertEquals("user", com.tapjoy.Tapjoy.userID);
    Tapjoy.onStart();
    Tapjoy.onBecomeActive();
    assertTrue(com.tapjoy.Tapjoy.activityStarted && com.tapjoy.Tapjoy.sessionStarted);
    Tapjoy.onResignActive();
    Tapjoy.onStop();
    assertFalse(com.tapjoy.Tapjoy.activityStarted || com.tapjoy.Tapjoy.sessionStarted);
    com.tapjoy.Tapjoy.setContentAvailable(true);
    Tapjoy.requestContent("video", 5000);
    // Ready content is shown with sound muted, then unmuted, and the request ends with true.
    assertEquals("Tapjoy.setMute(true) Tapjoy.setMute(false) Tapjoy.onSessionEnded(true)", log("Tapjoy"));
    Tapjoy.setUserLevel(12);
    Tapjoy.setUserCohortVariable(2, "whale");
    Tapjoy.setUserConsent();
    Tapjoy.setUSPrivacy("1YNN");
    Tapjoy.trackPurchase("gems", "EUR", 4.99, "payload");
    assertEquals(12, (int) com.tapjoy.Tapjoy.userLevel);
    assertEquals("whale", com.tapjoy.Tapjoy.userCohortVariables.get(2));
    assertEquals(TJStatus.TRUE, com.tapjoy.Tapjoy.getPrivacyPolicy().userConsent);
    assertEquals("1YNN", com.tapjoy.Tapjoy.getPrivacyPolicy().usPrivacy);
    assertEquals("gems EUR 4.99 payload", com.tapjoy.Tapjoy.purchaseProductId + " " + com.tapjoy.Tapjoy.purchaseCurrencyCode
        + " " + com.tapjoy.Tapjoy.purchasePrice + " " + com.tapjoy.Tapjoy.purchaseCampaignId);
    Tapjoy.revokeUserConsent();
    assertEquals(TJStatus.FALSE, com.tapjoy.Tapjoy.getPrivacyPolicy().userConsent);
  }

  @Test
  public void eachRequestEndsOnceWithoutRewardWhenNothingIsShown() {
    // With no content available, the request ends at once with false.
    Tapjoy.requestContent("none", 5000);
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
    Engine.reset();
    // A failing request also ends with false once the looper has run past its 5000 ms limit.
    com.tapjoy.Tapjoy.setRequestFails(true);
    Tapjoy.requestContent("failing", 5000);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
    Engine.reset();
    com.tapjoy.Tapjoy.setRequestFails(false);
    com.tapjoy.Tapjoy.setContentAvailable(true);
    // A response 2000 ms away loses to a 1000 ms limit: nothing by 900 ms, one false result once
    // the limit has passed, and no second call from the late response.
    com.tapjoy.Tapjoy.setResponseDelay(2000);
    Tapjoy.requestContent("late", 1000);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals("", log("Tapjoy"));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
  }

  @Test
  public void aFailedUserIdEndsTheSessionAndALaterRequestWaitsForTheIdWith15Seconds() {
    // A failed setUserID ends the session, and a request while the id is missing ends at once.
    com.tapjoy.Tapjoy.setUserIDSucceeds(false);
    Tapjoy.onAuth("other");
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
    Engine.reset();
    Tapjoy.requestContent("video", 1000);
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
    Engine.reset();
    // Once the id call succeeds but answers late, the request waits up to 15 seconds for it
    // instead of its own 1000 ms limit: nothing at 14 seconds, ended at 16.
    com.tapjoy.Tapjoy.setUserIDSucceeds(true);
    com.tapjoy.Tapjoy.setResponseDelay(20000);
    Tapjoy.requestContent("video", 1000);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
    assertEquals("", log("Tapjoy"));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Tapjoy.onSessionEnded(false)", log("Tapjoy"));
  }
}
