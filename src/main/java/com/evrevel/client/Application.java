/*
 * Sets up the app process. onCreate records the instance, runs the base setup, turns on the
 * Immersive platform feature, starts Firebase, Titan and Facebook event logging, and starts Adjust
 * with a token chosen from the user agent. It then registers one lifecycle listener that forwards
 * activity start, resume, pause and stop events to the ad and analytics wrappers, and creates the
 * notification channels. Android calls attachBaseContext before onCreate, so MultiDex is installed
 * before any of this runs.
 */
package com.evrevel.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.deltadna.android.sdk.ImageMessageActivity;
import com.facebook.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.evrevel.ext.Applovin;
import com.evrevel.ext.IronSourceWrapper;
import com.evrevel.ext.Cydero;
import com.evrevel.ext.DeltaDNA;
import com.evrevel.ext.FacebookEventLogger;
import com.evrevel.ext.Titan;
import com.evrevel.igl.NotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Application extends com.evrevel.igl.Application
{
	/**
	 * Assigned only at the start of onCreate and read by other classes, such as AppCenter when it
	 * starts crash reporting; it stays null until then.
	 */
	public static android.app.Application instance;
    
	@Override
    public void onCreate()
	{
        // Assigned before super.onCreate(), so the instance is already visible to anything the
        // base class setup reaches.
        instance = this;
        
        super.onCreate();
        
        setPlatformFeatures(Feature.Immersive);
        
		FirebaseApp.initializeApp(this);
		
		Titan.initialize("YOUR_TITAN_APP_ID");
		
		new FacebookEventLogger(AppEventsLogger.newLogger(this));
		
		// The exact value "flexion-onestore" is tested first because it also starts with
		// "flexion". For example, "flexion-other" takes the second branch, while null or any other
		// value gets the default token.
		if ("flexion-onestore".equals(userAgent)) {
		    AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN_ONESTORE", AdjustConfig.ENVIRONMENT_PRODUCTION);
		    config.setAppSecret(1L, 0L, 0L, 0L, 0L);
		    Adjust.onCreate(config);
        } else if (userAgent != null && userAgent.startsWith("flexion")) {
            Adjust.onCreate(new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN_FLEXION", AdjustConfig.ENVIRONMENT_PRODUCTION));
        } else {
            Adjust.onCreate(new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION));
        }
        
        // Registered once for the whole process, so these hooks run for every activity; only
        // ImageMessageActivity instances also reach the DeltaDNA hooks.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ImageMessageActivity) {
                    DeltaDNA.onImageMessageCreated(activity);
                }
            }

            @Override
            public void onActivityStarted(android.app.Activity activity) {
                Applovin.onStart();
            }

            @Override
            public void onActivityResumed(android.app.Activity activity) {
                Adjust.onResume();
                Applovin.onResume();
                Cydero.onResume();
                IronSourceWrapper.onResume();
                if (activity instanceof ImageMessageActivity) {
                    DeltaDNA.onImageMessageResume();
                }
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
                Adjust.onPause();
                Applovin.onPause();
                IronSourceWrapper.onPause();
            }

            @Override
            public void onActivityStopped(android.app.Activity activity) {
                Applovin.onStop();
            }

            @Override
            public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
            }
        });
        
        // There is one channel id, "general", and its name and description string resources are
        // paired under that same id as the map key.
        ArrayList<String> channels = new ArrayList<String>();
        channels.add("general");
        
        Map<String, Pair<Integer, Integer>> channelText = new HashMap<String, Pair<Integer, Integer>>();
        channelText.put(channels.get(0), new Pair<Integer, Integer>(com.cydero.headshot.R.string.notif_channel_name_general, com.cydero.headshot.R.string.notif_channel_desc_general));
        NotificationService.createNotificationChannels(channels, channelText);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
