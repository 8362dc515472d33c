/*
 * Robolectric tests for the crash reporting, customer support and push bridges: AppCenter, both
 * Helpshift wrappers and OneSignal. Answers the bridges need from the game are set up with
 * Engine.answer before they are asked for. The calls each bridge makes back into the game are read
 * as text through calls, in order.
 */
package com.evrevel.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.helpshift.Core;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.support.Support;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.onesignal.inAppMessages.InAppMessagesManager;
import com.onesignal.user.UserManager;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SupportPushTest {

  @Before
  public void setUp() throws Exception {
    Start.launch(true, true);
    // Resetting after launch keeps calls made during launch out of the lists compared below.
    Engine.reset();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<String> calls() {
    List<String> calls = new ArrayList<>();
    for (Engine.Call call : Engine.calls()) calls.add(call.toString());
    return calls;
  }

  @Test
  public void appCenterReportsCrashesOfThePreviousSession() throws Exception {
    // AppCenter.onCreate asks the game for the crash user and realm ids and for the log texts
    // through these answers.
    Engine.answer("Helper.getCrashUserId", 42L);
    Engine.answer("Helper.getCrashRealmId", 7L);
    Engine.answer("Helper.getCrashMessage", "boom");
    Engine.answer("Helper.getLoggerString", "log lines");
    Engine.answer("Helper.getCombatLoggerString", "combat lines");
    AppCenter.onCreate("app-secret");
    // The user id is the crash user id and realm id joined by a colon.
    assertEquals("42:7", com.microsoft.appcenter.AppCenter.userId);
    // The minidump directory is passed to the game for Breakpad, and with no earlier crash
    // setCrash is not called.
    assertEquals(Crashes.minidumpDirectory.getAbsolutePath(), Engine.last("AppCenter.setupBreakpad")[0]);
    assertNull(Engine.last("AppCenter.setCrash"));

    // Records a crash for the previous session, so the next onCreate finds it.
    String crashId = Crashes.recordPreviousSessionCrash(RuntimeEnvironment.getApplication(), 1700000000999L);
    AppCenter.onCreate("app-secret");
    idle();
    String installId = com.microsoft.appcenter.AppCenter.getInstallId().get().toString();
    // setCrash gets the crash id, the install id and the crash time in whole seconds:
    // 1700000000999 ms becomes 1700000000.
    assertEquals(Arrays.asList(crashId, installId, 1700000000), Arrays.asList(Engine.last("AppCenter.setCrash")));
    List<String> attachments = new ArrayList<>();
    for (ErrorAttachmentLog log : Crashes.sentAttachments) attachments.add(log.fileName + ":" + log.text);
    // The reason and the general log go into crash.txt and the combat log into combat.txt, each
    // under its own heading.
    assertEquals(List.of("crash.txt:Reason: boom\n\nlog lines", "combat.txt:Combat Logs:\n\ncombat lines"), attachments);
  }

  @Test
  public void helpshiftCoreSupportApi() {
    // install sets up Core with the Support instance as its provider.
    Helpshift.install("api-key", "support.example", "app-id");
    assertTrue(Core.installed);
    assertSame(Support.getInstance(), Core.provider);
    // getBadge reports the unread count through the looper as onNotificationCount, which is first
    // in the call list below.
    Support.unreadCount = 3;
    Helpshift.getBadge();
    idle();
    Helpshift.registerDeviceToken("push-2");
    assertEquals("push-2", Core.deviceToken);

    HashMap<String, Object> meta = new HashMap<>();
    meta.put("level", 9);
    String[] tags = {"vip"};
    // With these flags the contact-us mode is NEVER; the newer wrapper below gives
    // AFTER_VIEWING_FAQS for true and true.
    Helpshift.showFAQs(meta, tags, true, false);
    Helpshift.showConversation(meta, tags);
    Map<String, Object> faqs = Support.requests.get(Support.requests.size() - 2).config;
    assertEquals(Support.EnableContactUs.NEVER, faqs.get("enableContactUs"));
    // The caller's metadata map is passed on itself, and the tags are put into it under hs-tags,
    // so that map is changed.
    assertSame(meta, faqs.get("hs-custom-metadata"));
    assertSame(tags, meta.get("hs-tags"));
    assertEquals("conversation", Support.requests.get(Support.requests.size() - 1).screen);

    // Each delegate callback becomes a matching game call, and didReceiveNotification reports its
    // count the same way getBadge does.
    Support.delegate.sessionBegan();
    Support.delegate.newConversationStarted("c1");
    Support.delegate.userRepliedToConversation("hi");
    Support.delegate.userCompletedCustomerSatisfactionSurvey(5, "great");
    Support.delegate.didReceiveNotification(2);
    Support.delegate.conversationEnded();
    Support.delegate.sessionEnded();
    assertEquals(List.of("Helpshift.onNotificationCount(3)", "Helpshift.onSessionBegan()", "Helpshift.onNewConversationStarted(c1)",
        "Helpshift.onUserRepliedToConversation(hi)", "Helpshift.onUserCompletedCustomerSatisfactionSurvey(5, great)",
        "Helpshift.onNotificationCount(2)", "Helpshift.onSessionEnded()"), calls());
  }

  @Test
  public void helpshiftWrapperNewApi() {
    HelpshiftWrapper.install("sdk-id", "support.example", "platform-id");
    // The newer wrapper turns in-app notifications off at install.
    assertEquals(false, com.helpshift.Helpshift.config.get("enableInAppNotification"));
    HelpshiftWrapper.registerDeviceToken("push-3");
    assertEquals("push-3", com.helpshift.Helpshift.pushToken);
    com.helpshift.Helpshift.unreadMessageCount = 4;
    HelpshiftWrapper.getBadge();
    idle();

    HashMap<String, Object> meta = new HashMap<>();
    String[] tags = {"vip"};
    HelpshiftWrapper.showFAQs(meta, tags, true, true);
    HelpshiftWrapper.showConversation(meta, tags);
    List<com.helpshift.Helpshift.Request> requests = com.helpshift.Helpshift.requests;
    Map<String, Object> faqs = requests.get(requests.size() - 2).config;
    assertEquals("AFTER_VIEWING_FAQS", faqs.get("enableContactUs"));
    // Here the tags go in as their own config entry rather than inside the metadata, and the
    // metadata travels as customMetadata.
    assertSame(tags, faqs.get("tags"));
    assertSame(meta, requests.get(requests.size() - 1).config.get("customMetadata"));

    // Event names map to game calls. conversationStart passes its message and csatSubmit its
    // rating and feedback. messageAdd, conversationResolved and conversationRejected all become
    // onUserRepliedToConversation with the event name, and agentMessageReceived reports nothing.
    HelpshiftEventsListener listener = com.helpshift.Helpshift.eventsListener;
    Map<String, Object> csat = new HashMap<>();
    csat.put("rating", 4);
    csat.put("additionalFeedback", "fine");
    listener.onEventOccurred("helpshiftSessionStarted", new HashMap<>());
    listener.onEventOccurred("conversationStart", Map.of("message", "help me"));
    listener.onEventOccurred("messageAdd", Map.of("body", "text"));
    listener.onEventOccurred("csatSubmit", csat);
    listener.onEventOccurred("conversationResolved", new HashMap<>());
    listener.onEventOccurred("conversationRejected", new HashMap<>());
    listener.onEventOccurred("agentMessageReceived", new HashMap<>());
    listener.onEventOccurred("helpshiftSessionEnded", new HashMap<>());
    assertEquals(List.of("HelpshiftWrapper.onNotificationCount(4)", "HelpshiftWrapper.onSessionBegan()", "HelpshiftWrapper.onNewConversationStarted(help me)",
        "HelpshiftWrapper.onUserRepliedToConversation(messageAdd)", "HelpshiftWrapper.onUserCompletedCustomerSatisfactionSurvey(4, fine)",
        "HelpshiftWrapper.onUserRepliedToConversation(conversationResolved)", "HelpshiftWrapper.onUserRepliedToConversation(conversationRejected)",
        "HelpshiftWrapper.onSessionEnded()"), calls());
  }

  @Test
  public void oneSignalConsentGatesEverythingSent() {
    // Right after initialize, privacy permission is required and in-app messages are paused, so
    // nothing can be displayed.
    OneSignal.initialize("os-app");
    InAppMessagesManager messages = com.onesignal.OneSignal.getInAppMessages();
    UserManager user = com.onesignal.OneSignal.getUser();
    assertTrue(OneSignal.requiresPrivacyPermission());
    assertTrue(messages.getPaused());
    assertFalse(messages.displayMessage());

    HashMap<String, Object> extras = new HashMap<>();
    extras.put("sku", 3);
    // Round 0 sends everything before consent and checks nothing arrived; round 1 sends it again
    // after consent.
    for (int round = 0; round < 2; round++) {
      HashMap<String, Object> attributes = new HashMap<>();
      attributes.put("level", 10 + round);
      OneSignal.setUserAttributes(attributes);
      OneSignal.setEmail("a@mail.example");
      OneSignal.trackEvent("opened");
      OneSignal.trackEvent("buy", extras);
      OneSignal.sendTag("k", "v" + round);
      OneSignal.sendOutcome("won");
      OneSignal.sendOutcome("spent", 1.5f);
      if (round == 0) {
        assertTrue(user.tags.isEmpty() && user.emails.isEmpty() && messages.triggers.isEmpty());
        assertTrue(com.onesignal.OneSignal.getSession().outcomes.isEmpty());
        // The first consent sets the external id, and a second consent call does not replace it.
        OneSignal.setUserConsent("user-1");
        OneSignal.setUserConsent("user-2");
        assertEquals("user-1 true", com.onesignal.OneSignal.externalId + " " + com.onesignal.OneSignal.consentGiven);
      }
    }
    // Only round 1's tag and attribute arrive, next to the clientVersion and storePlatform tags
    // the bridge adds itself.
    assertEquals("{clientVersion=38.4.1, k=v1, level=11, storePlatform=ANDROID}", new TreeMap<>(user.tags).toString());
    // Each event becomes a trigger named after it with an empty value, and each extra becomes an
    // event_key trigger with its value.
    assertEquals("{buy=, buy_sku=3, opened=}", new TreeMap<>(messages.triggers).toString());
    // Only round 1's two outcomes were sent, and the second carries the 1.5 value.
    assertEquals(2, com.onesignal.OneSignal.getSession().outcomes.size());
    assertEquals(1.5f, com.onesignal.OneSignal.getSession().outcomes.get(1).value, 0);
    // logoutEmail removes the address added in the rounds above.
    OneSignal.logoutEmail("a@mail.example");
    assertTrue(user.emails.isEmpty());

    // Unpausing lets a message display, which the bridge reports as onPopupQueued through the
    // looper.
    OneSignal.pauseMessaging(false);
    assertTrue(messages.displayMessage());
    idle();
    assertEquals(List.of("OneSignal.onPopupQueued()"), calls());

    // Revoking consent requires permission again, clears the external id and stops later tags from
    // reaching the user.
    OneSignal.revokeUserConsent();
    OneSignal.sendTag("after", "revoke");
    assertTrue(OneSignal.requiresPrivacyPermission());
    assertNull(com.onesignal.OneSignal.externalId);
    assertFalse(user.tags.containsKey("after"));
  }
}
