/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * A rewarded video: showing plays it through at once (impression, completion, close).
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.videoads;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

public class RewardedVideoAd {
    private final String mPlaceId;
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public RewardedVideoAd(Context context, String placeId) {
        mPlaceId = placeId;
    }

    public void setAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        int error = AdGlobalSdk.loadError(mPlaceId);
        mLoaded = error == 0;
        if (mListener == null) return;
        if (mLoaded) {
            mListener.onAdLoaded();
        } else {
            mListener.onError(new NativeAdError(error, AdGlobalSdk.errorMessage(error)));
        }
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /** Plays the video through; a loaded ad is shown once. */
    public void show() {
        if (!mLoaded) throw new IllegalStateException("ad is not loaded");
        mLoaded = false;
        if (mListener == null) return;
        mListener.onLoggingImpression();
        mListener.onRewardedVideoCompleted();
        mListener.onAdClosed();
    }

    public void destroy() {
        mLoaded = false;
        mListener = null;
    }
}
