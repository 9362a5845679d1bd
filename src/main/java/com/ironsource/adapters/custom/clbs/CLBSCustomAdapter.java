/*
 * Bridges the mediation SDK's network initialization to the ad network SDK. init first forwards
 * any stored GDPR consent, then starts the network SDK with the app key read from AdData, and
 * relays success or failure to the mediation listener. Static flags hold settings the host app
 * sets beforehand, and the ad unit classes read them later.
 */
package com.ironsource.adapters.custom.clbs;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.CLBSAdapterInit;

public class CLBSCustomAdapter extends BaseAdapter {

    public static final String ARG_APP_KEY = "apps";
    public static final String ARG_TAG_ID = "breakdowns.pid";

    private static boolean sAllowCachedAd;
    /**
     * Boxed so that null means the app never set consent; in that case init forwards nothing to
     * the network SDK.
     */
    private static Boolean sUserGDPRConsent;

    public static boolean isAllowCachedAd() {
        return sAllowCachedAd;
    }

    /**
     * Prepare and set GDPR consent before init the sdk.
     */
    private void setGDPRBeforeInit() {
        // Sets whether to allow reading your personal information
        if (sUserGDPRConsent != null) {
            AdGlobalSdk.setGDPRConsent(sUserGDPRConsent);
        }
    }

    /**
     * The stored value reaches the network SDK only at the next init, because only
     * setGDPRBeforeInit pushes it.
     */
    public static void setGDPRConsent(boolean consent) {
        sUserGDPRConsent = consent;
    }

    /**
     * The interstitial and rewarded video loaders read this to decide whether an ad that is
     * already loaded may be reported as loaded again without a new request.
     */
    public static void setsAllowCachedAd(boolean sAllowCachedAd) {
        CLBSCustomAdapter.sAllowCachedAd = sAllowCachedAd;
    }

    @Override
    public String getAdapterVersion() {
        return "8.2.1.3-SNAPSHOT";
    }

    @Override
    public String getNetworkSDKVersion() {
        return CLBSAdapterInit.getColumbusSDKVersion();
    }

    @Override
    public void init(AdData adData, final Context context, final NetworkInitializationListener listener) {
        // Runs before initSdk so that consent is already set when the network SDK starts.
        setGDPRBeforeInit();
        // A null adData passes a null app key instead of failing here, and a null listener turns
        // both callbacks into no-ops.
        CLBSAdapterInit.initSdk(adData == null ? null : adData.getString(ARG_APP_KEY), context, new CLBSAdapterInit.InitCallback() {
            @Override
            public void onInitSuccess() {
                if (listener != null) {
                    listener.onInitSuccess();
                }
            }

            @Override
            public void onInitFail(int errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onInitFailed(errorCode, errorMessage);
                }
            }
        });
    }
}
