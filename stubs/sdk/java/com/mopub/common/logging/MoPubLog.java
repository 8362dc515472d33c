// Stand-in for the MoPub SDK's MoPubLog: its log levels.
package com.mopub.common.logging;

public class MoPubLog
{
    /**
     * Only DEBUG here, while MoPub also defines INFO and NONE.
     */
    public enum LogLevel
    {
        DEBUG
    }
}
