package config;

/**
 * The SDK API's addresses. Their base is the setting {@code ggsdk.api.base} (a system
 * property), for instance {@code http://127.0.0.1:18765}.
 */
public final class AdConstants {
    public static final String API_BASE = System.getProperty("ggsdk.api.base", "");

    public static final String FEEDBACK_URL = API_BASE + "/feedback";

    private AdConstants() {
    }
}
