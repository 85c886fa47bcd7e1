// Stand-in for the AppLovin SDK's ad service: loads answer as AppLovinSdk.answer says, on the main thread.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    public static final int NO_FILL = 204;
    public static final int UNSPECIFIED_ERROR = -1;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        loadNextAdForZoneId("", listener);
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        final AppLovinSdk.Answer a = AppLovinSdk.answer;
        if (a == AppLovinSdk.Answer.NONE) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (a == AppLovinSdk.Answer.FILL) {
                    listener.adReceived(new AppLovinAd(zoneId));
                } else {
                    listener.failedToReceiveAd(a == AppLovinSdk.Answer.NO_FILL ? NO_FILL : UNSPECIFIED_ERROR);
                }
            }
        });
    }

    /** Plays an ad: displayed, video played to its end, hidden. */
    public static void play(final AppLovinAd ad, final AppLovinAdDisplayListener display,
                            final AppLovinAdVideoPlaybackListener video) {
        post(new Runnable() {
            @Override
            public void run() {
                display.adDisplayed(ad);
                if (video != null) {
                    video.videoPlaybackBegan(ad);
                    // Every play reports 100 percent viewed and fully watched, with no time
                    // passing, where the SDK reports what the user actually watched.
                    video.videoPlaybackEnded(ad, 100, true);
                }
                display.adHidden(ad);
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
