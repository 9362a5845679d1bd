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
    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    private static AdData data(String key, String value) {
        return new AdData(Map.of(key, value));
    }

    /** ironSource's listeners: every format's events, printed. */
    private static class IronSourceListener implements BannerAdListener, InterstitialAdListener, RewardedVideoAdListener {
        private final String job;
        View bannerView;

        IronSourceListener(String job) {
            this.job = job;
        }

        public void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams) {
            bannerView = view;
            print(job, "onAdLoadSuccess " + view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view)));
        }

        public void onAdLoadSuccess() { print(job, "onAdLoadSuccess"); }
        public void onAdLoadFailed(AdapterErrorType type, int code, String message) { print(job, "onAdLoadFailed " + type + " " + code + " " + message); }
        public void onAdOpened() { print(job, "onAdOpened"); }
        public void onAdShowSuccess() { print(job, "onAdShowSuccess"); }
        public void onAdShowFailed(int code, String message) { print(job, "onAdShowFailed " + code + " " + message); }
        public void onAdClicked() { print(job, "onAdClicked"); }
        public void onAdClosed() { print(job, "onAdClosed"); }
        public void onAdRewarded() { print(job, "onAdRewarded"); }
    }

    /** Google Mobile Ads' callbacks, printed; keeps the loaded ads to show them. */
    private static class AdMobCallback implements MediationAdLoadCallback<Object, Object>, MediationInterstitialAdCallback, MediationRewardedAdCallback {
        private final String job;
        Object ad;

        AdMobCallback(String job) {
            this.job = job;
        }

        public Object onSuccess(Object loaded) { ad = loaded; print(job, "onSuccess"); return this; }
        public void onFailure(AdError error) { print(job, "onFailure " + error); }
        public void reportAdClicked() { print(job, "reportAdClicked"); }
        public void reportAdImpression() { print(job, "reportAdImpression"); }
        public void onAdOpened() { print(job, "onAdOpened"); }
        public void onAdClosed() { print(job, "onAdClosed"); }
        public void onVideoComplete() { print(job, "onVideoComplete"); }
        public void onUserEarnedReward(RewardItem reward) { print(job, "onUserEarnedReward " + reward.getAmount()); }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // J17 ironSource initialises the network adapter
        NetworkInitializationListener init = new NetworkInitializationListener() {
            public void onInitSuccess() { print("J17 init", "onInitSuccess"); }
            public void onInitFailed(int code, String message) { print("J17 init", "onInitFailed " + code + " " + message); }
        };
        CLBSCustomAdapter network = new CLBSCustomAdapter();
        network.init(data("apps", "appId"), activity, init);
        CLBSCustomAdapter.setGDPRConsent(true);
        network.init(data("apps", "appId#appKey"), activity, init);
        print("J17 consent the SDK had at init", AdGlobalSdk.getConsentAtInit());
        print("J17 versions", network.getAdapterVersion() + " / SDK " + network.getNetworkSDKVersion());

        // J18 banner
        CLBSCustomBanner banner = new CLBSCustomBanner(new NetworkSettings());
        IronSourceListener bannerListener = new IronSourceListener("J18 banner");
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        bannerListener.bannerView.performClick();
        banner.destroyAd(data("breakdowns.pid", "banner-1"));
        print("J18 after destroyAd", "a new view");
        banner.loadAd(data("breakdowns.pid", "banner-1"), activity, new ISBannerSize(320, 50), bannerListener);
        banner.loadAd(data("apps", "no tag"), activity, new ISBannerSize(320, 50), bannerListener);

        // J19 interstitial
        CLBSCustomInterstitial interstitial = new CLBSCustomInterstitial(new NetworkSettings());
        IronSourceListener isListener = new IronSourceListener("J19 interstitial");
        interstitial.showAd(data("breakdowns.pid", "inter-1"), isListener);
        interstitial.loadAd(data("breakdowns.pid", "inter-1"), activity, isListener);
        print("J19 isAdAvailable", interstitial.isAdAvailable(data("breakdowns.pid", "inter-1")));
        interstitial.showAd(data("breakdowns.pid", "inter-1"), isListener);
        tapAndClose();

        // J20 rewarded video
        CLBSCustomRewardedVideo video = new CLBSCustomRewardedVideo(new NetworkSettings());
        IronSourceListener rvListener = new IronSourceListener("J20 rewarded");
        video.loadAd(data("breakdowns.pid", "video-1"), activity, rvListener);
        print("J20 isAdAvailable", video.isAdAvailable(data("breakdowns.pid", "video-1")));
        video.showAd(data("breakdowns.pid", "video-1"), rvListener);

        // J21 Google Mobile Ads loads the AdMob adapter
        ColumbusAdmobMediationAdapter.openLog();
        ColumbusAdmobMediationAdapter adapter = new ColumbusAdmobMediationAdapter();
        InitializationCompleteCallback initialized = new InitializationCompleteCallback() {
            public void onInitializationSucceeded() { print("J21 initialize", "succeeded"); }
            public void onInitializationFailed(String error) { print("J21 initialize", "failed: " + error); }
        };
        adapter.initialize(activity, initialized, List.of(config("{\"app_id\":\"a#1\"}"), config("{\"app_id\":\"b#2\"}")));
        adapter.initialize(activity, initialized, List.of(config("{\"app_id\":\"appId#secret\"}")));
        idle();
        print("J21 versions", "adapter " + adapter.getVersionInfo() + ", SDK " + adapter.getSDKVersionInfo());
        Bundle placement = parameters("{\"placement_id\":\"p-1\"}");
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement, AdSize.BANNER), (MediationAdLoadCallback) new AdMobCallback("J21 banner"));
        AdMobCallback inter = new AdMobCallback("J21 interstitial");
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, placement), (MediationAdLoadCallback) inter);
        AdMobCallback rewarded = new AdMobCallback("J21 rewarded");
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, placement), (MediationAdLoadCallback) rewarded);
        AdMobCallback rewardedInter = new AdMobCallback("J21 rewarded interstitial");
        adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(activity, placement), (MediationAdLoadCallback) rewardedInter);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, parameters("{}")), (MediationAdLoadCallback) new AdMobCallback("J21 no placement"));
        idle();
        ((MediationInterstitialAd) inter.ad).showAd(activity);
        tapAndClose();
        ((MediationRewardedAd) rewarded.ad).showAd(activity);
        ((MediationRewardedAd) rewardedInter.ad).showAd(activity);
    }

    private static void tapAndClose() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        content.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle parameters(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", json);
        return bundle;
    }

    private static MediationConfiguration config(String json) {
        return new MediationConfiguration(parameters(json));
    }
}
