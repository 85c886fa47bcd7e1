/*
 * Tests FacebookJni against a JSON graph held in Graph.data and the queued answers in
 * LoginManager. Before each test, the graph is rebuilt from GRAPH and the queued login answers and
 * declined permissions are cleared. Each test starts the game, advances the main looper 100 ms so
 * the controller can leave its starting state, logs in where needed, then calls a static and reads
 * the string that the native callback recorded. onlyCall also asserts that the callback fired
 * exactly once, and json takes the quoted JSON argument out of that call.
 */
package com.pelvotix.diamonddash.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.internal.Graph;
import com.facebook.login.LoginManager;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.GameTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 15: native code calls FacebookJni's statics; the answers come back through its natives. */
public class FacebookJniTest extends GameTestBase {

	/**
	 * Single-quoted JSON, which org.json accepts. The key 'me' gives the logged-in user's id;
	 * every other key is a node, either a user with friends, invitable_friends and apprequests
	 * lists of ids, or a request with message and data.
	 */
	private static final String GRAPH = "{'me':'100001',"
		+ "'100001':{'name':'Ann Lee','first_name':'Ann','installed':true,"
		+ "'friends':['100002','100003'],'invitable_friends':['i1'],'apprequests':['501','502']},"
		+ "'100002':{'name':'Bob','installed':true},"
		+ "'100003':{'name':'Cy','installed':true},"
		+ "'i1':{'name':'Dee'},"
		+ "'501':{'message':'A life for you','data':'life'},"
		+ "'502':{'message':'Help me','data':'help'}}";

	@Before
	public void fillGraph() throws Exception {
		// Rebuilt before each test because sending, deleting and removing change the graph in
		// place.
		Graph.data = new JSONObject(GRAPH);
		LoginManager.NEXT_ANSWERS.clear();
		LoginManager.DECLINED.clear();
	}

	/** Starts the game and lets the controller leave Initializing. */
	private void startFacebook() {
		startGame();
		// idleFor moves the looper clock forward 100 ms, which also runs delayed tasks that a
		// plain idle would leave waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void startLoggedIn() {
		startFacebook();
		FacebookJni.login();
		idle();
	}

	/** The one native call starting with prefix. */
	private static String onlyCall(String prefix) {
		List<String> calls = nativeCalls(prefix);
		// The whole list is the failure message, so a count other than one shows every recorded
		// call.
		assertEquals(calls.toString(), 1, calls.size());
		return calls.get(0);
	}

	/** The JSON that the one native call starting with prefix got. */
	private static String json(String prefix) {
		String call = onlyCall(prefix);
		// Takes the text between the first and last double quote; for onMeCallback(7, "{...}")
		// that is the JSON object.
		return call.substring(call.indexOf('"') + 1, call.lastIndexOf('"'));
	}

	@Test
	public void loginAsksForPublishPermissionThenReportsSuccessOnce() {
		startFacebook();
		assertTrue(FacebookJni.canLogin());
		assertFalse(FacebookJni.isLoggedIn());

		FacebookJni.login();
		idle();

		assertEquals("FacebookJni.onLoginCallback(true)", onlyCall("FacebookJni.onLoginCallback("));
		// The return value is unused; the call only asserts that the friends permission callback
		// fired exactly once.
		onlyCall("FacebookJni.onFriendsPermissionsGrantedCallback(");
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions()
			.containsAll(Arrays.asList("public_profile", "user_friends", "publish_actions")));
		assertTrue(FacebookJni.isLoggedIn());
		assertTrue(FacebookJni.canLogout());
		assertFalse(FacebookJni.canLogin());
		assertTrue(FacebookJni.hasFriendsPermission());
	}

	@Test
	public void cancelledOrFailedLoginReportsFailure() {
		startFacebook();
		// Each queued answer is used by the next login request in place of a granted one; here it
		// is a cancel.
		LoginManager.NEXT_ANSWERS.add(new FacebookOperationCanceledException());
		FacebookJni.login();
		idle();
		assertEquals("FacebookJni.onLoginCallback(false)", onlyCall("FacebookJni.onLoginCallback("));
		assertTrue(FacebookJni.canLogin());

		// Clearing the log drops the first attempt's callback, so the onlyCall below counts only
		// the second login's report.
		ShadowLog.clear();
		LoginManager.NEXT_ANSWERS.add(new FacebookException("network down"));
		FacebookJni.login();
		idle();
		assertEquals("FacebookJni.onLoginCallback(false)", onlyCall("FacebookJni.onLoginCallback("));
		assertTrue(FacebookJni.canLogin());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void cancelledPublishPermissionReportsFailure() {
		startFacebook();

		// The read login is granted, the publish login that follows is cancelled.
		FacebookJni.login();
		LoginManager.NEXT_ANSWERS.add(new FacebookOperationCanceledException());
		idle();

		assertEquals("FacebookJni.onLoginCallback(false)", onlyCall("FacebookJni.onLoginCallback("));
		assertFalse(FacebookJni.isLoggedIn());
	}

	@Test
	public void declinedPublishPermissionReportsFailureOnce() {
		startFacebook();
		LoginManager.DECLINED.add("publish_actions");

		FacebookJni.login();
		// Tasks are run one at a time, at most 20, so a login that keeps posting new work ends the
		// loop and fails the isIdle check instead of hanging the test.
		for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}

		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals("FacebookJni.onLoginCallback(false)", onlyCall("FacebookJni.onLoginCallback("));
		assertTrue(FacebookJni.canLogin());
	}

	@Test
	public void tokenFromAnEarlierLoginRestoresTheSession() {
		// The SDK is initialized before the token is set; the token holds publish_actions but not
		// user_friends, and expires an hour from now.
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		AccessToken.setCurrentAccessToken(new AccessToken("token", "100001",
			Arrays.asList("public_profile", "publish_actions"), new Date(System.currentTimeMillis() + 3600000)));

		startFacebook();

		assertTrue(FacebookJni.isLoggedIn());
		assertTrue(FacebookJni.canLogout());
		assertFalse(FacebookJni.hasFriendsPermission());

		// Asking again for the friends permission reports it once granted; publish is held already.
		FacebookJni.reRequestFriendsPermission();
		idle();
		onlyCall("FacebookJni.onFriendsPermissionsGrantedCallback(");
		// Re-asking for the friends permission also reports a login success, once.
		assertEquals("FacebookJni.onLoginCallback(true)", onlyCall("FacebookJni.onLoginCallback("));
		assertTrue(FacebookJni.hasFriendsPermission());
	}

	@Test
	public void logoutEndsTheSessionAndRestartsTheGame() throws Exception {
		startLoggedIn();

		// The restart ends the process from the logout's timer thread: the exit is caught here.
		final CountDownLatch exited = new CountDownLatch(1);
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exited.countDown();
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			FacebookJni.logout();

			assertFalse(FacebookJni.isLoggedIn());
			assertTrue(FacebookJni.canLogin());
			assertNull(AccessToken.getCurrentAccessToken());
			assertTrue(exited.await(5, TimeUnit.SECONDS));
		} finally {
			System.setSecurityManager(previous);
		}
		// After the exit, the process must have been killed and an alarm scheduled whose
		// PendingIntent restarts DiamondDashMain.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(DiamondDashMain.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
			.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void requestMeAnswersTheUserAndTellsTheAdsItsId() throws Exception {
		startLoggedIn();

		// 7 is a request id that comes back as the callback's first argument.
		FacebookJni.requestMe(7);
		idle();

		JSONObject me = new JSONObject(json("FacebookJni.onMeCallback(7, "));
		assertEquals("100001", me.getString("id"));
		assertEquals("Ann Lee", me.getString("name"));
		// requestMe also gives the user's id to the ad code, which logs it under the Advertisement
		// tag.
		assertTrue(ShadowLog.getLogsForTag("Advertisement").toString().contains("(facebook) 100001"));
	}

	@Test
	public void requestFriendsAnswersFriendsThenInvitableFriends() throws Exception {
		startLoggedIn();

		FacebookJni.requestFriends(8);
		idle();

		JSONArray friends = new JSONArray(json("FacebookJni.onFriendsCallback(8, "));
		// Two installed friends from 'friends' come first, then the one entry from
		// 'invitable_friends', in that order.
		assertEquals(3, friends.length());
		assertEquals("100002", friends.getJSONObject(0).getString("id"));
		assertEquals("100003", friends.getJSONObject(1).getString("id"));
		assertEquals("i1", friends.getJSONObject(2).getString("id"));
	}

	@Test
	public void failedInvitableFriendsRequestAnswersNull() throws Exception {
		// Without invitable_friends the second lookup fails, and the whole answer becomes null,
		// not only the friends list.
		Graph.data.getJSONObject("100001").remove("invitable_friends");
		startLoggedIn();

		FacebookJni.requestFriends(8);
		idle();

		assertEquals("FacebookJni.onFriendsCallback(8, null)", onlyCall("FacebookJni.onFriendsCallback("));
	}

	@Test
	public void requestAppRequestsAnswersTheirData() throws Exception {
		startLoggedIn();

		FacebookJni.requestAppRequests(9);
		idle();

		JSONArray requests = new JSONArray(json("FacebookJni.onAppRequestsCallback(9, "));
		assertEquals(2, requests.length());
		assertEquals("life", requests.getJSONObject(0).getString("data"));
	}

	@Test
	public void sendAppRequestSendsTheDataToTheFriendsAndAnswersTheNewRequestId() throws Exception {
		startLoggedIn();

		// Arguments: request id 10, the data, the message, and the recipient id.
		FacebookJni.sendAppRequest(10, "life", "A life for you", "100002");
		idle();

		String call = onlyCall("FacebookJni.onSendAppRequestCallback(10, true, ");
		// The new request's id is the last quoted value; it must appear in the recipient's
		// apprequests and as its own node carrying the data and message.
		String requestId = call.substring(call.indexOf('"') + 1, call.lastIndexOf('"'));
		assertEquals(requestId, Graph.data.getJSONObject("100002").getJSONArray("apprequests").get(0));
		assertEquals("life", Graph.data.getJSONObject(requestId).getString("data"));
		assertEquals("A life for you", Graph.data.getJSONObject(requestId).getString("message"));
	}

	@Test
	public void deleteAppRequestsDeletesEachListedRequest() throws Exception {
		startLoggedIn();

		// The ids are comma separated with spaces around them; the callback echoes the original
		// string, and afterwards the user's request list is empty.
		FacebookJni.deleteAppRequests("501 , 502");
		idle();
		assertEquals("FacebookJni.onDeleteRequestsCallback(\"501 , 502\", true)",
			onlyCall("FacebookJni.onDeleteRequestsCallback("));

		FacebookJni.requestAppRequests(9);
		idle();
		assertEquals("[]", json("FacebookJni.onAppRequestsCallback(9, "));
	}

	@Test
	public void requestPlayersInformationAnswersPlayersById() throws Exception {
		startLoggedIn();

		// The ids are comma separated; the answer is an object keyed by id.
		FacebookJni.requestPlayersInformation(11, "100002,100003");
		idle();

		JSONObject players = new JSONObject(json("FacebookJni.onPlayersInformationCallback(11, "));
		assertEquals("Bob", players.getJSONObject("100002").getString("name"));
		assertEquals("Cy", players.getJSONObject("100003").getString("name"));
	}

	@Test
	public void postReportsSuccess() {
		startLoggedIn();

		FacebookJni.post(12, "{\"UserIDOfWallToPostOn\":\"100002\",\"LinkURL\":\"http://localhost/\","
			+ "\"LinkName\":\"Diamond Dash\",\"Description\":\"New record\"}");
		idle();

		assertEquals("FacebookJni.onPostCallback(12, true)", onlyCall("FacebookJni.onPostCallback("));
	}

	@Test
	public void requestsWithoutSessionAnswerNullOrFalse() {
		startFacebook();

		FacebookJni.requestMe(1);
		FacebookJni.requestFriends(2);
		FacebookJni.requestAppRequests(3);
		FacebookJni.sendAppRequest(4, "life", "A life for you", "100002");
		FacebookJni.deleteAppRequests("501");
		FacebookJni.requestPlayersInformation(5, "100002");
		FacebookJni.post(6, "{}");
		idle();

		// Without a session each call still answers, with null or false, and the callbacks keep
		// the order of the calls.
		List<String> calls = nativeCalls("FacebookJni.");
		assertEquals(Arrays.asList(
			"FacebookJni.onMeCallback(1, null)",
			"FacebookJni.onFriendsCallback(2, null)",
			"FacebookJni.onAppRequestsCallback(3, null)",
			"FacebookJni.onSendAppRequestCallback(4, false, null)",
			"FacebookJni.onDeleteRequestsCallback(null, false)",
			"FacebookJni.onPlayersInformationCallback(5, null)",
			"FacebookJni.onPostCallback(6, false)"), calls);
	}
}
