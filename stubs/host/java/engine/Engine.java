// Stand-in for the game's native engine (libraries openal, client and app), which is not rebuilt here.
// Each native method of the com.evrevel classes is answered by a Robolectric shadow below (registered
// in robolectric.properties); a call is recorded in one ordered list and answered plainly.
package engine;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {

  /** One recorded call, named "Class.method". */
  public static final class Call {
    public final String name;
    public final Object[] args;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args;
    }

    @Override
    public String toString() {
      String text = Arrays.deepToString(args);
      return name + "(" + text.substring(1, text.length() - 1) + ")";
    }
  }

  private static final List<Call> calls = new ArrayList<>();
  private static final Map<String, Object> answers = new HashMap<>();

  private Engine() {
  }

  /** Forgets the recorded calls and the answers a test set. */
  public static synchronized void reset() {
    calls.clear();
    answers.clear();
  }

  /** Sets what the native method "Class.method" answers from now on. */
  public static synchronized void answer(String name, Object value) {
    answers.put(name, value);
  }

  public static synchronized List<Call> calls() {
    return new ArrayList<>(calls);
  }

  /** The recorded calls of "Class.method", in order. */
  public static synchronized List<Call> calls(String name) {
    List<Call> found = new ArrayList<>();
    for (Call call : calls) {
      if (call.name.equals(name)) {
        found.add(call);
      }
    }
    return found;
  }

  /** The arguments of the last call of "Class.method", or null when it was not called. */
  public static synchronized Object[] last(String name) {
    List<Call> found = calls(name);
    return found.isEmpty() ? null : found.get(found.size() - 1).args;
  }

  /** The names of the recorded calls, in order. */
  public static synchronized List<String> names() {
    List<String> names = new ArrayList<>();
    for (Call call : calls) {
      names.add(call.name);
    }
    return names;
  }

  static synchronized Object call(String owner, String method, Object... args) {
    String name = owner + "." + method;
    calls.add(new Call(name, args));
    if (answers.containsKey(name)) {
      return answers.get(name);
    }
    // A started engine whose assets are already extracted.
    return name.equals("GlSurfaceView.resume") || name.equals("GlSurfaceView.isExtracted") ? Boolean.TRUE : null;
  }

  private static boolean bool(Object value) {
    return value != null && (Boolean) value;
  }

  private static Number number(Object value) {
    return value == null ? 0 : (Number) value;
  }

  @Implements(className = "com.evrevel.ext.AppCenter")
  public static class ExtAppCenter {
    @Implementation protected static void setupBreakpad(String crashDirectory) { call("AppCenter", "setupBreakpad", crashDirectory); }
    @Implementation protected static void setCrash(String crashId, String installId, int timestamp) { call("AppCenter", "setCrash", crashId, installId, timestamp); }
  }

  @Implements(className = "com.evrevel.ext.Applovin")
  public static class ExtApplovin {
    @Implementation protected static void videoLoad(String adUnitId) { call("Applovin", "videoLoad", adUnitId); }
    @Implementation protected static void videoLoadSuccess(String adUnitId, String network) { call("Applovin", "videoLoadSuccess", adUnitId, network); }
    @Implementation protected static void videoLoadFailure(String adUnitId, String network, String error, String errorMessage) { call("Applovin", "videoLoadFailure", adUnitId, network, error, errorMessage); }
    @Implementation protected static void videoCompleted() { call("Applovin", "videoCompleted"); }
    @Implementation protected static void videoDisplayed(String adUnitId, String network) { call("Applovin", "videoDisplayed", adUnitId, network); }
    @Implementation protected static void videoHidden(String adUnitId, String network) { call("Applovin", "videoHidden", adUnitId, network); }
    @Implementation protected static void adWillClose() { call("Applovin", "adWillClose"); }
    @Implementation protected static void videoDisplayFailure(String adUnitId, String network, String errorMessage) { call("Applovin", "videoDisplayFailure", adUnitId, network, errorMessage); }
    @Implementation protected static void videoClicked(String adUnitId, String network) { call("Applovin", "videoClicked", adUnitId, network); }
    @Implementation protected static void requestTimeout(int requestCount) { call("Applovin", "requestTimeout", requestCount); }
  }

  @Implements(className = "com.evrevel.ext.Cydero")
  public static class ExtCydero {
    @Implementation protected static void onLogIn(String result) { call("Cydero", "onLogIn", result); }
    @Implementation protected static void onCancel() { call("Cydero", "onCancel"); }
  }

  @Implements(className = "com.evrevel.ext.DeltaDNA")
  public static class ExtDeltaDNA {
    @Implementation protected static void handleAction(String achievementId) { call("DeltaDNA", "handleAction", achievementId); }
    @Implementation protected static void scheduleMessage() { call("DeltaDNA", "scheduleMessage"); }
  }

  @Implements(className = "com.evrevel.ext.Facebook")
  public static class ExtFacebook {
    @Implementation protected static void onGetProfile(long callbackId, long facebookId, String name, String firstName, String lastName, String email, String gender, int ageMin, int ageMax) { call("Facebook", "onGetProfile", callbackId, facebookId, name, firstName, lastName, email, gender, ageMin, ageMax); }
    @Implementation protected static void onLogOut(long callbackId, int error) { call("Facebook", "onLogOut", callbackId, error); }
    @Implementation protected static void onLogIn(long callbackId, long facebookId) { call("Facebook", "onLogIn", callbackId, facebookId); }
    @Implementation protected static void onFullLogOut(long callbackId, int error) { call("Facebook", "onFullLogOut", callbackId, error); }
    @Implementation protected static void onDeleteRequest(long callbackId, int error) { call("Facebook", "onDeleteRequest", callbackId, error); }
    @Implementation protected static void onGetRequests(long callbackId, String[] requestKeys, int error) { call("Facebook", "onGetRequests", callbackId, requestKeys, error); }
    @Implementation protected static void onNewsFeed(long callbackId, int error) { call("Facebook", "onNewsFeed", callbackId, error); }
    @Implementation protected static void onPostRequest(long callbackId, int error) { call("Facebook", "onPostRequest", callbackId, error); }
  }

  @Implements(className = "com.evrevel.ext.Fuse")
  public static class ExtFuse {
    @Implementation protected static void adWillClose() { call("Fuse", "adWillClose"); }
    @Implementation protected static void adAvailabilityResponse(boolean available, String zoneID, int errorCode) { call("Fuse", "adAvailabilityResponse", available, zoneID, errorCode); }
    @Implementation protected static void requestTimeout(int requestCount) { call("Fuse", "requestTimeout", requestCount); }
  }

  @Implements(className = "com.evrevel.ext.Fyber")
  public static class ExtFyber {
    @Implementation protected static void setCredentials(String token) { call("Fyber", "setCredentials", token); }
    @Implementation protected static void onSessionEnded(boolean has_rewarded_vid) { call("Fyber", "onSessionEnded", has_rewarded_vid); }
  }

  @Implements(className = "com.evrevel.ext.GPGS")
  public static class ExtGPGS {
    @Implementation protected static void onConnected() { call("GPGS", "onConnected"); }
    @Implementation protected static void onDisconnected() { call("GPGS", "onDisconnected"); }
  }

  @Implements(className = "com.evrevel.ext.Helpshift")
  public static class ExtHelpshift {
    @Implementation protected static void onSessionBegan() { call("Helpshift", "onSessionBegan"); }
    @Implementation protected static void onSessionEnded() { call("Helpshift", "onSessionEnded"); }
    @Implementation protected static void onNewConversationStarted(String newConversationId) { call("Helpshift", "onNewConversationStarted", newConversationId); }
    @Implementation protected static void onUserRepliedToConversation(String message) { call("Helpshift", "onUserRepliedToConversation", message); }
    @Implementation protected static void onUserCompletedCustomerSatisfactionSurvey(int rating, String feedback) { call("Helpshift", "onUserCompletedCustomerSatisfactionSurvey", rating, feedback); }
    @Implementation protected static void onNotificationCount(int count) { call("Helpshift", "onNotificationCount", count); }
  }

  @Implements(className = "com.evrevel.ext.HelpshiftWrapper")
  public static class ExtHelpshiftWrapper {
    @Implementation protected static void onNotificationCount(int count) { call("HelpshiftWrapper", "onNotificationCount", count); }
    @Implementation protected static void onUserCompletedCustomerSatisfactionSurvey(int stars, String comments) { call("HelpshiftWrapper", "onUserCompletedCustomerSatisfactionSurvey", stars, comments); }
    @Implementation protected static void onSessionBegan() { call("HelpshiftWrapper", "onSessionBegan"); }
    @Implementation protected static void onSessionEnded() { call("HelpshiftWrapper", "onSessionEnded"); }
    @Implementation protected static void onUserRepliedToConversation(String newMessage) { call("HelpshiftWrapper", "onUserRepliedToConversation", newMessage); }
    @Implementation protected static void onNewConversationStarted(String newMessage) { call("HelpshiftWrapper", "onNewConversationStarted", newMessage); }
  }

  @Implements(className = "com.evrevel.ext.MoPub")
  public static class ExtMoPub {
    @Implementation protected static void videoLoadSuccess(String adid) { call("MoPub", "videoLoadSuccess", adid); }
    @Implementation protected static void videoLoadFailure(String adid, String error) { call("MoPub", "videoLoadFailure", adid, error); }
    @Implementation protected static void videoStarted(String adid) { call("MoPub", "videoStarted", adid); }
    @Implementation protected static void adWillClose() { call("MoPub", "adWillClose"); }
    @Implementation protected static void videoCompleted() { call("MoPub", "videoCompleted"); }
    @Implementation protected static void requestTimeout(int requestId) { call("MoPub", "requestTimeout", requestId); }
  }

  @Implements(className = "com.evrevel.ext.OneSignal")
  public static class ExtOneSignal {
    @Implementation protected static void onPopupQueued() { call("OneSignal", "onPopupQueued"); }
  }

  @Implements(className = "com.evrevel.ext.Tapjoy")
  public static class ExtTapjoy {
    @Implementation protected static void setMute(boolean mute) { call("Tapjoy", "setMute", mute); }
    @Implementation protected static void onSessionEnded(boolean reward) { call("Tapjoy", "onSessionEnded", reward); }
  }

  @Implements(className = "com.evrevel.igl.Activity")
  public static class IglActivity extends ShadowActivity {
    @Implementation protected static void onFocusChanged(boolean isFocused) { call("Activity", "onFocusChanged", isFocused); }
    @Implementation protected static void pruneMemory(boolean isUi) { call("Activity", "pruneMemory", isUi); }
    @Implementation protected static void openURL(String pURL) { call("Activity", "openURL", pURL); }
  }

  @Implements(className = "com.evrevel.igl.Application")
  public static class IglApplication extends ShadowApplication {
    @Implementation protected static void onDialogCallback(int dialog_id) { call("Application", "onDialogCallback", dialog_id); }
  }

  @Implements(className = "com.evrevel.igl.AudioHelper")
  public static class IglAudioHelper extends ShadowService {
    @Implementation protected static void resumeMusicPlayback() { call("AudioHelper", "resumeMusicPlayback"); }
    @Implementation protected static void suspendMusicPlayback() { call("AudioHelper", "suspendMusicPlayback"); }
  }

  @Implements(className = "com.evrevel.igl.Browser")
  public static class IglBrowser {
    @Implementation protected static void clearCache() { call("Browser", "clearCache"); }
    @Implementation protected static String getCachePath() { return (String) call("Browser", "getCachePath"); }
    @Implementation protected static void onHideBrowser() { call("Browser", "onHideBrowser"); }
    @Implementation protected static void onError() { call("Browser", "onError"); }
  }

  @Implements(className = "com.evrevel.igl.GlSurfaceView")
  public static class IglGlSurfaceView extends ShadowSurfaceView {
    @Implementation protected static void start() { call("GlSurfaceView", "start"); }
    @Implementation protected static void destroy() { call("GlSurfaceView", "destroy"); }
    @Implementation protected static boolean resume() { return bool(call("GlSurfaceView", "resume")); }
    @Implementation protected static void suspend() { call("GlSurfaceView", "suspend"); }
    @Implementation protected static void destroySurface() { call("GlSurfaceView", "destroySurface"); }
    @Implementation protected static void changeSurface(Surface surface) { call("GlSurfaceView", "changeSurface", surface); }
    @Implementation protected static void changeSurfaceSize() { call("GlSurfaceView", "changeSurfaceSize"); }
    @Implementation protected static void back() { call("GlSurfaceView", "back"); }
    @Implementation protected static void beginTouch(int identifier, float x, float y) { call("GlSurfaceView", "beginTouch", identifier, x, y); }
    @Implementation protected static void moveTouches(int[] identifier, float[] x, float[] y) { call("GlSurfaceView", "moveTouches", identifier, x, y); }
    @Implementation protected static void endTouch(int identifier, float x, float y) { call("GlSurfaceView", "endTouch", identifier, x, y); }
    @Implementation protected static void cancelTouches(int[] identifier, float[] x, float[] y) { call("GlSurfaceView", "cancelTouches", identifier, x, y); }
    @Implementation protected static void startRefresh() { call("GlSurfaceView", "startRefresh"); }
    @Implementation protected static void finishRefresh(float a_contentScale) { call("GlSurfaceView", "finishRefresh", a_contentScale); }
    @Implementation protected static int currentExtractedBytes() { return number(call("GlSurfaceView", "currentExtractedBytes")).intValue(); }
    @Implementation protected static int totalExtractedBytes() { return number(call("GlSurfaceView", "totalExtractedBytes")).intValue(); }
    @Implementation protected static boolean isExtracted() { return bool(call("GlSurfaceView", "isExtracted")); }
    @Implementation protected static boolean isPortrait() { return bool(call("GlSurfaceView", "isPortrait")); }
    @Implementation protected static void forceStopBackgroundTask(long userData) { call("GlSurfaceView", "forceStopBackgroundTask", userData); }
  }

  @Implements(className = "com.evrevel.igl.Helper")
  public static class IglHelper {
    @Implementation protected static void onGetPhoneContacts(String[] names, String[] phones) { call("Helper", "onGetPhoneContacts", names, phones); }
    @Implementation protected static void onGetEmailContacts(String[] names, String[] emails) { call("Helper", "onGetEmailContacts", names, emails); }
    @Implementation protected static String getCrashMessage() { return (String) call("Helper", "getCrashMessage"); }
    @Implementation protected static long getCrashRealmId() { return number(call("Helper", "getCrashRealmId")).longValue(); }
    @Implementation protected static long getCrashUserId() { return number(call("Helper", "getCrashUserId")).longValue(); }
    @Implementation protected static String getLoggerString() { return (String) call("Helper", "getLoggerString"); }
    @Implementation protected static String getCombatLoggerString() { return (String) call("Helper", "getCombatLoggerString"); }
  }

  @Implements(className = "com.evrevel.igl.IAPManager")
  public static class IglIAPManager {
    @Implementation protected static void observeWrapup() { call("IAPManager", "observeWrapup"); }
    @Implementation protected static boolean isAmazonPlatform() { return bool(call("IAPManager", "isAmazonPlatform")); }
    @Implementation protected static void onConsumeProductSucceeded(String orderID, boolean server_reload) { call("IAPManager", "onConsumeProductSucceeded", orderID, server_reload); }
    @Implementation protected static void onPurchaseProductSucceeded(String sku, String product_orderID, String purchase_token, String original_json, String signature) { call("IAPManager", "onPurchaseProductSucceeded", sku, product_orderID, purchase_token, original_json, signature); }
    @Implementation protected static void onAmazonPurchaseProductSucceeded(String sku, String product_orderID, String receipt, String amazon_userID) { call("IAPManager", "onAmazonPurchaseProductSucceeded", sku, product_orderID, receipt, amazon_userID); }
    @Implementation protected static void onPurchaseProductFailed(int responseCode) { call("IAPManager", "onPurchaseProductFailed", responseCode); }
    @Implementation protected static void onConsumeProductFailed(String orderID, int responseCode) { call("IAPManager", "onConsumeProductFailed", orderID, responseCode); }
    @Implementation protected static void onRequestProductsSucceeded(String[] skuArray, String[] jsonArray, long[] priceAmountArray, String[] currencyCodeArray, int skuDetailArrayLength_diff) { call("IAPManager", "onRequestProductsSucceeded", skuArray, jsonArray, priceAmountArray, currencyCodeArray, skuDetailArrayLength_diff); }
    @Implementation protected static void onRequestProductsFailed(int responseCode) { call("IAPManager", "onRequestProductsFailed", responseCode); }
  }

  @Implements(className = "com.evrevel.igl.Loading")
  public static class IglLoading extends ShadowView {
    @Implementation protected static boolean isLagging() { return bool(call("Loading", "isLagging")); }
  }

  @Implements(className = "com.evrevel.igl.NotificationService")
  public static class IglNotificationService extends ShadowService {
    @Implementation protected static void registerPushToken(String token) { call("NotificationService", "registerPushToken", token); }
  }

  @Implements(className = "com.evrevel.igl.TextView")
  public static class IglTextView {
    @Implementation protected static void keyboardClosed() { call("TextView", "keyboardClosed"); }
    @Implementation protected static void updateText(String text) { call("TextView", "updateText", text); }
    @Implementation protected static void keyboardEnterKey() { call("TextView", "keyboardEnterKey"); }
  }

  @Implements(className = "com.evrevel.igl.Video")
  public static class IglVideo {
    @Implementation protected static void onVideoComplete() { call("Video", "onVideoComplete"); }
  }
}
