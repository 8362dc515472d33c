// Stand-in for the Fuse SDK's RewardedInfo: a completed rewarded ad's reward.
package com.zalvebex;

public class RewardedInfo
{
}
