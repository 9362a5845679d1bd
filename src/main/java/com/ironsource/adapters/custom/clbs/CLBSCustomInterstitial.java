/*
 * Loads and shows network interstitial ads for the mediation SDK, running both load and show on
 * the main thread. A map from placement id to CLBSISListener holds one InterstitialAd per id,
 * along with the mediation listener its events go to. loadAd either reuses a loaded ad, when the
 * adapter's cached ad flag allows it, or replaces the entry with a new ad and requests it. showAd
 * and isAdAvailable look up that same entry, so a show works only after a load for the same id has
 * completed.
 */
package com.ironsource.adapters.custom.clbs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;

import java.util.HashMap;
import java.util.Map;

public class CLBSCustomInterstitial extends BaseInterstitial<CLBSCustomAdapter> {

    private final Handler mMainThreadHandler;
    /**
     * Keyed by placement id, and every access synchronizes on the map; a new load for an id
     * replaces its entry.
     */
    private final Map<String, CLBSISListener> mAdListeners;

    public CLBSCustomInterstitial(final NetworkSettings networkSettings) {
        super(networkSettings);
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mAdListeners = new HashMap<>();
    }

    @Override
    public boolean isAdAvailable(final AdData adData) {
        String tagId = adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            return false;
        }
        InterstitialAd interstitial;
        synchronized (mAdListeners) {
            CLBSISListener isListener = mAdListeners.get(tagId);
            interstitial = isListener == null ? null : isListener.ad;
        }
        // True only when an ad exists for this id and the network reports it loaded; an entry
        // whose load is still in progress reads false.
        return interstitial != null && interstitial.isAdLoaded();
    }

    @Override
    public void loadAd(final AdData adData, final Activity activity, final InterstitialAdListener listener) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            loadAdOnMainThread(adData, activity, listener);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAdOnMainThread(adData, activity, listener);
                }
            });
        }
    }

    @Override
    public void showAd(final AdData adData, final InterstitialAdListener listener) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showAdOnMainThread(adData, listener);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAdOnMainThread(adData, listener);
                }
            });
        }
    }

    private void loadAdOnMainThread(AdData adData, Activity activity, InterstitialAdListener listener) {
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, "Parameter error");
            return;
        }

        InterstitialAd interstitial;
        boolean allowCached;
        synchronized (mAdListeners) {
            CLBSISListener isListener = mAdListeners.get(tagId);
            interstitial = isListener == null ? null : isListener.ad;
            // Reuse needs all three of these: an existing entry, an ad the network reports loaded,
            // and the adapter's static flag set through setsAllowCachedAd. For example, with the
            // flag off, a second load for the same id always builds a new ad, even if the old one
            // is ready.
            allowCached = interstitial != null && interstitial.isAdLoaded() && CLBSCustomAdapter.isAllowCachedAd();
            if (allowCached) {
                // On reuse the entry stays in place and only the listener is redirected to the new
                // caller.
                isListener.setIsListener(listener);
            }
            if (!allowCached) {
                // Otherwise a new ad and listener replace any old entry, and the old ad can no
                // longer be reached from show or isAdAvailable.
                interstitial = new InterstitialAd(activity, tagId);
                CLBSISListener newIsListener = new CLBSISListener(interstitial, listener);
                interstitial.setAdEventListener(newIsListener);
                mAdListeners.put(tagId, newIsListener);
            }
        }
        if (allowCached) {
            // A reused ad reports success at once, outside the lock and without a network request.
            // A new ad reports later through CLBSISListener.onAdLoaded or onAdError.
            listener.onAdLoadSuccess();
        } else {
            interstitial.loadAd();
        }
    }

    private void showAdOnMainThread(AdData adData, InterstitialAdListener listener) {
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            // Show failures use code 1 for a bad parameter, and code 2 for a missing or unloaded
            // ad or for an exception while showing.
            listener.onAdShowFailed(1, "Parameter error");
            return;
        }

        InterstitialAd interstitial;
        CLBSISListener isListener;
        synchronized (mAdListeners) {
            isListener = mAdListeners.get(tagId);
            interstitial = isListener == null ? null : isListener.ad;
        }

        if (interstitial == null || !interstitial.isAdLoaded()) {
            listener.onAdShowFailed(2, "Internal error");
            return;
        }
        try {
            // The listener is switched before showing so that close, click and impression events
            // reach the caller of showAd.
            isListener.setIsListener(listener);
            // Any Throwable from the network call is caught and turned into a show failure with
            // code 2 that includes the exception text.
            interstitial.registerViewForInteraction();
        } catch (Throwable e) {
            e.printStackTrace();
            listener.onAdShowFailed(2, "Internal error " + e);
        }
    }

    /**
     * Relays one InterstitialAd's events to the current mediation listener, and every callback
     * does nothing while that listener is null.
     */
    private static class CLBSISListener implements com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener {

        private final InterstitialAd ad;
        private InterstitialAdListener isListener;

        private CLBSISListener(InterstitialAd ad, InterstitialAdListener listener) {
            this.ad = ad;
            isListener = listener;
        }

        private void setIsListener(InterstitialAdListener isListener) {
            this.isListener = isListener;
        }

        @Override
        public void onAdLoaded() {
            if (isListener == null) {
                return;
            }
            isListener.onAdLoadSuccess();
        }

        @Override
        public void onAdError(InterstitialAdError ret) {
            if (isListener == null) {
                return;
            }
            // Network errors are reported as load failures classed as no fill, with the network's
            // code and message.
            isListener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, ret.getErrorCode(), ret.getErrorMessage());
        }

        @Override
        public void onAdClicked() {
            if (isListener == null) {
                return;
            }
            isListener.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            if (isListener == null) {
                return;
            }
            isListener.onAdClosed();
        }

        @Override
        public void onLoggingImpression() {
            if (isListener == null) {
                return;
            }
            // The network's impression event is the only signal for both opened and show success,
            // which are reported in that order.
            isListener.onAdOpened();
            isListener.onAdShowSuccess();
        }
    }
}
