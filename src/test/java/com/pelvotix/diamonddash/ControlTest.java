/*
 * Drives the launcher activity's static entry points and its key handling, then checks what
 * Robolectric records: stream volume, the stored referrer, dialogs and their buttons, started
 * intents, alarms, the process kill and the native calls logged under the "game" tag. Each test
 * begins with startGame, which clears that log. idle runs the main looper so that posted UI work
 * is done before the asserts. The helpers at the end show and click the rating dialog and search a
 * view tree for a text.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.List;

/** Volume keys, referral, dialogs and app control, device facts, rating and feedback. */
public class ControlTest extends GameTestBase {

	@Test
	public void volumeKeysMoveTheMusicStreamOneStepAndAreConsumed() {
		startGame();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Volume starts at 5, so one step up gives 6 and two steps down from there give 4. A true
		// result from dispatchKeyEvent means the key was consumed and not passed on.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void installReferrerIsStoredAndHandedOutOnce() {
		startGame();
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=mail"));
		idle();

		// Encoded by the receiver when stored, and again when handed out.
		assertEquals("utm_source%253Dmail", DiamondDashMain.getReferral());
		// The '=' became %3D when stored, and the '%' of that became %25 when handed out. This
		// second read returns an empty string, so only the first read gets the value.
		assertEquals("", DiamondDashMain.getReferral());
	}

	@Test
	public void updatePopupOpensTheStorePage() {
		startGame();
		DiamondDashMain.showUpdatePopup("New version", "Please update", "Update", "Later");
		idle();

		// The dialog is looked up only after idle, so that the posted work that shows it has run.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please update", shadowOf(dialog).getMessage());
		// The positive button must start a view intent for the store page of this package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.pelvotix.diamonddash", store.getDataString());
	}

	@Test
	public void progressDialogAndDebugTextShowOnTheGame() {
		startGame();
		DiamondDashMain.showProgressDialog();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		DiamondDashMain.hideProgressDialog();
		idle();
		// hideProgressDialog dismisses the same dialog instance; it does not show a new one.
		assertFalse(progress.isShowing());

		DiamondDashMain.setDebugText("fps 60");
		idle();
		// The text must appear with a "DBG: " prefix somewhere in the window's view tree.
		assertTrue(showsText(activity.getWindow().getDecorView(), "DBG: fps 60"));
	}

	@Test
	public void jellySplashExitAndRestart() {
		startGame();
		DiamondDashMain.openJellySplash();
		idle();
		assertEquals("market://details?id=com.pelvotix.jelly_splash",
				shadowOf(activity).getNextStartedActivity().getDataString());

		DiamondDashMain.exitGame();
		// exitGame is checked only by the task being moved to the back.
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// restart sets an alarm that relaunches the game, then ends the process.
		SecurityManager previous = System.getSecurityManager();
		// This security manager turns the process exit into an exception that the test can catch,
		// with the exit status in its message. It allows every other permission so the rest of the
		// run is unaffected.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			DiamondDashMain.restart();
			fail("restart did not end the process");
		} catch (SecurityException exited) {
			assertEquals("exit 1", exited.getMessage());
		} finally {
			// Restoring the previous manager in finally keeps later tests from having their exits
			// turned into exceptions.
			System.setSecurityManager(previous);
		}
		// The alarm and the kill are checked only after the exit was caught, which shows that
		// restart sets both before it reaches exit.
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		Intent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(DiamondDashMain.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void deviceFactsForNative() {
		startGame();
		// The ID is set after startup and still comes back, so getAndroidId reads the setting at
		// call time.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals(DiamondDashMain.Vendor.GOOGLE, DiamondDashMain.getVendor());
		assertEquals("a1b2c3", DiamondDashMain.getAndroidId());
		assertEquals("en_US", DiamondDashMain.getLanguageISO639());
		assertEquals("22", DiamondDashMain.getVersionCode());
		// 1536 bytes is 1536/1024 = 1.5, written with two decimals and a KB unit. Zero is written
		// in bytes.
		assertEquals("1.50 KB", DiamondDashMain.formatBytes(1536));
		assertEquals("0 bytes", DiamondDashMain.formatBytes(0));
		// printMemory logs exactly two lines under its own tag, and the first is the formatted
		// maximum heap size.
		DiamondDashMain.printMemory();
		List<ShadowLog.LogItem> memory = ShadowLog.getLogsForTag("printMemory");
		assertEquals(2, memory.size());
		assertEquals("maxMemory:" + DiamondDashMain.formatBytes(Runtime.getRuntime().maxMemory()), memory.get(0).msg);
		assertTrue(memory.get(1).msg.startsWith("totalMemory:"));

		// With no account on the device the user ID is empty; once a Google account is added, its
		// name is returned.
		assertEquals("", DiamondDashMain.getLocalUserIDFromActivity());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", DiamondDashMain.getLocalUserIDFromActivity());

		DiamondDashMain.initializeVibration();
		assertEquals(1, nativeCalls("DiamondDashMain.initializeVibration(").size());
		// Initialization makes exactly one native call, and its last argument is true.
		assertTrue(nativeCalls("DiamondDashMain.initializeVibration(").get(0).endsWith(", true)"));
	}

	@Test
	public void rateThisAppButtons() {
		startGame();
		// The native call that stores the cancel flag; its count after each button shows which
		// buttons set it.
		String flag = "CCUserDefault.setBooleanForKey(\"RATE_APP_SHOW_CANCEL\", true)";

		// The neutral button sets nothing and opens nothing. The negative button sets the flag
		// without opening the store. The positive button sets it again and opens the store page.
		click(showRateDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(nativeCalls(flag).isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(showRateDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, nativeCalls(flag).size());
		assertNull(shadowOf(activity).getNextStartedActivity());

		click(showRateDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, nativeCalls(flag).size());
		assertEquals("market://details?id=com.pelvotix.diamonddash",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// No app on the device opens the store link: rating only closes the dialog.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(showRateDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void feedbackOpensAMailChooserWithTheFieldsFilled() {
		startGame();
		// The Java literal holds one backslash, and the mail text must hold a line break in its
		// place.
		SendFeedbackController.onFeedbackButtonTapped("support@example.com", "Feedback", "Hello\\World");

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Diamond Dash", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello\nWorld", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The arguments are the title, the message and three button labels. The returned dialog is the
	 * latest one shown, checked by its message.
	 */
	private AlertDialog showRateDialog() {
		AppraterController.postRateThisApp("Rate Diamond Dash", "Enjoying it?", "Rate", "Never", "Later");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoying it?", shadowOf(dialog).getMessage());
		return dialog;
	}

	/**
	 * Requires the dialog to close after any button, so every branch dismisses it.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	private static boolean showsText(View view, String text) {
		// contentEquals compares against any CharSequence, such as styled text, without converting
		// it first.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
