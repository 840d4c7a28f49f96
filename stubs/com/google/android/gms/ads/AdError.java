/*
 * Stand-in for Google Mobile Ads (AdMob), which no registry serves: a plain placeholder with the
 * public names the app calls and nothing else. No network, no real ads.
 */
package com.google.android.gms.ads;

public class AdError {
    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
