/*
 * Runs WhatAds against a local HttpServer whose response is whatever string is in served; a null
 * served gives a 404. Each test starts WhatAds and records every Status its listener reports. It
 * then runs the Robolectric main looper until a configuration outcome arrives and checks the
 * chosen providers. Other tests cover the reload after a failed fetch, per-provider and daily view
 * caps kept in shared preferences, and the Facebook interstitial retry.
 */
package net.pelvotix.whatads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * WhatAds fetching its configuration (RequestTask) from a server on this machine, matching it,
 * and keeping view caps.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatAdsTest {
	private HttpServer server;
	private String configUrl;
	/**
	 * volatile because the server thread reads it while the test thread changes it between
	 * requests.
	 */
	private volatile String served;
	private Activity activity;
	private final List<Status> statuses = new ArrayList<Status>();

	@Before
	public void serveConfiguration() throws Exception {
		// Port 0 lets the system pick a free port, which is then written into the config URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config.json", exchange -> {
			byte[] body = served == null ? new byte[0] : served.getBytes(StandardCharsets.UTF_8);
			// A response length of -1 sends no body; that is used for the 404 and also for an
			// empty 200.
			exchange.sendResponseHeaders(served == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The earlier value is kept so that stopServer can restore it, or clear the property if it
		// was unset.
		configUrl = System.getProperty("whatads.config.url");
		System.setProperty("whatads.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop(0);
		restore("whatads.config.url", configUrl);
		// Puts the static Audience Network answer back to FILL for the next test.
		AudienceNetworkAds.answer = AudienceNetworkAds.Answer.FILL;
	}

	/**
	 * Clears statuses first so that each start sees only its own events. The listener is added
	 * after the constructor; this works because the fetch finishes on another thread and its
	 * result only arrives while await idles the looper.
	 */
	private WhatAds start(String configuration) {
		served = configuration;
		statuses.clear();
		WhatAds whatAds = new WhatAds(activity, activity, "production");
		whatAds.addListener(statuses::add);
		awaitConfiguration();
		return whatAds;
	}

	private void awaitConfiguration() {
		// Either status ends the wait; NO_CONFIGURATION covers a configuration that matched no
		// entry.
		await(() -> statuses.contains(Status.CONFIGURATION_LOADED) || statuses.contains(Status.NO_CONFIGURATION));
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** Runs the main looper until the condition holds (the fetch runs on a background thread). */
	private static void await(BooleanSupplier condition) {
		// Gives up after 500 rounds of about 10 ms each, roughly five seconds, without failing;
		// the test's own assertions then report the problem.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// Each round runs the tasks already posted to the main thread, such as results handed
			// over from the fetch thread.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private String entry(String match, String video, String interstitial) {
		// match is the entry's matching fields, each ending with a comma; an empty match gives an
		// entry with no conditions.
		return "{" + match + "\"provider\":[" + video + "],\"interstitials\":[" + interstitial + "]}";
	}

	@Test
	public void mostSpecificMatchingEntryIsChosen() {
		String bundle = activity.getPackageName();
		String locale = activity.getResources().getConfiguration().locale.toString();
		WhatAds whatAds = start("["
				+ entry("", "{\"name\":\"applifier\",\"probability\":1}", "{\"name\":\"chartboost\",\"probability\":1}") + ","
				+ entry("\"environment\":\"PRODUCTION\",\"locale\":\"" + locale + "\",\"paying\":\"\",",
						"{\"name\":\"flurry\",\"probability\":1}", "{\"name\":\"facebook\",\"probability\":1}") + ","
				+ entry("\"bundle\":\"" + bundle + "\",\"locale\":\"" + locale + "\",",
						"{\"name\":\"adcolony\",\"probability\":1},{\"name\":\"vungle\",\"probability\":0}",
						"{\"name\":\"mopub\",\"probability\":2},{\"name\":\"facebook\",\"probability\":0}") + ","
				+ entry("\"bundle\":\"" + bundle + "\",\"locale\":\"" + locale + "\",\"environment\":\"staging\",",
						"{\"name\":\"vungle\",\"probability\":1}", "{\"name\":\"chartboost\",\"probability\":1}")
				+ "]");

		assertEquals(Status.CONFIGURATION_LOADED, statuses.get(statuses.size() - 1));
		assertEquals("adcolony", whatAds.getProviderName());
		assertEquals("mopub", whatAds.getInterstitialProviderName());
	}

	@Test
	public void noMatchingEntryTellsNoConfiguration() {
		WhatAds whatAds = start("[" + entry("\"bundle\":\"some.other.game\",",
				"{\"name\":\"vungle\",\"probability\":1}", "{\"name\":\"mopub\",\"probability\":1}") + "]");

		assertTrue(statuses.contains(Status.NO_CONFIGURATION));
		// With no matching entry, there is no provider and no interstitial can be shown.
		assertNull(whatAds.getProviderName());
		assertFalse(whatAds.showInterstitial());
	}

	@Test
	public void failedFetchLoadsAgainFiveMinutesLater() throws Exception {
		// A null served makes the first fetch fail with a 404.
		served = null;
		WhatAds whatAds = new WhatAds(activity, activity, "production");
		whatAds.addListener(statuses::add);
		// The failed fetch schedules the next load five minutes on.
		await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMinutes() >= 5);
		// This runs whatever is due now but not the reload five minutes ahead, and the failure
		// itself reports no status.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(statuses.isEmpty());

		// The entry has no video providers, only a mopub interstitial.
		served = "[" + entry("", "", "{\"name\":\"mopub\",\"probability\":1}") + "]";
		// Moving the looper clock five minutes ahead runs the scheduled reload, which now gets a
		// 200.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		awaitConfiguration();
		assertEquals("mopub", whatAds.getInterstitialProviderName());
	}

	@Test
	public void providerViewCapCountsDownPerViewAndResetsNextDay() {
		// vungle may be shown once per day. The test expects it first, and adcolony once that view
		// is used.
		String configuration = "[" + entry("",
				"{\"name\":\"adcolony\",\"probability\":1},{\"name\":\"vungle\",\"probability\":1,\"viewcap\":1}",
				"") + "]";
		WhatAds whatAds = start(configuration);
		assertEquals("vungle", whatAds.getProviderName());
		assertTrue(whatAds.isVideoAvailable());

		whatAds.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(statuses.contains(Status.FINISHED));
		assertEquals("adcolony", whatAds.getProviderName());

		// The spent cap is kept for the rest of the day ...
		assertEquals("adcolony", start(configuration).getProviderName());

		// ... and reset on the next.
		activity.getSharedPreferences("WhatAds", 0).edit()
				.putLong("mops.whatads.day", System.currentTimeMillis() / 1000 - 86400).commit();
		// The stored day was set 86400 seconds, one day, before now, so this load treats today as
		// a new day and vungle is available again.
		assertEquals("vungle", start(configuration).getProviderName());
	}

	@Test
	public void globalDailyCapStopsVideos() {
		// dailyviewcap of 1 limits video views across all providers, whatever each provider's own
		// cap.
		WhatAds whatAds = start("[{\"dailyviewcap\":1,\"provider\":[{\"name\":\"vungle\",\"probability\":1}],\"interstitials\":[]}]");

		whatAds.showAd();
		shadowOf(Looper.getMainLooper()).idle();

		// After the single allowed view, VIEW_CAP_REACHED is reported and no video provider
		// remains.
		assertTrue(statuses.contains(Status.VIEW_CAP_REACHED));
		assertNull(whatAds.getProviderName());
		assertFalse(whatAds.isVideoAvailable());
	}

	@Test
	public void entryWithoutProvidersOrInterstitialsIsUsed() {
		// An entry with only a provider list, and one with only interstitials, are each loaded and
		// used.
		assertEquals("vungle", start("[{\"provider\":[{\"name\":\"vungle\",\"probability\":1}]}]").getProviderName());
		assertEquals("mopub", start("[{\"interstitials\":[{\"name\":\"mopub\",\"probability\":1}]}]").getInterstitialProviderName());
		assertEquals(Status.CONFIGURATION_LOADED, statuses.get(statuses.size() - 1));
	}

	@Test
	public void wildcardEntryMatchesAPayingUser() {
		served = "[" + entry("", "{\"name\":\"vungle\",\"probability\":1}", "") + "]";
		// The fourth constructor argument "1" is the case this test covers; the entry with no
		// matching fields still matches.
		WhatAds whatAds = new WhatAds(activity, activity, "production", "1");
		whatAds.addListener(statuses::add);
		awaitConfiguration();

		assertTrue(statuses.contains(Status.CONFIGURATION_LOADED));
		assertEquals("vungle", whatAds.getProviderName());
	}

	@Test
	public void viewsCountedTodayOutlastTheNextConfigurationLoad() {
		String configuration = "[" + entry("",
				"{\"name\":\"adcolony\",\"probability\":1},{\"name\":\"vungle\",\"probability\":1,\"viewcap\":2}",
				"") + "]";
		start(configuration).showAd();
		// First instance: one vungle view counted toward its cap of 2.
		shadowOf(Looper.getMainLooper()).idle();

		WhatAds whatAds = start(configuration);
		whatAds.showAd();
		// The second view, counted on top of the first one kept from before the reload, uses up
		// the cap, so adcolony is next.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("adcolony", whatAds.getProviderName());
	}

	@Test
	public void facebookInterstitialLoadsAgainAfterAFailedLoad() {
		// NO_FILL makes the Facebook interstitial load fail; FILL is set again before the retry.
		AudienceNetworkAds.answer = AudienceNetworkAds.Answer.NO_FILL;
		WhatAds whatAds = start("[" + entry("", "", "{\"name\":\"facebook\",\"probability\":1}") + "]");
		shadowOf(Looper.getMainLooper()).idle();
		AudienceNetworkAds.answer = AudienceNetworkAds.Answer.FILL;

		// Nothing is loaded yet, so showing fails, and the following idle runs the new load, which
		// now fills.
		assertFalse(whatAds.showInterstitial());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(whatAds.showInterstitial());
	}
}
