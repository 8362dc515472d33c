// Stand-in for the AppLovin MAX SDK's MaxAd: a filled ad, with its ad unit and the network that filled it.
package com.applovin.mediation;

public class MaxAd
{
    private final String adUnitId;
    private final String networkName;

    public MaxAd(String adUnitId, String networkName)
    {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public String getNetworkName()
    {
        return networkName;
    }
}
