/*
 * Connects Amazon's in-app purchasing SDK to native code through static entry points and native
 * callbacks. checkPaymentAvailability registers the observer, and the SDK then calls
 * onSdkAvailable, which requests the user id. The reply reaches GetUserIdAsyncTask, which stores
 * the id and sets mSetupDone. queryProductDetails fills the static gold and coins lists that
 * ItemDataAsyncTask later uses to sort item data into JSON. startPurchase needs setup done and the
 * IDLE state, and PurchaseAsyncTask builds the receipt JSON and resets the state. The static entry
 * points and observer callbacks dereference mPaymentModule, so an instance must be constructed
 * first.
 */
package com.pelvotix.diamonddash.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPaymentModule extends BasePaymentModule {

	/**
	 * Holds the most recently constructed instance, which the static methods and the observer use
	 * to reach instance fields and create the inner AsyncTasks.
	 */
	private static AmazonPaymentModule mPaymentModule = null;
	private String mUserId;
	private AmazonPurchasingObserver mPurchasingObserver;
	/**
	 * Id returned by the last initiatePurchaseRequest; PurchaseAsyncTask puts it into the receipt
	 * as notificationId and into failure messages.
	 */
	private static String mCurrentRequestId;
	/**
	 * These two lists decide which JSON array each returned item lands in; queryProductDetails
	 * replaces them on every call.
	 */
	private static ArrayList<String> mCoinsProductList = new ArrayList<String>();
	private static ArrayList<String> mGoldProductList = new ArrayList<String>();

	public AmazonPaymentModule(Activity activity) {
		super(activity);
		logDebug(" : STEP 1.0 : AmazonPaymentModule created.");
		mPaymentModule = this;
		mPurchasingObserver = new AmazonPurchasingObserver(mRootActivity);
	}

	public static void checkPaymentAvailability() {
		// When setup is already done, success is reported at once without registering again;
		// otherwise the result arrives later through GetUserIdAsyncTask.onPostExecute.
		if(mSetupDone){
			logDebug(" : STEP 1.1 : Already set up.");
			onPaymentAvailabilityResponse(0, "Already set up.");
		} else {
			logDebug(" : STEP 1.1 : Registering at Amazon PurchasingManager.");
			PurchasingManager.registerObserver(mPaymentModule.mPurchasingObserver);

		}

	}

	public static void queryProductDetails(String productListJSON) {
		/*
		 * The item data request is asynchronous; the results arrive via the
		 * onItemDataResponse callback of the observer.
		 */
		logDebug(" : STEP 2.2 : query product details");
		Set<String> productIds;
		try {
			// clear acts on the old list object, so if parsing throws, the field keeps that now
			// empty list and earlier ids are dropped.
			mGoldProductList.clear();
			mGoldProductList = PaymentTools.parseProductIDsFromJSON(productListJSON, "product_list_gold");
			logDebug(" : STEP 2.2 : list of gold: " + mGoldProductList.toString());
		} catch (Exception e) {
			logDebug(" : STEP 2.2 : Could not parse productIds.");
		}
		try {
			mCoinsProductList.clear();
			mCoinsProductList = PaymentTools.parseProductIDsFromJSON(productListJSON, "product_list_coins");
			logDebug(" : STEP 2.2 : list of coins: " + mCoinsProductList.toString());
		} catch (Exception e) {
			logDebug(" : STEP 2.2 : Could not parse productIds.");
		}

		// The set merges both lists and drops duplicates; an id present in both is later filed
		// under gold, because gold is checked first.
		productIds = new HashSet<String>();
		productIds.addAll(mCoinsProductList);
		productIds.addAll(mGoldProductList);
		logDebug(" : STEP 2.2 : list of all products: " + productIds.toString());
		PurchasingManager.initiateItemDataRequest(productIds);
	}

	public static void startPurchase(String productId) {
		// Setup is checked before the busy state, so before setup any call fails with -1 even if a
		// purchase is pending.
		if(!mSetupDone){
			logDebug(" : STEP 3.1 : Setup not done.");
			onPurchaseFailed(-1, "Setup not yet finished.");
		} else if (mProcessState != ProcessState.IDLE) {
			logDebug(" : STEP 3.1 : AmazonPaymentModule is busy: " + mProcessState.toString());
			onPurchaseFailed(-2, "Purchase already in progress.");
		} else {
			// Setting PURCHASE before the request makes a second call fail with -2 until
			// PurchaseAsyncTask sets IDLE again.
			mProcessState = ProcessState.PURCHASE;

			logDebug(" : STEP 3.1 : Initiating purchase request with product " + productId + "...");
			mCurrentRequestId = PurchasingManager.initiatePurchaseRequest(productId);
			logDebug(" : STEP 3.1 : Purchase requestId " + mCurrentRequestId);
		}
	}

	private SharedPreferences getSharedPreferencesForCurrentUser() {
		// The preferences file is named after the current user id, so each Amazon user gets
		// separate stored settings; mode 0 is private mode.
		SharedPreferences settings = mRootActivity.getSharedPreferences(
				mUserId, 0);
		return settings;
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

	private static void logDebug(String message) {
		Log.d(TAG, message);
	}

	/**
	 * Native method that receives the receipt JSON of a successful purchase.
	 * @param receiptJson
	 */
	public static native void onPurchaseFinished(String receiptJson);

	/**
	 * Observer bound to the Amazon SDK. Besides onSdkAvailable, it handles
	 * onGetUserIdResponse, onItemDataResponse and onPurchaseResponse.
	 */
	public class AmazonPurchasingObserver extends BasePurchasingObserver {

		public AmazonPurchasingObserver(Context context) {
			super(context);
		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			logDebug(" : STEP 1.2 : onSdkAvailable recieved: Response - "
					+ isSandboxMode);

			logDebug(" : STEP 1.3 : trying to get UserId from Amazon.");
			PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		public void onGetUserIdResponse(
				final GetUserIdResponse getUserIdResponse) {
			logDebug(" : STEP 1.4 : onGetUserIdResponse recieved: Response -"
					+ getUserIdResponse);
			logDebug(" : STEP 1.4 : RequestId:"
					+ getUserIdResponse.getRequestId());
			logDebug(" : STEP 1.4 : IdRequestStatus:"
					+ getUserIdResponse.getUserIdRequestStatus());
			// The response is passed to the UI thread so that the AsyncTask is executed from
			// there, where execute must be called.
			mRootActivity.runOnUiThread(new Runnable() {
				public void run() {
					mPaymentModule.new GetUserIdAsyncTask().execute(getUserIdResponse);
				}
			});
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			logDebug(" : STEP 2.3 : onItemDataResponse recieved");
			logDebug(" : STEP 2.3 : ItemDataRequestStatus"
					+ itemDataResponse.getItemDataRequestStatus());
			logDebug(" : STEP 2.3 : ItemDataRequestId"
					+ itemDataResponse.getRequestId());

			mRootActivity.runOnUiThread(new Runnable() {
				public void run() {
					mPaymentModule.new ItemDataAsyncTask().execute(itemDataResponse);
				}
			});
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			logDebug(" : STEP 3.2 : onPurchaseResponse recieved.");
			logDebug(" : STEP 3.2 : PurchaseRequestStatus:"
					+ purchaseResponse.getPurchaseRequestStatus());
			mRootActivity.runOnUiThread(new Runnable() {
				public void run() {
					mPaymentModule.new PurchaseAsyncTask().execute(purchaseResponse);
				}
			});
		}
	}

	/**
	 * Handles a purchase response and reports the result to native code.
	 */
	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(
				final PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			Receipt receipt = purchaseResponse.getReceipt();
			String knownUserId = AmazonPaymentModule.this.mUserId;
			// Not successful by default.
			boolean purchaseSuccessful = false;
			String msg = new String();
			JSONObject jsonReceipt = new JSONObject();

			// first check if we know that user
			String currentUserId = purchaseResponse.getUserId();
			// A purchase made by a different account replaces the stored user id, so the receipt's
			// userId is the buyer's id.
			if (!currentUserId.equals(knownUserId)) {
				AmazonPaymentModule.this.mUserId = currentUserId;
			}

			final PurchaseResponse.PurchaseRequestStatus purchaseRequestStatus = purchaseResponse
					.getPurchaseRequestStatus();
			// Only a SUCCESSFUL status with a CONSUMABLE item counts as success; other item types
			// fall to the inner default and end up failed with code -6.
			switch (purchaseRequestStatus) {
			case SUCCESSFUL:
				final Item.ItemType receiptItemType = receipt.getItemType();
				switch (receiptItemType) {
				case CONSUMABLE:

					try {
						jsonReceipt.put("sku", receipt.getSku());
						jsonReceipt.put("purchaseToken", receipt.getPurchaseToken());
						jsonReceipt.put("userId", mUserId);
						// Ties the receipt to the request that startPurchase started.
						jsonReceipt.put("notificationId", mCurrentRequestId);
						purchaseSuccessful = true;

					} catch (JSONException e) {
						purchaseSuccessful = false;
					}
					break;

				default:
					break;
				}
				// The message is set on every SUCCESSFUL path but is only logged and sent when the
				// purchase did not succeed.
				msg = "Invalid Sku for request " + mCurrentRequestId;
				break;

			case ALREADY_ENTITLED:
			case INVALID_SKU:
			case FAILED:
				purchaseSuccessful = false;
				msg = "Invalid Sku for request " + mCurrentRequestId;
				break;

			default:
				purchaseSuccessful = false;
				break;
			}
			if(purchaseSuccessful) {
				logDebug(String.format(" : STEP 3.2 : Receipt: ItemType %s, Sku %s, SubscriptionPeriod %s",
								receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
				onPurchaseFinished(jsonReceipt.toString());
			} else {
				logDebug(" : STEP 3.2 : " + msg);
				onPurchaseFailed(-6, msg);
			}
			// Reset on both outcomes, from the background thread, so the next startPurchase is
			// accepted.
			mProcessState = ProcessState.IDLE;
			return purchaseSuccessful;
		}
	}

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void>  {

		@Override
		protected Void doInBackground(
				final ItemDataResponse... params) {
			ItemDataResponse itemDataResponse = params[0];
			int responseCode;
			switch (itemDataResponse.getItemDataRequestStatus()) {
			// Falls through on purpose: unavailable SKUs are only logged, then the available items
			// are handled like SUCCESSFUL.
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				for (final String sku : itemDataResponse
						.getUnavailableSkus()) {
					logDebug(" : STEP 2.3 : Unavailable SKU:" + sku);
				}
				// continue if successful to store data!
			case SUCCESSFUL:
				JSONArray jsonCoinsArray = new JSONArray();
				JSONArray jsonGoldArray = new JSONArray();
				responseCode = 0;

				final Map<String, Item> items = itemDataResponse.getItemData();
				// Example: gold ["a"], coins ["b"] and items a, b, c yield
				// {"product_list_gold":[a],"product_list_coins":[b]}; c is logged but left out. A
				// JSONException sets -5 yet still adds the partly filled product.
				for (String key : items.keySet()) {
					Item item = items.get(key);
					// save the id, title and price
					JSONObject jsonProduct = new JSONObject();
					try {
						jsonProduct.put("productId", item.getSku());
						jsonProduct.put("title", item.getTitle());
						jsonProduct.put("price", item.getPrice());
					} catch (final JSONException e) {
						responseCode = -5;
					}
					if (mGoldProductList.contains(key)) {
						jsonGoldArray.put(jsonProduct);
					} else if (mCoinsProductList.contains(key)) {
						jsonCoinsArray.put(jsonProduct);
					}
					logDebug(String.format(
							" : STEP 2.3 : Item: %s Type: %s SKU: %s Price: %s",
							item.getTitle(), item.getItemType(), item.getSku(),
							item.getPrice()));
				}
				JSONObject json = new JSONObject();
				try {
					json.put("product_list_gold", jsonGoldArray);
					json.put("product_list_coins", jsonCoinsArray);
				} catch (JSONException e) {
					responseCode = -5;
				}

				logDebug(" : STEP 2.3 : Got all productDetails.");
				onQueryProductDetailsFinished(responseCode, json.toString());
				break;
			case FAILED:
				logDebug(" : STEP 2.3 : Failed getting all productDetails.");
				// FAILED reports -5 with an empty string; any other status reports nothing to
				// native code.
				onQueryProductDetailsFinished(-5, "");
				break;
			default:
				break;
			}

			return null;
		}

	}

	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(
				final GetUserIdResponse... params) {
			GetUserIdResponse getUserIdResponse = params[0];
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String newUserId = getUserIdResponse.getUserId();
				logDebug(" : STEP 1.4 : onGetUserIdResponse: successful.");
				mUserId = newUserId;
				return true;
			} else {
				// We could not get the user's id. Disable Purchasing.
				logDebug(" : STEP 1.4 : onGetUserIdResponse: Unable to get user ID.");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// onPostExecute runs on the UI thread. The flag is set after the native callback
			// returns, so a startPurchase issued inside that callback still sees setup as not
			// done.
			if (success) {
				// now setup done!
				onPaymentAvailabilityResponse(0, "Setup successful.");
				mSetupDone = true;
			} else {
				// mSetupDone stays false here, so a later checkPaymentAvailability registers the
				// observer again.
				onPaymentAvailabilityResponse(3, " : STEP 1.4 : Payment not available.");
			}

		}
	}
}
