/*
 * Starts App Center crash reporting and links it to native crash handling. The attachment listener
 * is set before start, then the user id is set, the minidump directory is given to native Breakpad
 * setup, and a crash from the previous session is reported to native code. Application.instance
 * must already be set when onCreate is called.
 */
package com.evrevel.ext;

import android.util.Log;

import com.evrevel.client.Application;
import com.evrevel.igl.Helper;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.util.Arrays;
import java.util.UUID;

public class AppCenter
{
	static final String TAG = AppCenter.class.getSimpleName();

	public static void onCreate(String id)
	{
		Helper.Log(TAG, "Registering with id: " + id + ".");

		// Verbose AppCenter SDK logging.
		com.microsoft.appcenter.AppCenter.setLogLevel(Log.VERBOSE);
		
		Crashes.setListener(new AbstractCrashesListener() {
			@Override
			public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
				String crashReport = "Reason: " + Helper.getCrashMessage() + "\n\n" + Helper.getLoggerString();
				String combatReport = "Combat Logs:\n\n" + Helper.getCombatLoggerString();
				return Arrays.asList(
					ErrorAttachmentLog.attachmentWithText(crashReport, "crash.txt"),
					ErrorAttachmentLog.attachmentWithText(combatReport, "combat.txt")
				);
			}
		});
		
		com.microsoft.appcenter.AppCenter.start(Application.instance, id, Crashes.class);
		
		// The two ids are joined with a colon; for example, user 42 in realm 7 gives "42:7".
		String customId = Helper.getCrashUserId() + ":" + Helper.getCrashRealmId();
		com.microsoft.appcenter.AppCenter.setUserId(customId);
		
		// get() blocks until the SDK's future has a value.
		String crashDirectory = Crashes.getMinidumpDirectory().get();
		setupBreakpad(crashDirectory);
		
		ErrorReport lastCrash = Crashes.getLastSessionCrashReport().get();
		if (lastCrash != null)
		{
			// Get the installId.
			UUID installId = com.microsoft.appcenter.AppCenter.getInstallId().get();
			// Converts milliseconds to whole seconds by truncation, then casts to int for the
			// native call; for example, 12,345 ms becomes 12.
			long crashTimestamp = lastCrash.getAppErrorTime().getTime() / 1000;
			setCrash(lastCrash.getId(), installId.toString(), (int)crashTimestamp);
		}
	}
	
	static native void setupBreakpad(String crashDirectory);
	static native void setCrash(String crashId, String installId, int timestamp);
}
