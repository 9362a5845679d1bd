/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * A banner: a plain coloured view; shown once attached, a tap is a click.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public class BannerAdView extends FrameLayout {
    private String mPlaceId;
    private AdSize mAdSize = AdSize.BANNER;
    private BannerAdListener mListener;
    private boolean mLoaded;

    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setOnClickListener(v -> {
            if (mLoaded && mListener != null) mListener.onAdClicked();
        });
    }

    public void setPlaceId(String placeId) {
        mPlaceId = placeId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdEventListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        int error = AdGlobalSdk.loadError(mPlaceId);
        mLoaded = error == 0;
        if (mListener == null) return;
        if (mLoaded) {
            mListener.onAdLoaded(mAdSize.width, mAdSize.height);
        } else {
            mListener.onAdError(new BannerAdError(error, AdGlobalSdk.errorMessage(error)));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoaded && mListener != null) mListener.onLoggingImpression();
    }

    public void destroy() {
        mLoaded = false;
        mListener = null;
    }
}
