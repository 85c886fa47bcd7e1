/*
 * Tests AmazonPaymentModule against PurchasingManager with a two-item catalogue. AsyncTasks run
 * inline, so store work finishes within the call that starts it. Setup adds gold_1 and coins_1,
 * starts the game, builds the module and asks for payment availability before each test;
 * afterwards the activity is destroyed. Results are read from the last recorded native callback of
 * a given name.
 */
package com.pelvotix.diamonddash.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.pelvotix.diamonddash.GameTestBase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AmazonPaymentModuleTest extends GameTestBase {

	@Before
	public void startWithAmazonStore() {
		// Runnable::run executes each AsyncTask on the calling thread, so no background work is
		// left waiting when idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PurchasingManager.addItem(new Item("gold_1", Item.ItemType.CONSUMABLE, "$0.99", "Gold"));
		PurchasingManager.addItem(new Item("coins_1", Item.ItemType.CONSUMABLE, "$1.99", "Coins"));
		startGame();
		// As DiamondDashMain does for vendor AMAZON.
		new AmazonPaymentModule(activity);
		AmazonPaymentModule.checkPaymentAvailability();
		idle();
	}

	@After
	public void stopGame() {
		// Destroying the game also ends the setup that the modules share.
		controller.pause().stop().destroy();
	}

	private static String lastCall(String callback) {
		List<String> calls = nativeCalls(callback + "(");
		// The last matching call; with none recorded, get throws and fails the test.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void paymentIsAvailableOnceTheUserIsKnown() {
		assertEquals(Arrays.asList("BasePaymentModule.onPaymentAvailabilityResponse(0, \"Setup successful.\")"),
				nativeCalls("BasePaymentModule.onPaymentAvailabilityResponse("));
	}

	@Test
	public void productDetailsComeFromTheStoreCatalogue() throws Exception {
		AmazonPaymentModule.queryProductDetails(
				"{\"product_list_gold\":[{\"id\":\"gold_1\"}],\"product_list_coins\":[{\"id\":\"coins_1\"},{\"id\":\"coins_9\"}]}");
		idle();

		String call = lastCall("BasePaymentModule.onQueryProductDetailsFinished");
		assertTrue(call.startsWith("BasePaymentModule.onQueryProductDetailsFinished(0, "));
		JSONObject details = new JSONObject(call.substring(call.indexOf('"') + 1, call.lastIndexOf('"')));
		JSONObject gold = details.getJSONArray("product_list_gold").getJSONObject(0);
		assertEquals("gold_1", gold.getString("productId"));
		assertEquals("Gold", gold.getString("title"));
		assertEquals("$0.99", gold.getString("price"));
		assertEquals(1, details.getJSONArray("product_list_coins").length());
		assertEquals("coins_1", details.getJSONArray("product_list_coins").getJSONObject(0).getString("productId"));
	}

	@Test
	public void theStoreRefusesAnUnpaidPurchase() {
		AmazonPaymentModule.startPurchase("gold_1");
		idle();
		// Without letNextPurchaseThrough the store refuses the purchase, which is reported with
		// code -6 and an invalid sku message.
		assertTrue(lastCall("BasePaymentModule.onPurchaseFailed").startsWith("BasePaymentModule.onPurchaseFailed(-6, \"Invalid Sku for request "));
	}

	@Test
	public void aPaidConsumablePurchaseHandsOverItsReceipt() throws Exception {
		// Lets only the next purchase succeed, so the receipt callback fires and no failure is
		// reported.
		PurchasingManager.letNextPurchaseThrough();
		AmazonPaymentModule.startPurchase("gold_1");
		idle();

		String call = lastCall("AmazonPaymentModule.onPurchaseFinished");
		JSONObject receipt = new JSONObject(call.substring(call.indexOf('"') + 1, call.lastIndexOf('"')));
		assertEquals("gold_1", receipt.getString("sku"));
		// The receipt must carry the token, the user id and the notification id alongside the sku.
		assertTrue(receipt.has("purchaseToken") && receipt.has("userId") && receipt.has("notificationId"));
		assertTrue(nativeCalls("BasePaymentModule.onPurchaseFailed(").isEmpty());
	}
}
