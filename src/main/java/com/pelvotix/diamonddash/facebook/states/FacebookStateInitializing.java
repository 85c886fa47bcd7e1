/*
 * State object that answers false to every query, so login, logout and API requests are all
 * refused while it is current; entering it only logs.
 */
package com.pelvotix.diamonddash.facebook.states;

import android.util.Log;

public class FacebookStateInitializing implements FacebookState {

	@Override
	public void onEnter() {
		Log.v("FacebookState","FacebookStateInitializing-> onEnter");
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
