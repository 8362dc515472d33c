/*
 * Static wrapper that forwards app lifecycle, launch, login, purchase and custom events to the
 * NanigansEventManager singleton. onCreate registers the application first and reads both
 * Activity.instance and Application.instance, so both must already be set. Integer event codes
 * from callers are mapped to the SDK's event type enum.
 */
package com.evrevel.ext;

import com.evrevel.client.Application;
import com.evrevel.client.R;
import com.evrevel.igl.Activity;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventParameter;

public class Nanigans
{
    // Nanigans event types
    private static final int NANIGANS_INSTALL = 0;
    /**
     * These codes are what callers pass to onEvent, so they must match the caller's numbering.
     */
    private static final int NANIGANS_PURCHASE = 1;
    private static final int NANIGANS_USER = 2;
    private static final int NANIGANS_VIRAL = 3;
    private static final int NANIGANS_VISIT = 4;

    public static void onCreate(String nanigansId, boolean debug)
    {
        // Throws NullPointerException if Activity.instance is not yet set.
        String fbAppId = Activity.instance.getString(R.string.facebook_app_id);

        // Integer.parseInt throws NumberFormatException if the ID is not a decimal integer.
        NanigansEventManager.getInstance().onApplicationCreate(Application.instance, fbAppId, Integer.parseInt(nanigansId));

        NanigansEventManager.getInstance().setDebug(debug);
    }

    public static void onDestroy()
    {
        NanigansEventManager.getInstance().onDestroy();
    }

    public static void onSession()
    {
        NanigansEventManager.getInstance().trackAppLaunch();
    }

    public static void onOpen(String url)
    {
        // Records a launch together with the URL the app was opened from.
        NanigansEventManager.getInstance().trackAppLaunch(url);
    }

    public static void onAuth(String user_id)
    {
        NanigansEventManager.getInstance().setUserId(user_id);
    }

    public static void onIAP(String Name, String Sku, float Price)
    {
        // The price is converted to hundredths by rounding: 4.99 becomes 499. Math.round(float)
        // returns an int, which is widened to Float. The quantity is fixed at 1.0, and the product
        // name is attached as a parameter.
        NanigansEventManager.getInstance().trackPurchase(Float.valueOf(Math.round(100.0f*Price)), Sku, 1.0, new NanigansEventParameter("name", Name));
    }

    private static NanigansEventManager.TYPE getType(int event)
    {
        NanigansEventManager.TYPE type;
        switch (event)
        {
            case NANIGANS_INSTALL:
                type = NanigansEventManager.TYPE.INSTALL;
                break;
            case NANIGANS_PURCHASE:
                type = NanigansEventManager.TYPE.PURCHASE;
                break;
            case NANIGANS_USER:
                type = NanigansEventManager.TYPE.USER;
                break;
            case NANIGANS_VIRAL:
                type = NanigansEventManager.TYPE.VIRAL;
                break;
            case NANIGANS_VISIT:
            // Any unknown code falls through to VISIT; for example, 7 is reported as VISIT.
            default:
                type = NanigansEventManager.TYPE.VISIT;
                break;
        }
        return type;
    }

    public static void onEvent(int Event, String Name)
    {
        NanigansEventManager.getInstance().trackNanigansEvent(getType(Event), Name);
    }
}
