/*
 * Drives ColumbusAdmobMediationAdapter the way the Google Mobile Ads SDK would, with MediationHost
 * proxies recording every callback in host.calls and every loaded ad in host.ads. Each test starts
 * from reset static state and a new Robolectric activity. The initialize and loadAll helpers idle
 * the main looper after their calls, so callbacks queued there are recorded before the assertions.
 */
package com.zeus.gmc.sdk.mobileads.columbus.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({"unchecked", "rawtypes"})
public class ColumbusAdmobMediationAdapterTest {
    private final MediationHost host = new MediationHost();
    private final ColumbusAdmobMediationAdapter adapter = new ColumbusAdmobMediationAdapter();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // JUnit builds a new instance for each test, so host and adapter start empty. The SDK's
        // and the adapters' init flags and consent values are static, though, so without this
        // reset one test's initialize would change later outcomes.
        MediationHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Server parameters carry their JSON as a string under the key "parameter", and the adapter
    // reads both app_id and placement_id from it.
    private static Bundle parameter(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("parameter", json);
        return bundle;
    }

    private void initialize(String... appIds) {
        List<MediationConfiguration> configurations = new java.util.ArrayList<>();
        for (String appId : appIds) {
            // The id is inserted unescaped, so "app#secret" gives {"app_id":"app#secret"}, and ids
            // must not contain quotes or backslashes.
            configurations.add(new MediationConfiguration(parameter("{\"app_id\":\"" + appId + "\"}")));
        }
        // Each argument becomes one configuration. The first test passes the same id twice and
        // succeeds, while "a#1" and "b#2" fail with appIdCount=2, so repeated ids count once.
        adapter.initialize(activity, host.listener(InitializationCompleteCallback.class), configurations);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediationAdLoadCallback callback() {
        return host.listener(MediationAdLoadCallback.class);
    }

    // When every load succeeds, this order fixes the host.ads indices: banner 0, interstitial 1,
    // rewarded 2, rewarded interstitial 3, which the show steps below rely on.
    private void loadAll(Bundle placement) {
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement, AdSize.LEADERBOARD), callback());
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, placement), callback());
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, placement), callback());
        adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(activity, placement), callback());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeLoadsAndShowsEveryFormat() {
        adapter.openLog();
        initialize("app#secret", "app#secret");
        assertEquals(List.of("onInitializationSucceeded"), host.calls);
        assertEquals("23.2.2", adapter.getVersionInfo().toString());
        assertEquals("3.4.1", adapter.getSDKVersionInfo().toString());
        host.calls.clear();

        loadAll(parameter("{\"placement_id\":\"p1\"}"));
        assertEquals(4, host.ads.size());
        for (String call : host.calls) assertTrue(call, call.startsWith("onSuccess"));
        host.calls.clear();

        ((MediationInterstitialAd) host.ads.get(1)).showAd(activity);
        // The interstitial shows as a dialog. Clicking the first child of its content view and
        // then dismissing the dialog drives the click and close callbacks.
        Dialog shown = ShadowDialog.getLatestDialog();
        ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdOpened", "reportAdImpression", "reportAdClicked", "onAdClosed"), host.calls);
        host.calls.clear();
        ((MediationRewardedAd) host.ads.get(3)).showAd(activity);
        // Reward callbacks carry arguments such as the reward item, so only the method name before
        // the first space is compared.
        assertEquals(List.of("onAdOpened", "reportAdImpression", "onVideoComplete", "onUserEarnedReward", "onAdClosed"),
                host.calls.stream().map(call -> call.split(" ")[0]).toList());
    }

    @Test
    public void initializeNeedsExactlyOneAppId() {
        initialize("a#1", "b#2");
        initialize();
        assertEquals(List.of("onInitializationFailed [ColumbusAdmobMediationAdapter: init failed appIdCount=2]",
                "onInitializationFailed [ColumbusAdmobMediationAdapter: init failed appIdCount=0]"), host.calls);
        host.calls.clear();
        initialize("a#");
        assertEquals(List.of("onInitializationFailed [ColumbusAdmobMediationAdapter: invalid appIdAndSecret]"), host.calls);
        host.calls.clear();
        // loads before a successful initialize fail as invalid requests
        loadAll(parameter("{\"placement_id\":\"p1\"}"));
        // The host records each call as its name plus Arrays.toString of the arguments. The stub
        // AdError prints its code first, so each entry reads "onFailure [1 …", where 1 is
        // AdRequest.ERROR_CODE_INVALID_REQUEST.
        assertEquals(4, host.calls.size());
        for (String call : host.calls) assertTrue(call, call.startsWith("onFailure [1 "));
    }

    @Test
    public void missingPlacementIdIsAnInvalidRequest() {
        initialize("app#secret");
        host.calls.clear();
        // The bundle has app_id but no placement_id, so every format fails as an invalid request
        // even after a successful initialize.
        loadAll(parameter("{\"app_id\":\"app#secret\"}"));
        assertEquals(4, host.calls.size());
        for (String call : host.calls) assertTrue(call, call.startsWith("onFailure [1 Invalid request"));
    }

    @Test
    public void versionsAndParametersParse() {
        // The expected values fit this rule: text after '-' is dropped, missing parts count as 0,
        // and the parts from the third on are joined as two-digit groups into the micro number. So
        // 0.2 gives 0*100+2 = 2, and 3.4.5 gives 3*10000+4*100+5 = 30405.
        assertEquals("23.2.2", adapter.parseVersion("23.2.0.2-SNAPSHOT").toString());
        assertEquals("1.2.30405", adapter.parseVersion("1.2.3.4.5").toString());
        assertEquals("7.0.0", adapter.parseVersion("7").toString());

        assertEquals("p9", ColumbusAdmobMediationAdapter.parsePlacementId(parameter("{\"placement_id\":\"p9\"}")));
        // A null bundle, empty text, malformed JSON and a missing key all give null rather than an
        // exception.
        assertNull(ColumbusAdmobMediationAdapter.parsePlacementId(null));
        assertNull(ColumbusAdmobMediationAdapter.parsePlacementId(parameter("")));
        assertNull(ColumbusAdmobMediationAdapter.parsePlacementId(parameter("{not json")));
        assertNull(ColumbusAdmobMediationAdapter.parsePlacementId(parameter("{\"app_id\":\"a#b\"}")));
    }
}
