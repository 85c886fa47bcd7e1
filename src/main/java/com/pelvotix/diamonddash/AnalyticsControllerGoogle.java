/*
 * Sends screen views and button-click events to Google Analytics. The constructor publishes the
 * instance in a static field that the static monitor methods read; they post onto the root
 * activity's UI thread and do nothing while no instance exists. Trackers are created lazily per
 * TrackerName, configured once and cached in mTrackers.
 */
package com.pelvotix.diamonddash;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsControllerGoogle {

	// Tracker id which should be replaced with actual one
	private static final String PROPERTY_ID ="UA-XXXXXXXX-X";
	public static int GENERAL_TRACKER = 0;

	private static AnalyticsControllerGoogle mInstance = null;
		
	public enum TrackerName {
	APP_TRACKER, GLOBAL_TRACKER
	}
	/**
	 * One tracker per enum value and entries are never removed, so the setup in getTracker runs
	 * only on the first request for each name.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public AnalyticsControllerGoogle()
	{
		// The most recently constructed object is the one the static monitor methods send through.
		mInstance = this;
	}
	
	//This is call to return corresponding tracker instance specified by tracker id
	public Tracker getTracker(TrackerName trackerId) {

		if (!mTrackers.containsKey(trackerId)){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(DiamondDashMain.getActivityContext());
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			// Dispatch period is in seconds, so queued hits go out about every second.
			analytics.setLocalDispatchPeriod(1);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.setSampleRate(2);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public void trackNewView(String viewName)
	{
		Tracker t = getTracker(TrackerName.APP_TRACKER);

		// Set screen name.
		t.enableAdvertisingIdCollection(true);
		t.setScreenName(viewName);
		GoogleAnalytics.getInstance(DiamondDashMain.getActivityContext()).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		// Send a screen view.
		Map<String, String> map = new HitBuilders.AppViewBuilder().build();

		// The screen name set above stays on the tracker and is attached to this and later hits.
		t.send(map);
	}

	public void trackEvent(String category,String action, String label, long value)
	{
		Tracker t = getTracker(TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
	}

	public static void monitorChangeView(final String viewName)
	{
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(mInstance != null)
				{
					mInstance.trackNewView(viewName);
				}
			}
		});
	}

	public static void monitorButtonPressed(final String label)
	{
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(mInstance != null)
				{
					// Clicks go out as category Clicks, action Button, the given label and value
					// 0.
					mInstance.trackEvent("Clicks","Button", label, 0);
				}
			}
		});
	}
}
