/*
 * Stand-in for the Google Mobile Ads SDK (not part of this project): only what the Columbus
 * AdMob adapter calls.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback extends MediationAdCallback {
    void onVideoComplete();

    void onUserEarnedReward(RewardItem rewardItem);
}
