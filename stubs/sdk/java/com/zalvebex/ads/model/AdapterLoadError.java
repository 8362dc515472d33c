// Stand-in for the Fuse mediation SDK's AdapterLoadError: why an ad network adapter could not load an ad.
package com.zalvebex.ads.model;

public enum AdapterLoadError
{
    INVALID_PARAMETERS,
    PROVIDER_LOAD_NOT_STARTED,
    PROVIDER_ADAPTER_ERROR
}
