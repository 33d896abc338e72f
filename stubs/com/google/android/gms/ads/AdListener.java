/*
 * Stand-in for the Google Mobile Ads SDK, which needs Google Play services and an ad network that
 * cannot be had here. There is no ad network: every load reports failure to its listener on the
 * main thread, nothing is ever loaded and no reward is granted.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
