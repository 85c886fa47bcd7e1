package com.pelvotix.diamonddash;

/**
 * Native callbacks. The loaded native library must export a matching symbol for every method, or
 * the call throws UnsatisfiedLinkError.
 */
public class NetworkController {
	public static native void trackError(String errorMessage);
	public static native void fbDidLogin();
	public static native void fbDidNotLogin(boolean t);
	
	//FBGameRequests
	public static native void fbOnResultFriendsWhoDontPlayThisGame(
			int status, boolean didJnException, String result);
	public static native void fbOnAppRequestSent(boolean cancelled,
			String requestID, String to);
	/**
	 * Result callbacks share the (status, didJnException, result) shape, so the native side can
	 * tell an exception apart from a status code.
	 */
	public static native void fbOnAppRequestsReceived(int status,
			boolean didJnException, String result);
	
	public static native void fbOnAppRequestDeleted(int status,
			boolean didJnException);
	
	
	//FBControllers
	public static native void fbOnResultFriendsOfCurrentFacebookUser(int status,
			boolean didJnException, String result);
	public static native void fbOnResultCurrentFacebookUser(int status,
			boolean didJnException, String result);
	public static native void fbOnResultFacebookDataForGTPlayer(int status,
			boolean didJnException, String result);
	public static native void fbOnResultWallPost(boolean cancelled, String postID);

}
