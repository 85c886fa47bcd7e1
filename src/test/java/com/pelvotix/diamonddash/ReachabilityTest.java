/*
 * Checks how reachability reaches native code: the connectivity broadcast, an HTTP poll of the URL
 * in the reachability.url system property, and direct queries to ConnectivityManager. Polls run on
 * a paused executor, so a test drives them with runAll and then idle. A local HttpServer reads its
 * status from a one-element array, which lets a test change the answer between polls. The property
 * is saved when the test instance is made and put back after each test.
 */
package com.pelvotix.diamonddash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Connectivity broadcasts and the HTTP poll reach native; the network queries. */
public class ReachabilityTest extends GameTestBase {
	/**
	 * Prefix of the native call made when reachability changes.
	 */
	private static final String NOTIFY = "Reachability.notifyNativeCodeForReachabilityChanges(";

	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * The value as it was before any test in this instance changed it.
	 */
	private final String setting = System.getProperty("reachability.url");

	@Before
	public void runPollsOnRequest() {
		// Lets each test decide when a queued poll runs.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void connectivityBroadcastReachesNative() {
		startGame();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, nativeCalls(NOTIFY).size());
	}

	@After
	public void restoreUrl() {
		System.setProperty("reachability.url", setting);
	}

	/** Points the poll at a server on this machine that answers with status[0]. */
	private static HttpServer answering(final int[] status) throws IOException {
		// Port 0 takes any free port; the real port is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every path answers with the current status and no body, since -1 means no response
			// body.
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		// Each test calls this before startGame, so the poll started at startup already uses this
		// server.
		System.setProperty("reachability.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return server;
	}

	@Test
	public void httpPollReportsTheChangeToNative() throws Exception {
		// An array, so that the handler sees later changes to the status.
		final int[] status = {500};
		HttpServer server = answering(status);
		try {
			startGame();
			background.runAll();
			idle();
			// The first poll got 500, so the network counts as unavailable.
			assertFalse(Reachability.isNetworkAvailable());
			int told = nativeCalls(NOTIFY).size();

			status[0] = 200;
			// Thirty seconds lets the next poll fall due; after its 200 answer exactly one more
			// change reaches native.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			background.runAll();
			idle();
			assertTrue(Reachability.isNetworkAvailable());
			assertEquals(told + 1, nativeCalls(NOTIFY).size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pollGoesOnWhileOfflineAndSeesTheNetworkComeBack() throws Exception {
		final int[] status = {500};
		HttpServer server = answering(status);
		try {
			startGame();
			background.runAll();
			idle();
			ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
			NetworkInfo online = cm.getActiveNetworkInfo();
			// No active network while the next poll falls due. Restoring the network afterwards
			// shows that polling went on and still sees the server's 200.
			shadowOf(cm).setActiveNetworkInfo(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // a poll while offline

			shadowOf(cm).setActiveNetworkInfo(online);
			status[0] = 200;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			background.runAll();
			idle();
			assertTrue(Reachability.isNetworkAvailable());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void networkQueriesAnswerFromTheDeviceState() {
		startGame();
		ShadowConnectivityManager network = shadowOf(activity.getApplicationContext().getSystemService(ConnectivityManager.class));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Wi-Fi connected and mobile disconnected, so only the Wi-Fi query is true.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		assertTrue(Reachability.isUsingWifiNetwork());
		assertFalse(Reachability.isUsingMobileNetwork());

		// With no active network the device reports no connection.
		network.setActiveNetworkInfo(null);
		assertFalse(Reachability.isNetworkAvailable());
	}
}
