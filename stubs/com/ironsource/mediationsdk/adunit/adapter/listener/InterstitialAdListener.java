/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface InterstitialAdListener {
    void onAdLoadSuccess();

    void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage);

    void onAdOpened();

    void onAdShowSuccess();

    void onAdShowFailed(int errorCode, String errorMessage);

    void onAdClicked();

    void onAdClosed();
}
