/*
 * Builds parameter maps for ad events and writes each event with its map to Logger.info under the
 * ggsdk-tracker tag.
 */
package stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.MoreGameApp;
import model.SplashAdMaterial;
import util.Logger;

/**
 * Tracks the SDK's ad events; each event is logged with its parameters.
 */
public final class AdTracker {
    private static final String TAG = "ggsdk-tracker";

    private AdTracker() {
    }

    public static void track(String event, Map<String, Object> params) {
        // A null map logs the event name alone; otherwise a space and the map's toString follow
        // the name.
        Logger.info(TAG, event + (params == null ? "" : " " + params));
    }

    public static Map<String, Object> buildErrorParams(int code, String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        // A null message leaves the key out instead of storing null.
        if (message != null) params.put("message", message);
        return params;
    }

    public static Map<String, Object> buildParams(List<MoreGameApp> apps) {
        List<String> packages = new ArrayList<>();
        // Package names are joined with commas in list order, so apps a and b give "a,b"; a null
        // package name appears as "null".
        for (MoreGameApp app : apps) packages.add(app.packageName);
        Map<String, Object> params = new HashMap<>();
        params.put("packages", String.join(",", packages));
        return params;
    }

    public static Map<String, Object> buildParams(SplashAdMaterial material) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", material.id);
        return params;
    }

    public static Map<String, Object> paramsForApp(MoreGameApp app) {
        Map<String, Object> params = new HashMap<>();
        // Uses the same packages key as the list form, holding a single name.
        params.put("packages", app.packageName);
        return params;
    }
}
