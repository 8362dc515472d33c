// Stand-in for the APK expansion downloader's IDownloaderService: the requests a client sends the service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /**
     * Lacks the library's requestAbortDownload and requestDownloadStatus.
     */
    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The client's messenger, to which the service reports state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
