// Stand-in for the APK expansion downloader's DownloaderService: the app's subclass is started when the
// expansion file is missing; it asks the licence server for the download, is refused (always, see
// LicenceServer) and reports STATE_FAILED_UNLICENSED to its client through the messenger it binds with.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService
{
    static final String TAG = "DownloaderService";

    /** The start intent's extra: the PendingIntent that reopens the app from the download notification. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private final IStub serviceStub = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient client;
    private PendingIntent pendingIntent;
    private int state = IDownloaderClient.STATE_IDLE;
    private int downloadFlags;

    /** The app's licence key, sent with the licence request. */
    public abstract String getPublicKey();

    /** The app's salt for the stored licence answer. */
    public abstract byte[] getSALT();

    /** The receiver a retry alarm would name; a refused licence is final, so none is scheduled here. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent)
    {
        return serviceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT))
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        // This runs on the main thread inside onStartCommand, whereas the library's service is an
        // intent service that does its work on a worker thread.
        requestDownload();
        // Nothing is downloading after the licence answer, so the service need not run on its own.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Asks the licence server for the expansion file (skipped while paused by request). */
    private void requestDownload()
    {
        if (state == IDownloaderClient.STATE_PAUSED_BY_REQUEST)
            return;
        setState(IDownloaderClient.STATE_CONNECTING);
        int versionCode = 0;
        try
        {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.w(TAG, "own package not found: " + e);
        }
        if (!LicenceServer.allowsDownload(getPackageName(), versionCode, getPublicKey(), getSALT()))
        {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            return;
        }
        // A licensed answer would name the file's address; this stand-in has no downloader to fetch it.
        setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
    }

    private void setState(int newState)
    {
        state = newState;
        Log.d(TAG, "state " + newState);
        if (client != null)
            client.onDownloadStateChanged(newState);
    }

    @Override
    public void requestPauseDownload()
    {
        Log.d(TAG, "requestPauseDownload");
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload()
    {
        Log.d(TAG, "requestContinueDownload");
        if (state == IDownloaderClient.STATE_PAUSED_BY_REQUEST)
            state = IDownloaderClient.STATE_IDLE;
        requestDownload();
    }

    @Override
    public void setDownloadFlags(int flags)
    {
        Log.d(TAG, "setDownloadFlags " + flags);
        downloadFlags = flags;
    }

    /** The new client is told the current state at once. */
    @Override
    public void onClientUpdated(Messenger clientMessenger)
    {
        client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        client.onDownloadStateChanged(state);
    }

    /** For tests: the flags last set (FLAGS_DOWNLOAD_OVER_CELLULAR once cellular is allowed). */
    public int getDownloadFlags()
    {
        return downloadFlags;
    }

    /** For tests: the PendingIntent the service was started with, or null. */
    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }
}
