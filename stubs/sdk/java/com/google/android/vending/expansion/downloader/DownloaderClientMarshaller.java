// Stand-in for the APK expansion downloader's DownloaderClientMarshaller: starts the app's DownloaderService
// when the expansion file is missing; the client-side stub that binds to that service and receives its
// state and progress; and the proxy the service reports through.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller
{
    private static final String TAG = "DownloaderClient";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    /**
     * NO_DOWNLOAD_REQUIRED when the main expansion file
     * (<external storage>/Android/obb/<pkg>/main.<versionCode>.<pkg>.obb) exists; otherwise starts
     * serviceClass with the pending intent that reopens the app, and answers DOWNLOAD_REQUIRED.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
        throws PackageManager.NameNotFoundException
    {
        if (expansionFile(context).exists())
            return NO_DOWNLOAD_REQUIRED;
        Intent intent = new Intent(context, serviceClass);
        if (notificationClient != null)
            intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        Log.d(TAG, "expansion file missing: starting " + serviceClass.getName());
        context.startService(intent);
        // Never answers LVL_CHECK_REQUIRED (1), which the library returns when a licence check has
        // to run before the download can start.
        return DOWNLOAD_REQUIRED;
    }

    /** The same, from an alarm intent that carries the pending intent as DownloaderService.EXTRA_PENDING_INTENT. */
    public static int startDownloadServiceIfRequired(Context context, Intent alarmIntent, Class<?> serviceClass)
        throws PackageManager.NameNotFoundException
    {
        PendingIntent pendingIntent = alarmIntent != null
            ? (PendingIntent) alarmIntent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT) : null;
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    static File expansionFile(Context context) throws PackageManager.NameNotFoundException
    {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        return new File(Environment.getExternalStorageDirectory(),
            "Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
    }

    /**
     * Client side: connect binds to serviceClass and hands the client the service's messenger
     * (onServiceConnected); the stub's own messenger takes the service's reports to the client on the
     * main looper.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(message.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        Bundle data = message.getData();
                        client.onDownloadProgress(new DownloadProgressInfo(data.getLong("overallTotal"),
                            data.getLong("overallProgress"), data.getLong("timeRemaining"), data.getFloat("currentSpeed")));
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // No binder means no service answered the bind: nothing to talk to.
                if (service != null)
                    client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        };
        return new IStub()
        {
            private boolean bound;

            @Override
            public Messenger getMessenger()
            {
                return messenger;
            }

            @Override
            public void connect(Context c)
            {
                if (!bound)
                    bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_DEBUG_UNBIND);
            }

            @Override
            public void disconnect(Context c)
            {
                if (bound)
                {
                    c.unbindService(connection);
                    bound = false;
                }
            }
        };
    }

    /** Service side: the client's messenger as an IDownloaderClient the service reports to. */
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger)
    {
        return new IDownloaderClient()
        {
            private void send(Message message)
            {
                try
                {
                    clientMessenger.send(message);
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "client gone: " + e);
                }
            }

            /** Nothing to do: the client connects to the service, not the other way round. */
            @Override
            public void onServiceConnected(Messenger m)
            {
            }

            @Override
            public void onDownloadStateChanged(int newState)
            {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress)
            {
                Message message = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                Bundle data = new Bundle();
                data.putLong("overallTotal", progress.mOverallTotal);
                data.putLong("overallProgress", progress.mOverallProgress);
                data.putLong("timeRemaining", progress.mTimeRemaining);
                data.putFloat("currentSpeed", progress.mCurrentSpeed);
                message.setData(data);
                send(message);
            }
        };
    }
}
