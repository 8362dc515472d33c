// Stand-in for the Helpshift SDK's Core (older API): keeps the provider, install credentials, config and
// push device token, and logs each under "Helpshift".
package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

/**
 * install rejects a key, domain or id that is null or only whitespace with InstallException before
 * storing anything, so installed and the earlier values stay as they were.
 */
public class Core
{
    static final String TAG = "Helpshift";

    public static Support provider;
    public static Application application;
    public static String apiKey;
    public static String domainName;
    public static String appId;
    public static InstallConfig config;
    public static boolean installed;
    public static String deviceToken;

    public static void init(Support apiProvider)
    {
        provider = apiProvider;
        Log.i(TAG, "init");
    }

    public static void install(Application app, String key, String domain, String id, InstallConfig installConfig) throws InstallException
    {
        if (isEmpty(key) || isEmpty(domain) || isEmpty(id)) {
            Log.e(TAG, "install: invalid credentials");
            throw new InstallException("Invalid install credentials");
        }
        application = app;
        apiKey = key;
        domainName = domain;
        appId = id;
        config = installConfig;
        installed = true;
        Log.i(TAG, "install: domain " + domain + ", app id " + id);
    }

    public static void registerDeviceToken(Context context, String token)
    {
        deviceToken = token;
        Log.i(TAG, "registerDeviceToken: " + token);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.trim().isEmpty();
    }
}
