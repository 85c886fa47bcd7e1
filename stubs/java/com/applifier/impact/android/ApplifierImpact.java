// Stand-in for the Applifier Impact SDK: the instance (null until initialised) and the activity
// it shows in.
package com.applifier.impact.android;

import android.app.Activity;

public class ApplifierImpact {
	public static ApplifierImpact instance = null;

	private Activity activity;

	public void changeActivity(Activity activity) {
		this.activity = activity;
	}
}
