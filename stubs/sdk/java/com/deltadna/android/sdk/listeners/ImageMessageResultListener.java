// Stand-in for the DeltaDNA SDK's ImageMessageResultListener: what the player chose on an image message.
package com.deltadna.android.sdk.listeners;

import org.json.JSONObject;

public interface ImageMessageResultListener
{
    void onAction(String value, JSONObject params);

    void onLink(String value, JSONObject params);

    void onCancelled();
}
