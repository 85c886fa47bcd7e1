// Stand-in for the AdColony SDK (com.jirbo.adcolony.AdColony): keeps the activity it runs in
// while resumed.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
	private static Activity activity;

	public static void pause() {
		activity = null;
	}

	public static void resume(Activity resumed) {
		activity = resumed;
	}
}
