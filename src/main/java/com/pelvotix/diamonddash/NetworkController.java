/*
 * Native entry points that Java code calls to hand login, error and Facebook request results back
 * to native game code. Each call carries only the success flag and payload given; the native side
 * pairs the int requestID with the request it issued.
 */
package com.pelvotix.diamonddash;

public class NetworkController {
	public static native void trackError(String errorMessage);
	public static native void fbDidLogin();
	public static native void fbDidNotLogin(boolean cancelled);
	
	//FBGameRequests
	public static native void fbOnResultFriendsWhoDontPlayThisGame(
			int requestID, boolean success, String result);
	/**
	 * Unlike the other request callbacks, the request ID here is a String and the recipient list
	 * is passed as to.
	 */
	public static native void fbOnAppRequestSent(boolean success,
			String requestID, String to);
	/**
	 * Result callbacks share the (requestID, success, result) shape; on failure, result carries the
	 * error text.
	 */
	public static native void fbOnAppRequestsReceived(int requestID,
			boolean success, String result);
	
	/**
	 * Deletion reports only whether it succeeded, with no result text.
	 */
	public static native void fbOnAppRequestDeleted(int requestID,
			boolean success);
	
	
	//FBControllers
	public static native void fbOnResultFriendsOfCurrentFacebookUser(int requestID,
			boolean success, String result);
	public static native void fbOnResultCurrentFacebookUser(int requestID,
			boolean success, String result);
	public static native void fbOnResultFacebookDataForGTPlayer(int requestID,
			boolean success, String result);
	/**
	 * A wall post reports the new post's ID rather than a request ID.
	 */
	public static native void fbOnResultWallPost(boolean success, String postID);

}
