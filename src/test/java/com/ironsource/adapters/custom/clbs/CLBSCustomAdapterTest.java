/*
 * Robolectric tests of the custom mediation adapter and its banner, interstitial and
 * rewarded-video classes, run through MediationHost. Each test starts from a reset host and a
 * fresh activity, initialises the network with an "apps" value, then loads and shows ads keyed by
 * the placement id under "breakdowns.pid". The host records listener calls as the method name plus
 * its argument list, so assertions compare exact call sequences, including code 1 for bad
 * parameters, 2 for showing with nothing loaded and 1001 for loading while the SDK is not
 * initialised.
 */
package com.ironsource.adapters.custom.clbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.MediationHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CLBSCustomAdapterTest {
    /**
     * Listeners from the host append each call to its calls list, which keeps init events
     * alongside ad events unless a test clears it.
     */
    private final MediationHost host = new MediationHost();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Resetting before every test keeps static SDK state from an earlier test from leaking in.
        MediationHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init(String apps) {
        new CLBSCustomAdapter().init(new AdData(Map.of("apps", apps)), activity, host.listener(NetworkInitializationListener.class));
    }

    private static AdData tag(String pid) {
        // A null pid gives AdData with no placement key at all, which the adapters reject as a
        // parameter error; an empty pid is checked separately for rewarded video.
        return new AdData(pid == null ? Map.of() : Map.of("breakdowns.pid", pid));
    }

    @Test
    public void initPassesConsentFirstAndReportsVersions() {
        // Consent is set before init so the test can check that the value reached the SDK at
        // initialisation time.
        CLBSCustomAdapter.setGDPRConsent(true);
        init("app#key");
        assertEquals(List.of("onInitSuccess"), host.calls);
        assertEquals(Boolean.TRUE, AdGlobalSdk.getConsentAtInit());
        assertEquals("8.2.1.3-SNAPSHOT", new CLBSCustomAdapter().getAdapterVersion());
        assertEquals("3.4.1", new CLBSCustomAdapter().getNetworkSDKVersion());
    }

    @Test
    public void appsMustBeTwoNonEmptyParts() {
        // None of these is exactly two non-empty parts around one '#': one part, an empty key, an
        // empty app, three parts, or nothing; with the null AdData below that makes six failures.
        for (String bad : new String[]{"app", "app#", "#key", "a#b#c", ""}) {
            init(bad);
        }
        new CLBSCustomAdapter().init(null, activity, host.listener(NetworkInitializationListener.class));
        assertEquals(6, host.calls.size());
        for (String call : host.calls) assertEquals("onInitFailed [1, Parameter error]", call);
        // None of the failed attempts may leave the SDK initialised.
        assertFalse(AdGlobalSdk.isInitialized());
    }

    @Test
    public void bannerLoadsOneViewPerTagAndDestroys() {
        init("app#key");
        List<View> views = new ArrayList<>();
        List<String> events = new ArrayList<>();
        // A hand-written listener replaces the host's so the loaded view itself can be kept and
        // clicked.
        BannerAdListener listener = new BannerAdListener() {
            @Override
            public void onAdLoadSuccess(View view, FrameLayout.LayoutParams layoutParams) {
                views.add(view);
            }

            @Override
            public void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage) {
                events.add(type + " " + errorCode + " " + errorMessage);
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        };
        CLBSCustomBanner banner = new CLBSCustomBanner(new NetworkSettings());
        banner.loadAd(tag("p1"), activity, new ISBannerSize(320, 50), listener);
        // Loading the same pid twice delivers the same view object, so a placement keeps one view
        // until it is destroyed.
        banner.loadAd(tag("p1"), activity, new ISBannerSize(320, 50), listener);
        assertEquals(2, views.size());
        assertSame(views.get(0), views.get(1));
        views.get(0).performClick();
        assertEquals(List.of("clicked"), events);

        // Destroying the pid drops its view: the later click records nothing and the next load
        // builds a new view.
        banner.destroyAd(tag("p1"));
        views.get(0).performClick();
        banner.loadAd(tag("p1"), activity, new ISBannerSize(320, 50), listener);
        assertNotSame(views.get(0), views.get(2));
        // With no pid the load fails with the internal error type, code 1 and "Parameter error"
        // instead of delivering a view.
        banner.loadAd(tag(null), activity, new ISBannerSize(320, 50), listener);
        assertEquals(List.of("clicked", "ADAPTER_ERROR_TYPE_INTERNAL 1 Parameter error"), events);
    }

    @Test
    public void interstitialLoadsShowsOnceAndFailsUnloaded() {
        init("app#key");
        // The init success is cleared so the list holds only ad events.
        host.calls.clear();
        CLBSCustomInterstitial interstitial = new CLBSCustomInterstitial(new NetworkSettings());
        InterstitialAdListener listener = host.listener(InterstitialAdListener.class);
        // Showing before any load fails with code 2 and "Internal error".
        interstitial.showAd(tag("p1"), listener);
        interstitial.loadAd(tag("p1"), activity, listener);
        assertTrue(interstitial.isAdAvailable(tag("p1")));
        interstitial.showAd(tag("p1"), listener);
        // One successful show uses up the loaded ad.
        assertFalse(interstitial.isAdAvailable(tag("p1")));
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the ad's dialog reports onAdClosed only after the main looper runs its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdShowFailed [2, Internal error]", "onAdLoadSuccess", "onAdOpened", "onAdShowSuccess", "onAdClosed"), host.calls);
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() {
        init("app#key");
        host.calls.clear();
        CLBSCustomRewardedVideo video = new CLBSCustomRewardedVideo(new NetworkSettings());
        RewardedVideoAdListener listener = host.listener(RewardedVideoAdListener.class);
        video.showAd(tag("p1"), listener);
        video.loadAd(tag("p1"), activity, listener);
        assertTrue(video.isAdAvailable(tag("p1")));
        video.showAd(tag("p1"), listener);
        // An empty pid is rejected like a missing one.
        video.loadAd(tag(""), activity, listener);
        assertEquals(List.of("onAdShowFailed [2, Internal error]", "onAdLoadSuccess", "onAdOpened", "onAdShowSuccess",
                "onAdRewarded", "onAdClosed", "onAdLoadFailed [ADAPTER_ERROR_TYPE_INTERNAL, 1, Parameter error]"), host.calls);
    }

    @Test
    public void cachedAdFlagDecidesReuse() throws Exception {
        init("app#key");
        CLBSCustomInterstitial interstitial = new CLBSCustomInterstitial(new NetworkSettings());
        CLBSCustomRewardedVideo video = new CLBSCustomRewardedVideo(new NetworkSettings());
        InterstitialAdListener isListener = host.listener(InterstitialAdListener.class);
        RewardedVideoAdListener rvListener = host.listener(RewardedVideoAdListener.class);
        interstitial.loadAd(tag("p1"), activity, isListener);
        video.loadAd(tag("p1"), activity, rvListener);
        // with the SDK no longer able to load, only a reused ad can succeed
        MediationHost.reset();
        // With reuse allowed, both loads succeed from the ads loaded earlier for "p1".
        CLBSCustomAdapter.setsAllowCachedAd(true);
        host.calls.clear();
        interstitial.loadAd(tag("p1"), activity, isListener);
        video.loadAd(tag("p1"), activity, rvListener);
        assertEquals(List.of("onAdLoadSuccess", "onAdLoadSuccess"), host.calls);
        // With reuse off, both loads reach the uninitialised SDK and fail with no-fill code 1001,
        // and the failure also leaves the rewarded video unavailable.
        CLBSCustomAdapter.setsAllowCachedAd(false);
        interstitial.loadAd(tag("p1"), activity, isListener);
        video.loadAd(tag("p1"), activity, rvListener);
        assertEquals("onAdLoadFailed [ADAPTER_ERROR_TYPE_NO_FILL, 1001, SDK is not initialized]", host.calls.get(2));
        assertEquals(host.calls.get(2), host.calls.get(3));
        assertFalse(video.isAdAvailable(tag("p1")));
    }
}
