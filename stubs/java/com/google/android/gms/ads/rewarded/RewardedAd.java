// Stand-in for the Google Mobile Ads SDK's rewarded ad: loads as MobileAds.answer says; showing a loaded ad
// opens it, earns the ad unit's reward (rewardType/rewardAmount) and closes it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * The reward is not sent by the ad's server as in the SDK: show hands over whatever these static
 * fields hold at show time.
 */
public class RewardedAd {
    /** The reward the ad unit is set up with. */
    public static String rewardType = "coins";
    public static int rewardAmount = 1;

    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        loaded = false;
        MobileAds.answerLoad(request, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        }, new MobileAds.ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            MobileAds.post(new Runnable() {
                @Override
                public void run() {
                    callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
            });
            return;
        }
        loaded = false;
        final String type = rewardType;
        final int amount = rewardAmount;
        // Opened, reward and closed all fire in one posted task with no playback, where the SDK
        // waits for the user to watch before rewarding and closing.
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {
                    @Override
                    public String getType() {
                        return type;
                    }

                    @Override
                    public int getAmount() {
                        return amount;
                    }
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
