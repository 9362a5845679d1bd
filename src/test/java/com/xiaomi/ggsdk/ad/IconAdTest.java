/*
 * Checks IconAd end to end against the test AdServer. Calling show before a load throws.
 * loadAndShow puts an IconAdView in the container, and its icon and frame images load afterwards.
 * A tap starts IconsAdActivity with the ad passed as JSON. loadFailure covers the ways a load can
 * fail; each reaches the listener as one failed event, and no view is added.
 */
package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.ggsdk.AdHost;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.ui.IconAdView;
import com.xiaomi.ggsdk.ui.IconsAdActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import util.AdJsonParser;

@RunWith(RobolectricTestRunner.class)
public class IconAdTest {
    @Rule
    public final AdHost host = new AdHost();

    @Test
    public void loadAndShowPutsIconInContainerAndTapOpensTheAdScreen() throws Exception {
        IconAd ad = new IconAd(host.activity, host.container, host.listener);
        // show needs a completed load, and calling it first throws IllegalStateException.
        assertThrows(IllegalStateException.class, ad::show);
        ad.loadAndShow();
        AdHost.await(() -> host.events.contains("present"));
        assertEquals(List.of("loaded", "present"), host.events);
        IconAdView view = (IconAdView) host.container.getChildAt(0);
        ViewGroup icon = (ViewGroup) view.getChildAt(0);
        // present can come before the images. The click therefore waits until both the icon and
        // the frame drawables are set.
        AdHost.await(() -> ((ImageView) icon.findViewById(R.id.icon_view)).getDrawable() != null
                && ((ImageView) icon.findViewById(R.id.frame_view)).getDrawable() != null);

        icon.performClick();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(IconsAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("icon_ad", intent.getStringExtra("ad_type"));
        // The intent's ad extra parses back with AdJsonParser, and its first item carries the two
        // apps of the default answer.
        assertEquals(2, AdJsonParser.parseAd(new JSONObject(intent.getStringExtra("ad")), "icon_ad").items.get(0).apps.size());
        // hide takes the view out of the container and adds dismiss after the earlier click.
        ad.hide();
        assertEquals(List.of("loaded", "present", "click", "dismiss"), host.events);
        assertEquals(0, host.container.getChildCount());
    }

    /**
     * Clears earlier events, overrides the icon endpoint's answer when one is given, runs load
     * alone and returns the first event. A null answer leaves the server as it is. The container
     * must stay empty for every failure.
     */
    private String loadFailure(String answer) throws Exception {
        host.events.clear();
        if (answer != null) host.server.answers.put("/ad/icon", answer);
        new IconAd(host.activity, host.container, host.listener).load();
        AdHost.await(() -> !host.events.isEmpty());
        assertEquals(0, host.container.getChildCount());
        return host.events.get(0);
    }

    @Test
    public void loadFailuresReachTheListener() throws Exception {
        String base = System.getProperty("ggsdk.api.base");
        assertEquals("failed no fill", loadFailure("{\"code\":3,\"reason\":\"no fill\"}"));
        // Code 0 with an empty items list fails at parsing, while the next answer parses but names
        // a frame image that cannot be fetched.
        assertEquals("failed Parse response json failed!", loadFailure("{\"code\":0,\"data\":{\"items\":[]}}"));
        assertEquals("failed ad src download failed!", loadFailure("{\"code\":0,\"data\":{\"frameUrl\":\"" + base
                + "/img/missing.png\",\"items\":[{\"iconUrl\":\"" + base + "/img/icon_1.png\",\"apps\":[]}]}}"));
        // With the server stopped the message is not pinned. Since "failed " is 7 characters, a
        // length above 7 only proves some message text follows.
        host.server.stop();
        String refused = loadFailure(null);
        assertTrue(refused, refused.startsWith("failed ") && refused.length() > 7);
    }
}
