/*
 * Builds one HTTP request per call from the caller's parameters plus the app id and key that
 * MiGlobalGameSdk holds, and returns every outcome as an ApiResponse instead of throwing. A status
 * other than 200 becomes that status code with reason "HTTP n". A 200 body is parsed as the JSON
 * answer, and any exception becomes code -1 with its message.
 */
package util;

import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

import net.ApiResponse;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's requests and reads the API's answer {"code", "reason", "data"}.
 */
public final class AdRequester {
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    private static final int TIMEOUT_MS = 10000;

    private AdRequester() {
    }

    public static ApiResponse request(String url, Map<String, String> params) {
        // The two-argument form takes the URL first and always sends a GET.
        return request(params, url, METHOD_GET);
    }

    /**
     * @param method METHOD_GET sends the params in the query, METHOD_POST as a form body
     */
    public static ApiResponse request(Map<String, String> params, String url, int method) {
        Map<String, String> all = new HashMap<>();
        if (MiGlobalGameSdk.getAppId() != null) all.put("appId", MiGlobalGameSdk.getAppId());
        if (MiGlobalGameSdk.getAppKey() != null) all.put("appKey", MiGlobalGameSdk.getAppKey());
        // Caller parameters are added last, so a caller's appId or appKey replaces the SDK's
        // value.
        if (params != null) all.putAll(params);
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            query.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // The same encoded string is the query for GET and the form body for POST; with no
        // parameters it is null.
        String encoded = query.build().getEncodedQuery();
        HttpURLConnection connection = null;
        try {
            // GET appends "?" and the query only when there is one, so an empty map leaves the URL
            // as given.
            String target = method == METHOD_POST || TextUtils.isEmpty(encoded) ? url : url + "?" + encoded;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (method == METHOD_POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((encoded == null ? "" : encoded).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new ApiResponse(status, "HTTP " + status, null);
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            // code is required, so an answer without it reaches the catch and becomes -1; a
            // missing reason becomes an empty string and missing data becomes null.
            return new ApiResponse(json.getInt("code"), json.optString("reason"), json.opt("data"));
        } catch (Exception e) {
            Logger.log(e);
            // String.valueOf turns a null exception message into the text "null".
            return new ApiResponse(-1, String.valueOf(e.getMessage()), null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream and decodes all bytes as UTF-8 at once, so a
            // multi-byte character split across two buffers stays intact.
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
