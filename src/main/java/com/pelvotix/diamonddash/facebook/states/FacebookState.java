package com.pelvotix.diamonddash.facebook.states;

/**
 * Each session stage answers which Facebook actions are currently allowed.
 */
public interface FacebookState {

	public void onEnter();
	
	public boolean isLoggedIn();
	
	//logged out state only
	public boolean canLogin();
	
	//logged in states
	public boolean canLogout();
	
	//ready state only
	public boolean canMakeApiRequests();
}
