/*
 * Stand-in for the Google Mobile Ads SDK, which needs Google Play services and an ad network that
 * cannot be had here. There is no ad network: every load reports failure to its listener on the
 * main thread, nothing is ever loaded and no reward is granted.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
