/*
 * Connects the Tapjoy SDK and passes on lifecycle, user, privacy and purchase calls. It also runs
 * one content placement at a time with a timeout, and reports the result to native code through
 * onSessionEnded and setMute. Public requestContent stores the placement name and, if no user ID
 * has been accepted yet, sets a flag and calls setUserId. Whose success callback then makes the
 * request with a 15-second timeout. The static runnable acts as the token for the pending request:
 * whichever path clears it first, a listener callback or the timeout, decides the outcome.
 */
package com.evrevel.ext;

import com.evrevel.igl.Activity;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class Tapjoy {

  private static TJPlacement placement;
  /**
   * Pending timeout task; non-null while a placement request is waiting for a result.
   */
  private static Runnable runnable;  
  private static String tapjoyUserId = "";
  private static String placementName = "";

  private static AtomicBoolean isConnected = new AtomicBoolean(false);
  private static AtomicBoolean isUserIdSet = new AtomicBoolean(false);
  /**
   * Set when a content request must wait until the SDK accepts the user ID.
   */
  private static AtomicBoolean shouldRequestContentOnSetUserId = new AtomicBoolean(false);

  public static void onCreate(String sdkKey)
  {
    TJConnectListener connectListener = new TJConnectListener() {
      @Override
      public void onConnectSuccess() {
        isConnected.set(true);
      }
      @Override
      public void onConnectFailure() {
        isConnected.set(false);
      }
    };
    com.tapjoy.Tapjoy.connect(Activity.instance.getApplicationContext(), sdkKey, null, connectListener);
  }

  public static void onStart() {
    com.tapjoy.Tapjoy.onActivityStart(Activity.instance);  
  } 
  
  public static void onStop()  {
    com.tapjoy.Tapjoy.onActivityStop(Activity.instance);
  }

  public static void onBecomeActive() {
    com.tapjoy.Tapjoy.startSession();
  }

  public static void onResignActive() {
    com.tapjoy.Tapjoy.endSession();
  }

  public static void  onAuth(String cyderoUserId) {
    // The ID is stored so that setUserId can resend it later if requestContent finds it unset.
    tapjoyUserId = cyderoUserId;
    setUserId();
  }

  public static void setUserLevel(int userLevel) {
    com.tapjoy.Tapjoy.setUserLevel(userLevel);
  }

  public static void setUserCohortVariable(int index, String value) {
    com.tapjoy.Tapjoy.setUserCohortVariable(index, value);
  }

  public static void setUserConsent() {
    com.tapjoy.Tapjoy.getPrivacyPolicy().setUserConsent(com.tapjoy.TJStatus.TRUE);
  }

  public static void revokeUserConsent() {
    com.tapjoy.Tapjoy.getPrivacyPolicy().setUserConsent(com.tapjoy.TJStatus.FALSE);
  }

  public static void setUSPrivacy(String privacyString) {
    com.tapjoy.Tapjoy.getPrivacyPolicy().setUSPrivacy(privacyString);
  }

  public static void requestContent(String name, int request_timeout) {
    placementName = name;
    // With no confirmed user ID, the request is deferred to the onSetUserIDSuccess callback, which
    // always uses the fixed 15-second timeout instead of request_timeout.
    if (isUserIdSet.get()) {
      requestContent(request_timeout);
    } else {
      shouldRequestContentOnSetUserId.set(true);
      setUserId();
    }
  }

  public static void trackPurchase(String product_id, String currency, double price, String payload) {
    com.tapjoy.Tapjoy.trackPurchase(product_id, currency, price, payload);
  }

  private static void requestContent(final int request_timeout) {
    // Posting to the layout view runs placement creation and timeout scheduling on the UI thread.
    Activity.instance.mainLayout.post(new Runnable() {
      public void run() {
        TJPlacement placement = new TJPlacement(Activity.instance, Tapjoy.placementName, new TJPlacementListener() {
          @Override
          public void onRequestSuccess(TJPlacement tjPlacement) {
            // When the request succeeds but has no content, the timeout is cancelled and the
            // session ends unrewarded. When content is available, the code waits for
            // onContentReady.
            if (!tjPlacement.isContentAvailable()) {
              if (runnable != null) {
                Activity.instance.mainLayout.removeCallbacks(runnable);
                runnable = null;
                onSessionEnded(false);
              }
            }
          }

          @Override
          public void onRequestFailure(TJPlacement placement, TJError tjError) {
            if (runnable != null) {
              Activity.instance.mainLayout.removeCallbacks(runnable);
              runnable = null;
              onSessionEnded(false);
            }
          }

          @Override
          public void onContentReady(TJPlacement tjPlacement) {
            // Content that arrives after the timeout has fired finds runnable null and is never
            // shown.
            if (runnable != null) {
              Activity.instance.mainLayout.removeCallbacks(runnable);
              runnable = null;
              // The placement is kept while it is shown and released on dismiss.
              Tapjoy.placement = tjPlacement;
              Tapjoy.placement.showContent();
            }
          }

          @Override
          public void onContentShow(TJPlacement tjPlacement) {
            setMute(true);
          }

          @Override
          public void onContentDismiss(TJPlacement tjPlacement) {
            // Dismissal unmutes and reports the session as rewarded, whatever else happened.
            Tapjoy.placement = null;
            setMute(false);
            onSessionEnded(true);
          }

          @Override
          public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {}

          @Override
          public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {}

          @Override
          public void onClick(TJPlacement tjPlacement) {}
        });
        placement.requestContent();

        // Timeout task: if no callback has cleared runnable by then, the session ends unrewarded.
        runnable = new Runnable() {
          public void run() {
            if (runnable != null) {
              runnable = null;
              onSessionEnded(false);
            }
          }
        };
        // request_timeout is in milliseconds; the deferred path passes 15000.
        Activity.instance.mainLayout.postDelayed(runnable, request_timeout);
      }
    });
  }

  private static void setUserId()
  {
    com.tapjoy.Tapjoy.setUserID(tapjoyUserId, new TJSetUserIDListener() {
      @Override
      public void onSetUserIDSuccess() {
        isUserIdSet.set(true);
        // The flag is reset before the request, so a later ID update does not trigger a second
        // request.
        if (shouldRequestContentOnSetUserId.get()) {
          shouldRequestContentOnSetUserId.set(false);
          requestContent(15 * 1000);
        }
      }
      @Override
      public void onSetUserIDFailure(String s) {
        isUserIdSet.set(false);
        if (shouldRequestContentOnSetUserId.get()) {
          shouldRequestContentOnSetUserId.set(false);
        }
        // Reports an unrewarded end on every failure, even when no content request was waiting.
        onSessionEnded(false);
      }
    });
  }

  static native void setMute(boolean mute);
  static native void onSessionEnded(boolean reward);
}
