/*
 * A static bridge that turns calls made with plain values, int ids and enum names into calls on
 * Analytics, Tracker and the profile properties editor. Extra properties and game transactions are
 * collected per profile id through the enqueue methods. The next track call for that id removes
 * them and attaches them, so each batch goes out with exactly one event. initializeSDK must run
 * before any profile setter, because the editor is assigned only there.
 */
package com.cydero.analytics.titanwrapper;

import android.content.Context;
import android.text.TextUtils;

import com.cydero.analytics.Analytics;
import com.cydero.analytics.ProfilePropertiesEditor;
import com.cydero.analytics.SimpleSettings;
import com.cydero.analytics.Tracker;
import com.cydero.analytics.model.AdEvent;
import com.cydero.analytics.model.AdType;
import com.cydero.analytics.model.BuildType;
import com.cydero.analytics.model.Gender;
import com.cydero.analytics.model.PaymentInfo;
import com.cydero.analytics.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class TitanWrapper {
  /**
   * Null until initializeSDK runs; every profile setter and remover calls it without a check.
   */
  private static ProfilePropertiesEditor profileEditor;
  /**
   * Extras waiting for each profile id. An entry is created on the first enqueue and removed on
   * flush.
   */
  private static ConcurrentHashMap<Integer, Map<String, Object>> extraMap = new ConcurrentHashMap<>();
  private static ConcurrentHashMap<Integer, List<Tracker.Transaction>> transactionListMap = new ConcurrentHashMap<>();

  /**
   * Removes and returns the id's map, or null when nothing was queued. A track call with no
   * enqueued extras therefore passes null properties, and a later enqueue starts a fresh empty
   * map.
   */
  private static Map<String, Object> flushExtras(int id) {
    return extraMap.remove(id);
  }

  private static List<Tracker.Transaction> flushGameTransactions(int id) {
    return transactionListMap.remove(id);
  }

  private static Map<String, Object> getMap(int id) {
    if (!extraMap.containsKey(id)) {
      // If two threads create a map for the same id at once, putIfAbsent keeps only one of them,
      // and the get returns that one.
      extraMap.putIfAbsent(id, new HashMap<String, Object>());
    }
    return extraMap.get(id);
  }

  private static List<Tracker.Transaction> getTransactionList(int id) {
    // Follows the same create-on-first-use pattern as getMap, applied to the transaction lists.
    if (!transactionListMap.containsKey(id)) {
      transactionListMap.putIfAbsent(id, new ArrayList<Tracker.Transaction>());
    }
    return transactionListMap.get(id);
  }

  /**
   * Each enqueue overload stores the boxed value under key. It replaces any earlier value for the
   * same key and id until the next track call flushes the map.
   */
  public static void enqueue(int profileId, String key, String value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  public static void enqueue(int profileId, String key, int value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  public static void enqueue(int profileId, String key, long value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  public static void enqueue(int profileId, String key, double value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  public static void enqueue(int profileId, String key, char value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  public static void enqueue(int profileId, String key, boolean value) {
    Map<String, Object> map = getMap(profileId);
    map.put(key, value);
  }

  /**
   * Each call appends an entry. trackGameTransaction for the same id hands the entries over and
   * clears them together.
   */
  public static void enqueueTransaction(int profileId, String itemName, int quantity, int balance) {
    List<Tracker.Transaction> transactions = getTransactionList(profileId);
    transactions.add(new Tracker.Transaction(itemName, quantity, balance));
  }

  public static void initializeSDK(Context context, String appId, boolean isActiveProfile, boolean logLifecycle) {
    // Leaves debug off, which selects the PRODUCTION build type.
    initializeSDK(context, appId, isActiveProfile, logLifecycle, false);
  }

  public static void initializeSDK(Context context, String appId, boolean isActiveProfile, boolean logLifecycle, boolean isDebug) {
    // isActiveProfile turns on install tracking, and logLifecycle sends system events as custom
    // events.
    Analytics.initialize(context, new SimpleSettings(context, appId)
        .withInstallTracking(isActiveProfile)
        .withSysAsCustomEvents(logLifecycle)
        .withBuildType((isDebug) ? BuildType.DEBUG : BuildType.PRODUCTION));
    // Takes the editor from the instance just initialized, so running initializeSDK again replaces
    // it.
    profileEditor = Analytics.getInstance().getProfilePropertiesEditor();
  }

  public static void trackAbTest(int profileId, String testName, String variant) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackAbTest(testName, variant, properties);
  }

  public static void trackAppOpen(int profileId, String level) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackAppOpen(level, properties);
  }

  public static void trackFirstTimeExperienceFlow(int profileId, int step, boolean skipped,
      boolean goalReached, int timeInSeconds) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackFirstTimeExperienceFlow(step, skipped, goalReached, timeInSeconds, properties);
  }

  public static void trackPayment(int profileId, boolean success, String error,
      int localAmount, int usAmount, String currency, String googleData,
      String googleSignature, String storeSku, String gameSku, String paymentId) {
    // The signature is passed to special before the purchase data, the reverse of this method's
    // parameter order.
    PaymentInfo paymentInfo = new PaymentInfo()
        .success(success)
        .error(error)
        .amountLocal(localAmount)
        .amountUS(usAmount)
        .localCurrencyType(currency)
        .special(googleSignature, googleData)
        .storeSku(storeSku)
        .gameSku(gameSku)
        .paymentId(paymentId);
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackPayment(paymentInfo, properties);
  }

  public static void trackGameTransaction(int profileId, String type, String context,
      String transactionId) {
    // Both queues for the id are drained, so the transactions and the extras travel with this one
    // event.
    List<Tracker.Transaction> transactions = flushGameTransactions(profileId);
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackGameTransaction(type, context, transactionId, transactions, properties);
  }

  public static void trackLevelUp(int profileId, String previousLevel, String level) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackLevelUp(previousLevel, level, properties);
  }

  public static void trackRegistration(int profileId, String email, String type, String error,
      boolean isNew) {
    // An empty or null error records a registration that carries isNew. A non-empty error goes to
    // trackRegistrationFailure, which takes the error and not isNew.
    if (TextUtils.isEmpty(error)) {
      Tracker.trackRegistration(email, type, isNew, flushExtras(profileId));
    } else {
      Tracker.trackRegistrationFailure(email, type, error, flushExtras(profileId));
    }
  }

  public static void trackViral(int profileId, String type) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackViral(type, properties);
  }

  public static void trackPromo(int profileId, String action, String type, String id) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackPromo(action, type, id, properties);
  }

  public static void trackAchievement(int profileId, String achievementId, String achievementName, String achievementSystem) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackAchievement(achievementId, achievementName, achievementSystem, properties);
  }

  public static void trackConnect(int profileId, String connection, String firstName, String lastName,
      int gender, int birthYear, int birthMonth, int birthDay, String id, String email) {
    Map<String, Object> properties = flushExtras(profileId);
    // gender is mapped through Gender.forValue. Tracker takes email before id.
    Tracker.trackConnect(connection, firstName, lastName, Gender.forValue(gender), birthYear,
        birthMonth, birthDay, email, id, properties);
  }

  public static void trackAd(int profileId, String adEventName, boolean backfill, String error,
      String network, String adTypeName) {
    // adEventName and adTypeName must be enum constant names. An unknown name throws before
    // flushExtras, so it is logged, the event is dropped, and the extras stay queued.
    try {
      AdEvent adEvent = AdEvent.valueOf(adEventName);
      AdType adType = AdType.valueOf(adTypeName);
      Map<String, Object> properties = flushExtras(profileId);
      Tracker.trackAd(adEvent, backfill, error, network, adType, properties);
    } catch (Exception e) {
      LogUtils.log(e.getMessage());
    }
  }

  public static void trackAdController(int profileId, String adEventName, String error, String network,
      String adTypeName) {
    // Unlike trackAd, this method has no catch: an unknown or null name makes valueOf throw to the
    // caller, and the queued extras stay in place.
    AdEvent adEvent = AdEvent.valueOf(adEventName);
    AdType adType = AdType.valueOf(adTypeName);
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.trackAdController(adEvent, error, network, adType, properties);
  }

  public static void trackCustomEvent(int profileId, String eventName) {
    Map<String, Object> properties = flushExtras(profileId);
    Tracker.track(eventName, properties);
  }

  public static void setProfileAge(int age) {
    profileEditor.setAge(age);
  }

  public static void removeProfileAge() {
    // Age is cleared by setting it to 0 rather than null.
    profileEditor.setAge(0);
  }

  public static void setProfileGender(int genderValue) {
    // Maps the int through Gender.forValue, the same mapping trackConnect uses.
    Gender gender = Gender.forValue(genderValue);
    profileEditor.setGender(gender);
  }

  public static void removeProfileGender() {
    // Each remove method passes null, or 0 in the case of age, to the matching editor setter.
    profileEditor.setGender(null);
  }

  public static void setProfileUserId(String userId) {
    profileEditor.setUserId(userId);
  }

  public static void removeProfileUserId() {
    profileEditor.setUserId(null);
  }

  public static void setProfileFacebookId(String facebookId) {
    profileEditor.setFacebookId(facebookId);
  }

  public static void removeProfileFacebookId() {
    profileEditor.setFacebookId(null);
  }

  public static void setProfilePushToken(String pushToken) {
    profileEditor.setPushToken(pushToken);
  }

  public static void removeProfilePushToken() {
    profileEditor.setPushToken(null);
  }

  public static void setProfileLat(double lat) {
    profileEditor.setLat(lat);
  }

  public static void removeProfileLat() {
    profileEditor.setLat(null);
  }

  public static void setProfileLng(double lng) {
    profileEditor.setLng(lng);
  }

  public static void removeProfileLng() {
    profileEditor.setLng(null);
  }

  public static void setProfileStore(String store) {
    profileEditor.setStore(store);
  }

  public static void removeProfileStore() {
    profileEditor.setStore(null);
  }

  public static void setProfileCustomProperty(String key, String value) {
    profileEditor.setCustomProperty(key, value);
  }

  public static void setProfileCustomProperty(String key, Double value) {
    profileEditor.setCustomProperty(key, value);
  }

  /**
   * The custom-property overloads take String, Double, Boolean and Long. A plain int argument
   * matches none of them, because Java does not widen and then box.
   */
  public static void setProfileCustomProperty(String key, Boolean value) {
    profileEditor.setCustomProperty(key, value);
  }

  public static void setProfileCustomProperty(String key, Long value) {
    profileEditor.setCustomProperty(key, value);
  }

  public static void removeProfileCustomProperty(String key) {
    // The cast to String selects one of the several setCustomProperty overloads; a bare null would
    // match more than one and not compile.
    profileEditor.setCustomProperty(key, (String) null);
  }
}
