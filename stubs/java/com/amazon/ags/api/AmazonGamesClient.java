// Stand-in for Amazon GameCircle (com.amazon.ags.api): initialize binds to the service and answers
// onServiceReady on the main thread, or onServiceNotReady(notReadyReason) when a test sets that
// reason. The achievements live in memory in AchievementsClient.
package com.amazon.ags.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {
	/** Null: the service binds. Else initialize answers onServiceNotReady with this reason. */
	public static AmazonGamesStatus notReadyReason = null;

	private final AchievementsClient achievementsClient = new AchievementsClient();

	public static AmazonGamesClient initialize(Application application, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		final AmazonGamesStatus reason = notReadyReason;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (reason == null) {
					callback.onServiceReady();
				} else {
					callback.onServiceNotReady(reason);
				}
			}
		});
		return new AmazonGamesClient();
	}

	public AchievementsClient getAchievementsClient() {
		return achievementsClient;
	}
}
