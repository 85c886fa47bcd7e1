/*
 * Opens the game's extra screens through the launcher's static calls and checks them in the
 * window's view tree or in dialogs. The country spinner must report touches and selections as
 * native calls, then be disabled and hidden. The FAQ loads its URL into a WebView inside a dialog.
 * A system property set around startGame turns on a local HTTP server, and another forces the
 * update screen. find locates a view by type for these checks.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The country picker, the FAQ page, the dev web server and the update screen. */
public class ScreensTest extends GameTestBase {

	@Test
	public void countryPickerOpensReportsSelectionsAndCloses() {
		startGame();
		assertTrue(DiamondDashMain.isValidCountryCode("DE"));
		// A lowercase code is rejected, as is an unknown uppercase one.
		assertFalse(DiamondDashMain.isValidCountryCode("de"));
		assertFalse(DiamondDashMain.isValidCountryCode("XX"));

		DiamondDashMain.openCountrySpinner(10, 20, 300, 60);
		idle();
		Spinner spinner = find(activity.getWindow().getDecorView(), Spinner.class);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// A touch that ends inside the spinner must tell native once that the picker is being
		// shown.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(1, nativeCalls("DiamondDashMain.onShowCountryPickerView()").size());

		DiamondDashMain.selectCurrentCountry();
		idle();
		DiamondDashMain.setCountrySelection("DE");
		idle();
		// The spinner shows the country and native is told of the selection.
		assertEquals("DE", ((com.pelvotix.diamonddash.countryList.Country) spinner.getSelectedItem()).code);
		assertTrue(nativeCalls().contains("DiamondDashMain.onCountrySelected(\"DE\")"));

		// 0 disables the spinner without hiding it.
		DiamondDashMain.enableCountrySpinner(0);
		idle();
		assertFalse(spinner.isEnabled());
		DiamondDashMain.closeCountrySpinner();
		idle();
		// Closing sets GONE, not INVISIBLE.
		assertEquals(View.GONE, spinner.getVisibility());
	}

	@Test
	public void faqOpensThePageInADialogAndCloses() {
		startGame();
		// The .invalid name is reserved and never resolves, so only the URL handed to the page is
		// checked.
		DiamondDashMain.openFaq("https://faq.invalid/help", 0, 0, 100, 100);
		idle();
		Dialog faq = ShadowDialog.getLatestDialog();
		assertTrue(faq.isShowing());
		WebView page = find(faq.getWindow().getDecorView(), WebView.class);
		assertEquals("https://faq.invalid/help", shadowOf(page).getLastLoadedUrl());

		DiamondDashMain.closeFaq();
		idle();
		assertFalse(faq.isShowing());
	}

	@Test
	public void devWebServerServesThePageAndForwardsActions() throws Exception {
		System.setProperty("engine.webServer", "1");
		try {
			startGame();
		} finally {
			// Cleared in finally so that later starts in the same JVM don't start the server.
			System.clearProperty("engine.webServer");
		}
		// The server listens on the fixed port 8080. The query level=3 reaches native as the JSON
		// object {"level":"3"}.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/action?level=3").openConnection();
		assertEquals(200, connection.getResponseCode());
		String page;
		try (InputStream in = connection.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page.contains("Diamond Dash dev server"));
		assertTrue(nativeCalls().contains("WebServerTesting.debugWebserverPetitionReceived(\"{\"level\":\"3\"}\")"));
	}

	@Test
	public void versionMismatchOpensTheUpdateScreenWhoseButtonOpensTheStore() {
		DiamondDashMain.advertisementController = null; // as in a new process: onCreate stops first
		// A versions code of 21 against the app's 22 must send start-up to the update screen
		// instead of the game.
		System.setProperty("engine.versionsCode", "21");
		try {
			startGame();
		} finally {
			System.clearProperty("engine.versionsCode");
		}
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogJNICrashActivity.class.getName(), update.getComponent().getClassName());

		// The update screen runs as its own activity, so the store intent is read from the
		// application's record.
		Robolectric.buildActivity(LogJNICrashActivity.class, update).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.pelvotix.diamonddash", store.getDataString());
		controller.pause().stop().destroy();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// A depth-first search that returns the first view of the type, or null if there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
