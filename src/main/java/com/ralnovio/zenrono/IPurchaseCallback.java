/*
 * Receives a billing result code and a string: a token, JSON or message.
 */
package com.ralnovio.zenrono;

public interface IPurchaseCallback
{
    void onCompleted(int pResult, String pData);
}
