/*
 * Loads and destroys network banner views for the mediation SDK, moving every call onto the main
 * thread before any view is touched. Each placement id from AdData maps to one CLBSBannerListener,
 * which owns its BannerAdView and forwards that view's events to the current mediation listener.
 * loadAd creates the view and the map entry for a new id, or reuses the stored view and swaps in
 * the new listener. destroyAd removes the entry and destroys its view, so the next load for that
 * id builds a fresh view.
 */
package com.ironsource.adapters.custom.clbs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.AdSize;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdView;

import java.util.HashMap;
import java.util.Map;

public class CLBSCustomBanner extends BaseBanner<CLBSCustomAdapter> {

    private final Handler mMainThreadHandler;
    /**
     * Keyed by placement id, and every access synchronizes on the map itself.
     */
    private final Map<String, CLBSBannerListener> mListeners;

    public CLBSCustomBanner(NetworkSettings networkSettings) {
        super(networkSettings);
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mListeners = new HashMap<>();
    }

    @Override
    public void destroyAd(AdData adData) {
        // On the main thread the view is destroyed at once; from any other thread the work is
        // posted and happens later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            destroyAdOnMainThread(adData);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    destroyAdOnMainThread(adData);
                }
            });
        }
    }

    @Override
    public void loadAd(final AdData adData, final Activity activity, final ISBannerSize isBannerSize, final BannerAdListener listener) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            loadAdOnMainThread(adData, activity, isBannerSize, listener);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAdOnMainThread(adData, activity, isBannerSize, listener);
                }
            });
        }
    }

    private void destroyAdOnMainThread(AdData adData) {
        // A missing adData or an empty placement id leaves nothing to destroy, so the method
        // returns without reporting anything.
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            return;
        }
        CLBSBannerListener adListener;
        synchronized (mListeners) {
            // Because the entry is removed before the view is destroyed, a later load for the same
            // id cannot reuse the destroyed view.
            adListener = mListeners.remove(tagId);
        }
        if (adListener != null && adListener.mAd != null) {
            adListener.mAd.destroy();
        }
    }

    private void loadAdOnMainThread(AdData adData, Activity activity, ISBannerSize isBannerSize, BannerAdListener listener) {
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            // Reported as an internal failure with code 1, and nothing is created or stored for an
            // empty id.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, "Parameter error");
            return;
        }

        BannerAdView bannerAdView;
        synchronized (mListeners) {
            // An existing entry means a view already exists for this id. That view is reused and
            // only its listener is replaced, so events go to the newest caller, and the size
            // passed this time is not applied.
            CLBSBannerListener adListener = mListeners.get(tagId);
            if (adListener != null) {
                bannerAdView = adListener.mAd;
                adListener.setListener(listener);
            } else {
                bannerAdView = new BannerAdView(activity);
                bannerAdView.setPlaceId(tagId);
                // The view size is copied from the mediation banner size; for example, a 320 by 50
                // ISBannerSize gives AdSize(320, 50).
                bannerAdView.setAdSize(new AdSize(isBannerSize.getWidth(), isBannerSize.getHeight()));
                CLBSBannerListener bannerListener = new CLBSBannerListener(bannerAdView, listener);
                bannerAdView.setAdEventListener(bannerListener);
                mListeners.put(tagId, bannerListener);
            }
        }
        // Called outside the lock for both new and reused views, so a reused view is asked to load
        // again.
        bannerAdView.loadAd();
    }

    /**
     * Forwards one view's network banner events to the mediation listener. mListener can change
     * between loads through setListener, and every callback does nothing while it is null.
     */
    private static class CLBSBannerListener implements com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdListener {

        private final BannerAdView mAd;
        private BannerAdListener mListener;

        private CLBSBannerListener(BannerAdView ad, BannerAdListener listener) {
            mAd = ad;
            mListener = listener;
        }

        private void setListener(BannerAdListener listener) {
            mListener = listener;
        }

        @Override
        public void onAdLoaded(int width, int height) {
            if (mListener == null) {
                return;
            }
            // The loaded width and height are not used; the view is handed over sized to wrap its
            // content and centered in its container.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mListener.onAdLoadSuccess(mAd, layoutParams);
        }

        @Override
        public void onAdError(BannerAdError bannerAdError) {
            if (mListener == null) {
                return;
            }
            // Every network error is reported as no fill, carrying the network's own code and
            // message.
            mListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, bannerAdError.getErrorCode(), bannerAdError.getErrorMessage());
        }

        @Override
        public void onAdClicked() {
            if (mListener == null) {
                return;
            }
            mListener.onAdClicked();
        }

        /**
         * Close and impression events are not forwarded to the mediation listener.
         */
        @Override
        public void onAdClosed() {
        }

        @Override
        public void onLoggingImpression() {
        }
    }
}
