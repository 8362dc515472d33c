// Stand-in for the DeltaDNA SDK's EventActionHandler: the image-message handler given to the settings.
package com.deltadna.android.sdk;

public abstract class EventActionHandler
{
    public interface Callback<T>
    {
        void handle(T action);
    }

    public static class ImageMessageHandler extends EventActionHandler
    {
        public final Callback<ImageMessage> callback;

        public ImageMessageHandler(Callback<ImageMessage> callback)
        {
            this.callback = callback;
        }
    }
}
