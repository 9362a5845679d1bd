package com.xiaomi.ggsdk;

import android.app.Activity;

/**
 * SDK entry: keeps the app id and key that the SDK's requests carry.
 */
public final class MiGlobalGameSdk {
    private static String sAppId;
    private static String sAppKey;

    private MiGlobalGameSdk() {
    }

    public static void init(Activity activity, String appId) {
        sAppId = appId;
    }

    public static void init(String appKey) {
        sAppKey = appKey;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static String getAppKey() {
        return sAppKey;
    }
}
