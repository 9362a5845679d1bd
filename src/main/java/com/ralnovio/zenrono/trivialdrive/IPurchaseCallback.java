/*
 * Single callback through which billing operations report a response code and a message.
 */
package com.ralnovio.zenrono.trivialdrive;

public interface IPurchaseCallback {
    void onCompleted(int responseCode, String msg);
}
