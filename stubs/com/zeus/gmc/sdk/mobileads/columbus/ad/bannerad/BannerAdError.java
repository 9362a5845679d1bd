/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An ad's load error.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

public class BannerAdError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public BannerAdError(int errorCode, String errorMessage) {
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
