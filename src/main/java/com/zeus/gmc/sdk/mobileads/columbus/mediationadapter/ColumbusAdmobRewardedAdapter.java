/*
 * Loads a Columbus rewarded video for one AdMob mediation request and turns its events into AdMob
 * callbacks. loadRewardedAd fails fast with ERROR_CODE_INVALID_REQUEST when the SDK is not
 * initialized, the placement id is empty or the context is null; otherwise it destroys any earlier
 * ad, creates a new one, wraps it as a MediationRewardedAd and attaches a listener before loading.
 * The listener reports success by handing the wrapper to the load callback and keeps the returned
 * show-time callback, and the impression, completion, click and close events are forwarded only
 * once that callback exists.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAdListener;

public class ColumbusAdmobRewardedAdapter {

    /**
     * Holds only the most recent ad for this adapter instance; each new load destroys the previous
     * one first.
     */
    private RewardedVideoAd mRewardedAd;
    /**
     * Used as the domain of every AdError built in this class, including those made from SDK
     * errors.
     */
    private final static String ERROR_DOMAIN = "com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.ColumbusAdmobRewardedAdapter";

    /**
     * In ColumbusAdmobMediationAdapter both callers invoke this inside runnables posted to the
     * main-thread handler.
     */
    void loadRewardedAd(MediationRewardedAdConfiguration cfg, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        ColumbusAdmobMediationAdapter.log("load rewarded");
        if (!ColumbusAdmobAdapterInitHelper.isInitialized()) {
            ColumbusAdmobMediationAdapter.logE("load rewarded failed, Columbus SDK is not initialized");
            callback.onFailure(new AdError(ColumbusAdmobMediationAdapter.ERROR_CODE_INVALID_REQUEST, ColumbusAdmobMediationAdapter.ERROR_MESSAGE_INVALID_REQUEST, ERROR_DOMAIN));
            return;
        }
        String adUnitId = ColumbusAdmobMediationAdapter.parsePlacementId(cfg.getServerParameters());

        // TextUtils.isEmpty rejects both null, which parsePlacementId returns for any missing or
        // unreadable parameter, and an empty id.
        if (TextUtils.isEmpty(adUnitId)) {
            ColumbusAdmobMediationAdapter.logE("load rewarded failed, ad unit id is null");
            callback.onFailure(new AdError(ColumbusAdmobMediationAdapter.ERROR_CODE_INVALID_REQUEST, ColumbusAdmobMediationAdapter.ERROR_MESSAGE_INVALID_REQUEST, ERROR_DOMAIN));
            return;
        }
        Context context = cfg.getContext();
        if (context == null) {
            ColumbusAdmobMediationAdapter.logE("load rewarded failed, context is null");
            callback.onFailure(new AdError(ColumbusAdmobMediationAdapter.ERROR_CODE_INVALID_REQUEST, ColumbusAdmobMediationAdapter.ERROR_MESSAGE_INVALID_REQUEST, ERROR_DOMAIN));
            return;
        }
        if (mRewardedAd != null) {
            // The earlier ad is destroyed before the field is replaced, so only one Columbus
            // rewarded ad stays alive per adapter instance.
            mRewardedAd.destroy();
        }
        mRewardedAd = new RewardedVideoAd(context, adUnitId);
        ColumbusAdMobMediationRewardedAd rewardedAd = new ColumbusAdMobMediationRewardedAd(mRewardedAd);
        ColumbusRewardedAdListener listener = new ColumbusRewardedAdListener(rewardedAd, callback);
        // The listener is attached before loadAd so that the load result has a receiver.
        mRewardedAd.setAdListener(listener);
        mRewardedAd.loadAd();
    }

    private static class ColumbusAdMobMediationRewardedAd implements MediationRewardedAd {
        private final RewardedVideoAd mRewardedAd;

        private ColumbusAdMobMediationRewardedAd(RewardedVideoAd rewardedAd) {
            mRewardedAd = rewardedAd;
        }

        @Override
        public void showAd(Context context) {
            // show() is always run on the main thread: directly when already on it, otherwise
            // posted to a main-looper handler.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                mRewardedAd.show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mRewardedAd.show();
                    }
                });
            }
        }
    }

    private static class ColumbusRewardedAdListener implements RewardedVideoAdListener {
        final ColumbusAdMobMediationRewardedAd mAd;
        final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mCallback;
        /**
         * Null until onAdLoaded succeeds; the event methods below check it, so events that arrive
         * before a successful load are dropped.
         */
        private MediationRewardedAdCallback mRewardedCallback;

        ColumbusRewardedAdListener(ColumbusAdMobMediationRewardedAd ad, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
            mAd = ad;
            mCallback = callback;
        }

        @Override
        public void onAdLoaded() {
            ColumbusAdmobMediationAdapter.log("load rewarded success");
            // onSuccess returns the callback used for show-time events, which the other listener
            // methods rely on.
            mRewardedCallback = mCallback.onSuccess(mAd);
        }

        @Override
        public void onError(NativeAdError nativeAdError) {
            // A null error becomes code 0 with the message "unknown", so onFailure always receives
            // an AdError.
            int errorCode = nativeAdError == null ? 0 : nativeAdError.getErrorCode();
            String errorMessage = nativeAdError == null ? "unknown" : nativeAdError.getErrorMessage();
            ColumbusAdmobMediationAdapter.logE("load rewarded failed, errorCode=" + errorCode + ", errorMessage=" + errorMessage);
            AdError adError = new AdError(errorCode, errorMessage, ERROR_DOMAIN);
            mCallback.onFailure(adError);
        }

        @Override
        public void onLoggingImpression() {
            ColumbusAdmobMediationAdapter.log("rewarded onLoggingImpression");
            if (mRewardedCallback != null) {
                // A single impression event is reported to AdMob as both the ad opening and an
                // impression.
                mRewardedCallback.onAdOpened();
                mRewardedCallback.reportAdImpression();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            ColumbusAdmobMediationAdapter.log("rewarded onRewardedVideoCompleted");
            if (mRewardedCallback != null) {
                mRewardedCallback.onVideoComplete();
                // The reward is always RewardItem.DEFAULT_REWARD, reported right after the
                // video-complete event.
                mRewardedCallback.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
            }
        }

        @Override
        public void onAdClicked() {
            ColumbusAdmobMediationAdapter.log("rewarded onAdClicked");
            if (mRewardedCallback != null) {
                mRewardedCallback.reportAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            ColumbusAdmobMediationAdapter.log("rewarded onAdClosed");
            if (mRewardedCallback != null) {
                mRewardedCallback.onAdClosed();
            }
        }
    }
}
