/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An ad's load error.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

public class InterstitialAdError extends NativeAdError {
    public InterstitialAdError(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
