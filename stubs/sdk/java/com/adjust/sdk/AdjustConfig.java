// Stand-in for the Adjust SDK's AdjustConfig: holds the app token, environment and app secret given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public Long secretId;
    public long[] secretInfo;

    public AdjustConfig(Context context, String appToken, String environment)
    {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4)
    {
        // Only stored; the real SDK signs its requests with this secret.
        this.secretId = secretId;
        this.secretInfo = new long[] {info1, info2, info3, info4};
    }
}
