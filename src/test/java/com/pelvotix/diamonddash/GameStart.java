package com.pelvotix.diamonddash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start command (see README): starts the game as Android does, with the engine stand-in,
 * printing the program's log and what the screen shows. Not a test: the normal test run skips it.
 */
public class GameStart extends GameTestBase {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		// The host's part: the Play store's billing service answers the bind, as on a phone.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				new InAppBillingService(app));
		startGame();
		printScreen("after start");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		printScreen("8 seconds later");
		ShadowLog.stream = null;
	}

	private void printScreen(String when) {
		System.out.println("==== Screen " + when + " ====");
		printView(activity.getWindow().getDecorView(), "  ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("  Dialog on top:");
				printView(dialog.getWindow().getDecorView(), "    ");
			}
		}
	}

	private static void printView(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printView(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
