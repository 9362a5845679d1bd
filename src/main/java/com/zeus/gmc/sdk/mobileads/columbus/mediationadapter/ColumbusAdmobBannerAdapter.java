/*
 * Loads a Columbus banner in answer to an AdMob mediation banner request and passes the banner's
 * events back to AdMob. loadBannerAd checks SDK initialization, the context and the placement id,
 * and any failed check ends the call through cb.onFailure with ERROR_CODE_INVALID_REQUEST. It then
 * destroys the banner this adapter held before, builds a new BannerAdView, wraps it as a
 * MediationBannerAd, and attaches a listener that reports load success or failure to cb. The
 * listener keeps the callback that onSuccess returns and uses it to forward clicks, impressions
 * and closes.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.AdSize;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdListener;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdView;

public class ColumbusAdmobBannerAdapter {

    /**
     * Used as the domain of AdErrors built from Columbus load errors in the listener.
     */
    private static final String ERROR_DOMAIN = ColumbusAdmobBannerAdapter.class.getName();

    /**
     * Holds only the latest banner, so one adapter instance backs one live banner at a time.
     */
    private BannerAdView mBannerView;

    void loadBannerAd(MediationBannerAdConfiguration cfg, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> cb) {
        ColumbusAdmobMediationAdapter.log("load banner");
        boolean isInitialized = ColumbusAdmobAdapterInitHelper.isInitialized();
        if (!isInitialized) {
            ColumbusAdmobMediationAdapter.logE("load banner failed, Columbus SDK is not initialized");
            cb.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", "Columbus SDK is not initialized"));
            return;
        }

        Context context = cfg.getContext();
        if (context == null) {
            ColumbusAdmobMediationAdapter.logE("load banner failed, context is null");
            cb.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", "context is null"));
            return;
        }

        // The placement id comes from the AdMob server parameters, and a null or empty result ends
        // the load.
        String placementId = ColumbusAdmobMediationAdapter.parsePlacementId(cfg.getServerParameters());
        if (TextUtils.isEmpty(placementId)) {
            ColumbusAdmobMediationAdapter.logE("load banner failed, ad unit id is null");
            AdError error = new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request", "ad unit id is null");
            cb.onFailure(error);
            return;
        }

        // The earlier banner is released before the field is overwritten, because after
        // reassignment nothing here refers to it any more.
        if (mBannerView != null) {
            mBannerView.destroy();
        }

        // Sizes that aren't one of the five mapped standard sizes fall back to the Columbus BANNER
        // size.
        AdSize adSize = gAdSize2ColumbusAdSize(cfg.getAdSize());
        mBannerView = new BannerAdView(context);
        ColumbusAdmobMediationBanner admobBanner = new ColumbusAdmobMediationBanner(mBannerView);
        ColumbusBannerAdListener columbusBannerAdListener = new ColumbusBannerAdListener(admobBanner, cb);
        // The listener is set before loadAd so the load result can reach cb.
        mBannerView.setAdEventListener(columbusBannerAdListener);
        mBannerView.setAdSize(adSize);
        mBannerView.setPlaceId(placementId);
        mBannerView.loadAd();
    }

    /**
     * Compares with equals against five standard AdMob sizes; for example, a request for
     * AdSize.LEADERBOARD returns the Columbus LEADERBOARD, while a custom size or null logs a
     * warning and returns BANNER.
     */
    private AdSize gAdSize2ColumbusAdSize(com.google.android.gms.ads.AdSize gadSize) {
        if (null != gadSize) {
            if (gadSize.equals(com.google.android.gms.ads.AdSize.BANNER)) {
                return AdSize.BANNER;
            } else if (gadSize.equals(com.google.android.gms.ads.AdSize.LEADERBOARD)) {
                return AdSize.LEADERBOARD;
            } else if (gadSize.equals(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE)) {
                return AdSize.MEDIUM_RECTANGLE;
            } else if (gadSize.equals(com.google.android.gms.ads.AdSize.FULL_BANNER)) {
                return AdSize.FULL_BANNER;
            } else if (gadSize.equals(com.google.android.gms.ads.AdSize.LARGE_BANNER)) {
                return AdSize.LARGE_BANNER;
            }
        }

        ColumbusAdmobMediationAdapter.logW("load banner: unknown ad size, use default");
        return AdSize.BANNER;
    }

    /**
     * Gives AdMob the Columbus view to display; it wraps the same BannerAdView that the adapter
     * stores.
     */
    private static class ColumbusAdmobMediationBanner implements MediationBannerAd {

        private final BannerAdView mBannerView;

        private ColumbusAdmobMediationBanner(BannerAdView bannerView) {
            mBannerView = bannerView;
        }

        @Override
        public View getView() {
            return mBannerView;
        }
    }


    /**
     * Turns the Columbus banner events of a single load into AdMob load and ad callbacks.
     */
    private static class ColumbusBannerAdListener implements BannerAdListener {

        final ColumbusAdmobMediationBanner mBannerView;

        final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mCallback;

        /**
         * Stays null until onAdLoaded, so the checks below drop clicks, impressions and closes
         * that arrive before a successful load.
         */
        private MediationAdCallback mAdCallback;

        private ColumbusBannerAdListener(ColumbusAdmobMediationBanner bannerView, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> cb) {
            mCallback = cb;
            mBannerView = bannerView;
        }

        @Override
        public void onAdLoaded(int width, int height) {
            ColumbusAdmobMediationAdapter.log("load banner success, width=" + width + ", height=" + height);
            // The callback that onSuccess returns is kept for reporting later events.
            mAdCallback = mCallback.onSuccess(mBannerView);
        }

        @Override
        public void onAdError(BannerAdError error) {
            // A null error is reported as code 0 with the message "unknown".
            int errorCode = null == error ? 0 : error.getErrorCode();
            String errorMsg = null == error ? "unknown" : error.getErrorMessage();

            ColumbusAdmobMediationAdapter.logE("load banner failed, errorCode=" + errorCode + ", errorMessage=" + errorMsg);
            mCallback.onFailure(new AdError(errorCode, errorMsg, ERROR_DOMAIN));
        }

        @Override
        public void onAdClicked() {
            ColumbusAdmobMediationAdapter.log("banner onAdClicked");
            if (null != mAdCallback) mAdCallback.reportAdClicked();
        }

        @Override
        public void onLoggingImpression() {
            ColumbusAdmobMediationAdapter.log("banner onLoggingImpression");
            if (null != mAdCallback) mAdCallback.reportAdImpression();
        }

        @Override
        public void onAdClosed() {
            ColumbusAdmobMediationAdapter.log("banner onAdClosed");
            if (null != mAdCallback) mAdCallback.onAdClosed();
        }
    }
}
