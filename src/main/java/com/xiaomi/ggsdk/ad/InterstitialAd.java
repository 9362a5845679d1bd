/*
 * Loads one interstitial ad model in the background and downloads its assets. When shown, it turns
 * the model into JSON and starts a separate Activity to display it. load tracks a start event and
 * runs InterstitialAdLoader; its onPostExecute stores the model, sets mIsReady and calls show if
 * loadAndShow set mAutoShow. This class keeps no view of its own, and hide only cancels a pending
 * auto-show. Each failure stage is tracked with a numbered code: 1 for a failed request, 2 for a
 * parse error, and 3 for a lost context or a failed download.
 */
package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import model.AdModel;

import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import stats.AdTracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import config.AdConstants;
import net.ApiResponse;
import util.AdDownloader;
import util.AdJsonParser;
import util.AdRequester;
import util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插屏广告
 * 
 */
public class InterstitialAd {
    private static final String TAG = "ggsdk-interstitial-ad";

    /**
     * Weak, so a pending load does not keep the Activity alive; isActivityAlive and show both
     * check it.
     */
    private final WeakReference<Activity> mWeakActivity;
    private final AdListener mListener;
    private boolean mAutoShow = false;  // 加载完成之后自动显示，仅内部使用
    private boolean mIsReady = false;
    /**
     * Set only on a successful load; show serializes it again on every call.
     */
    private AdModel mIconsAdMaterial;

    /**
     * 构造函数
     *
     * @param activity Context
     * @param adListener AdListener
     */
    public InterstitialAd(final Activity activity, final AdListener adListener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        this.mWeakActivity = new WeakReference<>(activity);
        this.mListener = adListener;
    }

    private boolean isActivityAlive() {
        final Activity activity = this.mWeakActivity.get();
        if (activity == null) {
            return false;
        }
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 隐藏
     */
    public void hide() {
        // Only stops a pending auto-show; an IconsAdActivity that has already started is not
        // closed here.
        if (this.mAutoShow) {
            this.mAutoShow = false;
        }
    }

    /**
     * 是否加载完毕
     *
     * @return true if ads is ready to show
     */
    public boolean isReady() {
        return this.mIsReady;
    }

    /**
     * 加载广告
     */
    public void load() {
        AdTracker.track("Ad_Interstitial_Request_Start", null);
        final Context context = this.mWeakActivity.get();
        if (context == null) {
            if (this.mListener != null) {
                AdTracker.track("Ad_Interstitial_Request_Fail", AdTracker.buildErrorParams(3, "Context is null"));
                this.mListener.onAdLoadFailed("Context is null");
            }
        } else {
            // Uses the shared thread pool so the load does not wait behind other AsyncTasks on the
            // serial executor.
            new InterstitialAdLoader(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 加载并展示广告
     */
    public void loadAndShow() {
        this.mAutoShow = true;
        load();
    }

    /**
     * 显示广告
     */
    public void show() {
        if (!this.mIsReady) {
            throw new IllegalStateException("Make sure ad is ready first!");
        }
        final Activity activity = this.mWeakActivity.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // unlikely
            return;
        }
        // If serialization fails, the exception is logged and show returns with no listener
        // callback.
        JSONObject json = null;
        try {
            json = AdJsonParser.toJson(this.mIconsAdMaterial);
        } catch (JSONException e) {
            Logger.log(e);
        }
        if (json == null) {
            // unlikely
            return;
        }
        final Intent intent = new Intent(activity, IconsAdActivity.class);
        // The model travels as a JSON string together with index 0 and the same type name used
        // when parsing.
        intent.putExtra("ad", json.toString());
        intent.putExtra("ad_index", 0);
        intent.putExtra("ad_type", "interstitial_ad");
        activity.startActivity(intent);
        // Called right after startActivity so these animations apply to this transition.
        activity.overridePendingTransition(R.anim.mi_gg_fade_in, R.anim.mi_gg_hold);
    }

    public static final class InterstitialAdLoader extends AsyncTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final InterstitialAd interstitialAd;

        /**
         * Assigned before the asset download, so after a failed download it is non-null while
         * errorMessage is set; onPostExecute checks both.
         */
        public AdModel material;
        public String errorMessage;


        public InterstitialAdLoader(Context context, InterstitialAd interstitialAd) {
            this.contextRef = new WeakReference<>(context);
            this.interstitialAd = interstitialAd;
        }

        @Override
        public final Void doInBackground(final Void... voids) {
            final Map<String, String> map = new HashMap<>();
            // Query parameters are a fixed position value plus the default locale string when it
            // is non-empty.
            map.put("position", "5");
            final String lang = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(lang)) {
                map.put("lang", lang);
            }
            final ApiResponse response = AdRequester.request(AdConstants.INTERSTITIAL_AD_URL, map);
            if (!response.isSuccess()) {
                Logger.info(InterstitialAd.TAG, "request interstitial ad failed! code: " + response.code + ", reason: " + response.reason);
                this.errorMessage = response.reason;
                AdTracker.track("Ad_Interstitial_Request_Fail", AdTracker.buildErrorParams(1, response.toString()));
                return null;
            }

            AdModel model;
            try {
                // The JSONObject cast is inside the try, so a payload that is not an object is
                // tracked as code 2.
                model = AdJsonParser.parseAd((JSONObject)response.data, "interstitial_ad");
            } catch (Exception e) {
                this.errorMessage = "Parse response json failed!";
                Logger.info(InterstitialAd.TAG, this.errorMessage, e);
                AdTracker.track("Ad_Interstitial_Request_Fail", AdTracker.buildErrorParams(2, e.getMessage()));
                return null;
            }

            final Context context = this.contextRef.get();
            if (context == null) {
                this.errorMessage = "context is null!";
                Logger.warn(InterstitialAd.TAG, this.errorMessage);
                AdTracker.track("Ad_Interstitial_Request_Fail", AdTracker.buildErrorParams(3, this.errorMessage));
                return null;
            }

            this.material = model;
            // Only the first item's apps feed the tracking params, and those params are reused for
            // the fill event.
            final Map<String, Object> params = AdTracker.buildParams(model.items.get(0).apps);
            AdTracker.track("Ad_Interstitial_Request", params);
            // now download imgs
            final boolean isSrcDownload = AdDownloader.downloadAd(context, "interstitial_ad", model);
            if (!isSrcDownload) {
                this.errorMessage = "ad src download failed!";
                Logger.warn(InterstitialAd.TAG, this.errorMessage);
                AdTracker.track("Ad_Interstitial_Request_Fail", AdTracker.buildErrorParams(3, this.errorMessage));
                return null;
            }
            AdTracker.track("Ad_Interstitial_Fill", params);
            return null;
        }

        @Override
        public final void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            final InterstitialAd interstitialAd = this.interstitialAd;
            if (interstitialAd.isActivityAlive()) {
                final AdModel model = this.material;
                // Success requires both a model and no error message, because a download failure
                // sets both.
                if (model != null && this.errorMessage == null) {
                    interstitialAd.mIconsAdMaterial = model;
                    interstitialAd.mIsReady = true;
                    if (interstitialAd.mListener != null) {
                        interstitialAd.mListener.onAdLoaded();
                    }
                    if (interstitialAd.mAutoShow) {
                        // Runs on the main thread, after onAdLoaded, only when loadAndShow set
                        // mAutoShow and hide has not cleared it.
                        interstitialAd.show();
                    }
                } else {
                    if (interstitialAd.mListener != null) {
                        interstitialAd.mListener.onAdLoadFailed(this.errorMessage);
                    }
                }
            }
        }
    }
}
