/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseBanner<T extends BaseAdapter> {
    protected BaseBanner(NetworkSettings networkSettings) {
    }

    public abstract void loadAd(AdData adData, Activity activity, ISBannerSize size, BannerAdListener listener);

    public abstract void destroyAd(AdData adData);
}
