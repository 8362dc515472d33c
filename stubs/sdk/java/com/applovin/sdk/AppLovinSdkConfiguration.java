// Stand-in for the AppLovin MAX SDK's AppLovinSdkConfiguration: what initialization hands its listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration
{
}
