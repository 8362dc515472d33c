/*
 * Bridges a native game layer and the Fuse ad SDK. init registers a listener that forwards
 * ad-availability and ad-close events to native methods, and each request method hops onto the UI
 * thread of Activity.instance before calling the SDK. fuseAccountId is shared state:
 * setRewardedVideoUserID stores it and pushes it, and the session-start callback pushes it again
 * if it contains a colon. scheduleRequestTimeout posts a delayed callback that hands the given
 * request count back to native code. Requests made while Activity.instance is null are silently
 * dropped.
 */
package com.evrevel.ext;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDK;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.player.Player;
import com.evrevel.igl.Activity;

import java.util.ArrayList;
import java.util.Date;

public class Fuse
{
    /**
     * Starts empty, so the colon check at session start fails until an ID has been stored.
     */
    private static String fuseAccountId = "";
    public static void init(final String appId)
    {
        // Unlike the other methods, init does not check Activity.instance for null before passing
        // it. Most listener callbacks are left empty; only session start and the two ad events do
        // any work.
        FuseSDK.init(appId, Activity.instance, null, new FuseSDKListener()
        {
            @Override
            public void sessionStartReceived()
            {
                // Pushes the stored ID only when it contains a colon; otherwise the SDK keeps
                // whatever ID it already had.
                if (fuseAccountId.contains(":"))
                    FuseSDK.setRewardedVideoUserID(fuseAccountId);
            }

            @Override
            public void sessionLoginError(FuseError fuseError)
            {
            }

            @Override
            public void gameConfigurationReceived()
            {
            }

            @Override
            public void accountLoginComplete(int i, String s)
            {
            }

            @Override
            public void accountLoginError(String s, FuseError fuseError)
            {
            }

            @Override
            public void notificationAction(String s)
            {
            }

            @Override
            public void notificationWillClose()
            {
            }

            @Override
            public void friendAdded(String s, FuseError fuseError)
            {
            }

            @Override
            public void friendRemoved(String s, FuseError fuseError)
            {
            }

            @Override
            public void friendAccepted(String s, FuseError fuseError)
            {
            }

            @Override
            public void friendRejected(String s, FuseError fuseError)
            {
            }

            @Override
            public void friendsMigrated(String s, FuseError fuseError)
            {
            }

            @Override
            public void friendsListUpdated(ArrayList<Player> players)
            {
            }

            @Override
            public void friendsListError(FuseError fuseError)
            {
            }

            @Override
            public void purchaseVerification(int i, String s, String s2)
            {
            }

            @Override
            public void timeUpdated(Date date)
            {
            }

            // Ads
            @Override
            public void adAvailabilityResponse(boolean available, String zoneID, int errorCode)
            {
                // The call is qualified with Fuse so it reaches the outer static native method. An
                // unqualified call with the same signature would resolve to this listener method
                // and recurse.
                Fuse.adAvailabilityResponse(available, zoneID, errorCode);
            }

            @Override
            public void adWillClose()
            {
                // Qualified for the same reason: it reaches the native method rather than this
                // override.
                Fuse.adWillClose();
            }

            @Override
            public void adFailedToDisplay()
            {
            }

            @Override
            public void adDidShow(int i, int i2)
            {
            }

            @Override
            public void adDeclined()
            {
            }

            @Override
            public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo)
            {
            }

            @Override
            public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo)
            {
            }

            @Override
            public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo)
            {
            }

            @Override
            public void didReceiveGCMRegistrationToken(String s)
            {
            }

            @Override
            public void handleAdClickWithUrl(@NonNull String s)
            {
            }
        });
    }

    public static void setRewardedVideoUserID(String accountId)
    {
        // Stored before the null check, so the value survives even when no activity exists and can
        // still be pushed at session start.
        fuseAccountId = accountId;
        if (Activity.instance != null)
            Activity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the field when the runnable runs, not the argument, so two quick calls
                    // both push the latest ID.
                    FuseSDK.setRewardedVideoUserID(fuseAccountId);
                }
            });
    }

    public static void preloadAdForZoneID(final String zoneId)
    {
        if (Activity.instance != null)
            Activity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the UI thread, and the zone ID is captured from the caller.
                    FuseSDK.preloadAdForZoneID(zoneId);
                }
            });
    }

    public static void showAdForZoneID(final String requestZoneId)
    {
        if (Activity.instance != null)
            Activity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passes null for the SDK's show options.
                    FuseSDK.showAdForZoneID(requestZoneId, null);
                }
            });
    }

    public static void scheduleRequestTimeout(final long delay, final int requestCount)
    {
        if (Activity.instance != null)
            Activity.instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A Handler built with no looper binds to the current thread's looper. Running
                    // it inside runOnUiThread makes that the main looper; on a thread without a
                    // looper the constructor would throw.
                    Handler handler = new Handler();
                    // postDelayed takes milliseconds. For example, delay 5000 with requestCount 3
                    // calls requestTimeout(3) on the UI thread after about five seconds.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Hands back the count captured at scheduling time, whatever calls
                            // have happened since.
                            requestTimeout(requestCount);
                        }
                    }, delay);
                }
            });
    }

    /**
     * These three methods are declared native, so their bodies come from a loaded native library
     * that receives these events.
     */
    native static void adWillClose();

    native static void adAvailabilityResponse(boolean available, String zoneID, int errorCode);

    native static void requestTimeout(int requestCount);
}
