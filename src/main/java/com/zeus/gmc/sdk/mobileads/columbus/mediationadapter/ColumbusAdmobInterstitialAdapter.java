/*
 * Loads a Columbus interstitial in answer to an AdMob mediation interstitial request, shows it on
 * request, and passes its events back to AdMob. loadInterstitialAd checks SDK initialization, the
 * placement id and then the context, and each failure reports ERROR_CODE_INVALID_REQUEST to cb. It
 * then destroys the interstitial it held before, creates a new one, wraps it as a
 * MediationInterstitialAd, and sets a listener before loading. showAd moves to the main thread
 * when needed. The listener keeps the callback that onSuccess returns and uses it for open,
 * impression, click and close events.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener;

public class ColumbusAdmobInterstitialAdapter {

    /**
     * Passed as the third AdError argument both in the early load failures and in errors coming
     * from Columbus.
     */
    private static final String ERROR_DOMAIN = ColumbusAdmobInterstitialAdapter.class.getName();

    /**
     * Holds only the latest interstitial; a new load destroys the previous one before replacing
     * it.
     */
    private InterstitialAd mInterstitialAd;

    void loadInterstitialAd(MediationInterstitialAdConfiguration cfg, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> cb) {
        ColumbusAdmobMediationAdapter.log("load interstitial");
        boolean isInitialized = ColumbusAdmobAdapterInitHelper.isInitialized();
        if (!isInitialized) {
            ColumbusAdmobMediationAdapter.logE("load interstitial failed, Columbus SDK is not initialized");
            AdError error = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", ERROR_DOMAIN);
            cb.onFailure(error);
            return;
        }

        // The placement is checked before the context here, so a request that lacks both reports
        // the missing placement id.
        String placementId = ColumbusAdmobMediationAdapter.parsePlacementId(cfg.getServerParameters());
        if (TextUtils.isEmpty(placementId)) {
            ColumbusAdmobMediationAdapter.logE("load interstitial failed, ad unit id is null");
            AdError error = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", ERROR_DOMAIN);
            cb.onFailure(error);
            return;
        }

        Context context = cfg.getContext();
        if (context == null) {
            ColumbusAdmobMediationAdapter.logE("load interstitial failed, context is null");
            AdError error = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", ERROR_DOMAIN);
            cb.onFailure(error);
            return;
        }

        // The earlier ad is released before the field is overwritten, because nothing else in this
        // class refers to it afterwards.
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }

        mInterstitialAd = new InterstitialAd(context, placementId);
        ColumbusAdmobMediationInterstitialAd admobInterstitialAd = new ColumbusAdmobMediationInterstitialAd(mInterstitialAd);
        ColumbusInterstitialAdListener columbusInterstitialAdListener = new ColumbusInterstitialAdListener(admobInterstitialAd, cb);
        // The listener is attached before loadAd so the load result reaches cb.
        mInterstitialAd.setAdEventListener(columbusInterstitialAdListener);
        mInterstitialAd.loadAd();
    }

    /**
     * The object AdMob gets on a successful load; AdMob calls showAd on it to display the Columbus
     * interstitial.
     */
    private static class ColumbusAdmobMediationInterstitialAd implements MediationInterstitialAd {

        final InterstitialAd mInterstitialAd;

        private ColumbusAdmobMediationInterstitialAd(InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void showAd(Context context) {
            ColumbusAdmobMediationAdapter.log("show interstitial");
            // showing must happen on the main thread
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // When already on the main looper, the ad is shown at once, inside this call.
                mInterstitialAd.registerViewForInteraction();
            } else {
                // Otherwise the show is posted to the main looper, so showAd returns before the ad
                // is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mInterstitialAd.registerViewForInteraction();
                    }
                });
            }
        }
    }

    /**
     * Turns the Columbus interstitial events of a single load into AdMob load and ad callbacks.
     */
    private static class ColumbusInterstitialAdListener implements InterstitialAdListener {

        final ColumbusAdmobMediationInterstitialAd mInterstitialAd;

        final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mCallback;

        /**
         * Stays null until onAdLoaded, so events that come before a successful load are dropped by
         * the null checks.
         */
        private MediationInterstitialAdCallback mInterstitialCallback;

        private ColumbusInterstitialAdListener(ColumbusAdmobMediationInterstitialAd interstitialAd, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> cb) {
            mInterstitialAd = interstitialAd;
            mCallback = cb;
        }

        @Override
        public void onAdLoaded() {
            ColumbusAdmobMediationAdapter.log("load interstitial success");
            // The callback that onSuccess returns is kept for reporting later events.
            mInterstitialCallback = mCallback.onSuccess(mInterstitialAd);
        }

        @Override
        public void onAdError(InterstitialAdError error) {
            // A null error is reported as code 0 with the message "unknown".
            int errorCode = null == error ? 0 : error.getErrorCode();
            String errorMsg = null == error ? "unknown" : error.getErrorMessage();

            ColumbusAdmobMediationAdapter.logE("load interstitial failed, errorCode=" + errorCode + ", errorMessage=" + errorMsg);
            mCallback.onFailure(new AdError(errorCode, errorMsg, ERROR_DOMAIN));
        }

        @Override
        public void onLoggingImpression() {
            ColumbusAdmobMediationAdapter.log("interstitial onLoggingImpression");
            // Columbus gives no separate open event here, so each impression reports onAdOpened
            // first and then the impression.
            if (null != mInterstitialCallback) {
                mInterstitialCallback.onAdOpened();
                mInterstitialCallback.reportAdImpression();
            }
        }

        @Override
        public void onAdClicked() {
            ColumbusAdmobMediationAdapter.log("interstitial onAdClicked");
            if (null != mInterstitialCallback) mInterstitialCallback.reportAdClicked();
        }

        @Override
        public void onAdClosed() {
            ColumbusAdmobMediationAdapter.log("interstitial onAdClosed");
            if (null != mInterstitialCallback) mInterstitialCallback.onAdClosed();
        }
    }
}
