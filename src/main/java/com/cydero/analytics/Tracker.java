/*
 * Public static facade that turns app calls into analytics events and hands them to a replaceable
 * sink. Each public track method checks its required arguments and logs and returns early on bad
 * input. Otherwise it copies the caller's extras into a fresh map and adds its own fixed keys. The
 * result goes through trackSystemEvent to the private track method, which stamps type, priority
 * and time on an EventDto and passes it to the ITracker in defaultTracker. Custom events take the
 * same final path at medium priority, while "sys."-prefixed system events go at high priority.
 */
package com.cydero.analytics;

import android.text.TextUtils;

import com.cydero.analytics.model.AdEvent;
import com.cydero.analytics.model.AdType;
import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.model.EventPriority;
import com.cydero.analytics.model.Gender;
import com.cydero.analytics.model.PartialDateInfo;
import com.cydero.analytics.model.PaymentInfo;
import com.cydero.analytics.model.Transactions;
import com.cydero.analytics.util.LogUtils;
import com.cydero.analytics.util.PrimitiveDictionary;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Tracker {

    //region System Events
    private static final String SYSTEM_EVENTS_PREFIX = "sys.";
    /**
     * Every system event name starts with SYSTEM_EVENTS_PREFIX, so the custom track(String, Map)
     * guard rejects callers who try to send these names directly, unless the settings allow it.
     */
    private static final String INSTALL = "sys.install";
    private static final String AB_TEST = "sys.ab_test";
    private static final String APP_OPEN = "sys.app_open";
    private static final String FTE_FLOW = "sys.fte_flow";
    private static final String GAME_TRANSACTION = "sys.game_transaction";
    private static final String PAYMENT = "sys.payment";
    private static final String AD = "sys.ad";
    private static final String AD_CONTROLLER = "sys.ad_controller";
    private static final String REGISTRATION = "sys.registration";
    private static final String VIRAL = "sys.viral";
    private static final String PROMO = "sys.promo";
    private static final String ACHIEVEMENT = "sys.achievement";
    private static final String CONNECT = "sys.connect";
    private static final String LEVEL_UP = "sys.level_up";
    private static final String AIRSHIP_REGISTER = "sys.airship_register";
    //endregion

    //region System Event Parameters
    private static final String PARAM_AB_TEST_NAME = "test_name";
    private static final String PARAM_AB_VARIANT = "variant";
    private static final String PARAM_REG_TYPE = "registration_type";
    private static final String PARAM_REG_EMAIL = "email";
    private static final String PARAM_REG_IS_NEW = "is_new";
    private static final String PARAM_AD_TYPE = "ad_type";
    private static final String PARAM_AD_EVENT = "ad_event";
    private static final String PARAM_AD_NETWORK = "ad_network";
    private static final String PARAM_AD_IS_BACKFILL = "is_backfill";
    private static final String PARAM_AD_FAILURE_REASON = "ad_failure_reason";
    /**
     * Registration and payment both write their error under the same "error" key, and connect and
     * game transaction both use "id"; they never collide because each event builds its own map.
     */
    private static final String PARAM_REG_ERROR = "error";
    private static final String PARAM_PAYMENT_ERROR = "error";
    private static final String PARAM_PAYMENT_ID = "payment_id";
    private static final String PARAM_PAYMENT_AMOUNT_US = "amount_us";
    private static final String PARAM_PAYMENT_AMOUNT_LOCAL = "amount_local";
    private static final String PARAM_PAYMENT_LOCAL_CURRENCY_TYPE = "local_currency_type";
    private static final String PARAM_PAYMENT_SPECIAL_ID = "special_id";
    private static final String PARAM_PAYMENT_SPECIAL = "special";
    private static final String PARAM_PAYMENT_STORE_SKU = "store_sku";
    private static final String PARAM_PAYMENT_GAME_SKU = "game_sku";
    private static final String PARAM_PAYMENT_SUCCESS = "success";
    private static final String PARAM_FTE_COMPLETE = "fte_complete";
    private static final String PARAM_FTE_SKIP = "skip";
    private static final String PARAM_FTE_DURATION = "duration";
    private static final String PARAM_FTE_STEP = "step";
    private static final String PARAM_VIRAL_TYPE = "viral_type";
    private static final String PARAM_PROMO_ID = "promo_id";
    private static final String PARAM_PROMO_ACTION = "action";
    private static final String PARAM_PROMO_TYPE = "type";
    private static final String PARAM_ACHIEVEMENT_ID = "achievement_id";
    private static final String PARAM_ACHIEVEMENT_NAME = "name";
    private static final String PARAM_ACHIEVEMENT_SYSTEM = "achievement_system";
    private static final String PARAM_CONNECTION = "connection";
    private static final String PARAM_CONNECT_FIRST_NAME = "first_name";
    private static final String PARAM_CONNECT_LAST_NAME = "last_name";
    private static final String PARAM_CONNECT_BIRTHDAY = "birthday";
    private static final String PARAM_CONNECT_GENDER = "gender";
    private static final String PARAM_CONNECT_EMAIL = "email";
    private static final String PARAM_CONNECT_ID = "id";
    private static final String PARAM_TXN_ID = "id";
    private static final String PARAM_TXN_TYPE = "transaction_type";
    private static final String PARAM_TXN_CONTEXT = "context";
    private static final String PARAM_LEVEL_UP_PREVIOUS_LEVEL = "previous_level";
    private static final String PARAM_LEVEL_UP_LEVEL = "level";
    private static final String PARAM_AIRSHIP_REGISTER_CHANNEL_ID = "channel_id";
    private static final String PARAM_APP_OPEN_LEVEL = "level";

    //endregion

    //region general constants
    private static final String USD_CURRENCY = "USD";

    /**
     * Applied with String.format to an item name, so an item "gold" gets its balance under the key
     * "gold_balance".
     */
    private static final String PARAM_TXN_BALANCE_FORMAT = "%s_balance";

    private static final SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    //endregion

    private static ITracker defaultTracker = new DefaultTracker();

    public static void track(String eventName) {
        track(eventName, null);
    }

    /**
     * Entry point for custom events: a null name is logged as an exception and dropped rather than
     * thrown, and custom events are queued at MEDIUM priority, below the HIGH used for system
     * events.
     */
    public static void track(String eventName, Map<String, Object> extras) {
        if (eventName == null) {

            LogUtils.logException(new NullPointerException("Event name cannot be null"));
            return;
        }

        // The prefix check lowercases with Locale.US so "SYS.install" and "Sys.x" are caught too,
        // and a fixed locale keeps the lowercasing independent of the device language; the
        // settings lookup comes first so the string work is skipped when system names are allowed.
        if (!Analytics.getInstance().getSettings().allowSysEventsAsCustomEvents() && eventName.toLowerCase(Locale.US).startsWith(SYSTEM_EVENTS_PREFIX)) {
            LogUtils.logException(new IllegalArgumentException("Event name should not start with sys. Dropping " + eventName));
            return;
        }

        // The caller's extras map is passed on as is here, not copied, and is copied only later
        // when its entries are moved into the EventDto properties.
        track(EventPriority.MEDIUM, EventType.EVENT, eventName, extras);
    }

    public static void trackInstall() {
        trackInstall(null);
    }

    public static void trackInstall(Map<String, Object> extras) {
        trackSystemEvent(INSTALL, extras);
    }

    @Deprecated
    public static void trackAbTest(String testName, String variant) {
        trackAbTest(testName, variant, null);
    }

    @Deprecated
    public static void trackAbTest(String testName, String variant, Map<String, Object> extras) {
        // TextUtils.isEmpty treats both null and "" as missing, so an empty test name or variant
        // also drops the event.
        if (TextUtils.isEmpty(testName) || TextUtils.isEmpty(variant)) {
            final String error = String.format("Test name (%s) or variant (%s) were null; ignoring event.", testName, variant);
            LogUtils.logException(new Throwable(error));
            return;
        }
        // From here on extras is a private copy, so the puts below never alter the caller's map; a
        // caller key equal to test_name or variant is overwritten by the arguments.
        extras = ensureExtrasMap(extras);
        extras.put(PARAM_AB_TEST_NAME, testName);
        extras.put(PARAM_AB_VARIANT, variant);
        trackSystemEvent(AB_TEST, extras);
    }

    // Custom profile property holding the current session ID
    private static final String APP_OPEN_EVENT_SESSION_PROPERTY = "sys.session";

    // -------------------------------------------------------------
    // APP OPEN
    // -------------------------------------------------------------
    public static void trackAppOpen(String level) {
        trackAppOpen(level, null);
    }

    public static void trackAppOpen(Map<String, Object> extras) {
        trackAppOpen(null, extras);
    }

    /**
     * Track app open event without a level.
     */
    public static void trackAppOpen() {
        trackAppOpen(null, null);
    }

    /**
     * Every app open replaces the session profile property with a new random UUID before the event
     * is queued, so a session is delimited by consecutive app opens.
     */
    public static void trackAppOpen(String level, Map<String, Object> extras) {
        // Update session ID
        Analytics.getInstance().setCustomProfileProperty(APP_OPEN_EVENT_SESSION_PROPERTY, UUID.randomUUID().toString());
        // The level key is added only when a level was given; the no-level overloads pass null and
        // send no level key at all.
        extras = ensureExtrasMap(extras);
        if (level != null) {
            extras.put(PARAM_APP_OPEN_LEVEL, level);
        }
        trackSystemEvent(APP_OPEN, extras);
    }

    // -------------------------------------------------------------
    // First Time Experience
    // -------------------------------------------------------------
    public static void trackFirstTimeExperienceFlow(int step, boolean complete, boolean skip, int duration) {
        trackFirstTimeExperienceFlow(step, complete, skip, duration, null);
    }

    /**
     * @param step     step of FTE
     * @param complete is it complete
     * @param skip     did client skip part of FTE flow
     * @param duration duration of FTE flow
     * @param extras   additional params
     */
    public static void trackFirstTimeExperienceFlow(int step, boolean complete, boolean skip, int duration, Map<String, Object> extras) {
        // All four FTE values are always written, with primitives boxed, so a caller's own step,
        // complete, skip or duration extras are always replaced.
        extras = ensureExtrasMap(extras);
        extras.put(PARAM_FTE_STEP, step);
        extras.put(PARAM_FTE_COMPLETE, complete);
        extras.put(PARAM_FTE_SKIP, skip);
        extras.put(PARAM_FTE_DURATION, duration);
        trackSystemEvent(FTE_FLOW, extras);
    }

    // -------------------------------------------------------------
    // GAME TRANSACTION
    // -------------------------------------------------------------
    public static void trackGameTransaction(String type, String context, String transactionId, List<Transaction> transactions) {
        trackGameTransaction(type, context, transactionId, transactions, null);
    }

    /**
     * Track a new transaction
     *
     * @param type         transaction type
     * @param context      specifies the reason for the transaction
     * @param transactions non-empty list of items with their quantities and optional balances
     */
    public static void trackGameTransaction(String type, String context, String transactionId, List<Transaction> transactions, Map<String, Object> extras) {
        // Only the type is mandatory; context may be null and is still written below as a null
        // value.
        if (TextUtils.isEmpty(type)) {
            LogUtils.log("Failed tracking game transaction. Transaction type can't be null.");
            return;
        }

        // An empty list is rejected because each item becomes its own key, so an empty list would
        // produce an event with no item data.
        if (transactions == null || transactions.isEmpty()) {
            LogUtils.log("Failed tracking game transaction. Items cannot be empty.");
            return;
        }

        extras = ensureExtrasMap(extras);

        // Each item is flattened into the map: Transaction("gold", -50, 200) adds "gold" = -50 and
        // "gold_balance" = 200, while Transaction("gems", 3) adds only "gems" = 3. A later item
        // with the same name replaces an earlier one.
        for (Transaction transaction : transactions) {
            extras.put(transaction.name, transaction.quantity);
            if (transaction.withBalance) {
                extras.put(String.format(PARAM_TXN_BALANCE_FORMAT, transaction.name), transaction.balance);
            }
        }
        // These fixed keys are written after the item loop, so an item named "id",
        // "transaction_type" or "context" would be overwritten by them.
        if (transactionId != null) {
            extras.put(PARAM_TXN_ID, transactionId);
        }
        extras.put(PARAM_TXN_TYPE, type);
        extras.put(PARAM_TXN_CONTEXT, context);
        trackSystemEvent(GAME_TRANSACTION, extras);
    }

    // -------------------------------------------------------------
    // PAYMENT
    // -------------------------------------------------------------
    public static void trackPayment(PaymentInfo paymentInfo) {
        trackPayment(paymentInfo, null);
    }

    /**
     * Requires a non-null PaymentInfo, a US cents amount, and at least one of the store SKU or
     * game SKU; any missing one drops the event. Other gaps such as a missing error or local
     * amount are only logged, and the event is still sent.
     */
    public static void trackPayment(PaymentInfo paymentInfo, Map<String, Object> extras) {
        if (paymentInfo == null) {
            LogUtils.log("Error tracking payment. Payment info cannot be null");
            return;
        }

        // The US amount is the one required numeric field because it is also the fallback for the
        // local amount when no currency is given.
        if (paymentInfo.getAmountUSCents() == null) {
            LogUtils.log("Error tracking payment. Missing mandatory amountUS: %s", paymentInfo);
            return;
        }

        final boolean hasStoreSku = paymentInfo.getSku() != null;
        final boolean hasGameSku = paymentInfo.getGameSku() != null;

        if (!hasStoreSku && !hasGameSku) {
            LogUtils.log("Error tracking payment. No sku specified: %s", paymentInfo);
            return;
        }

        extras = ensureExtrasMap(extras);

        // Success is a nullable Boolean, giving three states. true writes success and notifies
        // payment listeners. false writes success and takes the error branch. null writes no
        // success key at all and is treated as a failure below.
        final Boolean success = paymentInfo.getSuccess();
        if (success != null) {
            extras.put(PARAM_PAYMENT_SUCCESS, success);

            // Listeners are notified before the event is queued, and even if later steps only log
            // warnings; they receive the same PaymentInfo object that is being tracked.
            if(success) {
                // Notify listeners of the successful payment
                PaymentNotifier.getInstance().postPaymentNotification(paymentInfo);
            }
        }
        // A failed or unknown payment without an error is still tracked; the error key is simply
        // absent and the problem is only logged.
        if (success == null || !success) {
            if (paymentInfo.getError() == null) {
                LogUtils.log("Error tracking payment. Error must be specified for failed payment");
            } else {
                extras.put(PARAM_PAYMENT_ERROR, paymentInfo.getError());
            }
        }

        final String paymentId = paymentInfo.getPaymentId();
        if (paymentId != null) {
            extras.put(PARAM_PAYMENT_ID, paymentId);
        }

        extras.put(PARAM_PAYMENT_AMOUNT_US, paymentInfo.getAmountUSCents());
        final String currency = paymentInfo.getLocalCurrencyType();
        // With no local currency the event reports USD with the local amount equal to the US
        // amount, so 499 US cents yields local_currency_type "USD" and amount_local 499.
        if (TextUtils.isEmpty(currency)) {
            extras.put(PARAM_PAYMENT_LOCAL_CURRENCY_TYPE, USD_CURRENCY);
            extras.put(PARAM_PAYMENT_AMOUNT_LOCAL, paymentInfo.getAmountUSCents());
        } else {
            // When a currency is given but no local amount, neither local field is written, so the
            // event has no local currency type rather than a mismatched one.
            if (paymentInfo.getAmountLocal() == null) {
                LogUtils.log("Warning tracking payment. Local currency specified (%s) but not amount: ", currency, paymentInfo);
            } else {
                extras.put(PARAM_PAYMENT_LOCAL_CURRENCY_TYPE, currency);
                // intValue() drops any fractional part of the local amount before it is stored.
                extras.put(PARAM_PAYMENT_AMOUNT_LOCAL, paymentInfo.getAmountLocal().intValue());
            }
        }

        // The special is written only alongside a non-null special id; a special without an id is
        // not sent.
        if (paymentInfo.getSpecialId() != null) {
            extras.put(PARAM_PAYMENT_SPECIAL_ID, paymentInfo.getSpecialId());
            extras.put(PARAM_PAYMENT_SPECIAL, paymentInfo.getSpecial());
        }

        // At least one SKU is known to exist here, so at most one of these two branches writes
        // nothing.
        if (hasStoreSku) {
            extras.put(PARAM_PAYMENT_STORE_SKU, paymentInfo.getSku());
        } else {
            LogUtils.log("Warning tracking payment. No game sku specified: %s", paymentInfo);
        }

        if (hasGameSku) {
            extras.put(PARAM_PAYMENT_GAME_SKU, paymentInfo.getGameSku());
        }

        trackSystemEvent(PAYMENT, extras);
    }

    // -------------------------------------------------------------
    // REGISTRATION
    // -------------------------------------------------------------
    public static void trackRegistration(String email, String type, boolean isNew) {
        trackRegistration(email, type, isNew, null);
    }

    /**
     * @param email Email address the user registered with.
     * @param type  Type of registration.
     */
    public static void trackRegistration(String email, String type, boolean isNew, Map<String, Object> extras) {
        // Only the type is required; an empty email is omitted rather than written.
        if (TextUtils.isEmpty(type)) {
            LogUtils.log("Error tracking registration. No type specified: %s", email);
            return;
        }

        extras = ensureExtrasMap(extras);

        if (!TextUtils.isEmpty(email)) {
            extras.put(PARAM_REG_EMAIL, email);
        }
        extras.put(PARAM_REG_TYPE, type);
        // A successful registration is marked by the error value "0", which keeps the same
        // REGISTRATION event name shared with failures while making success distinguishable.
        extras.put(PARAM_REG_ERROR, "0");
        extras.put(PARAM_REG_IS_NEW, isNew);

        trackSystemEvent(REGISTRATION, extras);
    }

    public static void trackRegistrationFailure(String email, String type, String error) {
        trackRegistrationFailure(email, type, error, null);
    }

    /**
     * @param email Email address the user attempted to register with.
     * @param type  Type of registration.
     * @param error Error code.
     */
    public static void trackRegistrationFailure(String email, String type, String error, Map<String, Object> extras) {
        // Failures reuse the REGISTRATION event name; they carry the caller's error, which may be
        // null, and have no is_new key.
        if (TextUtils.isEmpty(type)) {
            LogUtils.log("Error tracking registration. No type specified: %s", email);
            return;
        }

        extras = ensureExtrasMap(extras);

        if (!TextUtils.isEmpty(email)) {
            extras.put(PARAM_REG_EMAIL, email);
        }
        extras.put(PARAM_REG_TYPE, type);
        extras.put(PARAM_REG_ERROR, error);

        trackSystemEvent(REGISTRATION, extras);
    }

    // -------------------------------------------------------------
    // VIRAL
    // -------------------------------------------------------------
    public static void trackViral(String type) {
        trackViral(type, null);
    }

    /**
     * Generates the specified viral event.
     *
     * @param type       String
     * @param properties Optional string properties
     */
    public static void trackViral(String type, Map<String, Object> properties) {
        // Extras here are named properties but go through the same copy-and-add path as the other
        // events.
        if (TextUtils.isEmpty(type)) {
            LogUtils.log("Error tracking viral. No type specified.");
            return;
        }

        properties = ensureExtrasMap(properties);

        properties.put(PARAM_VIRAL_TYPE, type);

        trackSystemEvent(VIRAL, properties);
    }

    public static void trackPromo(String action, String type, String id) {
        trackPromo(action, type, id, null);
    }

    /**
     * No argument is checked, so null action, type or id are written as null values.
     */
    public static void trackPromo(String action, String type, String id, Map<String, Object> promoProperties) {
        promoProperties = ensureExtrasMap(promoProperties);

        promoProperties.put(PARAM_PROMO_ID, id);
        promoProperties.put(PARAM_PROMO_ACTION, action);
        promoProperties.put(PARAM_PROMO_TYPE, type);

        trackSystemEvent(PROMO, promoProperties);
    }

    // -------------------------------------------------------------
    // ACHIEVEMENT
    // -------------------------------------------------------------
    public static void trackAchievement(String achievementId, String achievementName) {
        trackAchievement(achievementId, achievementName, null, null);
    }

    public static void trackAchievement(String achievementId, String achievementName, String achievementSystem) {
        trackAchievement(achievementId, achievementName, achievementSystem, null);
    }

    /**
     * The id is checked before the name, so when both are empty only the missing id is logged.
     */
    public static void trackAchievement(String achievementId, String achievementName, String achievementSystem, Map<String, Object> extras) {
        if (TextUtils.isEmpty(achievementId)) {
            LogUtils.log("Error tracking achievement. No achievementId specified.");
            return;
        } else if (TextUtils.isEmpty(achievementName)) {
            LogUtils.log("Error tracking achievement.  No name specified.");
            return;
        }

        extras = ensureExtrasMap(extras);

        extras.put(PARAM_ACHIEVEMENT_ID, achievementId);
        extras.put(PARAM_ACHIEVEMENT_NAME, achievementName);

        // The optional system key is written only when non-empty, so "" and null both leave it
        // out.
        if (!TextUtils.isEmpty(achievementSystem)) {
            extras.put(PARAM_ACHIEVEMENT_SYSTEM, achievementSystem);
        }

        trackSystemEvent(ACHIEVEMENT, extras);
    }

    // -------------------------------------------------------------
    // CONNECT
    // -------------------------------------------------------------
    public static void trackConnect(String connection, String firstName, String lastName, Gender gender, Integer birthYear, Integer birthMonth, Integer birthdayDate, String email, String id) {
        trackConnect(connection, firstName, lastName, gender, birthYear, birthMonth, birthdayDate, email, id, null);
    }

    /**
     * Null birth parts become -1 before building PartialDateInfo, so a caller giving only a year
     * passes (year, -1, -1).
     */
    public static void trackConnect(String connection, String firstName, String lastName, Gender gender, Integer birthYear, Integer birthMonth, Integer birthdayDate, String email, String id, Map<String, Object> extras) {
        trackConnect(connection, firstName, lastName, gender,
                PartialDateInfo.yearMonthDay(
                        (birthYear == null) ? -1 : birthYear,
                        (birthMonth == null) ? -1 : birthMonth,
                        (birthdayDate == null) ? -1 : birthdayDate), email, id, extras);
    }

    public static void trackConnect(String connection, String firstName, String lastName, Gender gender, PartialDateInfo birthday, String email, String id) {
        trackConnect(connection, firstName, lastName, gender, birthday, email, id, null);
    }

    /**
     * @param connection Connection type.
     * @param firstName  Connection first name.
     * @param lastName   Connection last name.
     * @param gender     Connection gender.
     * @param birthday   Connection birthdate.
     * @param email      Connection email.
     * @param id         Connection id.
     * @param extras     Optional extras.
     */
    public static void trackConnect(String connection, String firstName, String lastName, Gender gender, PartialDateInfo birthday, String email, String id, Map<String, Object> extras) {
        // Only the connection type is required; each other argument is written only when non-null.
        if (TextUtils.isEmpty(connection)) {
            LogUtils.log("Error tracking connect. No connection specified.");
            return;
        }

        extras = ensureExtrasMap(extras);

        extras.put(PARAM_CONNECTION, connection);

        if (firstName != null) {
            extras.put(PARAM_CONNECT_FIRST_NAME, firstName);
        }

        if (lastName != null) {
            extras.put(PARAM_CONNECT_LAST_NAME, lastName);
        }

        // The birthday goes into the event as its string form, and separately updates the profile
        // age when an age can be computed.
        if (birthday != null) {
            extras.put(PARAM_CONNECT_BIRTHDAY, birthday.toString());
            // age() is cast to int, and -1 is treated as "age unknown", so no profile age is set
            // in that case.
            int age = (int)birthday.age();
            if(age != -1) {
                Analytics.getInstance().getProfilePropertiesEditor().setAge(age);
            }
        }

        // Gender updates the profile too, while the event itself carries only the abbreviation
        // from getAbbrv().
        if (gender != null) {
            Analytics.getInstance().getProfilePropertiesEditor().setGender(gender);
            extras.put(PARAM_CONNECT_GENDER, gender.getAbbrv());
        }

        if (id != null) {
            extras.put(PARAM_CONNECT_ID, id);
        }

        if (email != null) {
            extras.put(PARAM_CONNECT_EMAIL, email);
        }

        trackSystemEvent(CONNECT, extras);
    }

    public static void trackAd(AdEvent adEvent, boolean backfill, String error, String network, AdType adType) {
        trackAd(adEvent, backfill, error, network, adType, null);
    }

    /**
     * Tracks an Ad event with the given data.
     *
     * @param adEvent    AdEvent Event related to an ad.
     * @param backfill   boolean Whether the ad is a backfill.
     * @param error      String Failure reason from an ad failure or null.
     * @param network    String Network on which ad was loaded.
     * @param adType     AdType Ad type.
     * @param properties Map<String, Object> additional properties
     */
    public static void trackAd(AdEvent adEvent, boolean backfill, String error, String network, AdType adType, Map<String, Object> properties) {
        // Event, network and type are required and checked in that order, and only the first
        // missing one is logged.
        if (adEvent == null) {
            LogUtils.log("Error tracking ad. Ad event cannot be null.");
            return;
        }

        if (network == null) {
            LogUtils.log("Error tracking ad. Ad network cannot be null.");
            return;
        }

        if (adType == null) {
            LogUtils.log("Error tracking ad. Ad type cannot be null.");
            return;
        }

        properties = ensureExtrasMap(properties);

        // The enum values are stored through String.valueOf, so the property holds their string
        // form, not the enum objects.
        properties.put(PARAM_AD_EVENT, String.valueOf(adEvent));
        properties.put(PARAM_AD_IS_BACKFILL, backfill);
        // For plain ad events the failure reason key is present only when an error is given.
        if (error != null) {
            properties.put(PARAM_AD_FAILURE_REASON, error);
        }
        properties.put(PARAM_AD_NETWORK, network);
        properties.put(PARAM_AD_TYPE, String.valueOf(adType));

        trackSystemEvent(AD, properties);
    }

    /**
     * Tracks an Ad Controller event with the given data.
     *
     * @param adEvent Event related to an ad controller.
     * @param error   Failure reason from an ad failure or null.
     * @param network Network on which ad was loaded.
     * @param adType  Ad type.
     */
    public static void trackAdController(AdEvent adEvent, String error, String network, AdType adType) {
        trackAdController(adEvent, error, network, adType, null);
    }

    /**
     * Tracks an Ad Controller event with the given data.
     *
     * @param adEvent    Event related to an ad controller.
     * @param error      Failure reason from an ad failure or null.
     * @param network    Network on which ad was loaded.
     * @param adType     Ad type.
     * @param properties Map<String, Object> additional properties
     */
    public static void trackAdController(AdEvent adEvent, String error, String network, AdType adType, Map<String, Object> properties) {
        if (adEvent == null) {
            LogUtils.log("Error tracking ad controller. Ad event cannot be null.");
            return;
        }

        if (network == null) {
            LogUtils.log("Error tracking ad controller. Ad network cannot be null.");
            return;
        }

        if (adType == null) {
            LogUtils.log("Error tracking ad controller. Ad type cannot be null.");
            return;
        }

        // Unlike trackAd, a null error becomes "none", so ad controller events always carry a
        // failure reason key.
        if (error == null) {
            error = "none";
        }

        properties = ensureExtrasMap(properties);

        properties.put(PARAM_AD_EVENT, String.valueOf(adEvent));
        properties.put(PARAM_AD_FAILURE_REASON, error);
        properties.put(PARAM_AD_NETWORK, network);
        properties.put(PARAM_AD_TYPE, String.valueOf(adType));

        trackSystemEvent(AD_CONTROLLER, properties);
    }

    public static void trackLevelUp(String previousLevel, String level) {
        trackLevelUp(previousLevel, level, null);
    }

    /**
     * @param previousLevel previous level, must not be null
     * @param level         new level, must not be null
     * @param extras        optional extras
     */
    public static void trackLevelUp(String previousLevel, String level, Map<String, Object> extras) {
        // Both levels are required, but empty strings pass because only null is checked.
        if (previousLevel == null) {
            LogUtils.log("Error tracking level up.  Previous level must not be null.");
            return;
        }

        if (level == null) {
            LogUtils.log("Error tracking level up.  Level must not be null.");
            return;
        }

        extras = ensureExtrasMap(extras);

        extras.put(PARAM_LEVEL_UP_PREVIOUS_LEVEL, previousLevel);
        extras.put(PARAM_LEVEL_UP_LEVEL, level);

        trackSystemEvent(LEVEL_UP, extras);
    }

    public static void trackAirshipRegister(String channelId) {
        trackAirshipRegister(channelId, null);
    }

    /**
     * Tracks registration of a new Airship channel ID.
     *
     * @param channelId Airship channel ID, must not be null
     * @param extras    optional extras
     */
    public static void trackAirshipRegister(String channelId, Map<String, Object> extras) {
        // Only null is rejected; an empty channel id is still tracked.
        if (channelId == null) {
            LogUtils.log("Error tracking airship register.  Channel ID must not be null.");
            return;
        }

        extras = ensureExtrasMap(extras);

        extras.put(PARAM_AIRSHIP_REGISTER_CHANNEL_ID, channelId);

        trackSystemEvent(AIRSHIP_REGISTER, extras);
    }

    // BUILDER ------------------------------------------------------

    public static PrimitiveDictionary withExtras(String key, Object value) {
        // Builder starting points: each returns a new object seeded with one entry, which callers
        // extend through the returned object's and/amount methods.
        return new PrimitiveDictionary().and(key, value);
    }

    public static Transactions withTransactions(String itemName, int quantity) {
        return new Transactions().and(itemName, quantity);
    }

    public static Transactions withTransactions(String itemName, int quantity, int balance) {
        return new Transactions().and(itemName, quantity, balance);
    }

    /**
     * The amount given here becomes the US amount that trackPayment requires.
     */
    public static PaymentInfo withAmountUS(int amountUS) {
        return new PaymentInfo().amountUS(amountUS);
    }

    // -------------------------------------------------------------
    // UTILITY
    // -------------------------------------------------------------
    public static void flushEvents() {
        // Delegates directly to Analytics.
        Analytics.getInstance().flushEvents();
    }

    /**
     * Always returns a new mutable map: a PrimitiveDictionary when the caller gave none, otherwise
     * a HashMap copy of theirs. Callers then add their fixed keys to it without touching the
     * caller's map.
     */
    private static Map<String, Object> ensureExtrasMap(Map<String, Object> extras) {
        if (extras == null) {
            extras = new PrimitiveDictionary();
        } else {
            // Copying also makes caller-supplied immutable maps safe to add to, since puts go to
            // the copy.
            extras = new HashMap<>(extras);
        }
        return extras;
    }

    /**
     * Every public system event funnels here; the extras are copied once more into a
     * PrimitiveDictionary and the event is queued at HIGH priority.
     */
    private static void trackSystemEvent(String eventName, Map<String, Object> extras) {
        Map<String, Object> extrasDictionary = null;

        if (extras != null) {
            // A null map stays null, so the final track logs "with no extras" and leaves the
            // EventDto properties untouched; in practice the callers always pass the map from
            // ensureExtrasMap.
            extrasDictionary = new PrimitiveDictionary();
            extrasDictionary.putAll(extras);
        }

        track(EventPriority.HIGH, EventType.EVENT, eventName, extrasDictionary);
    }

    /**
     * Shared final step for custom and system events: validate, log, build the EventDto, then hand
     * it to whichever ITracker is installed.
     */
    private static void track(EventPriority priority, EventType eventType, String eventName, Map<String, Object> properties) {

        // Invalid requests are logged inside isRequestInvalid and dropped here without throwing.
        if (isRequestInvalid(priority, eventType, eventName)) {
            return;
        }
        LogUtils.log("tracking event %s %s", eventName, (properties == null) ? " with no extras" : properties);

        EventDto event = new EventDto();
        event.setEventType(eventType);
        event.setPriority(priority);
        // The event time is wall-clock milliseconds taken when the event is built, not when it is
        // later sent.
        event.setTime(System.currentTimeMillis());
        event.setName(eventName);

        if (properties != null) {
            // Properties are added into the DTO's own map, so later changes to the passed map do
            // not reach the queued event.
            event.getProperties().putAll(properties);
        }

        // Goes through the static defaultTracker field, so a tracker installed with setTracker
        // receives every event tracked afterwards.
        defaultTracker.trackEvent(event);
    }

    /**
     * Immutable description of one item change, read directly by trackGameTransaction.
     */
    public static class Transaction {
        private final String name;
        private final int quantity;
        private final int balance;
        private final boolean withBalance;

        public Transaction(String name, int quantity, int balance) {
            this.name = name;
            this.quantity = quantity;
            this.balance = balance;
            this.withBalance = true;
        }

        public Transaction(String name, int quantity) {
            this.name = name;
            this.quantity = quantity;
            // Integer.MIN_VALUE is just a filler: withBalance false keeps it from ever being
            // written, so a real balance of MIN_VALUE is still possible through the other
            // constructor.
            this.balance = Integer.MIN_VALUE;
            this.withBalance = false;
        }
    }

    /**
     * Package-private hook for replacing the event sink; passing null restores a new
     * DefaultTracker, so defaultTracker is never left null.
     */
    static void setTracker(ITracker tracker) {
        if (tracker == null) {
            Tracker.defaultTracker = new DefaultTracker();
        } else {
            Tracker.defaultTracker = tracker;
        }
    }

    /**
     * Returns true when the event must be dropped, after logging why. Checks run in a fixed order:
     * type, device-property types, name, then priority.
     */
    private static boolean isRequestInvalid(EventPriority priority, EventType eventType, String eventName) {
        // The null check must come first because the next check calls getValue() on the type.
        if (eventType == null) {
            LogUtils.logException(new Throwable("Event type cannot be null"));
            return true;
        }
        // Device-property event types are refused here, since profile changes go through the
        // profile properties editor named in the message; the types are matched by getValue().
        if (eventType.getValue() == EventType.DEVICE_PROPERTY.getValue()
                || eventType.getValue() == EventType.CLEAR_DEVICE_PROPERTIES.getValue()
                || eventType.getValue() == EventType.UNREGISTER_DEVICE_PROPERTY.getValue()) {
            LogUtils.logException(new IllegalArgumentException("Can't send " + eventType + ". Use Analytics.getInstance().getProfilePropertiesEditor()"));
            return true;
        }

        // This name check also covers system events, whose names are constants, while custom names
        // were already checked in the public track.
        if (eventName == null) {
            LogUtils.logException(new Throwable(), "Event name cannot be null");
            return true;
        }

        if (priority == null) {
            LogUtils.logException(new Throwable("Event priority can't be null"));
            return true;
        }
        return false;
    }

    /**
     * Single-method sink for built events, letting setTracker swap where events go.
     */
    interface ITracker {
        void trackEvent(EventDto event);
    }

    /**
     * Production sink that queues every event with the Analytics singleton.
     */
    private static class DefaultTracker implements ITracker {
        @Override
        public void trackEvent(EventDto event) {
            Analytics.getInstance().queueEvent(event);

        }
    }
}
