/*
 * Runs the game's Amazon build, chosen by the vendor meta-data set before each test, on
 * GameTestBase's startGame, idle, controller and nativeCalls. It checks that ADM registers only
 * after a Facebook login, that an ADM message becomes a localised notification that opens the
 * game, and that GameCircle achievements are merged, updated and shown. AsyncTask work is held on
 * a paused executor until a test runs it.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.facebook.internal.Graph;
import com.pelvotix.diamonddash.adm_notifications.DiamondDashADMMessageHandler;
import com.pelvotix.diamonddash.facebook.FacebookJni;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The Amazon build (vendor AMAZON in the manifest): ADM push and GameCircle achievements. */
public class AmazonTest extends GameTestBase {
	/**
	 * AsyncTasks queue here and run only when runAll is called, so a test decides when background
	 * work happens.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void amazonBuild() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The vendor is stored as the enum's ordinal, so reordering DiamondDashMain.Vendor would
		// change the value the game reads.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.pelvotix.diamonddash").applicationInfo.metaData
				.putInt("vendor", DiamondDashMain.Vendor.AMAZON.ordinal());
	}

	@Test
	public void admRegistersOnceThePlayerIsLoggedInToFacebook() throws Exception {
		// A fake graph with a logged-in user id and a name, used once FacebookJni.login runs.
		Graph.data = new JSONObject("{'me':'100001','100001':{'name':'Ann Lee'}}");
		startGame();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Before the login, starting the game starts no service.
		assertNull(shadowOf(activity).getNextStartedService());

		FacebookJni.login();
		idle();
		// Back to the game: onStart starts ADM again, now with a logged-in player.
		controller.pause().stop().restart().start().resume();
		idle();
		// Exactly one registration id reaches native code once the restarted game has started the
		// handler.
		runStartedHandler();
		List<String> sent = nativeCalls("DiamondDashADMMessageHandler.sendADMRegistrationIdToPelvotix(\"amzn1.adm-registration.");
		assertEquals(1, sent.size());
	}

	@Test
	public void admMessageBecomesALocalizedNotification() {
		startGame();
		// The pattern has one placeholder, {0}, which the message's single loc-arg fills.
		NotificationController.setLocalizedPushNotificationString("GCM_ATTACKEDYOU_TITLE", "{0} attacked you!");
		activity.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
				.putExtra("notification", "{\"loc-key\":\"GCM_ATTACKEDYOU_TITLE\",\"loc-args\":[\"Anna\"]}"));
		idle();
		runStartedHandler();
		// The notification is built in an AsyncTask, so nothing is posted until the paused
		// executor runs it.
		background.runAll();

		List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Anna attacked you!", shadowOf(posted.get(0)).getContentText());
		NotificationsTest.assertOpensTheGame(posted.get(0));
	}

	@Test
	public void gameCircleAchievements() throws Exception {
		// The controller keeps one service connection per process: forget an earlier test's.
		for (String name : new String[] {"sInstance", "agsClient", "isInitialized", "shouldSentAchievement"}) {
			Field field = AmazonGameCircleController.class.getDeclaredField(name);
			field.setAccessible(true);
			// The fields are static, so the receiver is null; boolean fields go back to false and
			// the rest to null.
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		AchievementsClient.PROGRESS.clear();
		// A stored progress of 100 for first_win; the merge below sends it to native code as JSON
		// with the value 100.
		AchievementsClient.PROGRESS.put("first_win", 100f);

		startGame();
		assertTrue(nativeCalls().contains("AmazonGameCircleController.setAchievementsAvailable(true)"));

		assertTrue(AmazonGameCircleController.requestAchievement());
		// The achievements answer arrives through the main looper, so it is idled before the merge
		// call is checked.
		idle();
		assertEquals(List.of("AmazonGameCircleController.mergeAchievements(\"{\"first_win\":100}\")"),
				nativeCalls("AmazonGameCircleController.mergeAchievements("));

		AmazonGameCircleController.updateAchievement("combo_master", "50");
		// The progress passed as the string "50" is stored as 50f.
		assertEquals(50f, AchievementsClient.PROGRESS.get("combo_master"), 0f);

		// overlaysShown is static and counts across tests, so the check is against the value
		// before the call.
		int overlays = AchievementsClient.overlaysShown;
		AmazonGameCircleController.showAchievements();
		assertEquals(overlays + 1, AchievementsClient.overlaysShown);
	}

	private void runStartedHandler() {
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// Checks that the started service is the ADM handler, then builds that service with the
		// intent and runs onStartCommand with flags 0 and start id 1.
		assertEquals(DiamondDashADMMessageHandler.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DiamondDashADMMessageHandler.class, started).create().startCommand(0, 1);
	}
}
