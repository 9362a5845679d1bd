/*
 * Stand-in for the Google Mobile Ads SDK (not part of this project): only what the Columbus
 * AdMob adapter calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
}
