/*
 * Loads a list of promoted apps on a background task, drops any app that is already installed,
 * prefetches each remaining app's image, and then adds an entry view listing them to the caller's
 * container. load starts a FolderAdLoader, whose doInBackground fills either apps or errorMessage.
 * Its onPostExecute then runs on the main thread, copies the result into mApps and mIsReady and
 * calls the listener. loadAndShow sets mAutoShow so that a successful load calls show at once;
 * otherwise the caller waits for onAdLoaded before calling show, which throws if nothing is ready.
 * hide removes the view and clears mAutoShow, so a load still running after hide will not show
 * anything by itself.
 */
package com.xiaomi.ggsdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import model.MoreGameApp;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.ggsdk.ad.ui.FolderAdEntryView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import config.AdConstants;
import net.ApiResponse;
import stats.AdTracker;
import util.AdJsonParser;
import util.AdRequester;
import util.InstalledAppsUtil;
import util.Logger;

import org.json.JSONArray;

public class FolderAd {

    private static final String TAG = "ggsdk-folderad";
    /**
     * Held weakly so that neither this object nor its loader keeps a finished Activity alive;
     * every use checks for null first.
     */
    private final WeakReference<Context> mWeakContext;

    private final ViewGroup mContainer;
    private final AdListener mListener;

    /**
     * Read by the loader's onPostExecute after a successful load, and cleared by hide.
     */
    private boolean mAutoShow = false; // 加载完成之后自动显示，仅内部使用
    /**
     * Set only by FolderAdLoader.onPostExecute on success and never reset, so a later failed load
     * leaves the earlier apps ready.
     */
    private boolean mIsReady = false;
    private List<MoreGameApp> mApps;

    /**
     * Non-null while a view created by show exists; show uses it to add at most one view, and hide
     * sets it back to null.
     */
    private View mAdView;


    public FolderAd(final Activity activity,
                    final ViewGroup container,
                    final AdListener adListener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (container == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        this.mWeakContext = new WeakReference<>(activity);
        this.mContainer = container;
        this.mListener = adListener;
    }


    /**
     * A context that is not an Activity counts as alive as long as it has not been collected, but
     * the constructor only ever stores an Activity.
     */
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

    /**
     * 隐藏
     */
    public void hide() {
        if (this.mAdView != null) {
            // onAdDismiss is sent only if the view was still attached; a view already detached
            // elsewhere is just forgotten.
            if (this.mAdView.getParent() != null) {
                this.mContainer.removeView(this.mAdView);
                if (this.mListener != null) {
                    this.mListener.onAdDismiss();
                }
            }
            this.mAdView = null;
        }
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
        final Context context = this.mWeakContext.get();
        if (context == null) {
            if (this.mListener != null) {
                this.mListener.onAdLoadFailed("Context is null");
            }
        } else {
            // Runs on the shared thread pool instead of AsyncTask's default serial executor, so
            // this load does not queue behind other AsyncTasks.
            new FolderAdLoader(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 加载并展示广告
     */
    public void loadAndShow() {
        // Set before load so that the loader's onPostExecute finds it and calls show.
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
        final Context context = this.mWeakContext.get();
        // Passing this check means context is a live Activity, which makes the cast in bindAds
        // valid.
        if (!isActivityAlive()) {
            // unlikely
            return;
        }
        if (this.mAdView != null) {
            // only show once
            return;
        }
        final FolderAdEntryView folderAdEntryView = new FolderAdEntryView(context);
        this.mAdView = folderAdEntryView;
        this.mContainer.addView(folderAdEntryView);
        // The click callback only forwards to the listener; any navigation on click is left to
        // FolderAdEntryView.
        folderAdEntryView.bindAds((Activity) context, this.mApps, view -> {
            if (this.mListener != null) {
                this.mListener.onAdClick();
            }
        });
        if (this.mListener != null) {
            this.mListener.onAdPresent();
        }
    }

    /**
     * Static nested task that holds the FolderAd strongly, so the ad object lives until the task
     * ends, but holds the context weakly. Results travel through the apps and errorMessage fields,
     * and doInBackground always returns null.
     */
    public static final class FolderAdLoader extends AsyncTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;
        public final FolderAd folderAd;

        /**
         * Stays null unless every step succeeds; onPostExecute treats null as a failure and
         * reports errorMessage.
         */
        public ArrayList<MoreGameApp> apps;

        public String errorMessage;


        public FolderAdLoader(Context context, FolderAd folderAd) {
            this.contextRef = new WeakReference<>(context);
            this.folderAd = folderAd;
        }

        @Override
        public final Void doInBackground(final Void... voids) {
            final Map<String, String> map = new HashMap<>();
            // Query parameters are a fixed position value plus the default locale string (for
            // example "en_US") when it is non-empty.
            map.put("position", "1");
            final String lang = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(lang)) {
                map.put("lang", lang);
            }
            final ApiResponse response = AdRequester.request(map, AdConstants.FOLDER_AD_URL, AdRequester.METHOD_GET);
            if (!response.isSuccess()) {
                Logger.info(FolderAd.TAG, "request folder ad failed! code: " + response.code + ", reason: " + response.reason);
                this.errorMessage = response.reason;
                return null;
            }

            final List<MoreGameApp> apps;
            try {
                // The JSONArray cast sits inside the try, so a payload that is not an array takes
                // the same parse-failure path.
                apps = AdJsonParser.parseAds((JSONArray)response.data);
            } catch (Exception e) {
                this.errorMessage = "Parse response json failed!";
                Logger.info(FolderAd.TAG, this.errorMessage, e);
                return null;
            }

            if (apps.isEmpty()) {
                this.errorMessage = "data is empty!";
                Logger.warn(FolderAd.TAG, this.errorMessage);
                return null;
            }

            // The context is fetched only after the network call and parsing, so a context lost
            // during the request still ends the load.
            final Context context = this.contextRef.get();
            if (context == null) {
                this.errorMessage = "context is null!";
                Logger.warn(FolderAd.TAG, this.errorMessage);
                return null;
            }

            final List<String> installedPackages = InstalledAppsUtil.getInstalledPackages(context);

            // filter installed packages
            final ArrayList<MoreGameApp> unloadedApps = new ArrayList<>();
            // Each app's packageName is compared with every installed package name. For example,
            // apps A, B and C with only B installed leave unloadedApps as A and C.
            for (MoreGameApp app : apps) {
                boolean isInstalled = false;
                for (String appName : installedPackages) {
                    if (TextUtils.equals(app.packageName, appName)) {
                        isInstalled = true;
                        break;
                    }
                }
                if (!isInstalled) {
                    unloadedApps.add(app);
                }
            }
            if (unloadedApps.isEmpty()) {
                this.errorMessage = "no new app!";
                Logger.warn(FolderAd.TAG, this.errorMessage);
                return null;
            }

            // The same params are used for both the request event and the fill event.
            final Map<String, Object> params = AdTracker.buildParams(unloadedApps);
            AdTracker.track("Ad_Moregame_Request", params);
            // Images are downloaded one after another, blocking this background thread. The first
            // failure stops the loop and fails the whole load, so the ad is ready only when every
            // image has been fetched.
            boolean isSrcDownload = true;
            for (MoreGameApp app : unloadedApps) {
                final String imgUrl = app.imageUrl;
                // SIZE_ORIGINAL fetches the source image without resizing.
                final FutureTarget<File> futureTarget = Glide.with(context)
                        .downloadOnly()
                        .load(imgUrl)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                try {
                    // block!
                    futureTarget.get();
                } catch (Exception e) {
                    isSrcDownload = false;
                    break;
                } finally {
                    // The file stays in Glide's disk cache; the request and its target are let go.
                    Glide.with(context).clear(futureTarget);
                }
            }
            if (!isSrcDownload) {
                this.errorMessage = "ad src download failed!";
                Logger.warn(FolderAd.TAG, this.errorMessage);
                return null;
            }
            AdTracker.track("Ad_Moregame_Fill", params);

            // apps is assigned last, so it becomes non-null only when every step above succeeded.
            this.apps = unloadedApps;
            return null;
        }

        @Override
        public final void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);
            final FolderAd folderAd = this.folderAd;
            // If the Activity is gone, the listener gets neither onAdLoaded nor onAdLoadFailed.
            if (folderAd.isActivityAlive()) {
                final ArrayList<MoreGameApp> apps = this.apps;
                if (apps == null) {
                    if (folderAd.mListener != null) {
                        folderAd.mListener.onAdLoadFailed(this.errorMessage);
                    }
                } else {
                    // State is written before onAdLoaded so the listener can call isReady or show
                    // from inside that callback.
                    folderAd.mApps = apps;
                    folderAd.mIsReady = true;
                    if (folderAd.mListener != null) {
                        folderAd.mListener.onAdLoaded();
                    }
                    // If the listener already called show inside onAdLoaded, mAdView is set and
                    // this call returns without adding a second view.
                    if (folderAd.mAutoShow) {
                        folderAd.show();
                    }
                }
            }
        }
    }
}
