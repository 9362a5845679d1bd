/*
 * Stand-in for the Google Mobile Ads SDK (not part of this project): only what the Columbus
 * AdMob adapter calls.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    private final AdSize mAdSize;

    public MediationBannerAdConfiguration(Context context, Bundle serverParameters, AdSize adSize) {
        super(context, serverParameters);
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }
}
