/*
 * Turns the API's ad JSON into AdModel, AdItem, MoreGameApp and SplashAdMaterial objects, and
 * turns an ad model back into JSON. Required fields are read with get, so a missing one throws
 * JSONException and the whole parse fails. Optional fields use opt with a null or empty default.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.AdItem;
import model.AdModel;
import model.MoreGameApp;
import model.SplashAdMaterial;

/**
 * Reads the ad API's answers into the ad model, and writes an ad model back to the same JSON.
 */
public final class AdJsonParser {
    private AdJsonParser() {
    }

    /**
     * @throws JSONException when the JSON is not an ad with at least one item
     */
    public static AdModel parseAd(JSONObject json, String type) throws JSONException {
        AdModel model = new AdModel();
        model.type = type;
        // A missing frame stays null, and downloadAd drops null URLs.
        model.frameUrl = json.optString("frameUrl", null);
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject itemJson = items.getJSONObject(i);
            AdItem item = new AdItem();
            item.iconUrl = itemJson.getString("iconUrl");
            item.apps = parseAds(itemJson.getJSONArray("apps"));
            model.items.add(item);
        }
        // Checked after the loop, so any returned model has at least one item.
        if (model.items.isEmpty()) {
            throw new JSONException("ad has no item");
        }
        return model;
    }

    public static JSONObject toJson(AdModel model) throws JSONException {
        JSONArray items = new JSONArray();
        for (AdItem item : model.items) {
            JSONArray apps = new JSONArray();
            for (MoreGameApp app : item.apps) {
                apps.put(new JSONObject().put("packageName", app.packageName).put("title", app.title)
                        .put("iconUrl", app.iconUrl).put("imageUrl", app.imageUrl).put("url", app.url));
            }
            items.put(new JSONObject().put("iconUrl", item.iconUrl).put("apps", apps));
        }
        // Writes the keys that parseAd and parseAds read; the ad's type is not among them and
        // comes from parseAd's caller. Null fields are left out because JSONObject.put removes a
        // key given null.
        return new JSONObject().put("frameUrl", model.frameUrl).put("items", items);
    }

    /**
     * @throws JSONException when an app has no package name or link
     */
    public static List<MoreGameApp> parseAds(JSONArray json) throws JSONException {
        List<MoreGameApp> apps = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject appJson = json.getJSONObject(i);
            MoreGameApp app = new MoreGameApp();
            app.packageName = appJson.getString("packageName");
            app.url = appJson.getString("url");
            // A missing title becomes an empty string, and a missing icon or image becomes null,
            // which downloadAd drops from its icon list.
            app.title = appJson.optString("title");
            app.iconUrl = appJson.optString("iconUrl", null);
            app.imageUrl = appJson.optString("imageUrl", null);
            apps.add(app);
        }
        return apps;
    }

    /**
     * @throws JSONException when the splash has no file, key or known type
     */
    public static SplashAdMaterial parseSplash(JSONObject json) throws JSONException {
        SplashAdMaterial material = new SplashAdMaterial();
        // id is optional and becomes empty when missing; url, type, duration and cacheKey are
        // required.
        material.id = json.optString("id");
        material.url = json.getString("url");
        material.type = json.getInt("type");
        material.duration = json.getInt("duration");
        material.cacheKey = json.getString("cacheKey");
        material.jumpUrl = json.optString("jumpUrl", null);
        // The type is checked after every field is read, so a missing field is reported before an
        // unknown type; only 1 and 2 are accepted.
        if (material.type != 1 && material.type != 2) {
            throw new JSONException("unknown splash type " + material.type);
        }
        return material;
    }
}
