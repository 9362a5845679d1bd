/*
 * Loads and shows network rewarded video ads for the mediation SDK, moving load and show onto the
 * main thread. Each placement id maps to one CLBSRVListener, which holds the RewardedVideoAd for
 * that id and the mediation listener its events are relayed to. A load either keeps a loaded ad
 * when the adapter's cached ad flag is on, or puts in a new ad and requests it. Show and
 * isAdAvailable read that same entry, and the reward reaches the caller through
 * onRewardedVideoCompleted.
 */
package com.ironsource.adapters.custom.clbs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAd;

import java.util.HashMap;
import java.util.Map;

public class CLBSCustomRewardedVideo extends BaseRewardedVideo<CLBSCustomAdapter> {

    private final Handler mMainThreadHandler;
    /**
     * Keyed by placement id and guarded by synchronizing on the map; a new load for an id replaces
     * its entry.
     */
    private final Map<String, CLBSRVListener> mRvListeners;

    public CLBSCustomRewardedVideo(final NetworkSettings networkSettings) {
        super(networkSettings);
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mRvListeners = new HashMap<>();
    }

    @Override
    public boolean isAdAvailable(final AdData adData) {
        String tagId = adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            return false;
        }
        RewardedVideoAd rv;
        synchronized (mRvListeners) {
            CLBSRVListener rvListener = mRvListeners.get(tagId);
            rv = rvListener == null ? null : rvListener.ad;
        }
        // False for an empty id, for an id that was never loaded, and for an ad whose load has not
        // finished.
        return rv != null && rv.isAdLoaded();
    }

    @Override
    public void loadAd(final AdData adData, final Activity activity, final RewardedVideoAdListener listener) {
        // A call on the main thread runs at once; from any other thread the work is posted, so
        // loadAd returns before the load has started.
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
    public void showAd(final AdData adData, final RewardedVideoAdListener listener) {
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

    private void loadAdOnMainThread(AdData adData, Activity activity, RewardedVideoAdListener listener) {
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, "Parameter error");
            return;
        }

        boolean allowCached;
        RewardedVideoAd rv;
        synchronized (mRvListeners) {
            CLBSRVListener rvListener = mRvListeners.get(tagId);
            rv = rvListener == null ? null : rvListener.ad;
            // Keeping the current ad needs an existing entry, a loaded ad and the adapter-wide
            // flag. For example, an ad that loaded earlier is replaced and requested again when
            // the flag is off.
            allowCached = rv != null && rv.isAdLoaded() && CLBSCustomAdapter.isAllowCachedAd();
            if (allowCached) {
                // Only the listener changes on reuse, so later events from the kept ad go to this
                // caller.
                rvListener.setListener(listener);
            }
            if (!allowCached) {
                rv = new RewardedVideoAd(activity, tagId);
                CLBSRVListener newRvListener = new CLBSRVListener(rv, listener);
                rv.setAdListener(newRvListener);
                // put replaces the earlier entry, so an older ad for this id can no longer be
                // shown or checked.
                mRvListeners.put(tagId, newRvListener);
            }
        }
        if (allowCached) {
            // A kept ad reports success right away with no network request; a new ad reports later
            // through onAdLoaded or onError.
            listener.onAdLoadSuccess();
        } else {
            rv.loadAd();
        }
    }

    private void showAdOnMainThread(AdData adData, RewardedVideoAdListener listener) {
        String tagId = adData == null ? null : adData.getString(CLBSCustomAdapter.ARG_TAG_ID);
        if (TextUtils.isEmpty(tagId)) {
            listener.onAdShowFailed(1, "Parameter error");
            return;
        }

        RewardedVideoAd rv;
        CLBSRVListener rvListener;
        synchronized (mRvListeners) {
            rvListener = mRvListeners.get(tagId);
            rv = rvListener == null ? null : rvListener.ad;
        }

        // Code 2 covers both a missing entry and an ad that has not finished loading, while code 1
        // is kept for an empty id.
        if (rv == null || !rv.isAdLoaded()) {
            listener.onAdShowFailed(2, "Internal error");
            return;
        }
        try {
            // Events are redirected before show so that reward, close and impression callbacks
            // reach the caller of showAd.
            rvListener.setListener(listener);
            rv.show();
        } catch (Throwable e) {
            // A Throwable from show is printed and reported as a show failure with its text
            // appended.
            e.printStackTrace();
            listener.onAdShowFailed(2, "Internal error " + e);
        }
    }

    /**
     * Relays one RewardedVideoAd's events to the mediation listener currently set, and each
     * callback returns early while that listener is null.
     */
    private static class CLBSRVListener implements com.zeus.gmc.sdk.mobileads.columbus.ad.videoads.RewardedVideoAdListener {

        private final RewardedVideoAd ad;
        private RewardedVideoAdListener listener;

        private CLBSRVListener(RewardedVideoAd ad, RewardedVideoAdListener listener) {
            this.ad = ad;
            this.listener = listener;
        }

        private void setListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdLoaded() {
            if (listener == null) {
                return;
            }
            listener.onAdLoadSuccess();
        }

        @Override
        public void onAdClicked() {
            if (listener == null) {
                return;
            }
            listener.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            if (listener == null) {
                return;
            }
            listener.onAdClosed();
        }

        @Override
        public void onLoggingImpression() {
            if (listener == null) {
                return;
            }
            // The impression event is mapped to opened and then to show success; no separate open
            // event is used.
            listener.onAdOpened();
            listener.onAdShowSuccess();
        }

        @Override
        public void onRewardedVideoCompleted() {
            if (listener == null) {
                return;
            }
            // Completion of the video is the event that grants the reward on the mediation side.
            listener.onAdRewarded();
        }

        @Override
        public void onError(NativeAdError ret) {
            if (listener == null) {
                return;
            }
            // Every network error arrives here and is reported as a no-fill load failure, with the
            // network's code and message.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, ret.getErrorCode(), ret.getErrorMessage());
        }
    }
}
