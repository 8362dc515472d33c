/*
 * Bridges native code to the SponsorPay offer wall and rewarded-video screens. Each public entry
 * point does nothing while Activity.instance is null, and otherwise moves its work onto the UI
 * thread. Authentication hands the token returned by SponsorPay.start to native code through
 * setCredentials. Both launch paths pass the realm id as the pub0 custom parameter and report back
 * through the native onSessionEnded callback.
 */
package com.evrevel.ext;

import android.content.Intent;

import com.evrevel.igl.Activity;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class Fyber {
	
	private static final int OFFERWALL_REQUEST_CODE = 0;
	/**
	 * Implemented in native code; receives the token produced by SponsorPay.start in onAuth.
	 */
	private static native void setCredentials(String token);
	 
	 public static void onAuth(final String appid, final String userid, final String securityToken) {
	 	if (Activity.instance != null) {
			Activity.instance.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					Fyber.setCredentials(SponsorPay.start(appid, userid, securityToken, Activity.instance));					
				}
			});
		}
	 }
	 
	 public static void launchOfferWall(final String hc_global_realmId) {
	    	if (Activity.instance != null) {
	    		Activity.instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						HashMap<String, String> customParams = new HashMap<String, String>();
						customParams.put("pub0", hc_global_realmId);
						Intent brandEngageIntent = SponsorPayPublisher.getIntentForOfferWallActivity(Activity.instance.getApplicationContext(),
								Boolean.valueOf(true), null, customParams);
						Activity.instance.startActivityForResult(brandEngageIntent,OFFERWALL_REQUEST_CODE);
						// Reported as true right after the offer wall activity is started, without
						// waiting for its result.
						Fyber.onSessionEnded(true);
					}
				});
			}
	    }
	 
	private static final int VIDEO_REQUEST = 0;
	 
	public static void launchRewardedVideo(final String credentials, final String hc_global_realmId) {
		if (Activity.instance != null) {
			Activity.instance.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					HashMap<String, String> customParams = new HashMap<String, String>();
					customParams.put("pub0", hc_global_realmId);
					// Offers arrive asynchronously. Only the available callback starts the video
					// activity and reports true; no offers or an error report false without
					// starting anything.
					SponsorPayPublisher.getIntentForMBEActivity(credentials, Activity.instance, new SPBrandEngageRequestListener() {
						
						@Override
						public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity) {
							Activity.instance.startActivityForResult(spBrandEngageActivity, VIDEO_REQUEST);
							Fyber.onSessionEnded(true);
						}
						
						@Override
						public void onSPBrandEngageOffersNotAvailable() {
							Fyber.onSessionEnded(false);
						}
						
						@Override
						public void onSPBrandEngageError(String errorMessage) {
							Fyber.onSessionEnded(false);
						}
					}, null, customParams, null);
				}
			});
		}
	}
	
    // Do not rename or move this method unless you modify  corresponding JNI bindings
    static native void onSessionEnded(boolean has_rewarded_vid);
}
