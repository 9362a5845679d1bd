/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An interstitial's events.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

public interface InterstitialAdListener {
    void onAdLoaded();

    void onAdError(InterstitialAdError error);

    void onAdClicked();

    void onAdClosed();

    void onLoggingImpression();
}
