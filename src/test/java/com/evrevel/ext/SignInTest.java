/*
 * Robolectric tests for the sign-in bridges: Facebook login, profile, logout and error codes; the
 * Facebook event logger; the Cydero browser login; and Google Play Games sign-in with achievements
 * and leaderboards. Each bridge reports to the game through Engine calls, which the tests read
 * back with last or Engine.calls after idling the main looper. All the sign-in state involved is
 * static. setUp therefore signs out of Facebook and Google, replaces the GPGS singleton and clears
 * Cydero's login fields by reflection before the activity launches. GPGS keeps a count of
 * dismissed sign-ins in its own shared preferences, which timesDismissed reads.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrevel.igl.Activity;
import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.GraphRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    Engine.reset();
    // Facebook and Google sign-in states are static and last across tests in one JVM, so both are
    // reset before launch.
    AccessToken.signOutForTest();
    GoogleApiClient.setSignedIn(false);
    GoogleApiClient.setFailure(null);
    // A new process: a fresh GPGS singleton.
    ReflectionHelpers.setStaticField(GPGS.class, "instance", ReflectionHelpers.callConstructor(GPGS.class));
    // No login in flight.
    ReflectionHelpers.setStaticField(Cydero.class, "start_login", false);
    // A deep link left by an earlier test would otherwise still be pending when Cydero.logIn runs.
    ReflectionHelpers.setStaticField(Cydero.class, "deeplink", null);
    activity = Start.launch(true, true);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String last(String name) {
    // Gives the arguments of the latest call with that name as text, or null when there was none,
    // so assertions compare strings.
    Object[] args = Engine.last(name);
    return args == null ? null : Arrays.toString(args);
  }

  @Test
  public void facebookLogInProfileAndLogOut() throws Exception {
    String[] perms = {"email"};
    // The request id passed in comes back as the first argument of every callback; with no token,
    // onLogIn reports 5 with 0.
    Facebook.logIn(perms, 5);
    idle();
    assertEquals("[5, 0]", last("Facebook.onLogIn"));

    // Once a token with profile fields exists, logIn fetches the profile and reports its fields in
    // the order shown, with empty strings for fields the profile lacks and the minimum age range
    // as 21.
    AccessToken.signInForTest("1001", List.of("email"), new JSONObject("{first_name:Ann,last_name:Lee,gender:f,age_range:{min:21}}"));
    Facebook.logIn(perms, 6);
    idle();
    assertEquals("[6, 1001, , Ann, Lee, , f, 21, 0]", last("Facebook.onGetProfile"));

    // A request id of 0 still logs in again and replaces the token, but reports no profile, so
    // onGetProfile stays at one call.
    AccessToken before = AccessToken.getCurrentAccessToken();
    Facebook.logIn(perms, 0);
    idle();
    assertNotSame(before, AccessToken.getCurrentAccessToken());
    assertEquals(1, Engine.calls("Facebook.onGetProfile").size());

    // fullLogOut waits for the looper, then reports onLogOut and leaves no current token.
    Facebook.fullLogOut(7);
    idle();
    assertEquals("[7, 0]", last("Facebook.onLogOut"));
    assertNull(AccessToken.getCurrentAccessToken());
    // Without a token, getProfile answers at once, with no idle, using nulls and zeros, and logOut
    // still reports 0.
    Facebook.getProfile(8);
    assertEquals("[8, 0, null, null, null, null, null, 0, 0]", last("Facebook.onGetProfile"));
    Facebook.logOut(9);
    assertEquals("[9, 0]", last("Facebook.onLogOut"));

    Facebook.logIn(perms, 10);
    idle();
    // close also drops the token; the request and news feed calls that follow then make no game
    // call, as the name check shows.
    Facebook.close();
    assertNull(AccessToken.getCurrentAccessToken());
    Facebook.postRequest(11, "t", "m", perms, "", "", 1);
    Facebook.newsFeed(11, "l", "p", "n", "c", "d");
    Facebook.getRequests(11);
    Facebook.deleteRequest(11, "k");
    idle();
    // Engine.names lists every call name recorded, and none may mention Request or NewsFeed.
    assertFalse(Engine.names().toString().matches(".*(Request|NewsFeed).*"));
  }

  @Test
  public void facebookErrorMapping() throws Exception {
    AccessToken.signInForTest("1", List.of(), null);
    // Each row is a Graph error code, a subcode and the result fullLogOut must report. The subcode
    // can change the result: code 5 with subcode 3501 gives 5, without it 6. Codes 10, 200 and 299
    // give 2, while 300 gives 6.
    int[][] cases = {{5, 3501, 5}, {506, 0, 5}, {5, 0, 6}, {10, 0, 2}, {200, 0, 2}, {299, 0, 2}, {300, 0, 6}, {190, 0, 3}, {102, 463, 3}};
    for (int[] c : cases) {
      // Makes the next Graph request fail with this code and subcode, which the fullLogOut request
      // below then meets.
      GraphRequest.failNext(c[0], c[1]);
      Facebook.fullLogOut(1);
      idle();
      // The code pair is the assertion message, so a failing row can be found at once.
      assertEquals(c[0] + "/" + c[1], "[1, " + c[2] + "]", last("Facebook.onFullLogOut"));
    }
  }

  @Test
  public void facebookEventLoggerNamesEventsAndCreditTypes() {
    // loggedEvents is static, so it is cleared to hold only this test's events.
    AppEventsLogger.loggedEvents.clear();
    FacebookEventLogger.achieved_level(12);
    FacebookEventLogger.completed_tutorial(-42);
    FacebookEventLogger.iap_purchase(0.99f);
    FacebookEventLogger.fought_boss();
    FacebookEventLogger.fought_pvp();
    FacebookEventLogger.fought_friend();
    // Credit types 0 to 8 map in order to the names in the credits list, and type 8 gives an empty
    // name.
    for (int type = 0; type <= 8; type++) FacebookEventLogger.cw_spent_credits(30, type);
    StringBuilder text = new StringBuilder();
    for (AppEventsLogger.Event e : AppEventsLogger.loggedEvents) {
      // Events with no value to sum add only their name, as the three custom fight events show.
      text.append(e.name).append(e.valueToSum == null ? "" : " " + e.valueToSum.floatValue());
      for (String key : e.parameters.keySet()) text.append(" ").append(e.parameters.get(key));
      text.append(";");
    }
    String credits = "";
    for (String type : new String[] {"bossnrg", "pvenrg", "pvpnrg", "stagedefeat", "systemscan", "trappurchase", "serverhcupgrade", "hcspecialatk", ""}) {
      credits += "fb_mobile_spent_credits 30.0 " + type + ";";
    }
    // Level and tutorial numbers arrive as parameters, while the purchase amount is the summed
    // value with USD as a parameter.
    assertEquals("fb_mobile_level_achieved 12;fb_mobile_tutorial_completion -42;fb_mobile_purchase 0.99 USD;"
        + "foughtBoss;foughtPVP;foughtFriend;" + credits, text.toString());
  }

  @Test
  public void cyderoLogInReportsTheLinkOrCancel() {
    // logIn opens the URL in a new activity, and the mask checks the no-history and clear-top
    // flags whatever other flags are set.
    Cydero.logIn("https://login.example/start");
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://login.example/start", tab.getDataString());
    assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP, tab.getFlags() & (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP));

    android.app.Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    // A deep link that arrives while paused is held; onLogIn with the whole link fires only once
    // the activity resumes.
    instrumentation.callActivityOnPause(activity);
    instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("headshot://loggedin?token=abc")));
    assertNull(Engine.last("Cydero.onLogIn"));
    instrumentation.callActivityOnResume(activity);
    assertEquals("[headshot://loggedin?token=abc]", last("Cydero.onLogIn"));

    // A second login that resumes with no link reports onCancel, leaving onLogIn at one call.
    Cydero.logIn("https://login.example/start");
    instrumentation.callActivityOnPause(activity);
    instrumentation.callActivityOnResume(activity);
    assertEquals(1, Engine.calls("Cydero.onLogIn").size());
    assertEquals(1, Engine.calls("Cydero.onCancel").size());
  }

  private static int timesDismissed() {
    // Reads the dismissal count from the GPGS preferences, 0 when it was never written.
    return RuntimeEnvironment.getApplication().getSharedPreferences("GPGS", 0).getInt("times_dismissed", 0);
  }

  private IntentForResult nextForResult() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void gpgsSignInScreensAndCalls() {
    // Starting without the sign-in flag shows no sign-in screen.
    GPGS.onCreate();
    GPGS.onStart(false);
    idle();
    assertNull(nextForResult());

    // With the flag, the sign-in intent starts with request code 9001.
    GPGS.onStart(true);
    idle();
    IntentForResult signIn = nextForResult();
    assertEquals("com.google.android.gms.games.SIGN_IN 9001", signIn.intent.getAction() + " " + signIn.requestCode);
    // Cancelling sign-in counts one dismissal, after which the next start shows no screen.
    activity.onActivityResult(9001, android.app.Activity.RESULT_CANCELED, null);
    assertEquals(1, timesDismissed());
    GPGS.onStart(true);
    idle();
    assertNull(nextForResult());

    // While signed out, the unlock is not sent, and showing achievements starts sign-in first.
    GPGS.achievementUnlock("ach0");
    GPGS.showAchievements();
    idle();
    assertEquals(9001, nextForResult().requestCode);
    // A successful sign-in result reports onConnected and then opens the pending achievements
    // screen with code 9002.
    GoogleApiClient.setSignedIn(true);
    activity.onActivityResult(9001, android.app.Activity.RESULT_OK, null);
    idle();
    assertEquals("[]", last("GPGS.onConnected"));
    IntentForResult achievements = nextForResult();
    assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS 9002", achievements.intent.getAction() + " " + achievements.requestCode);
    // A later start while connected reports onConnected again without opening a screen.
    GPGS.onStart(true);
    idle();
    assertEquals(2, Engine.calls("GPGS.onConnected").size());
    assertNull(nextForResult());

    GPGS.achievementIncrement("ach1", 2);
    GPGS.achievementSetSteps("ach1", 5);
    GPGS.achievementUnlock("ach2");
    GPGS.leaderboardSubmitScore("lb1", 1500);
    GPGS.leaderboardSubmitScoreWithTag("lb1", 1600, "tag");
    GPGS.showLeaderboards();
    GPGS.showLeaderboardsForId("lb1");
    assertEquals("lb1", nextForResult().intent.getStringExtra("leaderboardId"));
    IntentForResult all = nextForResult();
    assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 9003", all.intent.getAction() + " " + all.requestCode);
    // ach0 was unlocked while signed out and is not sent after sign-in.
    assertFalse(Games.recorded.contains("unlock ach0"));
    GPGS.signOut();
    // The last six Games calls show the increment, set steps, unlock and both score submits passed
    // through in order, followed by signOut.
    assertEquals(List.of("increment ach1 2", "setSteps ach1 5", "unlock ach2", "submitScore lb1 1500", "submitScore lb1 1600 tag", "signOut"),
        Games.recorded.subList(Games.recorded.size() - 6, Games.recorded.size()));
    // signOut reports onDisconnected, and resetting achievements clears the dismissal count.
    assertEquals("[]", last("GPGS.onDisconnected"));
    GPGS.resetAchievements();
    assertEquals(0, timesDismissed());
  }

  @Test
  public void gpgsRetriesAndUnrecoverableResults() {
    // With a network error, three starts retry without counting a dismissal; the fourth counts
    // one.
    GoogleApiClient.setFailure(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
    GPGS.onCreate();
    for (int i = 0; i < 3; i++) {
      GPGS.onStart(true);
      idle();
      assertEquals(0, timesDismissed());
    }
    GPGS.onStart(true);
    idle();
    assertEquals(1, timesDismissed());
    // Resetting leaderboards clears the dismissal count as well.
    GPGS.resetLeaderboards();
    GPGS.onStart(true);
    idle();
    assertEquals(0, timesDismissed());

    // An unknown result code changes nothing, while 10002 counts a dismissal and shows an error
    // dialog with its code.
    activity.onActivityResult(9001, 12345, null);
    assertEquals(0, timesDismissed());
    activity.onActivityResult(9001, 10002, null);
    assertEquals(1, timesDismissed());
    assertEquals("Google Play services is not available (error 17).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

    // signIn with a missing service shows the same dialog with that error's code.
    GoogleApiClient.setFailure(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
    GPGS.signIn();
    idle();
    assertEquals("Google Play services is not available (error 1).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
