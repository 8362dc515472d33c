// Stand-in for the MoPub SDK's MoPubReward: the reward handed to onRewardedVideoCompleted.
package com.mopub.common;

/**
 * Has no label or amount, unlike MoPub's reward.
 */
public class MoPubReward
{
}
