/*
 * Native hooks that Java calls to post game notifications into native code, passing their
 * arguments through unchanged.
 */
package com.pelvotix.diamonddash;

public class PostNotifications {
	public static native void postFacebookSessionStateDidChangeNotification();

	public static native void postUpdateMainMenuViewStateNotification(int i);

	public static native void postFacebookSeriousErrorOccurredNotificationWithMessage(
			int stringIndex);
}
