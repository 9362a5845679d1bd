/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An ad's load error.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

public class BannerAdError extends NativeAdError {
    public BannerAdError(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
