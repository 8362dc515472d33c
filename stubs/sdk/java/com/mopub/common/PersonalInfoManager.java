// Stand-in for the MoPub SDK's PersonalInfoManager: keeps whether consent was granted.
package com.mopub.common;

import android.util.Log;

public class PersonalInfoManager
{
    /** True once consent has been granted. */
    public boolean consentGranted;

    public void grantConsent()
    {
        consentGranted = true;
        Log.i("MoPub", "grantConsent");
    }
}
