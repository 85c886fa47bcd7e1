package com.pelvotix.diamonddash.facebook.states;

import android.util.Log;

/**
 * State object that answers false to every query, so it counts as logged out and refuses login,
 * logout and API requests; entering it only logs.
 */
public class FacebookStateRequestingPublishPermissions implements FacebookState {

	@Override
	public void onEnter() {
		Log.v("FacebookState","FacebookStateRequestingPublishPermissions-> onEnter");
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean canLogin() {
		return false;
	}

	@Override
	public boolean canLogout() {
		return false;
	}

	@Override
	public boolean canMakeApiRequests() {
		return false;
	}

}
