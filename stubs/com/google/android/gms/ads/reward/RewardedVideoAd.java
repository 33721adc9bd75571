// Stand-in for Google Mobile Ads (AdMob)'s RewardedVideoAd: with no ad network here, loadAd loads at
// once (onRewardedVideoAdLoaded on the main looper), and show plays the video straight through:
// opened, started, completed, rewarded ("coins", 1), closed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    /**
     * The ad unit id and the request are ignored and every load succeeds, so
     * onRewardedVideoAdFailedToLoad is never called, unlike AdMob, where a load can fail with an
     * error code.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mListener != null) {
                    mListener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRewardedVideoAdOpened();
                }
                if (mListener != null) {
                    mListener.onRewardedVideoStarted();
                }
                if (mListener != null) {
                    mListener.onRewardedVideoCompleted();
                }
                if (mListener != null) {
                    mListener.onRewarded(new RewardItem("coins", 1));
                }
                if (mListener != null) {
                    mListener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mLoaded = false;
    }
}
