// Stand-in for AppCenter Crashes: a minidump folder in the app's files dir, the previous session's crash
// report (recorded in SharedPreferences) with its listener's attachments kept; logs under "AppCenterCrashes".
package com.microsoft.appcenter.crashes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Crashes
{
    static final String TAG = "AppCenterCrashes";
    static final String PREFS = "AppCenterCrashes";

    public static AbstractCrashesListener listener;
    public static File minidumpDirectory;
    public static ErrorReport lastSessionCrashReport;
    /** The attachments sent with the last session's crash report. */
    public static final List<ErrorAttachmentLog> sentAttachments = new ArrayList<>();

    public static void setListener(AbstractCrashesListener crashesListener)
    {
        listener = crashesListener;
        Log.i(TAG, "setListener");
    }

    /** Called by AppCenter.start: makes the minidump folder and takes the crash recorded by the previous session. */
    public static void onStarted(Application app)
    {
        minidumpDirectory = new File(app.getFilesDir(), "minidump");
        minidumpDirectory.mkdirs();
        sentAttachments.clear();

        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("crashId", null);
        // A previous crash comes only from recordPreviousSessionCrash here. No uncaught-exception
        // handler is installed, so an actual crash of the app is never detected as AppCenter would
        // detect it.
        lastSessionCrashReport = id == null ? null : new ErrorReport(id, new Date(prefs.getLong("crashTime", 0)));
        prefs.edit().clear().apply();
        Log.i(TAG, "started: minidump folder " + minidumpDirectory + ", last session crash " + id);

        final ErrorReport report = lastSessionCrashReport;
        if (report != null) {
            // Sending the report: the listener gives its attachments then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is uploaded. The attachments are only kept and logged, whereas
                    // AppCenter sends them with the report to its backend.
                    Iterable<ErrorAttachmentLog> attachments = listener == null ? null : listener.getErrorAttachments(report);
                    if (attachments != null) {
                        for (ErrorAttachmentLog attachment : attachments) {
                            sentAttachments.add(attachment);
                            Log.i(TAG, "crash report " + report.getId() + " attachment " + attachment.fileName + ":\n" + attachment.text);
                        }
                    }
                }
            });
        }
    }

    public static AppCenterFuture<String> getMinidumpDirectory()
    {
        return new AppCenterFuture<>(minidumpDirectory == null ? null : minidumpDirectory.getAbsolutePath());
    }

    public static AppCenterFuture<ErrorReport> getLastSessionCrashReport()
    {
        return new AppCenterFuture<>(lastSessionCrashReport);
    }

    /**
     * Test hook: records a crash of the running session, which the next AppCenter.start reports as the
     * previous session's crash. Returns the report id.
     */
    public static String recordPreviousSessionCrash(Context context, long appErrorTimeMillis)
    {
        String id = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("crashId", id).putLong("crashTime", appErrorTimeMillis).apply();
        Log.i(TAG, "crash recorded: " + id);
        return id;
    }
}
