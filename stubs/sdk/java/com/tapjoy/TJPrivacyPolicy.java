// Stand-in for the Tapjoy SDK's TJPrivacyPolicy: keeps the user's consent and US privacy string.
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy
{
    /** The last values set; null until set. */
    public TJStatus userConsent;
    public String usPrivacy;

    public void setUserConsent(TJStatus consent)
    {
        userConsent = consent;
        Log.i("Tapjoy", "setUserConsent: " + consent);
    }

    public void setUSPrivacy(String privacy)
    {
        usPrivacy = privacy;
        Log.i("Tapjoy", "setUSPrivacy: " + privacy);
    }
}
