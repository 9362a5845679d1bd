/*
 * Stand-in for the Google Mobile Ads SDK (not part of this project): only what the Columbus
 * AdMob adapter calls.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationConfiguration {
    private final Bundle mServerParameters;

    public MediationConfiguration(Bundle serverParameters) {
        mServerParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return mServerParameters;
    }
}
