/*
 * Acts as both mediation hosts under Robolectric. First it calls the ironSource custom adapter,
 * banner, interstitial and rewarded-video classes with AdData built from single key-value maps.
 * Then it calls ColumbusAdmobMediationAdapter as Google Mobile Ads would, with configurations
 * whose Bundle holds a JSON string under "parameter". The listener and callback classes print
 * every event and keep the loaded banner view or ad object, which later steps click or show. Shown
 * ads are reached through the latest Dialog, and idle() runs queued looper tasks so posted
 * callbacks print before the next step.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.ironsource.adapters.custom.clbs.CLBSCustomAdapter;
import com.ironsource.adapters.custom.clbs.CLBSCustomBanner;
import com.ironsource.adapters.custom.clbs.CLBSCustomInterstitial;
import com.ironsource.adapters.custom.clbs.CLBSCustomRewardedVideo;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * Plays the two mediation SDKs' part: ironSource loads the CLBS custom adapters, Google Mobile Ads
 * loads ColumbusAdmobMediationAdapter; each result is printed.
 * Run with: mvn -q test -Dtest='*Example' -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediationHostExample {
    /**
     * Concatenation prints null values as "null" instead of failing.
     */
    private static void print(String label, Object result) {
        System.out.println(label + ": " + result);
    }

    /**
     * Wraps one key-value pair in AdData; every ironSource call here passes its settings this way,
     * under keys such as "apps" or "breakdowns.pid".
     */
    private static AdData data(String key, String value) {
        return new AdData(Map.of(key, value));
    }

    /** ironSource's listeners: every format's events, printed. */
    private static class IronSourceListener implements BannerAdListener, InterstitialAdListener, RewardedVideoAdListener {
        private final String label;
        /**
         * Set by the view-carrying onAdLoadSuccess so the test can click the banner loaded last;
         * it stays null until a banner loads.
         */
        View bannerView;

        IronSourceListener(String label) {
            this.label = label;
        }

        public void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams) {
            bannerView = view;
            // The hex identity hash tells view objects apart, so repeated loads show whether the
            // same view comes back.
            print(label, "onAdLoadSuccess " + view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view)));
        }

        /**
         * The overload without a view is the one the interstitial and rewarded listeners receive.
         */
        public void onAdLoadSuccess() { print(label, "onAdLoadSuccess"); }
        public void onAdLoadFailed(AdapterErrorType type, int code, String message) { print(label, "onAdLoadFailed " + type + " " + code + " " + message); }
        public void onAdOpened() { print(label, "onAdOpened"); }
        public void onAdShowSuccess() { print(label, "onAdShowSuccess"); }
        public void onAdShowFailed(int code, String message) { print(label, "onAdShowFailed " + code + " " + message); }
        public void onAdClicked() { print(label, "onAdClicked"); }
        public void onAdClosed() { print(label, "onAdClosed"); }
        public void onAdRewarded() { print(label, "onAdRewarded"); }
    }

    /** Google Mobile Ads' callbacks, printed; keeps the loaded ads to show them. */
    private static class AdMobCallback implements MediationAdLoadCallback<Object, Object>, MediationInterstitialAdCallback, MediationRewardedAdCallback {
        private final String label;
        /**
         * Holds whatever onSuccess was given, later cast to MediationInterstitialAd or
         * MediationRewardedAd to show it; null if the load failed.
         */
        Object ad;

        AdMobCallback(String label) {
            this.label = label;
        }

        /**
         * Returns this as the ad's event callback, so the loaded ad's later events print under the
         * same label.
         */
        public Object onSuccess(Object loaded) { ad = loaded; print(label, "onSuccess"); return this; }
        public void onFailure(AdError error) { print(label, "onFailure " + error); }
        public void reportAdClicked() { print(label, "reportAdClicked"); }
        public void reportAdImpression() { print(label, "reportAdImpression"); }
        public void onAdOpened() { print(label, "onAdOpened"); }
        public void onAdClosed() { print(label, "onAdClosed"); }
        public void onVideoComplete() { print(label, "onVideoComplete"); }
        /**
         * Only the reward amount is printed, not its type.
         */
        public void onUserEarnedReward(RewardItem reward) { print(label, "onUserEarnedReward " + reward.getAmount()); }
    }

    /**
     * The warnings are suppressed for the raw MediationAdLoadCallback casts, which are needed
     * because AdMobCallback's type parameters are both Object.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // ironSource initialises the network adapter
        NetworkInitializationListener init = new NetworkInitializationListener() {
            public void onInitSuccess() { print("init", "onInitSuccess"); }
            public void onInitFailed(int code, String message) { print("init", "onInitFailed " + code + " " + message); }
        };
        CLBSCustomAdapter network = new CLBSCustomAdapter();
        // The first init passes an app id without '#'; consent is set before the second init,
        // which passes "appId#appKey", and the print after it reads the consent recorded at init.
        network.init(data("apps", "appId"), activity, init);
        CLBSCustomAdapter.setGDPRConsent(true);
        network.init(data("apps", "appId#appKey"), activity, init);
        print("consent the SDK had at init", AdGlobalSdk.getConsentAtInit());
        print("versions", network.getAdapterVersion() + " / SDK " + network.getNetworkSDKVersion());

        // banner
        CLBSCustomBanner banner = new CLBSCustomBanner(new NetworkSettings());
        IronSourceListener bannerListener = new IronSourceListener("banner");
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        // The same placement is loaded twice with one listener, and the identity hashes printed
        // show whether the view is reused.
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        // Clicks the view from the last successful banner load.
        bannerListener.bannerView.performClick();
        banner.destroyAd(data("breakdowns.pid", "banner-1"));
        print("after destroyAd", "a new view");
        // Loads again after destroyAd. The next load passes a map without "breakdowns.pid", so the
        // listener shows how a missing placement is reported.
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        banner.loadAd(data("apps", "no tag"), activity, new ISBannerSize(320, 50), bannerListener);

        // interstitial
        CLBSCustomInterstitial interstitial = new CLBSCustomInterstitial(new NetworkSettings());
        IronSourceListener isListener = new IronSourceListener("interstitial");
        // showAd is called before any load, so the listener shows what happens when no ad is
        // available.
        interstitial.showAd(data("breakdowns.pid", "inter-1"), isListener);
        interstitial.loadAd(data("breakdowns.pid", "inter-1"), activity, isListener);
        print("isAdAvailable", interstitial.isAdAvailable(data("breakdowns.pid", "inter-1")));
        interstitial.showAd(data("breakdowns.pid", "inter-1"), isListener);
        // Clicks and dismisses the shown interstitial's dialog.
        tapAndClose();

        // rewarded video
        CLBSCustomRewardedVideo video = new CLBSCustomRewardedVideo(new NetworkSettings());
        IronSourceListener rvListener = new IronSourceListener("rewarded");
        video.loadAd(data("breakdowns.pid", "video-1"), activity, rvListener);
        print("isAdAvailable", video.isAdAvailable(data("breakdowns.pid", "video-1")));
        video.showAd(data("breakdowns.pid", "video-1"), rvListener);

        // Google Mobile Ads loads the AdMob adapter
        ColumbusAdmobMediationAdapter.openLog();
        ColumbusAdmobMediationAdapter adapter = new ColumbusAdmobMediationAdapter();
        InitializationCompleteCallback initialized = new InitializationCompleteCallback() {
            public void onInitializationSucceeded() { print("initialize", "succeeded"); }
            public void onInitializationFailed(String error) { print("initialize", "failed: " + error); }
        };
        // Initialises first with two configurations whose app_id values differ, then with one;
        // idle() below lets posted init results print.
        adapter.initialize(activity, initialized, List.of(config("{\"app_id\":\"a#1\"}"), config("{\"app_id\":\"b#2\"}")));
        adapter.initialize(activity, initialized, List.of(config("{\"app_id\":\"appId#secret\"}")));
        idle();
        print("versions", "adapter " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());
        // One placement Bundle is reused for every format below.
        Bundle placement = parameters("{\"placement_id\":\"p-1\"}");
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement, AdSize.BANNER), (MediationAdLoadCallback) new AdMobCallback("banner"));
        AdMobCallback inter = new AdMobCallback("interstitial");
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, placement), (MediationAdLoadCallback) inter);
        AdMobCallback rewarded = new AdMobCallback("rewarded");
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, placement), (MediationAdLoadCallback) rewarded);
        AdMobCallback rewardedInter = new AdMobCallback("rewarded interstitial");
        adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(activity, placement), (MediationAdLoadCallback) rewardedInter);
        // "{}" carries no placement_id, so this callback shows the failure for a missing
        // placement.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameters("{}")), (MediationAdLoadCallback) new AdMobCallback("no placement"));
        idle();
        ((MediationInterstitialAd) inter.ad).showAd(activity);
        // Clicks and dismisses the interstitial's dialog before the rewarded ads are shown.
        tapAndClose();
        ((MediationRewardedAd) rewarded.ad).showAd(activity);
        ((MediationRewardedAd) rewardedInter.ad).showAd(activity);
    }

    /**
     * Clicks the first child of the latest dialog's content view, dismisses that dialog and runs
     * the looper so the click and close callbacks print. A dialog must already be showing.
     */
    private static void tapAndClose() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        content.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private static void idle() {
        // Runs only the tasks due now, without advancing the looper clock, so delayed tasks stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the JSON under the "parameter" key, the one Bundle entry each configuration here
     * carries.
     */
    private static Bundle parameters(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", json);
        return bundle;
    }

    private static MediationConfiguration config(String json) {
        // Wraps that same single-entry Bundle in the configuration passed to initialize.
        return new MediationConfiguration(parameters(json));
    }
}
