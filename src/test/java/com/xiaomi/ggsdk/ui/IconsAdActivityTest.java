/*
 * Starts IconsAdActivity from intents shaped like the one an ad sends: ad JSON, index 0 and type.
 * The first test parses the server's icon data file and serializes it again with
 * AdJsonParser.toJson. It then checks the app rows, the link tap and the close button. The second
 * test passes malformed or incomplete ads and expects the screen to finish with no rows.
 */
package com.xiaomi.ggsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.ggsdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import model.AdModel;
import util.AdJsonParser;

@RunWith(RobolectricTestRunner.class)
public class IconsAdActivityTest {
    private static Intent intent(String ad, String type) {
        return new Intent(RuntimeEnvironment.getApplication(), IconsAdActivity.class)
                .putExtra("ad", ad).putExtra("ad_index", 0).putExtra("ad_type", type);
    }

    @Test
    public void showsTheItemsAppsAndTapOpensTheLink() throws Exception {
        // The data file path is relative to the directory the tests run in.
        AdModel model = AdJsonParser.parseAd(new JSONObject(Files.readString(Paths.get("stubs/adserver/data/icon.json"))), "icon_ad");
        IconsAdActivity activity = Robolectric.buildActivity(IconsAdActivity.class,
                intent(AdJsonParser.toJson(model).toString(), "icon_ad")).setup().get();
        // The icon_ad type yields adStyle 1, where the interstitial type yields 3.
        assertEquals(1, activity.adStyle);
        ViewGroup apps = activity.findViewById(R.id.apps);
        assertEquals(2, apps.getChildCount());
        // The second row's name comes from the second app in the data file.
        assertEquals("Street Racer", ((TextView) apps.getChildAt(1).findViewById(R.id.name)).getText().toString());

        apps.getChildAt(1).performClick();
        assertEquals(model.items.get(0).apps.get(1).url, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adThatIsNotValidFinishesWithoutCrash() {
        // The inputs are text that is not JSON, an ad with no items, and a frame url without
        // items. Each must finish during setup instead of throwing.
        for (String ad : new String[]{"not json", "{\"items\":[]}", "{\"frameUrl\":\"x\"}"}) {
            IconsAdActivity activity = Robolectric.buildActivity(IconsAdActivity.class, intent(ad, "icon_ad")).setup().get();
            assertTrue(ad, activity.isFinishing());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.apps)).getChildCount());
        }
    }
}
