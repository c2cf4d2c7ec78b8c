/*
 * Rewarded listener: the same three shared interfaces the interstitial listener uses, plus
 * reward-specific callbacks for granting a reward, video start, video completion and a failed
 * reward.
 */
package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCReward;

public interface MCRewardAdManagerListener extends MCAdListener, MCAdExListener, MCAdRevenueListener {

    void onUserRewarded(MCAdInfo adInfo, MCReward reward);

    void onRewardedVideoStarted(MCAdInfo adInfo);

    void onRewardedVideoCompleted(MCAdInfo adInfo);

    void onUserRewardFailed(MCAdInfo adInfo);
}
