package com.pelvotix.diamonddash.facebook.states;

import android.util.Log;

/**
 * State object that answers false to every query, so a second login, a logout and API requests are
 * all refused; entering it only logs.
 */
public class FacebookStateLoggingIn implements FacebookState {

	@Override
	public void onEnter() {
		Log.v("FacebookState","FacebookStateLoggingIn-> onEnter");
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
