/*
 * Tests the ad-network bridges that report back to the engine. Each test resets the engine's call
 * log and launches the app. The SDK fakes are driven through static availability flags, and the
 * tear-down clears them so no test inherits an available ad. Most callbacks are posted to the main
 * looper, so log() idles it before filtering the engine calls by bridge prefix.
 */
package com.evrevel.ext;

import android.content.Intent;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.evrevel.igl.Activity;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.sponsorpay.SponsorPay;
import com.zalvebex.FuseSDK;

import engine.Engine;
import start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.stream.Collectors;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AdBridgesTest {
  /**
   * The launched activity is the context for AppLovinSdk.getInstance and the activity whose
   * started intents the Fyber tests read.
   */
  private Activity app;

  @Before
  public void setUp() throws Exception {
    Engine.reset();
    app = Start.launch(true, true);
  }

  @After
  public void tearDown() {
    AppLovinSdk.setAdAvailable(false);
    com.mopub.common.MoPub.setAdAvailable(false);
    FuseSDK.setAdAvailable(false);
    SponsorPay.setOffersAvailable(false);
  }

  static void idle() {
    // Runs the tasks queued on the main looper, where the bridges post their callbacks.
    shadowOf(getMainLooper()).idle();
  }

  /** The engine calls of one bridge, in order. */
  static String log(String bridge) {
    idle();
    // The trailing dot in the prefix matches only this bridge's calls; with no calls the result is
    // the empty string.
    return Engine.calls().stream().map(Object::toString).filter(c -> c.startsWith(bridge + ".")).collect(Collectors.joining(" "));
  }

  @Test
  public void applovinLoadsAndShowsARewardedAd() {
    Applovin.onCreate();
    // With no ad available, the preload logs videoLoad followed by a no-fill failure; after
    // availability is turned on, the same call logs a success.
    Applovin.preloadAdForAdID("u");
    idle();
    AppLovinSdk.setAdAvailable(true);
    Applovin.preloadAdForAdID("u");
    assertEquals("Applovin.videoLoad(u) Applovin.videoLoadFailure(u, , MaxError{code=204, message=No fill}, No fill)"
        + " Applovin.videoLoad(u) Applovin.videoLoadSuccess(u, AppLovin)", log("Applovin"));
    // Clearing the log leaves only the display, completion and hide calls from the show.
    Engine.reset();
    Applovin.showAdForAdID("u");
    assertEquals("Applovin.videoDisplayed(u, AppLovin) Applovin.videoCompleted() Applovin.videoHidden(u, AppLovin)", log("Applovin"));
    Engine.reset();
    // A second show after the ad was used produces no engine calls at all, unlike MoPub below,
    // which reports a failure.
    Applovin.showAdForAdID("u");
    assertEquals("", log("Applovin"));
    AppLovinSdk sdk = AppLovinSdk.getInstance(app);
    int shown = sdk.mediationDebuggerRequests;
    Applovin.setUserId("player-1");
    Applovin.showDebugger();
    // Initialization is expected to set "max" as the mediation provider.
    assertEquals("max", sdk.initializationConfiguration.mediationProvider);
    assertEquals("player-1", sdk.getSettings().userIdentifier);
    // The debugger counter is compared with its value before the call, so requests from earlier
    // calls do not matter.
    assertEquals(shown + 1, sdk.mediationDebuggerRequests);
  }

  @Test
  public void moPubLoadsWithTheAccountIdAndShows() {
    MoPub.onCreate("unit");
    MoPub.setRewardedVideoUserID("acc:7");
    MoPub.preloadAdForAdID("unit");
    idle();
    // The user id is passed unchanged as the customerId of the next rewarded-video request.
    assertEquals("acc:7", MoPubRewardedVideos.lastRequestParameters.customerId);
    com.mopub.common.MoPub.setAdAvailable(true);
    MoPub.preloadAdForAdID("unit");
    idle();
    MoPub.showAdForAdID("unit");
    // The second show finds no loaded video and is expected to log videoLoadFailure(unit,
    // VIDEO_NOT_AVAILABLE).
    MoPub.showAdForAdID("unit");
    assertEquals("MoPub.videoLoadFailure(unit, NO_FILL) MoPub.videoLoadSuccess(unit) MoPub.videoStarted(unit)"
        + " MoPub.videoCompleted() MoPub.adWillClose() MoPub.videoLoadFailure(unit, VIDEO_NOT_AVAILABLE)", log("MoPub"));
    assertEquals("unit", com.mopub.common.MoPub.sdkConfiguration.adUnitId);
    MoPub.onPause();
    assertEquals("onPause", com.mopub.common.MoPub.lastLifecycleCall);
    MoPub.onBackPressed();
    assertEquals("onBackPressed", com.mopub.common.MoPub.lastLifecycleCall);
  }

  @Test
  public void ironSourceFollowsTheApplicationLifecycle() {
    IronSourceWrapper.onCreate("key");
    // Only the rewarded-video ad unit is initialized.
    assertArrayEquals(new IronSource.AD_UNIT[] {IronSource.AD_UNIT.REWARDED_VIDEO}, IronSource.adUnits);
    assertTrue(IronSource.resumed);
    // Pausing and resuming the launched activity through instrumentation turns IronSource.resumed
    // off and on.
    getInstrumentation().callActivityOnPause(app);
    assertFalse(IronSource.resumed);
    getInstrumentation().callActivityOnResume(app);
    assertTrue(IronSource.resumed);
    int validations = IntegrationHelper.validations;
    IronSourceWrapper.showDebugger();
    assertEquals(validations + 1, IntegrationHelper.validations);
  }

  @Test
  public void fuseReportsAvailabilityAndClose() {
    Fuse.init("app");
    Fuse.setRewardedVideoUserID("acc");
    assertEquals("acc", FuseSDK.rewardedVideoUserID);
    Fuse.preloadAdForZoneID("z");
    idle();
    FuseSDK.setAdAvailable(true);
    Fuse.preloadAdForZoneID("z");
    idle();
    Fuse.showAdForZoneID("z");
    // Each preload yields one availability response, first false and then true, and the show logs
    // adWillClose.
    assertEquals("Fuse.adAvailabilityResponse(false, z, 0) Fuse.adAvailabilityResponse(true, z, 0) Fuse.adWillClose()", log("Fuse"));
  }

  @Test
  public void fuseReappliesOnlyAnIdWithAColonWhenASessionStarts() {
    for (String id : new String[] {"acc", "realm:acc"}) {
      Fuse.setRewardedVideoUserID(id);
      // The field is cleared so the assertion sees only what init sets again.
      FuseSDK.rewardedVideoUserID = null;
      Fuse.init("app");
      idle();
      // "acc" is not reapplied on init, but "realm:acc" is, because it contains a colon.
      assertEquals(id.contains(":") ? id : null, FuseSDK.rewardedVideoUserID);
    }
  }

  @Test
  public void fyberStartsTheOfferWallAndTheVideo() {
    Fyber.onAuth("app", "user", "secret");
    // The token handed to the engine maps back to the three credentials passed to onAuth.
    String token = (String) Engine.last("Fyber.setCredentials")[0];
    assertArrayEquals(new String[] {"app", "user", "secret"}, SponsorPay.getCredentials(token));
    Fyber.launchOfferWall("realm");
    Intent wall = shadowOf(app).getNextStartedActivity();
    // The offer wall is started as an activity that carries the realm as the pub0 extra.
    assertEquals("realm", wall.getStringExtra("pub0"));
    SponsorPay.setOffersAvailable(true);
    Fyber.launchRewardedVideo(token, "realm");
    assertEquals("Fyber.setCredentials(" + token + ") Fyber.onSessionEnded(true) Fyber.onSessionEnded(true)", log("Fyber"));
    // The rewarded video also starts an activity that carries the realm as pub0.
    assertEquals("realm", shadowOf(app).getNextStartedActivity().getStringExtra("pub0"));
  }

  @Test
  public void fyberReportsFalseWithoutOffersOrOnError() {
    Fyber.onAuth("app", "user", "secret");
    // A valid token without offers reports false, and an unknown token reports false even when
    // offers are available; neither starts an activity.
    Fyber.launchRewardedVideo((String) Engine.last("Fyber.setCredentials")[0], "realm");
    idle();
    SponsorPay.setOffersAvailable(true);
    Fyber.launchRewardedVideo("unknown", "realm");
    assertTrue(log("Fyber").endsWith("Fyber.onSessionEnded(false) Fyber.onSessionEnded(false)"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void requestTimeoutsFireAfterTheirDelay() {
    Applovin.scheduleRequestTimeout(1000, 3);
    MoPub.scheduleRequestTimeout(1000, 4);
    Fuse.scheduleRequestTimeout(1000, 5);
    // Each timeout was scheduled for 1000 ms: none has fired after 900 ms, and all three fire with
    // their ids after 200 ms more.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
    assertEquals("", log("Applovin") + log("MoPub") + log("Fuse"));
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("Applovin.requestTimeout(3)MoPub.requestTimeout(4)Fuse.requestTimeout(5)", log("Applovin") + log("MoPub") + log("Fuse"));
  }

  @Test
  public void consentAndDoNotSellAreSetAsOpposites() {
    // Revoking consent also sets doNotSell, so both flags always hold opposite values.
    Applovin.revokeUserConsent();
    assertEquals(false, AppLovinPrivacySettings.hasUserConsent);
    assertEquals(true, AppLovinPrivacySettings.doNotSell);
    Applovin.grantUserConsent();
    assertEquals(true, AppLovinPrivacySettings.hasUserConsent);
    assertEquals(false, AppLovinPrivacySettings.doNotSell);
    Applovin.setUserConsent(false);
    assertEquals(true, AppLovinPrivacySettings.doNotSell);
    // This overload takes no argument and grants consent.
    MoPub.setUserConsent();
    assertTrue(com.mopub.common.MoPub.getPersonalInformationManager().consentGranted);
  }
}
