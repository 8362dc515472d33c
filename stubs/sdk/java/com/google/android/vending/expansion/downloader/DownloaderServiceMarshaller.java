// Stand-in for the APK expansion downloader's DownloaderServiceMarshaller: the proxy a client uses to send
// requests to the service's messenger, and the service-side stub that hands them to the service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    private static final String TAG = "DownloaderService";

    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_CLIENT_UPDATED = 4;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
    {
        return new IDownloaderService()
        {
            private void send(Message message)
            {
                try
                {
                    serviceMessenger.send(message);
                }
                catch (RemoteException e)
                {
                    Log.w(TAG, "service gone: " + e);
                }
            }

            @Override
            public void requestPauseDownload()
            {
                send(Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            @Override
            public void requestContinueDownload()
            {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            @Override
            public void setDownloadFlags(int flags)
            {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
                message.replyTo = clientMessenger;
                send(message);
            }
        };
    }

    /** Service side: a messenger (on the main looper) whose messages reach the service's methods. */
    public static IStub CreateStub(final IDownloaderService service)
    {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.requestContinueDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(message.arg1);
                        break;
                    case MSG_CLIENT_UPDATED:
                        service.onClientUpdated(message.replyTo);
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        });
        return new IStub()
        {
            @Override
            public Messenger getMessenger()
            {
                return messenger;
            }

            /** The service end connects to nothing: clients bind to it. */
            @Override
            public void connect(Context c)
            {
            }

            @Override
            public void disconnect(Context c)
            {
            }
        };
    }
}
