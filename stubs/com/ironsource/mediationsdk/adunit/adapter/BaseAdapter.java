/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

public abstract class BaseAdapter {
    public abstract String getAdapterVersion();

    public abstract String getNetworkSDKVersion();

    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);
}
