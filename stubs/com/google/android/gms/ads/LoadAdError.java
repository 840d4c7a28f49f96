/*
 * Stand-in for Google Mobile Ads (AdMob), which no registry serves: a plain placeholder with the
 * public names the app calls and nothing else. No network, no real ads.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
