// Stand-in for the SponsorPay (Fyber) SDK's SponsorPayPublisher: intents for the offer wall and the rewarded video
// (Mobile Brand Engage) activities, each carrying the custom parameters as string extras.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayPublisher
{
    private static final String TAG = "SponsorPay";
    public static final String ACTION_OFFER_WALL = "com.sponsorpay.publisher.OFFER_WALL";
    public static final String ACTION_BRAND_ENGAGE = "com.sponsorpay.publisher.BRAND_ENGAGE";

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen, String currencyName,
            HashMap<String, String> customParams)
    {
        Log.i(TAG, "offer wall: " + customParams);
        // shouldStayOpen and currencyName are ignored here, while the real SDK passes them on to
        // its offer wall activity.
        return intent(context, ACTION_OFFER_WALL, customParams);
    }

    /** The last two parameters are not used here. */
    public static void getIntentForMBEActivity(final String credentialsToken, final Activity activity,
            final SPBrandEngageRequestListener listener, String currencyName, final HashMap<String, String> customParams,
            Object currencyListener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (SponsorPay.getCredentials(credentialsToken) == null)
                {
                    Log.w(TAG, "rewarded video: unknown credentials");
                    listener.onSPBrandEngageError("No credentials were started for this token");
                }
                else if (!SponsorPay.areOffersAvailable())
                {
                    Log.i(TAG, "rewarded video: no offers");
                    listener.onSPBrandEngageOffersNotAvailable();
                }
                else
                {
                    Log.i(TAG, "rewarded video: offers available " + customParams);
                    listener.onSPBrandEngageOffersAvailable(intent(activity, ACTION_BRAND_ENGAGE, customParams));
                }
            }
        });
    }

    private static Intent intent(Context context, String action, Map<String, String> customParams)
    {
        // An implicit intent by action within the app's package, so it resolves only if the app
        // declares a matching filter; the real SDK targets its own activity class.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (customParams != null)
            for (Map.Entry<String, String> param : customParams.entrySet())
                intent.putExtra(param.getKey(), param.getValue());
        return intent;
    }
}
