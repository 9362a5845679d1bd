package com.ralnovio.zenrono.trivialdrive;

/**
 * The result of an in-app billing operation: a response code (0 success, -1 a local failure,
 * else the billing response code) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
}
