/*
 * Robolectric tests for the DeltaDNA bridge. Each test launches the game activity, drives the
 * bridge's static methods, then checks three things: what the DDNA instance recorded, what the
 * main looper ran, and which activities were started. setUp resets the bridge's static state
 * before onCreate, so every test starts unconfigured and with the display unlocked. prepareMessage
 * and showAndAnswer are the shared steps that take an image message from the decision-point
 * request through scheduling, display and result. Most bridge work is posted to the main looper,
 * so a step that expects an effect idles it first.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.ImageMessageActivity;
import com.deltadna.android.sdk.Transaction;
import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.evrevel.igl.Activity;

import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DeltaDNATest {
  private Activity activity;
  private DDNA ddna;

  @Before
  public void setUp() throws Exception {
    // Engine keeps the calls the bridge makes into the game, so a count such as the single
    // scheduleMessage call below only covers this test.
    Engine.reset();
    activity = Start.launch(true, true);
    // As in a new process: no message shown or scheduled, display unlocked, not started.
    DeltaDNA.onPause();
    // Every test starts before the FTUE ends, so showScheduledMessage holds a message back until a
    // test sets this to true.
    DeltaDNA.setIsFinishedFTUE(false);
    DeltaDNA.isStarted = false;
    // Set by reflection because no setter for this static field is used here.
    ReflectionHelpers.setStaticField(DeltaDNA.class, "uiFunction", null);
    // Arguments are the collect URL, the engage URL and the environment key, in that order; the
    // first test checks where each one ends up in ddna.configuration.
    DeltaDNA.onCreate("https://collect.example", "https://engage.example", "env-key");
    ddna = DDNA.instance();
  }

  private static void idle() {
    // Runs the tasks already posted to the main looper without moving the clock forward; bridge
    // callbacks and message scheduling are delivered this way.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Asks for a decision point whose answer holds an image message, and lets it be prepared and scheduled. */
  private void prepareMessage() throws Exception {
    // An object with an image key is the smallest engage answer that makes the bridge prepare a
    // message.
    ddna.setEngageResponse(new JSONObject("{image:{}}"));
    DeltaDNA.requestDecisionPoint("shop", null);
    idle();
  }

  /** Shows the scheduled message and answers it with the action given (null: closed). */
  private void showAndAnswer(String action, String value) {
    DeltaDNA.showScheduledMessage();
    idle();
    // The message is started for a result, so the test takes it from the shadow and checks its
    // request code, which routes the result back to the bridge.
    IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DeltaDNA.DELTADNA_IMAGE_REQUEST_CODE, shown.requestCode);
    Intent result = new Intent().putExtra(ImageMessageActivity.EXTRA_ACTION, action).putExtra(ImageMessageActivity.EXTRA_VALUE, value);
    // Delivering RESULT_OK with the action and value extras goes through the activity's
    // onActivityResult into the bridge, as a button on the image message would.
    shadowOf(activity).receiveResult(shown.intent, android.app.Activity.RESULT_OK, result);
  }

  @Test
  public void configuresStartsTracksAndShowsMessages() throws Exception {
    // The five configuration fields are joined with spaces so one assertion covers them all.
    assertEquals("env-key https://collect.example https://engage.example 38.4.1 ANDROID", ddna.configuration.environmentKey + " "
        + ddna.configuration.collectUrl + " " + ddna.configuration.engageUrl + " " + ddna.configuration.clientVersion + " " + ddna.configuration.platform);
    // The automatic clientDevice event is turned off at init; the bridge sends its own
    // clientDevice event with the package name on start, which is checked below.
    assertFalse(ddna.getSettings().onInitSendClientDeviceEvent);
    assertEquals(DeltaDNAPushReceiver.class, DDNANotifications.receiver);
    // A notification-opened broadcast sent to the registered receiver class is only logged under
    // the DeltaDNA tag.
    activity.sendBroadcast(new Intent("com.deltadna.android.sdk.notifications.NOTIFICATION_OPENED").setClass(activity, DDNANotifications.receiver));
    idle();
    assertTrue(ShadowLog.getLogsForTag(DeltaDNA.DELTADNA_TAG).stream()
        .anyMatch(log -> log.msg.equals("DeltaDNA: Notification event com.deltadna.android.sdk.notifications.NOTIFICATION_OPENED")));
    assertNotNull(ddna.getSettings().defaultImageMessageHandler);

    // Starting records clientDevice as the first event, which is why later event checks skip index
    // 0.
    DeltaDNA.start("first");
    assertTrue(ddna.started);
    assertEquals("clientDevice com.cydero.headshot", ddna.events.get(0).name + " " + ddna.events.get(0).params.get("packageName"));
    String session = ddna.sessionId;
    // Resuming after start opens a new session and adds the gameStarted decision point, carrying
    // the client version, as the second engagement.
    DeltaDNA.onResume();
    assertNotEquals(session, ddna.sessionId);
    assertEquals(2, ddna.engagements.size());
    assertEquals("gameStarted {clientVersion=38.4.1}", ddna.engagements.get(1).decisionPoint + " " + ddna.engagements.get(1).params);
    // After onStop the SDK is no longer started, yet the track calls below are still recorded in
    // ddna.events.
    DeltaDNA.onStop();
    assertFalse(ddna.started);

    DeltaDNA.trackEvent("plain");
    HashMap<String, Object> params = new HashMap<>();
    params.put("a", 1);
    DeltaDNA.trackEventWithParams("withParams", params);
    HashMap<String, Object> attributes = new HashMap<>();
    attributes.put("installTimestamp", 1500000000L);
    DeltaDNA.setUserAttributes(attributes);
    DeltaDNA.trackSkuPurchase("sku.gems", 12, 4.99f);
    // Index 0 is the clientDevice event from start, so the sublist holds only this block's events.
    List<Event> events = ddna.events.subList(1, ddna.events.size());
    // installTimestamp is sent as a formatted date, and the price 4.99 becomes 499 in USD on the
    // spent side, with the sku in the params.
    assertEquals("[plain {}, withParams {a=1}, userAttributesSet {installTimestamp=2017-07-14 02:40:00.000}, "
        + "skuPurchase PURCHASE received {items [12 dat.ShopItem x1], realCurrency null null} spent {items [], realCurrency USD 499} {sku=sku.gems}]", events.toString());

    DeltaDNA.registerDeviceToken("push-1");
    assertEquals("push-1", DeltaDNA.getRegisteredDeviceToken());

    prepareMessage();
    assertEquals(1, Engine.calls("DeltaDNA.scheduleMessage").size());
    // The FTUE is finished only after scheduling, which shows the gate is checked when the message
    // is shown, not when it is prepared.
    DeltaDNA.setIsFinishedFTUE(true);
    showAndAnswer("link", "https://news.example/1");
    // A link answer with an https value opens that address and releases the display lock.
    assertEquals("https://news.example/1", shadowOf(activity).getNextStartedActivity().getDataString());
    assertFalse(DeltaDNA.getIsMessageDisplayLocked());
  }

  @Test
  public void messageLockFtueGateAndResults() throws Exception {
    prepareMessage();
    // Preparing a message takes the display lock and keeps it until the message is answered or the
    // game pauses.
    assertTrue(DeltaDNA.getIsMessageDisplayLocked());
    // Locked: no new decision point request, no second message scheduled.
    DeltaDNA.requestDecisionPoint("shop", null);
    DeltaDNA.prepareAndScheduleMessage(null);
    idle();
    // The single engagement is the one from prepareMessage; the second request never reached DDNA.
    assertEquals(1, ddna.engagements.size());
    assertEquals(1, Engine.calls("DeltaDNA.scheduleMessage").size());
    // Before the FTUE nothing is shown, and the message is kept for later.
    DeltaDNA.showScheduledMessage();
    idle();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // Finishing the FTUE lets the message held back above be shown now, without preparing it
    // again.
    DeltaDNA.setIsFinishedFTUE(true);
    showAndAnswer("action", "claim_reward");
    // An action answer passes only its value to the game's handleAction.
    assertEquals("[claim_reward]", java.util.Arrays.toString(Engine.last("DeltaDNA.handleAction")));
    assertFalse(DeltaDNA.getIsMessageDisplayLocked());

    // Each pair is a link value and the data the opened intent must carry: the ftp link opens
    // nothing, while the headshot scheme link is opened as given.
    String[][] links = {{"ftp://files.example/x", null}, {"headshot://shop", "headshot://shop"}};
    for (String[] link : links) {
      prepareMessage();
      showAndAnswer("link", link[0]);
      Intent opened = shadowOf(activity).getNextStartedActivity();
      // getNextStartedActivity returns null when nothing was started, which matches the expected
      // null.
      assertEquals(link[1], opened == null ? null : opened.getDataString());
      assertFalse(DeltaDNA.getIsMessageDisplayLocked());
    }
    prepareMessage();
    // A null action stands for a closed message, and it still releases the lock.
    showAndAnswer(null, null);
    assertFalse(DeltaDNA.getIsMessageDisplayLocked());

    // A message on screen when the game pauses is cancelled and closed.
    prepareMessage();
    DeltaDNA.showScheduledMessage();
    idle();
    // Builds the image message activity directly, since the shown message exists only as a
    // recorded intent.
    ActivityController<ImageMessageActivity> message = Robolectric.buildActivity(ImageMessageActivity.class).setup();
    // The message window must stay focusable, so the FLAG_NOT_FOCUSABLE bit must be clear.
    assertEquals(0, message.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    // Pausing while the message is up finishes it with RESULT_CANCELED and releases the lock.
    DeltaDNA.onPause();
    assertTrue(message.get().isFinishing());
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(message.get()).getResultCode());
    assertFalse(DeltaDNA.getIsMessageDisplayLocked());
  }
}
