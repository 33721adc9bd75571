// Stand-in for Google Mobile Ads (AdMob)'s MobileAds: no ad network is reachable here; it hands out
// the local RewardedVideoAd stand-in, whose ads load and play through at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
