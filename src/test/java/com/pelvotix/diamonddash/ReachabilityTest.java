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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.time.Duration;

/** Connectivity broadcasts and the HTTP poll reach native; the network queries. */
public class ReachabilityTest extends GameTestBase {
	private static final String NOTIFY = "Reachability.notifyNativeCodeForReachabilityChanges(";

	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void runPollsOnRequest() {
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void connectivityBroadcastReachesNative() {
		startGame();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(1, nativeCalls(NOTIFY).size());
	}

	@Test
	public void httpPollReportsTheChangeToNative() throws Exception {
		final int[] status = {500};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		String setting = System.getProperty("reachability.url");
		System.setProperty("reachability.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			startGame();
			background.runAll();
			idle();
			assertFalse(Reachability.isNetworkAvailable());
			int told = nativeCalls(NOTIFY).size();

			status[0] = 200;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			background.runAll();
			idle();
			assertTrue(Reachability.isNetworkAvailable());
			assertEquals(told + 1, nativeCalls(NOTIFY).size());
		} finally {
			System.setProperty("reachability.url", setting);
			server.stop(0);
		}
	}

	@Test
	public void networkQueriesAnswerFromTheDeviceState() {
		startGame();
		ShadowConnectivityManager network = shadowOf(activity.getApplicationContext().getSystemService(ConnectivityManager.class));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		assertTrue(Reachability.isUsingWifiNetwork());
		assertFalse(Reachability.isUsingMobileNetwork());

		network.setActiveNetworkInfo(null);
		assertFalse(Reachability.isNetworkAvailable());
	}
}
