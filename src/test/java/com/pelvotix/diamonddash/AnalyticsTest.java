/*
 * Starts the game, reports one screen view and then one button press through the analytics
 * controller, and reads the newest Google Analytics tracker. The tracker must hold exactly those
 * two hits in that order, and the button event must carry the screen name set just before it.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class AnalyticsTest extends GameTestBase {

	@Test
	public void screenViewsAndButtonPressesReachTheTracker() {
		startGame();
		AnalyticsControllerGoogle.monitorChangeView("MainMenu");
		AnalyticsControllerGoogle.monitorButtonPressed("Play");
		idle();

		List<Tracker> trackers = GoogleAnalytics.getInstance(activity).trackers;
		List<Map<String, String>> hits = trackers.get(trackers.size() - 1).hits;
		assertEquals(Map.of("hitType", "appview", "screenName", "MainMenu"), hits.get(0));
		assertEquals(Map.of("hitType", "event", "category", "Clicks", "action", "Button", "label", "Play",
				"value", "0", "screenName", "MainMenu"), hits.get(1));
		assertEquals(2, hits.size());
	}
}
