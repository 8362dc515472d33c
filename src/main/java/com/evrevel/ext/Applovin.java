/*
 * Bridges AppLovin MAX rewarded video ads to native code. The preload, show and timeout entry
 * points each hop to the UI thread of Activity.instance. The listener attached while preloading
 * reports load, display, hide, click, reward and failure events back through the native methods.
 * The lifecycle hooks are called from the application's activity callbacks. onCreate and the
 * consent and user id methods configure the SDK instance tied to that same activity.
 */
package com.evrevel.ext;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.evrevel.igl.Activity;

public class Applovin
{
	public static void onResume()
	{
	    
	}

	public static void onPause()
	{
	    
	}

	public static void onStart()
	{
	    
	}

	public static void onStop()
	{
	    
	}

	public static void onRestart()
	{
	    
	}

	public static void onBackPressed()
	{
	    
	}

	public static void onDestroy()
	{
	    
	}

	public static void grantUserConsent() {
	    Applovin.setUserConsent(true);
	}
	
	public static void revokeUserConsent() {
	    Applovin.setUserConsent(false);
	}
	
	/**
	 * Consent and do-not-sell are always set as opposites: true grants consent and clears
	 * do-not-sell, and false does the reverse.
	 */
	public static void setUserConsent(boolean enabled) {
	    AppLovinPrivacySettings.setHasUserConsent(enabled, Activity.instance);
	    AppLovinPrivacySettings.setDoNotSell(!enabled, Activity.instance);
	}
	
	public static void showDebugger() {
	    AppLovinSdk.getInstance( Activity.instance ).showMediationDebugger();
	}
	

	/**
	 * Needs Activity.instance to be set. The completion listener has an empty body, so no native
	 * call marks the end of initialization.
	 */
	public static void onCreate()
	{
		AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder( "YOUR_APPLOVIN_SDK_KEY",  Activity.instance )
		    .setMediationProvider( "max" ) // AppLovinMediationProvider.MAX
		    .build();
		
		AppLovinSdk sdk = AppLovinSdk.getInstance( Activity.instance );
		sdk.initialize( initConfig, new AppLovinSdk.SdkInitializationListener() {
		    @Override
		    public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
		    {
		    }
		} );
	}

	/**
	 * These are implemented in native code and carry ad events and timeouts back to it.
	 */
	static native void videoLoad(String adUnitId);
	static native void videoLoadSuccess(String adUnitId, String network);
	static native void videoLoadFailure(String adUnitId, String network, String error, String errorMessage);
	static native void videoCompleted();
	static native void videoDisplayed(String adUnitId, String network);
	static native void videoHidden(String adUnitId, String network);
	static native void adWillClose();
	static native void videoDisplayFailure(String adUnitId, String network, String errorMessage);
	static native void videoClicked(String adUnitId, String network);
	static native void requestTimeout(int requestCount);
	
	
	public static void setUserId(String userId)
	{
	    final AppLovinSdk sdk = AppLovinSdk.getInstance(Activity.instance);
	    sdk.getSettings().setUserIdentifier(userId);
	}
	
	/**
	 * If Activity.instance is null, nothing is loaded and no native callback fires.
	 */
	public static void preloadAdForAdID(final String adId)
	{
	    if (Activity.instance != null)
	    {
            Activity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Looks up the rewarded ad for this unit id. The listener is attached before
                    // loadAd so the load result is delivered to it.
                    MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adId, Activity.instance);
                    rewardedAd.setListener(new MaxRewardedAdListener() {
                        @Override
                        public void onUserRewarded(MaxAd ad, MaxReward reward) {
                            videoCompleted();
                        }
    
                        @Override
                        public void onAdLoaded(MaxAd ad) {
                            videoLoadSuccess(ad.getAdUnitId(), ad.getNetworkName());
                        }
    
                        @Override
                        public void onAdDisplayed(MaxAd ad) {
                            videoDisplayed(ad.getAdUnitId(), ad.getNetworkName());
                        }
    
                        @Override
                        public void onAdHidden(MaxAd ad) {
                            videoHidden(ad.getAdUnitId(), ad.getNetworkName());
                        }
    
                        @Override
                        public void onAdClicked(MaxAd ad) {
                            videoClicked(ad.getAdUnitId(), ad.getNetworkName());
                        }
    
                        @Override
                        public void onAdLoadFailed(String adUnitId, MaxError error) {
                            // A failed load usually has no loaded ad in its waterfall.
                            MaxAd loadedAd = error.getWaterfall() != null ? error.getWaterfall().getLoadedAd() : null;
                            // Falls back to an empty network name when the waterfall or its loaded
                            // ad is missing.
                            String network = loadedAd != null ? loadedAd.getNetworkName() : "";
                            videoLoadFailure(adUnitId, network, error.toString(), error.getMessage());
                        }
    
                        @Override
                        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                            videoDisplayFailure(ad.getAdUnitId(), ad.getNetworkName(), error.getMessage());
                        }
                    });
                    
                    rewardedAd.loadAd();
                    // Reported after loadAd is called, using the unit id read back from the ad
                    // object.
                    videoLoad(rewardedAd.getAdUnitId());
                }
            });            
	    }
	}
	
	public static void showAdForAdID(final String requestAdId)
	{
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(requestAdId, Activity.instance);
                    // If the ad is not ready, nothing is shown and no native callback reports it.
                    if (rewardedAd.isReady())
                    {
                        rewardedAd.showAd();
                    }
                }
            });
        }
	}
	
	public static void scheduleRequestTimeout(final long delay, final int requestCount) {
        if (Activity.instance != null)
        {
            Activity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {        
                    // Created on the UI thread, so the Handler uses the main looper and
                    // requestTimeout runs there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // requestCount is passed back unchanged. For example, delay 5000 with
                            // count 3 calls requestTimeout(3) about 5000 ms after the UI thread
                            // runs the outer task.
                            requestTimeout(requestCount);
                        }
                    }, delay);
                }
            });
        }
	}
}
