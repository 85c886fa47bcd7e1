/*
 * Tests GooglePaymentModule against an InAppBillingService that the shadow application binds for
 * the billing intent. AsyncTasks run inline, and the catalogue holds gold_1 and coins_1. Most
 * tests call setUp to check availability before using the module; purchaseBeforeSetupFails skips
 * it on purpose. A purchase is launched through an IntentSender with request code 42, and it
 * finishes only when the test passes the launched intent back to onActivityResult.
 */
package com.pelvotix.diamonddash.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.pelvotix.diamonddash.GameTestBase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GooglePaymentModuleTest extends GameTestBase {

	/**
	 * The action used both to bind the store and, in one test, to make binding fail.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private Application app;
	private InAppBillingService store;

	@Before
	public void startWithPlayStore() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		store = new InAppBillingService(app);
		store.addProduct("gold_1", "Gold", "0,99 €");
		store.addProduct("coins_1", "Coins", "1,99 €");
		// Binding succeeds only for an intent with this action and the com.android.vending
		// package, mapped to the store object built above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
		startGame();
	}

	@After
	public void stopGame() {
		controller.pause().stop().destroy();
	}

	/**
	 * A plain helper, not a JUnit hook, so each test chooses whether setup has run.
	 */
	private static void setUp() {
		GooglePaymentModule.checkPaymentAvailability();
		idle();
	}

	/** The JSON argument of the last call to the native callback. */
	private static JSONObject lastJson(String callback) throws Exception {
		List<String> calls = nativeCalls(callback + "(");
		String call = calls.get(calls.size() - 1);
		// Starting at the quote before "{" skips earlier quoted arguments: in
		// onPurchaseFinished("sig", "{...}") it lands on the second one.
		return new JSONObject(call.substring(call.indexOf("\"{") + 1, call.lastIndexOf('"')));
	}

	/** Starts a purchase that the test lets through; returns what the purchase screen hands back. */
	private Intent launchPaidPurchase(String sku) {
		store.letNextPurchaseThrough();
		GooglePaymentModule.startPurchase(sku);
		// The purchase flow must use request code 42; the onActivityResult calls below pass the
		// same code.
		assertEquals(42, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The started intent carries the signed purchase data that onActivityResult expects.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void paymentIsAvailableOnceTheStoreIsBound() {
		setUp();
		assertEquals(Arrays.asList("BasePaymentModule.onPaymentAvailabilityResponse(0, \"Setup successful.\")"),
				nativeCalls("BasePaymentModule.onPaymentAvailabilityResponse("));
	}

	@Test
	public void paymentIsUnavailableWhenTheStoreCannotBeBound() {
		// Makes binding fail, which must come back as -4 with "Cannot connect to service."
		shadowOf(app).declareActionUnbindable(BIND);
		setUp();
		assertEquals(Arrays.asList("BasePaymentModule.onPaymentAvailabilityResponse(-4, \"Cannot connect to service.\")"),
				nativeCalls("BasePaymentModule.onPaymentAvailabilityResponse("));
	}

	@Test
	public void productDetailsComeFromTheStoreCatalogue() throws Exception {
		setUp();
		GooglePaymentModule.queryProductDetails(
				"{\"product_list_gold\":[{\"id\":\"gold_1\"}],\"product_list_coins\":[{\"id\":\"coins_1\"},{\"id\":\"coins_9\"}]}");

		// The first details callback must report response 0.
		assertTrue(nativeCalls("BasePaymentModule.onQueryProductDetailsFinished(").get(0).startsWith("BasePaymentModule.onQueryProductDetailsFinished(0, "));
		JSONObject details = lastJson("BasePaymentModule.onQueryProductDetailsFinished");
		JSONArray gold = details.getJSONArray("product_list_gold");
		JSONArray coins = details.getJSONArray("product_list_coins");
		assertEquals(1, gold.length());
		assertEquals("Gold", gold.getJSONObject(0).getString("title"));
		assertEquals("0,99 €", gold.getJSONObject(0).getString("price"));
		assertEquals(1, coins.length());
		assertEquals("coins_1", coins.getJSONObject(0).getString("productId"));
	}

	@Test
	public void offerAndPromotionDetailsComeBackUnderTheirOwnLists() throws Exception {
		setUp();
		GooglePaymentModule.queryProductDetailsOffer("{\"product_list_offer\":[{\"id\":\"gold_1\"}]}");
		GooglePaymentModule.queryProductDetailsPromotions("{\"product_list_promotions\":[{\"id\":\"coins_1\"}]}");

		assertEquals("gold_1", lastJson("BasePaymentModule.onQueryProductOffersDetailsFinished")
				.getJSONArray("product_list_offer").getJSONObject(0).getString("productId"));
		assertEquals("coins_1", lastJson("BasePaymentModule.onQueryProductPromotionsDetailsFinished")
				.getJSONArray("product_list_promotions").getJSONObject(0).getString("productId"));
		// Each list gets exactly one successful callback, with neither answer mixed into the
		// other.
		assertEquals(1, nativeCalls("BasePaymentModule.onQueryProductOffersDetailsFinished(0, ").size());
		assertEquals(1, nativeCalls("BasePaymentModule.onQueryProductPromotionsDetailsFinished(0, ").size());
	}

	@Test
	public void purchaseBeforeSetupFails() {
		GooglePaymentModule.startPurchase("gold_1");
		// No setUp has run, so the purchase fails at once with -1.
		assertEquals(Arrays.asList("BasePaymentModule.onPurchaseFailed(-1, \"Setup not yet finished.\")"),
				nativeCalls("BasePaymentModule.onPurchaseFailed("));
	}

	@Test
	public void theStoreRefusesAnUnpaidPurchase() {
		setUp();
		GooglePaymentModule.startPurchase("gold_1");
		// Without letNextPurchaseThrough the store answers 3.
		assertEquals(Arrays.asList("BasePaymentModule.onPurchaseFailed(3, \"Unable to buy item\")"),
				nativeCalls("BasePaymentModule.onPurchaseFailed("));
	}

	@Test
	public void aPaidPurchaseIsFinishedThroughTheActivityResult() throws Exception {
		setUp();
		Intent paid = launchPaidPurchase("gold_1");

		// A second purchase while the first is open is turned away.
		GooglePaymentModule.startPurchase("coins_1");
		// The first purchase's result is still pending, so a second purchase is turned away with
		// -2.
		assertEquals(Arrays.asList("BasePaymentModule.onPurchaseFailed(-2, \"Purchase already in progress.\")"),
				nativeCalls("BasePaymentModule.onPurchaseFailed("));

		activity.onActivityResult(42, Activity.RESULT_OK, paid);
		// The signature comes first and the purchase data second, each quoted.
		assertEquals(Arrays.asList("GooglePaymentModule.onPurchaseFinished(\""
				+ paid.getStringExtra("INAPP_DATA_SIGNATURE") + "\", \"" + paid.getStringExtra("INAPP_PURCHASE_DATA") + "\")"),
				nativeCalls("GooglePaymentModule.onPurchaseFinished("));
		assertEquals("gold_1", new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"));
	}

	@Test
	public void aCancelledPurchaseFails() {
		setUp();
		launchPaidPurchase("gold_1");
		activity.onActivityResult(42, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(Arrays.asList("BasePaymentModule.onPurchaseFailed(1, \"User canceled.\")"),
				nativeCalls("BasePaymentModule.onPurchaseFailed("));
	}

	@Test
	public void ownedPurchasesAreHandedOverOneAtATimeAndConsumed() throws Exception {
		setUp();
		activity.onActivityResult(42, Activity.RESULT_OK, launchPaidPurchase("gold_1"));
		activity.onActivityResult(42, Activity.RESULT_OK, launchPaidPurchase("coins_1"));

		GooglePaymentModule.queryInventory();
		// Three calls: one from each finished purchase, plus one from queryInventory, which hands
		// over only the first owned item, gold_1; the next comes after it is consumed.
		assertEquals(3, nativeCalls("GooglePaymentModule.onPurchaseFinished(").size());
		JSONObject first = lastJson("GooglePaymentModule.onPurchaseFinished");
		assertEquals("gold_1", first.getString("productId"));

		GooglePaymentModule.consumeItem("gold_1", first.getString("purchaseToken"));
		assertEquals(Arrays.asList("GooglePaymentModule.onItemConsumed(\"gold_1\")"),
				nativeCalls("GooglePaymentModule.onItemConsumed("));
		JSONObject second = lastJson("GooglePaymentModule.onPurchaseFinished");
		assertEquals("coins_1", second.getString("productId"));
		// The inventory is finished only once no owned purchase is left, after the second consume.
		assertTrue(nativeCalls("GooglePaymentModule.onQueryInventoryFinished(").isEmpty());

		GooglePaymentModule.consumeItem("coins_1", second.getString("purchaseToken"));
		assertEquals(Arrays.asList("GooglePaymentModule.onQueryInventoryFinished()"),
				nativeCalls("GooglePaymentModule.onQueryInventoryFinished("));
	}

	@Test
	public void consumingWhatIsNotOwnedFails() {
		setUp();
		GooglePaymentModule.consumeItem("gold_1", "unknown-token");
		// The message includes PaymentTools' description for code 8.
		assertEquals(Arrays.asList("GooglePaymentModule.onItemConsumeFailed(8, \"Error consuming consuming productId gold_1: 8: Item not owned\")"),
				nativeCalls("GooglePaymentModule.onItemConsumeFailed("));
	}
}
