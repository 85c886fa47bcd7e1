/*
 * Static bridge between native game code and the Java Facebook controller held in
 * DiamondDashMain.facebookController. Native code calls the plain static methods; each action
 * method wraps its call in a Runnable posted to the root activity's UI thread and returns at once,
 * so its outcome is never a return value. Results go back to native code through the native
 * callback methods declared at the top. Most of those callbacks take an int id, and the request
 * methods pass their int id on to the controller. The boolean queries run directly on the caller's
 * thread and read the controller's current FacebookState.
 */
package com.pelvotix.diamonddash.facebook;

import com.pelvotix.diamonddash.DiamondDashMain;

public class FacebookJni {
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// Jni callbacks implemented in JNI
	//
	
	public static native void onLoginCallback(boolean success);

	public static native void onFriendsCallback(int id,String result);
	
	public static native void onAppRequestsCallback(int id,String result);
	
	public static native void onDeleteRequestsCallback(String id,boolean success);

	public static native void onMeCallback(int id, String result);
	
	public static native void onPostCallback(int id,boolean success);
	
	public static native void onPlayersInformationCallback(int id,String result);
	
	public static native void onSendAppRequestCallback(int id,boolean success,String result);
	
	public static native void onFriendsPermissionsGrantedCallback();
	
	
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// Jni functions being called from JNI
	//
	
	public static void requestPlayersInformation(final int id,final String pids){		
		// runOnUiThread runs the Runnable immediately if called on the UI thread; otherwise it
		// queues it. Either way, the parameters have to be final so that the anonymous Runnable
		// can capture them.
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				DiamondDashMain.facebookController.requestPlayersInformation(id,pids);
			}
		});
	}
	
	public static void login(){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				DiamondDashMain.facebookController.login();
			}
		});
	}
	
	public static void post(final int id,final String args){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.post(id,args);
			}
		});
	}
	
	public static void deleteAppRequests(final String requestId){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.deleteRequests(requestId);
			}
		});
	}
	
	public static void sendAppRequest(final int id,final String requests,final String title,final String friends){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The controller takes these arguments in a different order from the native
				// signature: friends first, then title, then requests. Native callers must keep to
				// the order (requests, title, friends).
				DiamondDashMain.facebookController.sendRequest(id,friends,title,requests);
			}
		});
	}
	
	public static void requestAppRequests(final int id){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.requestAppRequests(id);
			}
		});
	}
	
	public static void requestFriends(final int id){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.requestFriends(id);
			}
		});
	}

	public static void requestMe(final int id){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.requestMe(id);
			}
		});
	}
	
	public static void logout(){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.logout();
			}
		});
	}

	/**
	 * This call is not marshalled to the UI thread, so the answer reflects whichever state object
	 * the controller holds when native code asks. An action posted just before may not have run
	 * yet.
	 */
	public static boolean isLoggedIn() {
		return DiamondDashMain.facebookController.getFacebookState().isLoggedIn();
	}
	
	public static boolean canLogin() {
		return DiamondDashMain.facebookController.getFacebookState().canLogin();
	}
	
	public static boolean canLogout() {
		return DiamondDashMain.facebookController.getFacebookState().canLogout();
	}
	
	public static boolean hasFriendsPermission(){
		return DiamondDashMain.facebookController.hasFriendsPermission(); 
	}
	
	public static void reRequestFriendsPermission(){
		DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DiamondDashMain.facebookController.reRequestFriendsPermission();
			}
		});
	}
}
