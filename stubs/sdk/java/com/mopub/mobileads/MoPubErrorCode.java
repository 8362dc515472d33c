// Stand-in for the MoPub SDK's MoPubErrorCode: why a rewarded video did not load or play.
package com.mopub.mobileads;

/**
 * Only two of MoPub's many error codes.
 */
public enum MoPubErrorCode
{
    NO_FILL,
    VIDEO_NOT_AVAILABLE
}
