// Stand-in for the APK expansion downloader's Helpers: the texts the download screen shows.
package com.google.android.vending.expansion.downloader;

import com.cydero.headshot.R;

public class Helpers
{
    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state)
        {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_canceled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }

    /** KB/s with two decimals, e.g. 512.5 gives "512.50". */
    public static String getSpeedString(float kilobytesPerSecond)
    {
        // The value is printed as given; the library's version takes bytes per millisecond and
        // converts them to KB/s first.
        return String.format("%.2f", kilobytesPerSecond);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour up; e.g. 65000 gives "1:05". */
    public static String getTimeRemaining(long millis)
    {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        // Above an hour the library shows only hours and minutes ("HH:mm"), and below an hour it
        // pads the minutes ("01:05").
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        return String.format("%d:%02d", minutes, secs);
    }

    /** Bytes as megabytes, e.g. 1048576 of 4194304 gives "1.00MB / 4.00MB". */
    public static String getDownloadProgressString(long overallProgress, long overallTotal)
    {
        return String.format("%.2fMB / %.2fMB", overallProgress / 1048576d, overallTotal / 1048576d);
    }
}
