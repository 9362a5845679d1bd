/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * A banner's events.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

public interface BannerAdListener {
    void onAdLoaded(int width, int height);

    void onAdError(BannerAdError error);

    void onAdClicked();

    void onAdClosed();

    void onLoggingImpression();
}
