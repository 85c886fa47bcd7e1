package com.pelvotix.diamonddash.facebook.states;

import android.util.Log;

/**
 * Logged-in state: it allows logout and API requests but refuses login. Entering it only writes a
 * verbose log line.
 */
public class FacebookStateReady implements FacebookState {

	@Override
	public void onEnter() {
		Log.v("FacebookState","FacebookStateReady-> onEnter");
	}

	@Override
	public boolean isLoggedIn() {
		return true;
	}

	@Override
	public boolean canLogin() {
		return false;
	}

	@Override
	public boolean canLogout() {
		return true;
	}

	@Override
	public boolean canMakeApiRequests() {
		return true;
	}

}
