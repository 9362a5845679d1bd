package cache;

import android.content.Context;

/**
 * Records, per ad type, the key of the files cached for it last.
 */
public final class AdCache {
    private static final String PREFS = "ggsdk_ad_cache";

    private AdCache() {
    }

    public static void put(Context context, String type, String cacheKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(type, cacheKey).apply();
    }
}
