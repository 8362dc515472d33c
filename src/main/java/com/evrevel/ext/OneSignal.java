/*
 * Wraps the OneSignal SDK behind static calls for the rest of the program, with all of them
 * sharing the SDK's consent state. initialize marks consent as required and pauses in-app
 * messages, so most later calls return early until setUserConsent clears that requirement and runs
 * start. revokeUserConsent restores the requirement and logs the user out. Tags, triggers, emails
 * and outcomes are passed straight to the SDK. The in-app message listener reports only the
 * will-display stage, forwarding it to native code through onPopupQueued.
 */
package com.evrevel.ext;

import android.content.pm.PackageManager;

import com.evrevel.igl.Activity;
import com.evrevel.client.Application;
import com.evrevel.igl.Helper;
import com.onesignal.inAppMessages.IInAppMessageDidDismissEvent;
import com.onesignal.inAppMessages.IInAppMessageDidDisplayEvent;
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener;
import com.onesignal.inAppMessages.IInAppMessageWillDismissEvent;
import com.onesignal.inAppMessages.IInAppMessageWillDisplayEvent;

import java.util.HashMap;

public class OneSignal {

  public static final String PLATFORM_ANDROID = "ANDROID";
  public static final String PLATFORM_AMAZON = "AMAZON";
  public static final String ONESIGNAL_TAG = "OneSignal";

  static public void initialize(String appId) {
    com.onesignal.OneSignal.initWithContext(Application.instance, appId);
    // With consent required from the start, every method guarded by getConsentRequired does
    // nothing until setUserConsent runs.
    com.onesignal.OneSignal.setConsentRequired(true);
    com.onesignal.OneSignal.getInAppMessages().addLifecycleListener(new IInAppMessageLifecycleListener() {
      @Override
      public void onWillDisplay(IInAppMessageWillDisplayEvent iInAppMessageWillDisplayEvent) {
        onPopupQueued();
      }
      @Override
      public void onDidDisplay(IInAppMessageDidDisplayEvent iInAppMessageDidDisplayEvent) {}
      @Override
      public void onWillDismiss(IInAppMessageWillDismissEvent iInAppMessageWillDismissEvent) {}
      @Override
      public void onDidDismiss(IInAppMessageDidDismissEvent iInAppMessageDidDismissEvent) {}
    });
    // Messages start paused; pauseMessaging is the only switch that resumes them.
    com.onesignal.OneSignal.getInAppMessages().setPaused(true);
  }

  static public void start(String userId) {
    // While consent is still required this call is skipped; setUserConsent calls it again once the
    // requirement is lifted.
    if(com.onesignal.OneSignal.getConsentRequired()) return;

    com.onesignal.OneSignal.login(userId);

    try {
      String versionName = Helper.getAppVersion(Activity.instance.getPackageManager());
      String packageName = Helper.getPackageName();
      // Package names with the Amazon build prefix are tagged AMAZON, and all others ANDROID.
      String platform = (packageName.startsWith("com.cydero.headshot.amazon")) ? PLATFORM_AMAZON : PLATFORM_ANDROID;
      HashMap<String, String> tags = new HashMap<>();
      tags.put("clientVersion", versionName);
      tags.put("storePlatform", platform);
      com.onesignal.OneSignal.getUser().addTags(tags);
    } catch (PackageManager.NameNotFoundException e) {
      Helper.Log(ONESIGNAL_TAG,"ERROR - Onesignal: Could not parse version, packageName and platform");
    }
  }

  static public boolean requiresPrivacyPermission() {
    return com.onesignal.OneSignal.getConsentRequired();
  }

  static public void disablePush(boolean disableGameNotifications) {
  }

  static public void pauseMessaging(boolean isPause) {
    // The SDK is written, and the change logged, only when the requested state differs from the
    // current one.
    if(com.onesignal.OneSignal.getInAppMessages().getPaused() != isPause) {
      com.onesignal.OneSignal.getInAppMessages().setPaused(isPause);
      Helper.Log(ONESIGNAL_TAG,"OneSignal Messaging: " + ((isPause) ? "PAUSED" : "RESUMED"));
    }
  }

  static public void setUserAttributes(HashMap<String, Object> attributes) {
    if(com.onesignal.OneSignal.getConsentRequired()) return;
    if(attributes != null) {
      // Values are sent as strings through toString; for example, {level=5} becomes the tag
      // level="5".
      HashMap<String, String> tags = new HashMap<>(attributes.size());
      for (String key : attributes.keySet()) {
        tags.put(key, attributes.get(key).toString());
      }
      com.onesignal.OneSignal.getUser().addTags(tags);
    }
  }

  static public void setEmail(String email) {
    if(com.onesignal.OneSignal.getConsentRequired()) return;

    com.onesignal.OneSignal.getUser().addEmail(email);
  }

  static public void logoutEmail(String email) {
    com.onesignal.OneSignal.getUser().removeEmail(email);
  }

  static public void setUserConsent(String userId) {
    // This is read before anything changes, so start runs only on the transition out of
    // "required", not on repeated calls.
    boolean consentIsRequired = com.onesignal.OneSignal.getConsentRequired();

    com.onesignal.OneSignal.setConsentGiven(true);

    if (consentIsRequired) {
      com.onesignal.OneSignal.setConsentRequired(false);
      OneSignal.start(userId);
    }
  }

  static public void revokeUserConsent() {
    com.onesignal.OneSignal.setConsentGiven(false);
    com.onesignal.OneSignal.setConsentRequired(true);
    // Logout comes after consent is required again, so the gated methods stop sending data for the
    // old user.
    com.onesignal.OneSignal.logout();
  }

  static public void trackEvent(String eventName) {
    if (com.onesignal.OneSignal.getConsentRequired()) return;

    // The event is registered as a trigger whose value is an empty string.
    com.onesignal.OneSignal.getInAppMessages().addTrigger(eventName, new String());
  }

  static public void trackEvent(String eventName, HashMap<String, Object> extras) {
    if (com.onesignal.OneSignal.getConsentRequired()) return;

    // The size is extras plus one for the bare event key. For example, "buy" with {item=3} gives
    // the triggers buy="" and buy_item="3".
    HashMap<String, String> keyPairs = new HashMap<>(extras.size() + 1);
    keyPairs.put(eventName, new String());
    for (String s: extras.keySet()) {
      keyPairs.put(eventName + '_' + s, extras.get(s).toString());
    }
    com.onesignal.OneSignal.getInAppMessages().addTriggers(keyPairs);
  }

  static public void sendTag(String key, String value) {
    if(com.onesignal.OneSignal.getConsentRequired()) return;
    com.onesignal.OneSignal.getUser().addTag(key, value);
  }


  static public void sendOutcome(String outcome_name) {
    if(com.onesignal.OneSignal.getConsentRequired()) return;
    com.onesignal.OneSignal.getSession().addOutcome(outcome_name);
  }

  static public void sendOutcome(String outcome_name, float value) {
    if(com.onesignal.OneSignal.getConsentRequired()) return;
    com.onesignal.OneSignal.getSession().addOutcomeWithValue(outcome_name, value);
  }

 /**
  * Implemented in native code; called from the will-display listener set up in initialize.
  */
 public static native void onPopupQueued();
}
