/*
 * Wraps the Adjust SDK in static calls: lifecycle forwarding, third-party sharing consent, plain
 * and revenue events, deep-link URL tracking and reading Adjust's adid. The SDK class is written
 * out in full because this class has the same simple name.
 */
package com.evrevel.ext;

import android.net.Uri;

import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;

import java.util.HashMap;

public class Adjust
{
    public static void onResume()
    {
        com.adjust.sdk.Adjust.onResume();
    }

    public static void onPause()
    {
        com.adjust.sdk.Adjust.onPause();
    }

    public static void shareData(boolean enabled)
    {
        AdjustThirdPartySharing option = new AdjustThirdPartySharing(enabled);
        com.adjust.sdk.Adjust.trackThirdPartySharing(option);
    }

	public static void trackEvent(String eventId, HashMap<String, String> params)
	{
		AdjustEvent event = new AdjustEvent(eventId);
		// A null map sends the event with no callback parameters; otherwise each entry becomes one
		// parameter.
		if (params != null) {
			for (String key : params.keySet()) {
				event.addCallbackParameter(key, params.get(key));
			}
		}
		com.adjust.sdk.Adjust.trackEvent(event);
	}

	public static void trackRevenueEvent(float amount, String eventId, String code)
	{
		AdjustEvent event = new AdjustEvent(eventId);
		event.setRevenue(amount, code);
		com.adjust.sdk.Adjust.trackEvent(event);
	}

	public static void trackURL(String url)
	{
		Uri trackingURL = Uri.parse(url);
		com.adjust.sdk.Adjust.appWillOpenUrl(trackingURL);
	}

	public static String getAdid()
	{
		return com.adjust.sdk.Adjust.getAdid();
	}
}
