// Stand-in for Vungle's SDK (com.vungle.sdk.VunglePub): after init a video is available (a test
// may set fill to false for none); displaying it starts, views it whole and ends it, answering the
// EventListener on the main looper.
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	public interface EventListener {
		void onVungleAdStart();
		void onVungleAdEnd();
		void onVungleView(double secondsViewed, double totalAdSeconds);
	}

	public static boolean fill = true;

	private static final double AD_SECONDS = 30;
	private static String appId;
	private static EventListener listener;
	private static boolean paused;

	public static void init(Context context, String id) {
		appId = id;
	}

	public static void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	public static boolean isVideoAvailable() {
		return isVideoAvailable(false);
	}

	public static boolean isVideoAvailable(boolean debug) {
		return appId != null && fill && !paused;
	}

	public static boolean displayIncentivizedAdvert(String userId, boolean showClose) {
		if (!isVideoAvailable()) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onVungleAdStart();
					listener.onVungleView(AD_SECONDS, AD_SECONDS);
					listener.onVungleAdEnd();
				}
			}
		});
		return true;
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume() {
		paused = false;
	}
}
