package config;

/**
 * The SDK API's addresses. Their base is the setting {@code ggsdk.api.base} (a system
 * property), for instance {@code http://127.0.0.1:18765}.
 */
public final class AdConstants {
    public static final String API_BASE = System.getProperty("ggsdk.api.base", "");

    public static final String FEEDBACK_URL = API_BASE + "/feedback";
    public static final String ICON_AD_URL = API_BASE + "/ad/icon";
    public static final String INTERSTITIAL_AD_URL = API_BASE + "/ad/interstitial";
    public static final String FOLDER_AD_URL = API_BASE + "/ad/folder";
    public static final String SPLASH_AD_URL = API_BASE + "/ad/splash";

    private AdConstants() {
    }
}
