package com.pelvotix.diamonddash.facebook.states;

import android.util.Log;

/**
 * The only shown state whose canLogin is true; every other query answers false, so neither logout
 * nor API requests are allowed.
 */
public class FacebookStateNoSession implements FacebookState {

	@Override
	public void onEnter() {
		Log.v("FacebookState","FacebookStateNoSession-> onEnter");
	}

	@Override
    public boolean isLoggedIn() {
	    return false;
    }
	
	@Override
	public boolean canLogin() {
		return true;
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
