// Stand-in for the DeltaDNA SDK's ImageMessageActivity: the screen an image message is shown in, and the
// reading of its result (EXTRA_ACTION "action" or "link", EXTRA_VALUE, EXTRA_PARAMS as JSON text).
package com.deltadna.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.deltadna.android.sdk.listeners.ImageMessageResultListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws nothing and sets no result, so leaving it gives RESULT_CANCELED with null data, which
 * handleResult reports as a cancel; the real activity shows the image message.
 */
public class ImageMessageActivity extends Activity
{
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_PARAMS = "params";

    public static void handleResult(int resultCode, Intent data, ImageMessageResultListener listener)
    {
        String action = data == null ? null : data.getStringExtra(EXTRA_ACTION);
        Log.i(DDNA.TAG, "image message result " + resultCode + " " + action);
        if (resultCode != RESULT_OK || action == null) {
            listener.onCancelled();
            return;
        }
        String value = data.getStringExtra(EXTRA_VALUE);
        JSONObject params;
        try {
            String text = data.getStringExtra(EXTRA_PARAMS);
            params = text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            params = new JSONObject();
        }
        if (action.equals("action")) {
            listener.onAction(value, params);
        } else if (action.equals("link")) {
            listener.onLink(value, params);
        } else {
            listener.onCancelled();
        }
    }
}
