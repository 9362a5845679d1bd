/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * An interstitial: shown as a plain full-screen dialog; a tap is a click, closing it a close.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public class InterstitialAd {
    private final Context mContext;
    private final String mPlaceId;
    private InterstitialAdListener mListener;
    private boolean mLoaded;
    private Dialog mDialog;

    public InterstitialAd(Context context, String placeId) {
        mContext = context;
        mPlaceId = placeId;
    }

    public void setAdEventListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        int error = AdGlobalSdk.loadError(mPlaceId);
        mLoaded = error == 0;
        if (mListener == null) return;
        if (mLoaded) {
            mListener.onAdLoaded();
        } else {
            mListener.onAdError(new InterstitialAdError(error, AdGlobalSdk.errorMessage(error)));
        }
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /** Shows the ad; a loaded ad is shown once. */
    public void registerViewForInteraction() {
        if (!mLoaded) throw new IllegalStateException("ad is not loaded");
        mLoaded = false;
        View view = new View(mContext);
        view.setBackgroundColor(Color.rgb(63, 81, 181));
        view.setOnClickListener(v -> {
            if (mListener != null) mListener.onAdClicked();
        });
        mDialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(view);
        mDialog.setOnDismissListener(d -> {
            if (mListener != null) mListener.onAdClosed();
        });
        mDialog.show();
        if (mListener != null) mListener.onLoggingImpression();
    }

    public void destroy() {
        mLoaded = false;
        mListener = null;
        if (mDialog != null) mDialog.dismiss();
    }
}
