// Stand-in for the DeltaDNA SDK's ImageMessage: made from an engagement whose answer has an "image";
// prepares (nothing to fetch) and shows ImageMessageActivity for a result.
package com.deltadna.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ImageMessage
{
    public final Engagement engagement;
    private boolean prepared;

    public ImageMessage(Engagement engagement)
    {
        this.engagement = engagement;
    }

    /** Null when the engagement's answer carries no image message. */
    public static ImageMessage create(Engagement engagement)
    {
        if (engagement.getJson() == null || !engagement.getJson().has("image")) {
            return null;
        }
        return new ImageMessage(engagement);
    }

    public boolean prepared()
    {
        return prepared;
    }

    public void prepare(final PrepareListener listener)
    {
        Log.i(DDNA.TAG, "prepare image message " + engagement.decisionPoint);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always succeeds with nothing downloaded, so onError is never called here, while
                // the real SDK fetches the image and can fail.
                prepared = true;
                listener.onPrepared(ImageMessage.this);
            }
        });
    }

    public void show(Activity activity, int requestCode)
    {
        if (!prepared) {
            Log.w(DDNA.TAG, "show: image message " + engagement.decisionPoint + " is not prepared");
            return;
        }
        Log.i(DDNA.TAG, "show image message " + engagement.decisionPoint + " for request " + requestCode);
        activity.startActivityForResult(new Intent(activity, ImageMessageActivity.class), requestCode);
    }

    public interface PrepareListener
    {
        void onPrepared(ImageMessage message);

        void onError(Throwable cause);
    }
}
