package net;

/**
 * The SDK API's answer: code 0 is success; reason tells why not; data is the answer's payload
 * (a JSONObject, a JSONArray or null).
 */
public class ApiResponse {
    public final int code;
    public final String reason;
    public final Object data;

    public ApiResponse(int code, String reason, Object data) {
        this.code = code;
        this.reason = reason;
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", reason=" + reason + "}";
    }
}
