/*
 * Loads one icon ad in the background and, once it is ready, shows it inside a container supplied
 * by the caller. load starts a LoadTask that requests the ad, parses it and downloads its images
 * into a cache, then reports back on the main thread. onPostExecute stores the model, marks the ad
 * ready and calls show if loadAndShow set the auto-show flag. show inflates the layout, loads the
 * cached icon and frame files with Glide, and wires a click that opens IconsAdActivity with the ad
 * serialized as JSON. hide removes the view, and show throws unless a load has succeeded.
 */
package com.xiaomi.ggsdk.ad;

import model.AdItem;
import model.AdModel;
import com.xiaomi.ggsdk.ad.ui.IconAdView;
import config.AdConstants;
import net.ApiResponse;
import util.AdRequester;
import stats.AdTracker;
import util.AdDownloader;
import util.AdJsonParser;
import util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IconAd {
    private static final String TAG = "ggsdk-iconad";
    /**
     * Set by show while a view is attached, and show returns early when it is set, so repeated
     * show calls add one view until hide clears it.
     */
    private View mAdView;
    private AdModel mIconsAdMaterial;
    private final AdListener mListener;
    /**
     * Held weakly so the ad does not keep an Activity alive; each entry point reads it again and
     * stops if it has been collected.
     */
    private final WeakReference<Context> mWeakContext;
    private final ViewGroup mContainer;
    /**
     * Set by loadAndShow and read in onPostExecute; hide resets it, so a load that finishes after
     * hide does not show the ad.
     */
    private boolean mAutoShow = false;
    /**
     * Set only by a successful onPostExecute and not reset by hide, so show can run again after
     * hide with the same material.
     */
    private boolean mIsReady = false;

    /**
     * A context that is not an Activity counts as alive until it is collected; an Activity must be
     * neither finishing nor destroyed.
     */
    private boolean isActivityAlive() {
        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    public void show() {
        if (!this.mIsReady) {
            throw new IllegalStateException("Make sure ad is ready first!");
        }
        // If the context was collected, isActivityAlive below returns false, so the view and click
        // handler are never built with a null context.
        Context context = this.mWeakContext.get();
        if (!isActivityAlive()) {
            return;
        }
        if (this.mAdView != null) {
            return;
        }
        IconAdView adContainer = new IconAdView(context);
        this.mAdView = adContainer;
        this.mContainer.addView(adContainer);
        // Only the first item supplies the icon image and the app list used for tracking.
        AdItem item = this.mIconsAdMaterial.items.get(0);
        Map<String, Object> params = AdTracker.buildParams(item.apps);
        String iconUrl = item.iconUrl;
        String frameUrl = this.mIconsAdMaterial.frameUrl;
        // The whole material, not just this item, is serialized back to JSON and opened at index
        // 0; if serialization fails, the activity is skipped but the click is still tracked.
        View.OnClickListener onClickListener = view -> {
            if (this.mListener != null) {
                this.mListener.onAdClick();
            }
            JSONObject adJson = null;
            try {
                adJson = AdJsonParser.toJson(this.mIconsAdMaterial);
            } catch (JSONException e) {
                Logger.log(e);
            }
            if (adJson != null) {
                Intent intent = new Intent(context, IconsAdActivity.class);
                intent.putExtra("ad", adJson.toString());
                intent.putExtra("ad_index", 0);
                intent.putExtra("ad_type", "icon_ad");
                context.startActivity(intent);
            }
            AdTracker.track("Ad_SingleICON_Click", params);
        };
        FrameLayout frameLayout = (FrameLayout) View.inflate(adContainer.getContext(), R.layout.mi_gg_icon_ad, null);
        ImageView iconView = frameLayout.findViewById(R.id.icon_view);
        // Both images are read from the cache that LoadTask filled under the "icon_ad" type, keyed
        // by URL, so no network fetch is made here.
        File iconFile = AdDownloader.getCacheFile(adContainer.getContext(), "icon_ad", null, iconUrl);
        Glide.with(adContainer.getContext()).load(iconFile).into(iconView);
        ImageView frameView = frameLayout.findViewById(R.id.frame_view);
        File frameFile = AdDownloader.getCacheFile(adContainer.getContext(), "icon_ad", null, frameUrl);
        Glide.with(adContainer.getContext()).load(frameFile).into(frameView);
        adContainer.addView(frameLayout);
        frameLayout.setOnClickListener(onClickListener);
        // onAdPresent and the view event fire once for each view that show creates.
        if (this.mListener != null) {
            this.mListener.onAdPresent();
        }
        AdTracker.track("Ad_SingleICON_View", params);
    }

    public IconAd(Context context, ViewGroup viewGroup, AdListener adListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (viewGroup == null) {
            throw new IllegalArgumentException("container is null");
        }
        if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        this.mWeakContext = new WeakReference<>(context);
        this.mContainer = viewGroup;
        this.mListener = adListener;
    }

    public void hide() {
        // onAdDismiss fires only if the view was still attached; a view that is already detached
        // is simply forgotten.
        View view = this.mAdView;
        if (view != null) {
            if (view.getParent() != null) {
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

    public boolean isReady() {
        return this.mIsReady;
    }

    public void load() {
        Context context = this.mWeakContext.get();
        if (context == null) {
            if (this.mListener != null) {
                this.mListener.onAdLoadFailed("Context is null");
            }
            return;
        }
        // Runs on the thread pool, so loads from several IconAd objects run in parallel rather
        // than queuing on the serial executor.
        new LoadTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadAndShow() {
        // The flag must be set before load starts, so onPostExecute sees it.
        this.mAutoShow = true;
        load();
    }

    // Requests the icon ad and downloads its images off the main thread.
    public static class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after parsing succeeds and the context is still alive; a failed download sets
         * errorMessage while material is also set.
         */
        public AdModel material;
        public String errorMessage;
        public final WeakReference<Context> weakContext;
        public final IconAd iconAd;

        public LoadTask(Context context, IconAd iconAd) {
            this.weakContext = new WeakReference<>(context);
            this.iconAd = iconAd;
        }

        @Override
        public Void doInBackground(Void... voids) {
            HashMap<String, String> requestParams = new HashMap<>();
            // The fixed position "3" goes with every request; the default locale, for example
            // "en_US", is added as lang only when it is not empty.
            requestParams.put("position", "3");
            String locale = Locale.getDefault().toString();
            if (!TextUtils.isEmpty(locale)) {
                requestParams.put("lang", locale);
            }
            ApiResponse response = AdRequester.request(AdConstants.ICON_AD_URL, requestParams);
            // On a failed request, the server's reason becomes the error and material stays null.
            if (!response.isSuccess()) {
                Logger.info(IconAd.TAG, "request icon ad failed! code: " + response.code + ", reason: " + response.reason);
                this.errorMessage = response.reason;
            } else {
                AdModel parsed;
                try {
                    // Any exception thrown by the parser, not only JSONException, ends the task
                    // with a parse error.
                    parsed = AdJsonParser.parseAd((JSONObject) response.data, "icon_ad");
                } catch (Exception e) {
                    this.errorMessage = "Parse response json failed!";
                    Logger.info(IconAd.TAG, "Parse response json failed!", e);
                    return null;
                }
                Context context = this.weakContext.get();
                if (context == null) {
                    this.errorMessage = "context is null!";
                    Logger.warn(IconAd.TAG, "context is null!");
                } else {
                    this.material = parsed;
                    // The Request event fires once parsing succeeds, and the Fill event fires only
                    // after the images are downloaded.
                    Map<String, Object> eventParams = AdTracker.buildParams(parsed.items.get(0).apps);
                    AdTracker.track("Ad_SingleICON_Request", eventParams);
                    if (!AdDownloader.downloadAd(context, "icon_ad", parsed)) {
                        this.errorMessage = "ad src download failed!";
                        Logger.warn(IconAd.TAG, "ad src download failed!");
                    } else {
                        AdTracker.track("Ad_SingleICON_Fill", eventParams);
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The result is dropped if the context is gone, so neither success nor failure is
            // reported to the listener in that case.
            if (this.iconAd.isActivityAlive()) {
                AdModel loaded = this.material;
                // A download failure leaves material set but errorMessage non-null, and this check
                // treats that as a failure.
                if (loaded == null || this.errorMessage != null) {
                    if (this.iconAd.mListener != null) {
                        this.iconAd.mListener.onAdLoadFailed(this.errorMessage);
                    }
                    return;
                }
                this.iconAd.mIconsAdMaterial = loaded;
                this.iconAd.mIsReady = true;
                if (this.iconAd.mListener != null) {
                    this.iconAd.mListener.onAdLoaded();
                }
                // show would throw if mIsReady were false, but it was set just above.
                if (this.iconAd.mAutoShow) {
                    this.iconAd.show();
                }
            }
        }
    }
}
