/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * A rewarded video's events.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.videoads;

import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

public interface RewardedVideoAdListener {
    void onAdLoaded();

    void onError(NativeAdError error);

    void onAdClicked();

    void onAdClosed();

    void onLoggingImpression();

    void onRewardedVideoCompleted();
}
