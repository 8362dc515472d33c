// Stand-in for the DeltaDNA SDK's ClientInfo: the device facts of the clientDevice event, from android.os.Build.
package com.deltadna.android.sdk.helpers;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class ClientInfo
{
    public static String deviceName()
    {
        return Build.MODEL;
    }

    public static String deviceType()
    {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? "TABLET" : "MOBILE_PHONE";
    }

    public static String deviceModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String operatingSystem()
    {
        return "ANDROID";
    }

    public static String operatingSystemVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String manufacturer()
    {
        return Build.MANUFACTURER;
    }

    /** The default time zone's offset now, e.g. "+0100". */
    public static String timezoneOffset()
    {
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static String languageCode()
    {
        return Locale.getDefault().getLanguage();
    }
}
