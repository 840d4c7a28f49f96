/*
 * Stand-in for Google Mobile Ads (AdMob), which no registry serves: a plain placeholder with the
 * public names the app calls and nothing else. No network, no real ads.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
