/*
 * Tests AdJsonParser's conversion between ad JSON and the model classes. An ad answer must survive
 * parse and toJson unchanged, with the model's type taken from parseAd's argument. Answers missing
 * required parts must raise JSONException, and a splash entry must yield its type, duration and
 * cache key.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.AdModel;
import model.SplashAdMaterial;

@RunWith(RobolectricTestRunner.class)
public class AdJsonParserTest {
    /**
     * One item with two fully filled apps, so the round trip covers every field the parser reads.
     */
    private static final String AD = "{\"frameUrl\":\"f\",\"items\":[{\"iconUrl\":\"i\",\"apps\":["
            + "{\"packageName\":\"a\",\"title\":\"A\",\"iconUrl\":\"ai\",\"imageUrl\":\"am\",\"url\":\"au\"},"
            + "{\"packageName\":\"b\",\"title\":\"B\",\"iconUrl\":\"bi\",\"imageUrl\":\"bm\",\"url\":\"bu\"}]}]}";

    @Test
    public void adRoundTrips() throws Exception {
        AdModel model = AdJsonParser.parseAd(new JSONObject(AD), "icon_ad");
        // The check compares text, so toJson must emit the same fields, in the same order, as AD;
        // Android's org.json keeps insertion order.
        assertEquals(new JSONObject(AD).toString(), AdJsonParser.toJson(model).toString());
        // The type comes only from the argument, so parsing the same JSON again with
        // "interstitial_ad" changes it.
        AdModel again = AdJsonParser.parseAd(AdJsonParser.toJson(model), "interstitial_ad");
        assertEquals("interstitial_ad", again.type);
        assertEquals("bu", again.items.get(0).apps.get(1).url);
        assertEquals("f", again.frameUrl);
    }

    @Test
    public void badAnswersAreRejected() {
        // Each case drops something AD has: the items, every item, an item's iconUrl along with
        // its apps, or an app's fields other than packageName.
        for (String bad : new String[]{"{}", "{\"items\":[]}", "{\"items\":[{\"apps\":[]}]}",
                "{\"items\":[{\"iconUrl\":\"i\",\"apps\":[{\"packageName\":\"a\"}]}]}"}) {
            assertThrows(bad, JSONException.class, () -> AdJsonParser.parseAd(new JSONObject(bad), "icon_ad"));
        }
        assertThrows(JSONException.class, () -> AdJsonParser.parseAds(new JSONArray("[{\"url\":\"u\"}]")));
        // A type of 3 fails even with url, duration and cacheKey present, and a type of 2 without
        // url fails too.
        assertThrows(JSONException.class, () -> AdJsonParser.parseSplash(
                new JSONObject("{\"url\":\"u\",\"type\":3,\"duration\":3,\"cacheKey\":\"k\"}")));
        assertThrows(JSONException.class, () -> AdJsonParser.parseSplash(new JSONObject("{\"type\":2,\"duration\":3,\"cacheKey\":\"k\"}")));
    }

    @Test
    public void splashReadsTypeAndSeconds() throws Exception {
        SplashAdMaterial splash = AdJsonParser.parseSplash(new JSONObject(
                "{\"id\":\"s\",\"url\":\"u\",\"type\":1,\"duration\":5,\"cacheKey\":\"k\",\"jumpUrl\":\"j\"}"));
        assertEquals(1, splash.type);
        assertEquals(5, splash.duration);
        assertEquals("k", splash.cacheKey);
    }
}
