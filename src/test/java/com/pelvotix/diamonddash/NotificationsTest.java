/*
 * Checks the notification paths as Android delivers them: a local notification through an alarm,
 * localized push strings filled from JSON, and GCM registration and messages handled by
 * GCMIntentService. AsyncTask work goes to a paused executor, so background work runs only when
 * runAll is called. A GCM message is broadcast and idled, the service it starts is created and run
 * by hand, and then runAll finishes its work. Notifications are read back from the shadow
 * NotificationManager, and their content intents must open the launcher activity.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.helpshift.Helpshift;
import com.pelvotix.diamonddash.gcm_notifications.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** Local notifications, localized push strings and GCM push, as Android delivers them. */
public class NotificationsTest extends GameTestBase {
	private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh, empty executor.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void runAsyncTasksOnRequest() {
		// Installed before each test, so that AsyncTask work queues here instead of running at
		// once.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void localNotificationAlarmPostsANotificationThatOpensTheGame() throws Exception {
		startGame();
		// The time is given as a string of seconds, and the alarm is set in milliseconds:
		// 2000000000 becomes 2000000000000.
		NotificationController.createNotificationInFuture("lives", "Your lives are full!", "2000000000");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(2000000000000L, alarm.triggerAtTime);

		// Firing the alarm's pending intent by hand delivers it. idle and runAll then let the
		// main-looper work and the background work finish before the notification is read.
		alarm.operation.send();
		idle();
		background.runAll();
		Notification posted = onlyNotification();
		assertEquals("Your lives are full!", shadowOf(posted).getContentText());
		assertOpensTheGame(posted);

		// Cancelling by the same key removes the alarm.
		NotificationController.cancelNotificationInFuture("lives");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void localizedPushStrings() {
		startGame();
		NotificationController.setLocalizedPushNotificationString("GCM_ATTACKEDYOU_TITLE", "{0} attacked you!");

		// The {0} in the stored string takes the first loc-arg.
		assertEquals("Anna attacked you!", NotificationController.createPushNotificationMessageFromJSON(
				"{\"message\": {\"loc-key\":\"GCM_ATTACKEDYOU_TITLE\", \"loc-args\":[\"Anna\"]}}"));
		// A key with no stored string falls back to the "is better than you" text.
		assertEquals("Anna is better than you.", NotificationController.createPushNotificationMessage("OTHER_KEY", "Anna"));
		// With empty loc-args the fallback text is used with "Somebody", even though the key has a
		// stored string.
		assertEquals("Somebody is better than you.", NotificationController.createPushNotificationMessageFromJSON(
				"{\"message\": {\"loc-key\":\"GCM_ATTACKEDYOU_TITLE\", \"loc-args\":[]}}"));
	}

	@Test
	public void gcmRegistrationIdReachesNative() {
		startGame();
		runStartedService(GCMIntentService.class);
		background.runAll();
		// Exactly one registration ID with this prefix is sent once the service and its background
		// task have run.
		List<String> sent = nativeCalls("GCMController.sendGCMRegistrationIdToPelvotix(\"APA91");
		assertEquals(1, sent.size());

		// The next start finds the stored id and hands it on at once.
		controller.pause().stop().destroy();
		startGame();
		assertEquals(sent, nativeCalls("GCMController.sendGCMRegistrationIdToPelvotix("));
	}

	@Test
	public void gcmMessagesBecomeNotificationsOrGoToHelpshift() {
		startGame();
		// Cleared so that getNextStartedService returns the service started by the next broadcast.
		shadowOf(activity.getApplication()).clearStartedServices();
		NotificationController.setLocalizedPushNotificationString("GCM_ATTACKEDYOU_TITLE", "{0} attacked you!");
		Intent attacked = new Intent(GCM_RECEIVE).putExtra("loc-key", "GCM_ATTACKEDYOU_TITLE")
				.putExtra("loc-args", "[\"Anna\"]");

		deliverGcm(attacked);
		Notification posted = onlyNotification();
		assertEquals("DiamondDash", shadowOf(posted).getContentTitle());
		assertEquals("Anna attacked you!", shadowOf(posted).getContentText());
		assertOpensTheGame(posted);

		int helpshiftPushes = Helpshift.pushes.size();
		// A message from that origin is passed to Helpshift; the test counts the pushes Helpshift
		// recorded.
		deliverGcm(new Intent(GCM_RECEIVE).putExtra("origin", "helpshift"));
		assertEquals(helpshiftPushes + 1, Helpshift.pushes.size());

		// With push disabled, a message is dropped.
		NotificationController.disablePushNotifications();
		deliverGcm(new Intent(attacked).putExtra("loc-args", "[\"Ben\"]"));
		// Still one notification: the message from Ben was dropped.
		assertEquals(1, notifications().getAllNotifications().size());

		// Enabled again, a push with another text: each notification opens the game with its own text.
		NotificationController.enablePushNotifications();
		deliverGcm(new Intent(attacked).putExtra("loc-args", "[\"Cy\"]"));
		assertEquals(2, notifications().getAllNotifications().size());
		// Each notification's intent carries its own text as "extendedText", so the two pending
		// intents don't share extras.
		for (Notification each : notifications().getAllNotifications()) {
			assertEquals(shadowOf(each).getContentText(),
					shadowOf(each.contentIntent).getSavedIntent().getStringExtra("extendedText"));
		}
	}

	/**
	 * The order matters: the broadcast must start the service before it can be run, and the
	 * service's background work runs last.
	 */
	private void deliverGcm(Intent message) {
		activity.sendBroadcast(message);
		idle();
		runStartedService(GCMIntentService.class);
		background.runAll();
	}

	private void runStartedService(Class<? extends Service> serviceClass) {
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(serviceClass.getName(), started.getComponent().getClassName());
		// The service is built from the exact intent that was started, then created and given one
		// start command.
		Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(activity.getSystemService(NotificationManager.class));
	}

	private Notification onlyNotification() {
		List<Notification> all = notifications().getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	static void assertOpensTheGame(Notification notification) {
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DiamondDashMain.class.getName(), opens.getComponent().getClassName());
	}
}
