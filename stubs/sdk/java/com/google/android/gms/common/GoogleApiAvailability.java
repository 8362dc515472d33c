// Stand-in for Google Play services' GoogleApiAvailability: the error dialog for a connection failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    /** A plain dialog naming the error; nothing can be repaired here, so requestCode is never answered. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        return new AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("Google Play services is not available (error " + errorCode + ").")
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
