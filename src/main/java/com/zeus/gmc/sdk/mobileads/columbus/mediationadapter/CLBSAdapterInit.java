/*
 * Initializes the Columbus ad SDK once from an "appId#appKey" string and reports the outcome
 * through a callback. initSdk returns early when the static flag is set, otherwise parses the
 * string and hands the two parts to initSdkInternal. initSdkInternal calls the SDK under the class
 * lock and sets the flag only on success. Failures reach the callback as code 1 for bad parameters
 * or 2 for internal errors.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public final class CLBSAdapterInit {

    /**
     * Set only after AdGlobalSdk.initialize returns without throwing, so a failed attempt can be
     * retried by a later initSdk call.
     */
    private static boolean sIsInitialized = false;

    public static String getColumbusSDKVersion() {
        try {
            return AdGlobalSdk.getColumbusVersion();
        } catch (Throwable e) {
            e.printStackTrace();
            // An empty string means the version could not be read.
            return "";
        }
    }

    public static void initSdk(final String params, final Context context, final InitCallback callback) {
        if (sIsInitialized) {
            if (callback != null) {
                callback.onInitSuccess();
            }
            return;
        }

        String errorMessage = null;
        // 0: no error, 1: parameter error, 2: internal error
        int errorCode = 2;
        try {
            String[] parametersOrNull = parseParametersOrNull(params);
            if (parametersOrNull != null) {
                errorMessage = initSdkInternal(context, parametersOrNull[0], parametersOrNull[1]);
                if (errorMessage != null) {
                    errorMessage = "Internal error " + errorMessage;
                } else {
                    errorCode = 0;
                }
            } else {
                errorCode = 1;
                errorMessage = "Parameter error";
            }
        } catch (Throwable e) {
            e.printStackTrace();
            errorMessage = "Internal error " + e;
        }

        if (callback == null) {
            return;
        }
        if (errorMessage != null) {
            callback.onInitFail(errorCode, errorMessage);
        } else {
            callback.onInitSuccess();
        }
    }

    private static String initSdkInternal(Context context, String appId, String appKey) {
        // Callers that both passed the unlocked check in initSdk are serialized here, and the
        // second one sees the flag and skips initialize.
        synchronized (CLBSAdapterInit.class) {
            if (!sIsInitialized) {
                try {
                    AdGlobalSdk.initialize(context, appId, appKey);
                    sIsInitialized = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return "" + e;
                }
            }

            return null;
        }
    }

    public static boolean isInitialized() {
        if (sIsInitialized) {
            return true;
        }
        // Re-reads the flag under the same lock that initSdkInternal writes it with.
        synchronized (CLBSAdapterInit.class) {
            return sIsInitialized;
        }
    }

    // Expects exactly two non-empty parts separated by '#'.
    private static String[] parseParametersOrNull(String params) {
        String[] parts;
        if (!TextUtils.isEmpty(params) && params.contains("#")) {
            // "a#b" gives two parts; "a#b#c" gives three and is rejected; "a#" splits to just
            // ["a"] because trailing empty strings are dropped, so it is rejected too.
            parts = params.split("#");
            if (parts.length != 2) {
                return null;
            } else {
                String appId = parts[0];
                String appKey = parts[1];
                return TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? null : parts;
            }
        } else {
            return null;
        }
    }

    public interface InitCallback {
        void onInitFail(int errorCode, String errorMessage);

        void onInitSuccess();
    }
}
