// Stand-in for Microsoft AppCenter's AppCenter: starts the services given (Crashes), keeps the user id
// and a persisted install id (a random UUID kept in SharedPreferences), and logs under "AppCenter".
package com.microsoft.appcenter;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.async.AppCenterFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AppCenter
{
    static final String TAG = "AppCenter";
    static final String PREFS = "AppCenter";

    public static int logLevel = Log.ASSERT;
    public static Application application;
    public static String appSecret;
    public static final List<Class<?>> services = new ArrayList<>();
    public static String userId;

    /**
     * The level is kept but never applied: every call here logs at info level, while AppCenter
     * filters its own logs by it.
     */
    public static void setLogLevel(int level)
    {
        logLevel = level;
        Log.i(TAG, "setLogLevel: " + level);
    }

    public static void start(Application app, String secret, Class<?>... startServices)
    {
        application = app;
        appSecret = secret;
        services.clear();
        services.addAll(Arrays.asList(startServices));
        Log.i(TAG, "start: app secret " + secret + ", services " + services);
        // Only Crashes gets a start hook here. Other service classes are only listed, whereas
        // AppCenter starts each service given.
        if (services.contains(Crashes.class)) {
            Crashes.onStarted(app);
        }
    }

    public static void setUserId(String id)
    {
        userId = id;
        Log.i(TAG, "setUserId: " + id);
    }

    public static AppCenterFuture<UUID> getInstallId()
    {
        if (application == null) {
            Log.e(TAG, "getInstallId: AppCenter is not started");
            return new AppCenterFuture<>(null);
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String installId = prefs.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("installId", installId).apply();
        }
        Log.i(TAG, "getInstallId: " + installId);
        return new AppCenterFuture<>(UUID.fromString(installId));
    }
}
