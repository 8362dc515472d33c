// Stand-in for the OneSignal SDK's user manager: keeps the user's tags and e-mail addresses.
package com.onesignal.user;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserManager
{
    static final String TAG = "OneSignal";

    public final Map<String, String> tags = new LinkedHashMap<>();
    public final List<String> emails = new ArrayList<>();

    public void addTag(String key, String value)
    {
        // Kept only in this map, while the real SDK syncs tags to OneSignal's servers.
        tags.put(key, value);
        Log.i(TAG, "addTag: " + key + " = " + value);
    }

    public void addTags(Map<String, String> values)
    {
        tags.putAll(values);
        Log.i(TAG, "addTags: " + values);
    }

    public void addEmail(String email)
    {
        if (!emails.contains(email)) {
            emails.add(email);
        }
        Log.i(TAG, "addEmail: " + email);
    }

    public void removeEmail(String email)
    {
        emails.remove(email);
        Log.i(TAG, "removeEmail: " + email);
    }
}
