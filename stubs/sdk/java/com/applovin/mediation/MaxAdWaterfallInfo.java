// Stand-in for the AppLovin MAX SDK's MaxAdWaterfallInfo: the waterfall of a load, with the ad it loaded.
package com.applovin.mediation;

public class MaxAdWaterfallInfo
{
    private final MaxAd loadedAd;

    public MaxAdWaterfallInfo(MaxAd loadedAd)
    {
        this.loadedAd = loadedAd;
    }

    public MaxAd getLoadedAd()
    {
        return loadedAd;
    }
}
