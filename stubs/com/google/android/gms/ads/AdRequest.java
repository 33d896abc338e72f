/*
 * Stand-in for the Google Mobile Ads SDK, which needs Google Play services and an ad network that
 * cannot be had here. There is no ad network: every load reports failure to its listener on the
 * main thread, nothing is ever loaded and no reward is granted.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
