/*
 * Stand-in for the Columbus ad SDK (not part of this project): only what the adapters call.
 * Ads load when the SDK was initialised and their placement id is set.
 */
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class AdGlobalSdk {
    public static final int ERROR_NOT_INITIALIZED = 1001;
    public static final int ERROR_NO_PLACEMENT = 1002;

    private static boolean sInitialized;
    private static Boolean sGDPRConsent;
    private static Boolean sConsentAtInit;
    private static boolean sDebug;

    private AdGlobalSdk() {
    }

    public static void initialize(Context context, String appId, String appKey) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("context, appId and appKey are required");
        }
        sConsentAtInit = sGDPRConsent;
        sInitialized = true;
        if (sDebug) Log.d("Columbus", "initialized " + appId + ", GDPR consent " + sGDPRConsent);
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setGDPRConsent(boolean consent) {
        sGDPRConsent = consent;
    }

    /** The GDPR consent in force when the SDK was initialised, or null. */
    public static Boolean getConsentAtInit() {
        return sConsentAtInit;
    }

    public static String getColumbusVersion() {
        return "3.4.1";
    }

    public static void setDebugOn(boolean debug) {
        sDebug = debug;
    }

    /** 0 when an ad of placeId can load, else the error code. */
    public static int loadError(String placeId) {
        if (!sInitialized) return ERROR_NOT_INITIALIZED;
        return TextUtils.isEmpty(placeId) ? ERROR_NO_PLACEMENT : 0;
    }

    public static String errorMessage(int code) {
        return code == ERROR_NOT_INITIALIZED ? "SDK is not initialized" : "placement id is empty";
    }
}
