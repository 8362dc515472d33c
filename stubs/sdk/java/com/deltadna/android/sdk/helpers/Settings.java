// Stand-in for the DeltaDNA SDK's Settings: the options set through DDNA.Configuration.withSettings.
package com.deltadna.android.sdk.helpers;

import com.deltadna.android.sdk.EventActionHandler;

public class Settings
{
    public boolean backgroundEventUpload;
    public boolean debugMode;
    public int sessionTimeout;
    public boolean onInitSendClientDeviceEvent = true;
    public EventActionHandler.ImageMessageHandler defaultImageMessageHandler;

    public void setBackgroundEventUpload(boolean enabled)
    {
        backgroundEventUpload = enabled;
    }

    public void setDebugMode(boolean enabled)
    {
        debugMode = enabled;
    }

    public void setSessionTimeout(int timeout)
    {
        sessionTimeout = timeout;
    }

    public void setOnInitSendClientDeviceEvent(boolean enabled)
    {
        onInitSendClientDeviceEvent = enabled;
    }

    public void setDefaultImageMessageHandler(EventActionHandler.ImageMessageHandler handler)
    {
        defaultImageMessageHandler = handler;
    }
}
