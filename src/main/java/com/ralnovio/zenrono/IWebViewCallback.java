/*
 * Receives a result code and a string; StartWebView passes -1 and "".
 */
package com.ralnovio.zenrono;

public interface IWebViewCallback
{
    void onCompleted(int pResult, String pData);
}
