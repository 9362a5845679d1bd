/*
 * Connects the Google Mobile Ads mediation Adapter API to the Columbus SDK. initialize reads an
 * app id from each mediation configuration's server parameters and requires exactly one distinct
 * id before posting SDK setup to the main thread. Each load method posts to the main thread,
 * initializes the SDK from that request's own configuration if the init helper reports it is not
 * yet ready, then lazily creates one format adapter and delegates to it. The static helpers pull
 * placement and app ids from a JSON string stored in the server parameters bundle, and the log
 * helpers print only after openLog has set the shared flag.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ColumbusAdmobMediationAdapter extends Adapter {
    /**
     * Read by log, logE and logW; only openLog sets it, and nothing here clears it, so logging
     * stays on for the rest of the process.
     */
    private static boolean sIsLogOpen;

    /**
     * Each format adapter is created on first use inside a main-thread runnable and reused for
     * every later request of that format.
     */
    private ColumbusAdmobInterstitialAdapter mInterstitial;
    private ColumbusAdmobRewardedAdapter mRewardedVideo;
    /**
     * A separate instance from mRewardedVideo, so loading a rewarded interstitial does not destroy
     * the ad held for a rewarded video load, and the reverse.
     */
    private ColumbusAdmobRewardedAdapter mRewardedInterstitial;
    private ColumbusAdmobBannerAdapter mBanner;

    /**
     * Init and every load are posted here, so the lazily set adapter fields are only read and
     * written on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both keys are looked up inside the JSON object stored under ARG_KEY_PARAMETER, not directly
     * in the server parameters bundle.
     */
    public static final String ARG_PLACEMENT_ID = "placement_id";
    public static final String ARG_APP_ID = "app_id";

    public static final String ARG_KEY_PARAMETER = "parameter";
    public static final String TAG = "ColumbusAdmobAdapter";
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final String ERROR_MESSAGE_INVALID_REQUEST = "Invalid request";

    public ColumbusAdmobMediationAdapter() {
        log("constructor");
    }

    public static void openLog() {
        // The flag is set before the log call below, so the "openLog" message itself is printed.
        sIsLogOpen = true;
        AdGlobalSdk.setDebugOn(true);
        log("openLog");
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        String version = null;
        try {
            // Any Throwable from the SDK is caught, and a null result falls back to "1.0.0", so
            // parseVersion always gets a non-null string.
            version = AdGlobalSdk.getColumbusVersion();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (version == null) {
            version = "1.0.0";
        }

        return parseVersion(version);
    }

    @Override
    public VersionInfo getVersionInfo() {
        // parseVersion drops the suffix after the hyphen before reading the numbers.
        return parseVersion("23.2.0.2-SNAPSHOT");
    }

    @Override
    public void initialize(final Context context, final InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // The set removes duplicates, so several configurations carrying the same app id count as
        // one.
        Set<String> set = new HashSet<>();
        for (MediationConfiguration cfg : list) {
            String appId = parseAppIdFromParameter(cfg.getServerParameters());
            if (appId != null) {
                set.add(appId);
            }
        }
        int count = set.size();
        // Zero ids (no configuration had a readable app_id) and two or more distinct ids both
        // fail; for example ids A, A and B give count 2 and the callback receives the failure
        // message.
        if (count != 1) {
            String message = "ColumbusAdmobMediationAdapter: init failed appIdCount=" + count;
            logE(message);
            initializationCompleteCallback.onInitializationFailed(message);
            return;
        }
        final String appIdAndSecret = set.iterator().next();
        // Setup is deferred to the main thread, and the completion callback is handed over with it
        // instead of being called here.
        mMainHandler.post(new Runnable() {
            public void run() {
                ColumbusAdmobAdapterInitHelper.initialize(context, initializationCompleteCallback, appIdAndSecret);
            }
        });
    }

    /**
     * Fallback used when a load arrives before initialization; it passes a null completion
     * callback and uses whatever app id this single request carries, which may be null.
     */
    private void initSdkWithConfig(MediationAdConfiguration cfg) {
        String appIdAndSecret = parseAppIdFromParameter(cfg.getServerParameters());
        ColumbusAdmobAdapterInitHelper.initialize(cfg.getContext(), null, appIdAndSecret);
    }

    @Override
    public void loadBannerAd(final MediationBannerAdConfiguration cfg, final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                // The check runs inside the posted runnable, so it sees any initialization posted
                // earlier to the same main-thread queue.
                if (!ColumbusAdmobAdapterInitHelper.isInitialized()) {
                    initSdkWithConfig(cfg);
                }
                if (mBanner == null) {
                    mBanner = new ColumbusAdmobBannerAdapter();
                }
                // The same banner adapter instance serves every banner request made through this
                // adapter.
                mBanner.loadBannerAd(cfg, callback);
            }
        });
    }

    @Override
    public void loadInterstitialAd(final MediationInterstitialAdConfiguration cfg, final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!ColumbusAdmobAdapterInitHelper.isInitialized()) {
                    initSdkWithConfig(cfg);
                }
                if (mInterstitial == null) {
                    mInterstitial = new ColumbusAdmobInterstitialAdapter();
                }
                mInterstitial.loadInterstitialAd(cfg, callback);
            }
        });
    }

    @Override
    public void loadRewardedAd(final MediationRewardedAdConfiguration cfg, final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!ColumbusAdmobAdapterInitHelper.isInitialized()) {
                    initSdkWithConfig(cfg);
                }
                if (mRewardedVideo == null) {
                    mRewardedVideo = new ColumbusAdmobRewardedAdapter();
                }
                mRewardedVideo.loadRewardedAd(cfg, callback);
            }
        });
    }

    @Override
    public void loadRewardedInterstitialAd(final MediationRewardedAdConfiguration cfg, final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!ColumbusAdmobAdapterInitHelper.isInitialized()) {
                    initSdkWithConfig(cfg);
                }
                if (mRewardedInterstitial == null) {
                    mRewardedInterstitial = new ColumbusAdmobRewardedAdapter();
                }
                mRewardedInterstitial.loadRewardedAd(cfg, callback);
            }
        });
    }

    VersionInfo parseVersion(String version) {
        if (version.contains("-")) {
            version = version.split("-")[0];
        }
        int[] versionArray = new int[3];

        // Parts beyond the third are folded into the micro version, two digits each
        String[] strArr = version.split("\\.");
        for (int i = 0; i < strArr.length; i++) {
            if (i >= 3) {
                versionArray[2] = versionArray[2] * 100 + Integer.parseInt(strArr[i]);
            } else {
                versionArray[i] = Integer.parseInt(strArr[i]);
            }
        }
        return new VersionInfo(versionArray[0], versionArray[1], versionArray[2]);
    }

    /**
     * Returns null when the bundle is null, the "parameter" entry is missing or empty, the JSON
     * cannot be parsed, or it has no placement_id, since JSONObject.getString throws for a missing
     * key and the exception is caught.
     */
    static String parsePlacementId(Bundle serverParameters) {
        String placementId = null;
        if (serverParameters != null) {
            String parameterStr = serverParameters.getString(ARG_KEY_PARAMETER);
            if (TextUtils.isEmpty(parameterStr)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(parameterStr);
                placementId = jsonObject.getString(ARG_PLACEMENT_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return placementId;
    }

    /**
     * Same rules as parsePlacementId but for app_id; initialize treats a null result as "no id"
     * and skips it.
     */
    static String parseAppIdFromParameter(Bundle serverParameters) {
        String appId = null;
        if (serverParameters != null) {
            String parameterStr = serverParameters.getString(ARG_KEY_PARAMETER);
            if (TextUtils.isEmpty(parameterStr)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(parameterStr);
                appId = jsonObject.getString(ARG_APP_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appId;
    }

    /**
     * Verbose log, printed only when openLog has been called; a null message is written as the
     * text "null".
     */
    static void log(String msg) {
        if (sIsLogOpen) {
            Log.v(TAG, msg == null ? "null" : msg);
        }
    }

    /**
     * Error-level counterpart of log, with the same flag check and null handling.
     */
    static void logE(String msg) {
        if (sIsLogOpen) {
            Log.e(TAG, msg == null ? "null" : msg);
        }
    }

    /**
     * Warning-level counterpart of log, with the same flag check and null handling.
     */
    static void logW(String msg) {
        if (sIsLogOpen) {
            Log.w(TAG, msg == null ? "null" : msg);
        }
    }
}
