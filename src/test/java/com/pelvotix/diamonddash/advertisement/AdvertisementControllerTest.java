/*
 * Tests the static ad entry points that native code calls. Before each test, a local HTTP server
 * on a free port serves a fixed WhatAds configuration, and the config URL and advertising id
 * system properties are pointed at it. After each test, the server stops, the earlier property
 * values come back and the static switches on the ad library classes are reset. Each test starts
 * the game, calls AdvertisementController and checks the callback strings collected by
 * nativeCalls(); work that runs on other threads is waited for with await.
 */
package com.pelvotix.diamonddash.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.GameTestBase;
import com.sponsorpay.mediation.SPMediationConfigurator;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The ad statics that native code calls, with the game started and its WhatAds configuration
 * served from this machine; the answers are read from the engine stand-in's reports.
 */
public class AdvertisementControllerTest extends GameTestBase {
	/**
	 * A one-entry array that names "vungle" as the provider and "mopub" as the interstitial, each
	 * with probability 1, so the choice is fixed; configuredInterstitialIsShown reads back exactly
	 * these two names.
	 */
	private static final String CONFIGURATION = "[{\"provider\":[{\"name\":\"vungle\",\"probability\":1}],"
			+ "\"interstitials\":[{\"name\":\"mopub\",\"probability\":1}]}]";

	private HttpServer server;
	private String configUrl, advertisingId;

	@Before
	public void serveConfiguration() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config.json", exchange -> {
			byte[] body = CONFIGURATION.getBytes(StandardCharsets.UTF_8);
			// Passing body.length sends a fixed-length response, so the client reads exactly the
			// configuration bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The earlier values are kept so that stopServer can put them back; null means the
		// property was unset.
		configUrl = System.getProperty("whatads.config.url");
		advertisingId = System.getProperty("advertising.id");
		System.setProperty("whatads.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json");
		System.setProperty("advertising.id", "38400000-8cf0-11bd-b23e-10b96e40000d");
	}

	@After
	public void stopServer() {
		server.stop(0);
		restore("whatads.config.url", configUrl);
		restore("advertising.id", advertisingId);
		// These statics outlive a test, so each is put back to the value the other tests assume:
		// no interstitial error, video fill on, and offers closing as finished.
		MoPubInterstitial.failWith = null;
		SponsorPayPublisher.fill = true;
		SPBrandEngageActivity.status = "CLOSE_FINISHED";
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that was unset before the test is
		// cleared instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/** Runs the main looper until the condition holds (fetches and lookups run on other threads). */
	private static void await(BooleanSupplier condition) {
		// At most 500 rounds of idling plus a 10 ms sleep, about 5 seconds, before the final
		// assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The check after the loop makes a timeout fail the test instead of letting it go on with
		// the condition still false.
		assertTrue(condition.getAsBoolean());
	}

	private void startWithConfiguration() {
		startGame();
		// The interstitial becomes available only after the configuration has been fetched from
		// the local server; the extra idle runs callbacks posted after that point.
		await(AdvertisementController::isInterstitialAvailable);
		idle();
	}

	@Test
	public void configuredInterstitialIsShown() {
		startWithConfiguration();
		assertEquals("mopub", AdvertisementController.getInterstitialProviderName());
		assertEquals("vungle", AdvertisementController.getVideoProviderName());

		AdvertisementController.showInterstitial();

		assertTrue(nativeCalls().contains("AdvertisementJni.onInterstitialDisplayCallback(true)"));
	}

	@Test
	public void interstitialWithoutFillReportsFalse() {
		// Set before startGame so that the interstitial load made during start fails with NO_FILL,
		// and showInterstitial then reports false.
		MoPubInterstitial.failWith = MoPubErrorCode.NO_FILL;
		startWithConfiguration();

		AdvertisementController.showInterstitial();

		assertTrue(nativeCalls().contains("AdvertisementJni.onInterstitialDisplayCallback(false)"));
	}

	@Test
	public void startupInterstitialShowsOnceLoaded() {
		startGame();

		// No await here: the startup interstitial is expected to show by itself once its load
		// completes during idle.
		AdvertisementController.showStartupInterstitial();
		idle();

		assertTrue(nativeCalls().contains("AdvertisementJni.onStartupInterstitialDisplayCallback(true)"));
	}

	@Test
	public void videoOfferIsPlayedAndItsResultReported() {
		startGame();

		// The first request answers false at once; the real answer arrives later through the
		// native callback, after idle.
		assertFalse(AdvertisementController.requestVideoAvailability());
		idle();
		assertTrue(nativeCalls().contains("AdvertisementJni.onVideoRequestAvailabilityCallback(true)"));

		AdvertisementController.playVideo();
		// playVideo starts the offer screen for a result; building that activity from the captured
		// intent and passing its result back lets SPBrandEngageActivity.status decide what the
		// game sees.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DiamondDashMain.REQUEST_CODE_FYBER, started.requestCode);
		Activity offer = Robolectric.buildActivity(SPBrandEngageActivity.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());

		assertTrue(nativeCalls().contains("AdvertisementJni.onVideoPlaybackCallback(true)"));
	}

	@Test
	public void abortedVideoReportsFalse() {
		// CLOSE_ABORTED makes the offer end with a result that the controller reports as false.
		SPBrandEngageActivity.status = "CLOSE_ABORTED";
		startGame();
		AdvertisementController.requestVideoAvailability();
		idle();

		AdvertisementController.playVideo();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Activity offer = Robolectric.buildActivity(SPBrandEngageActivity.class, started.intent).setup().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());

		assertTrue(nativeCalls().contains("AdvertisementJni.onVideoPlaybackCallback(false)"));
	}

	@Test
	public void noVideoOfferReportsUnavailable() {
		SponsorPayPublisher.fill = false;
		startGame();

		AdvertisementController.requestVideoAvailability();
		idle();

		assertTrue(nativeCalls().contains("AdvertisementJni.onVideoRequestAvailabilityCallback(false)"));
	}

	@Test
	public void trackingCallsCarryTheAdvertisingId() {
		startGame();

		// The advertising id is looked up off the main thread, so the test waits with await
		// instead of a single idle.
		AdvertisementController.getAdvertisingIdInfoForApplicationInstallTrackingCall();
		await(() -> nativeCalls().contains(
				"AdvertisementJni.sendApplicationInstallTrackingCall(\"38400000-8cf0-11bd-b23e-10b96e40000d\")"));
		// The argument 1 comes back as true in the page request tracking call.
		AdvertisementController.getAdvertisingIdInfoForPageRequestTrackingCall(1);
		await(() -> nativeCalls().contains(
				"AdvertisementJni.sendPageRequestTrackingCall(\"38400000-8cf0-11bd-b23e-10b96e40000d\", true)"));
	}

	@Test
	public void facebookIdBecomesTheAdUserId() {
		startGame();

		// One call must write the id both to the WhatAds shared preferences and to the AdColony
		// mediation configuration.
		DiamondDashMain.advertisementController.setFacebookId("100004567890123");

		assertEquals("100004567890123", activity.getSharedPreferences("WhatAds", 0).getString("mops.whatads.userID", null));
		assertEquals("100004567890123",
				SPMediationConfigurator.INSTANCE.getConfigurationForAdapter("AdColony").get("custom.id"));
	}
}
