/*
 * Stand-in for the ironSource mediation SDK (not part of this project): only what the CLBS
 * adapters call.
 */
package com.ironsource.mediationsdk.adunit.adapter.listener;

import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface BannerAdListener {
    void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams);

    void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage);

    void onAdClicked();
}
