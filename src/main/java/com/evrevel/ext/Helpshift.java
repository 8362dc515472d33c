/*
 * Connects the Helpshift support SDK to native code. install builds the SDK config, installs the
 * SDK, then sets a delegate that passes session, conversation, survey and notification-count
 * events to static native methods. getBadge and registerDeviceToken run their SDK calls on the
 * current Activity's UI thread, and do nothing when there is no Activity. showFAQs and
 * showConversation put the caller's metadata and tags into a config map, set m_blockSplashScreen,
 * then open the SDK screen.
 */
package com.evrevel.ext;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.InstallConfig;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.evrevel.client.Application;
import com.evrevel.client.R;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;

import java.io.File;
import java.util.HashMap;

public class Helpshift
{
	private static final String TAG = Helpshift.class.getSimpleName();

	public static void install(final String apiKey, final String domainName, final String appId)
	{
		// The default fallback language is turned off, and the notification icon comes from the
		// app's drawable resources.
		InstallConfig config = new InstallConfig.Builder()
			.setEnableDefaultFallbackLanguage(false)
			.setNotificationIcon(R.drawable.notification)
		.build();

		// Support is passed to Core before install runs.
		Core.init(Support.getInstance());
		try
		{
			Core.install(Application.instance, apiKey, domainName, appId, config);
		}
		catch (InstallException e)
		{
			// Bad credentials only produce a log line. Execution goes on, and the delegate below
			// is still set.
			Helper.Log(TAG, "invalid install credentials");
		}

		// Forward Helpshift support events to the native side
		Support.setDelegate(new Support.Delegate()
		{
			@Override
			public void userRepliedToConversation(String message) {onUserRepliedToConversation(message);}
			@Override
			public void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason) {}
			@Override
			public void displayAttachmentFile(File file) {}
			@Override
			public void displayAttachmentFile(Uri uri) {}
			@Override
			public void newConversationStarted(String newConversationId) {onNewConversationStarted(newConversationId);}
			@Override
			public void conversationEnded() {}
			@Override
			public void didReceiveNotification(int count) {onNotificationCount(count);}
			@Override
			public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {onUserCompletedCustomerSatisfactionSurvey(rating,feedback);}
			@Override
			public void sessionBegan() {onSessionBegan();}
			@Override
			public void sessionEnded() {onSessionEnded();}
			@Override
			public void userClickOnAction(ActionType actionType, String actionData) {}
		});
	}

	public static void getBadge()
	{
		if (Activity.instance == null) return;
		Activity.instance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The handler is created inside this UI-thread runnable, so it binds to the main
				// looper. The count arrives later through handleMessage, not as a return value.
				Support.getNotificationCount(new NotificationHandler(),null);
			}
		});
	}

	public static void registerDeviceToken(final String deviceToken)
	{
		if (Activity.instance == null) return;
		Activity.instance.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The token is registered with the application context, not the Activity.
					Core.registerDeviceToken(Application.instance, deviceToken);
				}
			});
	}

	public static void showFAQs(HashMap<String, Object> customMetadata, final String[] tags, final boolean view, final boolean contact)
	{
		final HashMap<String, Object> config = new HashMap<String,Object>();
		// Tags travel inside the caller's metadata map under "hs-tags", so customMetadata itself
		// gains that key.
		customMetadata.put("hs-tags", tags);
		config.put("hs-custom-metadata", customMetadata);
		// With contact true, Contact Us appears after viewing FAQs; with false, it never appears.
		config.put("enableContactUs", contact ? Support.EnableContactUs.AFTER_VIEWING_FAQS : Support.EnableContactUs.NEVER);
		// The flag is set before the SDK screen opens.
		Activity.instance.m_blockSplashScreen = true;
		Support.showFAQs(Activity.instance, config);
	}

	public static void showConversation(HashMap<String, Object> customMetadata, final String[] tags)
	{
		final HashMap<String, Object> config = new HashMap<String,Object>();
		// As in showFAQs, the caller's metadata map gains the "hs-tags" key.
		customMetadata.put("hs-tags", tags);
		config.put("hs-custom-metadata", customMetadata);
		Activity.instance.m_blockSplashScreen = true;
		Support.showConversation(Activity.instance, config);
	}

	public static boolean isAcceptedSolutionString(String s)
	{
		// This is an exact, case-sensitive match against a fixed phrase.
		return s.equals("User accepted the solution");
	}

	public static boolean isRejectedSolutionString(String s)
	{
		return s.equals("User rejected the solution");
	}

	/**
	 * These native methods are implemented outside Java and are called from the delegate
	 * callbacks.
	 */
	static native void onSessionBegan();
	static native void onSessionEnded();

	static native void onNewConversationStarted(String newConversationId);
	static native void onUserRepliedToConversation(String message);
	static native void onUserCompletedCustomerSatisfactionSurvey(int rating, String feedback);

	static native void onNotificationCount(int count);

	private static class NotificationHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			// The count is read from the Bundle carried in message.obj. A missing "value" key
			// yields 0, which is Bundle.getInt's default.
			onNotificationCount(
				((Bundle)message.obj).getInt("value"));
		}
	}
}
