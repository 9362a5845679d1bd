/*
 * Covers InterstitialAd, which opens IconsAdActivity instead of drawing into a container. After
 * load then show, the screen starts with a fade-in, and the activity built from that intent fades
 * out on back. loadAndShow starts it once the load completes.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    @Rule
    public final AdHost host = new AdHost();

    @Test
    public void loadThenShowFadesTheAdScreenInAndBackFadesItOut() throws Exception {
        InterstitialAd ad = new InterstitialAd(host.activity, host.listener);
        ad.load();
        // isReady turns true when the load is done, and until show only loaded has been reported.
        AdHost.await(ad::isReady);
        assertEquals(List.of("loaded"), host.events);

        ad.show();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(IconsAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("interstitial_ad", intent.getStringExtra("ad_type"));
        assertEquals(R.anim.mi_gg_fade_in, shadowOf(host.activity).getPendingTransitionEnterAnimationResourceId());

        // Building the screen from the captured intent proves the intent carries enough to render
        // it. The interstitial type yields adStyle 3.
        IconsAdActivity screen = Robolectric.buildActivity(IconsAdActivity.class, intent).setup().get();
        assertEquals(3, screen.adStyle);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.mi_gg_fade_out, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void loadAndShowOpensTheScreenOnceLoaded() throws Exception {
        new InterstitialAd(host.activity, host.listener).loadAndShow();
        AdHost.await(() -> !host.events.isEmpty());
        assertEquals("interstitial_ad", shadowOf(host.activity).getNextStartedActivity().getStringExtra("ad_type"));
    }
}
