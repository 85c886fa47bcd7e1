// Stand-in for Unity's UnityPlayer (Unity is the host that loads the tracking plug-in): holds the
// activity that Unity sets, and UnitySendMessage reports each message it receives through
// android.util.Log under the tag "Unity", as gameObject.method("message").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
	}
}
