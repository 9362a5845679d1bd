/*
 * Covers the container with a splash view that shows a logo at once, loads one splash material in
 * the background, and shows the ad if it arrives within SPLASH_WAIT_TIME. loadAndShow runs load,
 * then showDefault, then posts a 2000 ms timer on the container. The timer does nothing once
 * mIsReady is set. Otherwise it marks a time-out, reports a failure unless one was already
 * reported, sends onAdDismiss and removes the view. SplashAdLoader holds this object weakly; on
 * the main thread it copies the material into mSplashAdMaterial, sets mIsReady and calls show when
 * auto-showing. The view's own listener forwards clicks, dismissals and failures to the AdListener
 * and then calls dismiss.
 */
package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import model.SplashAdMaterial;

import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stats.AdTracker;
import config.AdConstants;
import net.ApiResponse;
import cache.AdCache;
import util.AdDownloader;
import util.AdJsonParser;
import util.AdJumpHelper;
import util.AdRequester;
import util.Logger;

import org.json.JSONObject;

public class SplashAd {
    private static final String TAG = "ggsdk-splashad";
    /**
     * Delay in milliseconds that postDelayed waits before the time-out check in loadAndShow.
     */
    private static final int SPLASH_WAIT_TIME = 2000;
    /**
     * May hold any Context, not only an Activity; isActivityAlive checks for finishing or
     * destroyed only when it is an Activity.
     */
    private final WeakReference<Context> mWeakContext;
    private boolean mIsReady = false;
    private boolean mAutoShow = false; // 加载完成之后自动显示，仅内部使用
    /**
     * Never cleared once set, so after a time-out show always throws and every later load finishes
     * as "time out".
     */
    private boolean mIsTimeOut = false;    // 是否超时，仅内部使用
    private SplashAdMaterial mSplashAdMaterial;
    /**
     * Null until showDefault runs; show creates one if loadAndShow was not used.
     */
    private SplashAdView mSplashAdView;
    private final ViewGroup mContainer;
    public final AdListener mListener;
    /**
     * Reset by load, so the private onAdLoadFailed reports at most one failure per load: the
     * loader's or the time-out's, whichever comes first.
     */
    private boolean mIsFailed;

    /**
     * @param context Context
     * @param container 放splash ad的容器
     * @param adListener AdListener
     */
    public SplashAd(final Context context,
                    final ViewGroup container,
                    final AdListener adListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        this.mWeakContext = new WeakReference<>(context);
        this.mContainer = container;
        this.mListener = adListener;
    }

    public static final class SplashAdLoader extends AsyncTask<Void, Void, Void> {
        /**
         * Both references are weak, so the task keeps neither alive; if the SplashAd has been
         * collected, onPostExecute does nothing.
         */
        public final WeakReference<SplashAd> splashAdRef;
        public final WeakReference<Context> contextRef;

        public SplashAdMaterial material;
        public String errorMessage;


        public SplashAdLoader(Context context, SplashAd splashAd) {
            this.contextRef = new WeakReference<>(context);
            this.splashAdRef = new WeakReference<>(splashAd);
        }

        @Override
        public final Void doInBackground(final Void... voids) {
            final Map<String, String> map = new HashMap<>();
            // Query parameters are a fixed position value plus the default locale string when it
            // is non-empty.
            map.put("position", "4");
            final String lang = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(lang)) {
                map.put("lang", lang);
            }
            final ApiResponse response = AdRequester.request(AdConstants.SPLASH_AD_URL, map);
            if (!response.isSuccess()) {
                Logger.info(SplashAd.TAG, "request splash ad failed! code: " + response.code + ", reason: " + response.reason);
                this.errorMessage = response.reason;
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.buildErrorParams(1, response.toString()));
                return null;
            }

            SplashAdMaterial material;
            try {
                material = AdJsonParser.parseSplash((JSONObject)response.data);
            } catch (Exception e) {
                this.errorMessage = "Parse response json failed!";
                Logger.info(SplashAd.TAG, this.errorMessage, e);
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.buildErrorParams(2, e.getMessage()));
                return null;
            }

            final Context context = this.contextRef.get();
            if (context == null) {
                this.errorMessage = "context is null!";
                Logger.warn(SplashAd.TAG, this.errorMessage);
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.buildErrorParams(3, this.errorMessage));
                return null;
            }

            // Assigned before the download, so whether it succeeded is decided by errorMessage in
            // onPostExecute.
            this.material = material;
            final Map<String, Object> params = AdTracker.buildParams(material);
            AdTracker.track("Ad_Splash_Request", params);

            final Set<String> assetUrlSet = new HashSet<>();
            assetUrlSet.add(material.url);
            boolean isSrcDownloaded = false;
            if (!assetUrlSet.isEmpty()) {
                final String cacheKey = material.cacheKey;
                // The cache key is stored before the download is attempted, so it is written even
                // when the download fails.
                AdCache.put(context, "splash_ad", cacheKey);
                isSrcDownloaded = AdDownloader.downloadAd(context, "splash_ad", cacheKey, assetUrlSet);
            }
            // Only a completed download counts as a fill; otherwise errorMessage marks the load as
            // failed.
            if (isSrcDownloaded) {
                AdTracker.track("Ad_Splash_Fill", params);
            } else {
                this.errorMessage = "ad src download failed!";
                Logger.warn(SplashAd.TAG, this.errorMessage);
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.buildErrorParams(3, this.errorMessage));
            }
            return null;
        }

        @Override
        public final void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            final SplashAd splashAd = this.splashAdRef.get();
            if (splashAd == null) {
                return;
            }
            // A time-out overrides a finished load, and a successful load is then reported as
            // "time out". Failures go through onAdLoadFailed, so one that the time-out has
            // already reported is not reported again.
            if (splashAd.mIsTimeOut) {
                this.errorMessage = "time out";
            }
            // If the context is gone or its Activity is finishing, nothing is reported to the
            // listener.
            if (splashAd.isActivityAlive()) {
                final SplashAdMaterial material = this.material;
                if (material != null && this.errorMessage == null) {
                    splashAd.mSplashAdMaterial = material;
                    splashAd.mIsReady = true;
                    if (splashAd.mListener != null) {
                        splashAd.mListener.onAdLoaded();
                    }
                    if (splashAd.mAutoShow) {
                        splashAd.show();
                    }
                } else {
                    // Goes through the private onAdLoadFailed, so a failure already reported, such
                    // as the time-out, is not sent twice.
                    splashAd.onAdLoadFailed(this.errorMessage);
                }
            }
        }
    }

    private boolean isActivityAlive() {
        final Context context = this.mWeakContext.get();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    private void onAdLoadFailed(final String errorMsg) {
        if (this.mListener != null && !this.mIsFailed) {
            this.mListener.onAdLoadFailed(errorMsg);
            this.mIsFailed = true;
        }
    }

    /**
     * 隐藏
     */
    public void hide() {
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
        AdTracker.track("Ad_Splash_Request_Start", null);
        // Reset before the loader starts so that a failure from an earlier load does not hide this
        // one. The "Context is null" path below calls the listener directly and leaves the flag
        // unset.
        this.mIsFailed = false;
        final Context context = this.mWeakContext.get();
        if (context == null) {
            if (this.mListener != null) {
                AdTracker.track("Ad_Splash_Request_Fail", AdTracker.buildErrorParams(3, "Context is null"));
                this.mListener.onAdLoadFailed("Context is null");
            }
        } else {
            new SplashAdLoader(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 加载并展示广告
     */
    public void loadAndShow() {
        // Set before load so that the loader's onPostExecute calls show on success.
        this.mAutoShow = true;
        load();
        // 启动展示默认splash view
        showDefault();
        // 2秒内未加载完成则视为超时
        this.mContainer.postDelayed(() -> {
            // Example: a load that finishes at 1500 ms sets mIsReady, so this returns. A load that
            // finishes at 2500 ms finds mIsTimeOut already set and ends as a failure that has
            // already been reported.
            if (this.mIsReady) {
                return;
            }
            this.mIsTimeOut = true;
            if (this.mListener != null) {
                onAdLoadFailed("time out");
                // The listener hears onAdDismiss even when the loader's failure came first and the
                // "time out" report was suppressed.
                this.mListener.onAdDismiss();
                dismiss();
            }
        }, SPLASH_WAIT_TIME);
    }

    /**
     * Each call builds a new SplashAdView, wires its callbacks, adds it full size to the container
     * and shows the logo, replacing any view held in mSplashAdView.
     */
    private void showDefault() {
        final Context context = this.mWeakContext.get();
        if (!isActivityAlive()) {
            // activity销毁
            return;
        }
        this.mSplashAdView = new SplashAdView(context, null);
        this.mSplashAdView.setListener(new SplashAdView.SplashEventListener() {
            @Override
            public final void onAdClick() {
                final Context context = SplashAd.this.mWeakContext.get();
                if (isActivityAlive()) {
                    // A non-zero code from jump is tracked as a jump failure. The click event and
                    // the listener calls still happen even when the Activity is gone and no jump
                    // was made.
                    final int code = AdJumpHelper.jump(context, SplashAd.this.mSplashAdMaterial.jumpUrl);
                    if (code != 0) {
                        AdTracker.track("Ad_Jump_Fail", AdTracker.buildErrorParams(code, null));
                    }
                }
                AdTracker.track("Ad_Splash_Click", AdTracker.buildParams(SplashAd.this.mSplashAdMaterial));
                if (SplashAd.this.mListener != null) {
                    SplashAd.this.mListener.onAdClick();
                    // A click ends the splash: the listener gets onAdClick and then onAdDismiss,
                    // and the view is removed.
                    SplashAd.this.mListener.onAdDismiss();
                }
                dismiss();
            }

            @Override
            public final void onAdDismiss() {
                if (SplashAd.this.mListener != null) {
                    SplashAd.this.mListener.onAdDismiss();
                }
                dismiss();
            }

            @Override
            public final void onAdLoadFailed(final String msg) {
                // View failures use the same once-per-load guard as loader and time-out failures.
                SplashAd.this.onAdLoadFailed(msg);
                dismiss();
            }
        });
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mContainer.addView(this.mSplashAdView, params);
        this.mSplashAdView.showLogo();
    }

    /**
     * 显示广告
     */
    public void show() {
        // Throws after a time-out too, even if a late load has finished.
        if (!this.mIsReady || this.mIsTimeOut) {
            throw new IllegalStateException("Make sure ads is ready first!");
        }
        if (!isActivityAlive()) {
            return;
        }
        // After load alone, no default view was shown yet, so show creates it.
        if (this.mSplashAdView == null) {
            showDefault();
        }
        // Hands the material's URL, type, cache key and duration to the view, which performs the
        // actual display.
        this.mSplashAdView.showAd(this.mSplashAdMaterial.url, this.mSplashAdMaterial.type,
                this.mSplashAdMaterial.cacheKey, this.mSplashAdMaterial.duration);
        if (this.mListener != null) {
            this.mListener.onAdPresent();
        }
        AdTracker.track("Ad_Splash_View", AdTracker.buildParams(this.mSplashAdMaterial));
    }

    /**
     * 销毁
     */
    public final void dismiss() {
        // Removes the view only while it is attached, so repeated calls after the first do
        // nothing; mSplashAdView itself is kept.
        if (this.mSplashAdView != null && this.mSplashAdView.getParent() != null) {
            this.mContainer.removeView(this.mSplashAdView);
        }
    }
}
