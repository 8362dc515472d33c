// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient did not connect, and the
// screen (an Intent) that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult
{
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;

    private final int statusCode;
    private final Intent resolution;

    /** resolution: the screen that resolves the failure, or null when none can. */
    public ConnectionResult(int statusCode, Intent resolution)
    {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getErrorCode()
    {
        return statusCode;
    }

    public boolean hasResolution()
    {
        return resolution != null;
    }

    /** Starts the resolution screen; its result comes back to the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        if (resolution == null)
            throw new IntentSender.SendIntentException("no resolution");
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }
}
