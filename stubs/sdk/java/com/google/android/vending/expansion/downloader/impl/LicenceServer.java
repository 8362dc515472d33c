// Stand-in for the Play licence server that the expansion downloader asks for the expansion file. It can't
// be had here, and its stand-in refuses every request: no key, salt, setting or hook changes that.
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

final class LicenceServer
{
    private LicenceServer()
    {
    }

    /** Whether the app is licensed to download its expansion files: never. */
    static boolean allowsDownload(String packageName, int versionCode, String publicKey, byte[] salt)
    {
        Log.d(DownloaderService.TAG, "licence request for " + packageName + " " + versionCode + ": not licensed");
        return false;
    }
}
