/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An ad's load error.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

public class InterstitialAdError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public InterstitialAdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
