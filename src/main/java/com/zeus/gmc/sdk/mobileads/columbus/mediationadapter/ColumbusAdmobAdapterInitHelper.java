/*
 * Initializes the Columbus ad SDK from an "appId#secret" string and reports the result to an AdMob
 * mediation initialization callback, while ad loaders call isInitialized before they load. A
 * static flag is checked first, then checked again under the class lock, and it is set only after
 * AdGlobalSdk.initialize returns without throwing. A later call after success reports success
 * without initializing again. Any failure (empty input, a malformed string, or the SDK throwing)
 * leaves the flag false, so a later call can try again.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public class ColumbusAdmobAdapterInitHelper {

    /**
     * Becomes true only inside the class lock after the SDK initializes, and nothing here ever
     * resets it.
     */
    private static boolean sIsInitialized = false;

    /**
     * The outcome goes to cb as success or as a failure message when cb is non-null; SDK
     * exceptions are caught and turned into that message, not rethrown.
     */
    static void initialize(final Context context, final InitializationCompleteCallback cb, final String appIdAndSecret) {
        ColumbusAdmobMediationAdapter.log("initialize");
        if (sIsInitialized) {
            ColumbusAdmobMediationAdapter.log("already initialized");
            if (null != cb) cb.onInitializationSucceeded();
            return;
        }

        if (TextUtils.isEmpty(appIdAndSecret)) {
            if (null != cb) cb.onInitializationFailed("ColumbusAdmobMediationAdapter: appIdAndSecret is empty");
            return;
        }

        String initErrMsg = null;
        // The flag is checked again under the lock so that two threads racing past the first check
        // don't both initialize the SDK; the thread that loses keeps initErrMsg null and reports
        // success.
        synchronized(ColumbusAdmobAdapterInitHelper.class) {
            if (!sIsInitialized) {
                // expected format: "<appId>#<secret>"
                String[] res = appIdAndSecret.split("#");
                // split drops trailing empty strings, so "id#" gives one element and fails here,
                // and "a#b#c" gives three; "#secret" gives two elements with an empty appId and is
                // caught just below.
                if (res.length != 2) {
                    initErrMsg = "ColumbusAdmobMediationAdapter: invalid appIdAndSecret";
                } else {
                    String appId = res[0];
                    String secret = res[1];
                    if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret)) {
                        initErrMsg = "ColumbusAdmobMediationAdapter: invalid appIdAndSecret";
                    } else {
                        try {
                            AdGlobalSdk.initialize(context, appId, secret);
                            sIsInitialized = true;
                        } catch (Throwable e) {
                            // The throwable's string form becomes the failure message passed to
                            // cb.
                            initErrMsg = "" + e;
                            Log.e("ColumbusAdmobAdapter", "Columbus SDK Init Failed:", e);
                        }
                    }
                }
            }
        }

        if (null == initErrMsg) {
            ColumbusAdmobMediationAdapter.log("initialized");
            if (null != cb) cb.onInitializationSucceeded();
        } else {
            Log.e("ColumbusAdmobAdapter", "initialize failed: " + initErrMsg);
            if (null != cb) cb.onInitializationFailed(initErrMsg);
        }
    }

    /**
     * A fast read happens without the lock; only when it sees false is the lock taken, so a value
     * set under the lock by another thread is read again.
     */
    static boolean isInitialized() {
        if (sIsInitialized) {
            return true;
        }

        synchronized (ColumbusAdmobAdapterInitHelper.class) {
            if (sIsInitialized) {
                return true;
            }
            return false;
        }
    }
}
