/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseInterstitial<T extends BaseAdapter> {
    protected BaseInterstitial(NetworkSettings networkSettings) {
    }

    public abstract void loadAd(AdData adData, Activity activity, InterstitialAdListener listener);

    public abstract void showAd(AdData adData, InterstitialAdListener listener);

    public abstract boolean isAdAvailable(AdData adData);
}
