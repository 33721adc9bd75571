// Stand-in for Google Mobile Ads (AdMob)'s RewardItem: the type and amount a watched video earns.
package com.google.android.gms.ads.reward;

public final class RewardItem {

    private final String mType;
    private final int mAmount;

    public RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
