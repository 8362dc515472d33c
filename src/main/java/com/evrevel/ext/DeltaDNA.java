/*
 * Wraps the DeltaDNA Android SDK for the game: it sets up the SDK, starts sessions, records events
 * and purchases, and turns engagement responses into image messages shown over the game activity.
 * Image messages come from requestDecisionPoint or from the SDK's default handler. Both routes
 * reach prepareAndScheduleMessage, which stores a display action in uiFunction and asks native
 * code to schedule it. showScheduledMessage later runs that action once the FTUE flag is set. The
 * display lock, the pending action and the shown message activity are shared static state, reset
 * by the result callbacks or by onPause. onCreate must run before anything that calls
 * DDNA.instance().
 */
package com.evrevel.ext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.EventActionHandler;
import com.deltadna.android.sdk.ImageMessage;
import com.deltadna.android.sdk.ImageMessageActivity;
import com.deltadna.android.sdk.Product;
import com.deltadna.android.sdk.Transaction;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.helpers.Settings;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.listeners.ImageMessageResultListener;
import com.deltadna.android.sdk.notifications.DDNANotifications;
import com.evrevel.client.Application;
import com.evrevel.igl.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DeltaDNA
{
    public static final String DELTADNA_TAG = "DeltaDNA";
    /**
     * Gates showScheduledMessage: a pending message is not posted until this is true.
     */
    private static AtomicBoolean isFinishedFTUE = new AtomicBoolean(false);
    private static AtomicBoolean isMessageDisplayLocked = new AtomicBoolean(false);
    public static final int DELTADNA_IMAGE_REQUEST_CODE = 0x832E;
    /**
     * Set only by onImageMessageCreated when the immersive path runs, so onPause and
     * onImageMessageResume act on it only in that case.
     */
    private static Activity displayedImageMessage = null;
    /**
     * Holds at most one pending display action; showScheduledMessage runs it once and then clears
     * it.
     */
    private static RunOnUIThread uiFunction;

    public static boolean getIsFinishedFTUE() {return isFinishedFTUE.get(); }

    public static void setIsFinishedFTUE(boolean value)
    {
        isFinishedFTUE.set(value);
    }

    public static boolean getIsMessageDisplayLocked() {return isMessageDisplayLocked.get(); }
    public static void unlockMessageDisplay() {isMessageDisplayLocked.set(false); }

    /**
     * Receives the action type string from an image message's action callback.
     */
    public static native void handleAction(String achievementId);
    /**
     * Only results that carry DELTADNA_IMAGE_REQUEST_CODE are handled, the code passed to show().
     * Every branch below releases the lock and forgets the displayed activity, so the next message
     * can be scheduled.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == DELTADNA_IMAGE_REQUEST_CODE)
        {
            ImageMessageActivity.handleResult(resultCode, data, new ImageMessageResultListener()
            {
                @Override
                public void onAction(String type, JSONObject jsonData) {
                    handleAction(type);
                    unlockMessageDisplay();
                    displayedImageMessage = null;
                }

                @Override
                public void onLink(String url, JSONObject jsonData)
                {
                    String scheme = Uri.parse(url).getScheme();
                    // Links are opened only for http, https or the one custom scheme. Any other
                    // scheme, or a URL with no scheme, is ignored, but the lock is still released.
                    if (null != scheme && (scheme.equals("http") || scheme.equals("https") || scheme.equals("headshot"))) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        com.evrevel.igl.Activity.instance.startActivity(intent);
                    }
                    unlockMessageDisplay();
                    displayedImageMessage = null;
                }

                @Override
                public void onCancelled() {
                    unlockMessageDisplay();
                    displayedImageMessage = null;
                }
            });
        }
    }

    public static void prepareAndScheduleMessage(final ImageMessage imageMessage)
    {
        // The lock stays set from scheduling until a result callback, a failed prepare or onPause
        // releases it; while it is set, new messages and decision point requests are dropped.
        if (isMessageDisplayLocked.get()){
            Helper.Log(DELTADNA_TAG, "DeltaDNA: Message already displaying, not scheduling.");
        }
        else
        {
            // The action is stored, not run, so a message is shown only when showScheduledMessage
            // fires. A message that is already prepared is shown at once; otherwise it is prepared
            // first.
            uiFunction = new RunOnUIThread() {
                public void run()
                {
                    if(imageMessage.prepared())
                    {
                        imageMessage.show(com.evrevel.igl.Activity.instance, DELTADNA_IMAGE_REQUEST_CODE);
                    }
                    else
                    {
                        imageMessage.prepare(new ImageMessage.PrepareListener()
                        {
                            @Override
                            public void onPrepared(ImageMessage message) {
                                imageMessage.show(com.evrevel.igl.Activity.instance, DELTADNA_IMAGE_REQUEST_CODE);
                            }

                            @Override
                            public void onError(Throwable throwable)
                            {
                                Helper.Log(DELTADNA_TAG, "DeltaDNA: Error preparing ImageMessage:" + throwable.getMessage());
                                // A failed prepare never reaches show(), so no activity result
                                // will arrive; the lock must be released here or later messages
                                // would stay blocked.
                                unlockMessageDisplay();
                            }
                        });
                    }
                }
            };
            scheduleMessage();
            isMessageDisplayLocked.set(true);
        }
    }

    private static native void scheduleMessage();

    public static void onImageMessageCreated(Activity messageActivity)
    {
        // Reset the views to hide the navbar and make the window not focusable.
        if (Application.isFeatureEnabled(Application.Feature.Immersive) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
        {
            messageActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            messageActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Stored so onPause can force-close this activity and onImageMessageResume can make it
            // focusable again.
            displayedImageMessage = messageActivity;
        }
    }

    /**
     * Reads version and package name through Helper. If the version lookup throws, clientVersion
     * becomes "N/A", and packageName stays empty because its lookup is skipped, so the platform
     * stays ANDROID.
     */
    public static void onCreate(String collectUrl, String engageUrl, String environmentKey)
    {
        String clientVersion;
        String platform = "ANDROID";
        String packageName = "";

        try
        {
            clientVersion = Helper.getAppVersion(com.evrevel.igl.Activity.instance.getPackageManager());
            packageName = Helper.getPackageName();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            clientVersion = "N/A";
        }

        // One package name switches the platform string reported to the SDK from ANDROID to
        // AMAZON.
        if(packageName.equalsIgnoreCase("com.cydero.headshot.amazon"))
        {
            platform = "AMAZON";
        }

        DDNA.initialise(new DDNA.Configuration(
                com.evrevel.client.Application.instance,
                environmentKey,
                collectUrl,
                engageUrl)
                .clientVersion(clientVersion)
                .platform(platform)
                .withSettings(new DDNA.SettingsModifier()
                {
                    @Override
                    public void modify(Settings settings)
                    {
                        // The on-init client device event is turned off because start records its
                        // own clientDevice event, which adds a packageName parameter.
                        settings.setBackgroundEventUpload(true);
                        settings.setDebugMode(false);
                        settings.setSessionTimeout(0);
                        settings.setOnInitSendClientDeviceEvent(false);
                    }
                }));

        // Push notifications are routed to DeltaDNAPushReceiver.
        DDNANotifications.setReceiver(DeltaDNAPushReceiver.class);

        // Set the handler for image messages
        DDNA.instance().getSettings().setDefaultImageMessageHandler(new EventActionHandler.ImageMessageHandler((message) -> {
            // Every image message the SDK handles by default goes through the same lock and
            // scheduling path as the decision point requests below.
            prepareAndScheduleMessage(message);
        }));
    }

    public static void onPause()
    {
        // Force-close any displayed image message.
        if(null != displayedImageMessage)
        {
            // RESULT_CANCELED leads to the cancel callback in onActivityResult if a result is
            // delivered. The lock is also released directly below, whether or not a message was
            // showing.
            displayedImageMessage.setResult(Activity.RESULT_CANCELED);
            displayedImageMessage.finish();
            Helper.Log(DeltaDNA.DELTADNA_TAG, "Force-cancel ImageMessage because pausing.");
        }
        unlockMessageDisplay();
        displayedImageMessage = null;
    }

    /**
     * Set only by start; until then onResume does nothing.
     */
    public static boolean isStarted = false;
    public static void onStop()
    {
        // Pairs with start/onResume; the SDK is stopped on every onStop.
        DDNA.instance().stopSdk();
    }
    public static void start(String firstLaunch)
    {
        // Starts the SDK, records the device event, then asks the "gameStarted" decision point for
        // an image message. If the version lookup fails, the request goes out with an empty
        // parameter map.
        DDNA.instance().startSdk(firstLaunch);

        // Record the client device event
        DDNA.instance().recordEvent(new Event("clientDevice")
                .putParam("deviceName", ClientInfo.deviceName())
                .putParam("deviceType", ClientInfo.deviceType())
                .putParam("hardwareVersion", ClientInfo.deviceModel())
                .putParam("operatingSystem", ClientInfo.operatingSystem())
                .putParam("operatingSystemVersion", ClientInfo.operatingSystemVersion())
                .putParam("manufacturer", ClientInfo.manufacturer())
                .putParam("timezoneOffset", ClientInfo.timezoneOffset())
                .putParam("userLanguage", ClientInfo.languageCode())
                .putParam("packageName", Helper.getPackageName())).run();

        isStarted = true;

        HashMap<String, Object> hash = new HashMap<>();

        try
        {
            String version = Helper.getAppVersion(com.evrevel.igl.Activity.instance.getPackageManager());
            hash.put("clientVersion", version);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            Helper.Log(DELTADNA_TAG, "Error getting client version.");
        }

        requestDecisionPoint("gameStarted", hash);
    }
    public static void onResume()
    {
        if(isStarted)
        {
            // Each resume after start opens a new SDK session and repeats the "gameStarted"
            // request. With session timeout 0 in onCreate, the session is not left to time out on
            // its own.
            DDNA.instance().newSession();

            HashMap<String, Object> hash = new HashMap<>();

            try
            {
                String version = Helper.getAppVersion(com.evrevel.igl.Activity.instance.getPackageManager());
                hash.put("clientVersion", version);
            }
            catch (PackageManager.NameNotFoundException exception)
            {
                Helper.Log(DELTADNA_TAG, "Error getting client version.");
            }

            requestDecisionPoint("gameStarted", hash);
        }
    }
    public static void onImageMessageResume()
    {
        // Remove the not focusable flag so input actions can resume
        if(null  != displayedImageMessage)
        {
            displayedImageMessage.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Does nothing if the game activity is null. Otherwise the transaction is built on the UI
     * thread with one unit of the item, whose id is the product ID as text (42 becomes "42"). The
     * USD cost is converted by the SDK's convertCurrency.
     */
    public static void trackSkuPurchase(final String sku, final long productID, final float usdCost)
    {
        final Activity activity = com.evrevel.igl.Activity.instance;
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Transaction event = new Transaction("skuPurchase", "PURCHASE", new Product().addItem(Long.toString(productID), "dat.ShopItem", 1), new Product().setRealCurrency("USD", Product.convertCurrency(DDNA.instance(), "USD", usdCost)));
                    event.putParam("sku", sku);

                    DDNA.instance().recordEvent(event);
                }
            });
        }
    }

    public static void trackEvent(final String eventName)
    {
        trackEventWithParams(eventName, null);
    }
    /**
     * A null params map records the event with no parameters. The map is read later on the UI
     * thread, not copied, so changes made after this call can still reach the event.
     */
    public static void trackEventWithParams(final String eventName, final HashMap<String, Object> params)
    {
        final  Activity activity = com.evrevel.igl.Activity.instance;
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Event event = new Event(eventName);
                    if(params != null)
                    {
                        for (String key : params.keySet())
                        {
                            event.putParam(key, params.get(key));
                        }
                    }

                    DDNA.instance().recordEvent(event).run();
                }
            });
        }
    }

    /**
     * A null map records nothing. If "installTimestamp" is present, its value must be a boxed Long
     * of seconds for the cast to succeed. It is replaced in the caller's map by a UTC string: 90
     * becomes 90000 ms, formatted with the time part "00:01:30.000".
     */
    public static void setUserAttributes(HashMap<String, Object> hashMap)
    {
        if(null != hashMap)
        {
            if(hashMap.containsKey("installTimestamp"))
            {
                // The timestamp is given in seconds; convert it to milliseconds
                // and format it as a UTC date string for DeltaDNA.
                long timestamp = (long)hashMap.get("installTimestamp");
                timestamp *= 1000;
                Date installTimeStamp = new Date(timestamp);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                hashMap.put("installTimestamp", dateFormat.format(installTimeStamp));
            }

            trackEventWithParams("userAttributesSet", hashMap);
        }
    }

    /**
     * Skipped while the display lock is held. Otherwise each parameter is copied onto the
     * engagement. A completed response that holds an image message is prepared with
     * DeltaDNAPrepareListener; a response without one is only logged.
     */
    public static void requestDecisionPoint(final String decisionPointName, final HashMap<String, Object> params)
    {
        if(getIsMessageDisplayLocked())
        {
            Helper.Log(DELTADNA_TAG, "DeltaDNA: Message Already Displayed. Bypassing Decision Point Request " + decisionPointName);
        }
        else
        {
            Helper.Log(DELTADNA_TAG, "Requesting ImageMessage for Decision Point " + decisionPointName);

            Engagement engage = new Engagement(decisionPointName);
            if (params != null)
            {
                for (String param : params.keySet())
                {
                    engage.putParam(param, params.get(param));
                }
            }

            DDNA.instance().requestEngagement(engage, new EngageListener<Engagement>()
            {
                public void onError(Throwable error)
                {
                }

                public void onCompleted(Engagement engagement)
                {
                    final ImageMessage message = ImageMessage.create(engagement);
                    if (message != null) {
                        Helper.Log(DELTADNA_TAG, "Fetching resources for Decision Point " + decisionPointName);
                        message.prepare(new DeltaDNAPrepareListener());
                    } else {
                        Helper.Log(DELTADNA_TAG, "Decision Point " + decisionPointName + " does not contain an image message");
                    }
                }
            });
        }
    }

    /**
     * The shape of the stored display action held in uiFunction.
     */
    public interface RunOnUIThread
    {
        void run();
    }
    /**
     * Posts the pending action to the main layout only when an action exists, FTUE is finished and
     * the activity exists.
     */
    public static void showScheduledMessage()
    {
        if((null != uiFunction)
            && DeltaDNA.getIsFinishedFTUE()
            && (com.evrevel.igl.Activity.instance != null))
        {
            com.evrevel.igl.Activity.instance.mainLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again inside the posted runnable because a second post may already
                    // have run and cleared the action; clearing it keeps the message from showing
                    // twice.
                    if (uiFunction != null)
                    {
                        uiFunction.run();
                        uiFunction = null;
                    }
                }
            });
        }
    }

    /**
     * Passes the push token straight to the SDK; getRegisteredDeviceToken reads it back from the
     * SDK.
     */
    public static void registerDeviceToken(String pushToken)
    {
        DDNA.instance().setRegistrationId(pushToken);
    }

    public static String getRegisteredDeviceToken() {
        return DDNA.instance().getRegistrationId();
    }
}
