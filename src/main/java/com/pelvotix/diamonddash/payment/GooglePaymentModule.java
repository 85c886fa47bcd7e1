package com.pelvotix.diamonddash.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pelvotix.diamonddash.DiamondDashMain;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play in-app billing (API version 3) bridge. Connection, setup flag and process state are static
 * and shared by all callers, and one process state allows a single purchase, consume or inventory
 * pass at a time.
 */
public class GooglePaymentModule extends BasePaymentModule {

	// Billing service connection
	private static IInAppBillingService mService;

	// Service connection
	private static ServiceConnection mServiceConn;

	// The request code used to launch purchase flow
	private static int mCurrentRequestCode;

	// Did we already query the local inventory?
	private static boolean mHasAllPurchasesFromInventory = false;

	// The singleton
	private static GooglePaymentModule mGooglePaymentModule;
	
	// Constructor
	public GooglePaymentModule(Activity activity) {

		super(activity);

		logDebug(" : STEP 1.0 : GooglePaymentModule created.");

		// The static entry points create inner tasks through this instance. A module must be
		// constructed before any query, inventory or consume call.
		mGooglePaymentModule = this;
	}

	// Check for payment availability
	public static void checkPaymentAvailability() {

		// Once set up, it reports success straight away without binding again.
		if (mSetupDone) {

			// Notify external application
			logDebug(" : STEP 1.1 : Already set up.");
			BasePaymentModule.onPaymentAvailabilityResponse(0, "Already set up.");

		} else {

			logDebug(" : STEP 1.1 : Starting GooglePaymentModule setup.");

			// Set up service connection
			mServiceConn = new ServiceConnection() {

				public void onServiceDisconnected(ComponentName name) {
					logDebug(" : STEP 1.2 : Billing service disconnected.");
					mService = null;
				}

				public void onServiceConnected(ComponentName name, IBinder service) {
					
					logDebug(" : STEP 1.1 : Billing service connected.");

					mService = IInAppBillingService.Stub.asInterface(service);
					String packageName = mContext.getPackageName();
					try {
						logDebug(" : STEP 1.1 : Checking for in-app billing 3 support.");

						// check for in-app billing v3 support
						int response = mService.isBillingSupported(3, packageName, "inapp");
						// Zero is the billing OK code. Setup counts as done only when in-app
						// billing version 3 is supported for this package.
						if (response != 0) {

							// Callback to DiamondDash
							BasePaymentModule.onPaymentAvailabilityResponse(response, "Error checking for billing v3 support.");
							return;
						}

						// Set the setup done flag
						mSetupDone = true;

					} catch (Exception e) {

						logDebug(" : STEP 1.2 : RemoteException while setting up in-app billing.");

						// Callback to DiamondDash
						BasePaymentModule.onPaymentAvailabilityResponse(-1001, "RemoteException while setting up in-app billing.");

						logDebug(e.toString());
						return;
					}

					logDebug(" : STEP 1.2 : In-app billing version 3 supported for " + packageName);

					// Notify external application
					BasePaymentModule.onPaymentAvailabilityResponse(0, "Setup successful.");
				}
			};

			// Create intent
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Pinning the package makes the intent explicit. Android 5.0 and later reject implicit
			// intents in bindService, and pinning also keeps another app from answering the
			// billing action.
			serviceIntent.setPackage("com.android.vending");

			// Bind service
			try {
				// A false return means onServiceConnected will never run, so the availability
				// failure has to be reported here. An exception, by contrast, is only logged and
				// no availability response is sent.
				if (mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) == false) {
					logDebug(" : STEP 1.1 : Cannot connect to service!");
					onPaymentAvailabilityResponse(-4, "Cannot connect to service.");
				}
			} 
			catch (Exception e) {
				logDebug(e.toString());
			}
		}
	}

	// Query product details
	public static void queryProductDetails(final String jsonProductIDs) {
		
		// Execute in UI thread
		if (mRootActivity != null && !mRootActivity.isFinishing()) {
			// The AsyncTask is created and started on the UI thread, as older Android versions
			// require. If the activity is gone or finishing, the request is dropped with only a
			// log line and no callback.
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGooglePaymentModule.new QueryProductDetailsAsyncTask().execute(jsonProductIDs);
				}
			});
		} else {
			logDebug(" : STEP 2.2 : Can't query product details. No UI thread to run on.");
		}
	}

	// Query product details for offers
	public static void queryProductDetailsOffer(final String jsonProductIDs) {

		// Execute in UI thread
		if (mRootActivity != null && !mRootActivity.isFinishing()) {
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGooglePaymentModule.new QueryProductOffersDetailsAsyncTask().execute(jsonProductIDs);
				}
			});
		} else {
			logDebug(" : STEP 2.2 : Can't query product details. No UI thread to run on.");
		}
	}

	// Query product details for promotions
	public static void queryProductDetailsPromotions(final String jsonProductIDs) {

		// Execute in UI thread
		if (mRootActivity != null && !mRootActivity.isFinishing()) {
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGooglePaymentModule.new QueryProductPromotionsDetailsAsyncTask().execute(jsonProductIDs);
				}
			});
		} else {
			logDebug(" : STEP 2.2 : Can't query product details. No UI thread to run on.");
		}
	}

	// Consume every owned in-app purchase
	private static void TestRubenDeleteMe() {
		
		String continueToken = "";
		boolean hasMorePurchases = false;

		// Loop to get all the owned items, page by page
		do {
			try {
				Bundle ownedItems = mService.getPurchases(3, DiamondDashMain.getRootActivity().getPackageName(),
						"inapp", continueToken);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {

					// Get continue token for the next iteration
					continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					if (!TextUtils.isEmpty(continueToken)) {
						hasMorePurchases = true;
					}

					// Get the purchase JSON list
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					// Consume each purchase
					for (String purchaseJSON : purchaseDataList) {
						JSONObject object = new JSONObject(purchaseJSON);
						String productId = object.getString("productId");
						String purchaseToken = object.getString("purchaseToken");
						Log.i("tester", "consuming purchase of " + productId);
						mService.consumePurchase(3, DiamondDashMain.getRootActivity().getPackageName(), purchaseToken);
					}

				} else {
					Log.e("tester", "could not get purchases: " + response);
				}
			}
			catch (RemoteException e) {
				Log.e("tester", "RemoteException during getPurchases:", e);
			}
			catch (JSONException e) {
				Log.e("tester", "JSONException during getSkuDetails:", e);
			}
		} while (hasMorePurchases);
	}

	// Start the purchase flow
	public static void startPurchase(String productId) {

		if (!mSetupDone) {

			logDebug(" : STEP 4.1 : Setup not done.");

			// Notify external application
			onPurchaseFailed(-1, "Setup not yet finished.");

		} 

		// Make sure there are no other purchases or consumptions in progress
		else if (mProcessState != ProcessState.IDLE) {

			logDebug(" : STEP 4.1 : GooglePaymentModule is busy: " + mProcessState.toString());

			// Notify external application
			onPurchaseFailed(-2, "Purchase already in progress.");
		} 

		else {

			// Set the process state
			mProcessState = ProcessState.PURCHASE;

			// Error details
			String errorMessage = new String();
			// This value is reported only if an exception is thrown before getBuyIntent returns a
			// bundle. Once a bundle arrives, its Google response code replaces it.
			int response = Integer.MIN_VALUE;
			boolean success = false;

			try {

				logDebug(" : STEP 4.1 : Start purchase productId: " + productId);

				// Send getBuyIntent request to Google Play Store
				Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), productId, "inapp", null);
				response = PaymentTools.getGoogleResponseCodeFromBundle(buyIntentBundle);

				// Analyze the response
				if (response != 0) {

					logDebug(" : STEP 4.1 : Unable to buy item, Error response: " + PaymentTools.getGoogleResponseDesc(response));

					// Set the error message
					errorMessage = "Unable to buy item";

				} else {

					// Get pending intend
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					// Store request code
					mCurrentRequestCode = 42;

					logDebug(" : STEP 4.1 : Launching buy intent for productId: " + productId + ". Request code: " + mCurrentRequestCode);

					// Launch selected product
					DiamondDashMain.getRootActivity().startIntentSenderForResult(
							pendingIntent.getIntentSender(), mCurrentRequestCode, new Intent(),
							Integer.valueOf(0).intValue(),
							Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());

					// Store success
					success = true;
				}

			} catch (IntentSender.SendIntentException e) {

				logDebug(" : STEP 4.1 : SendIntentException while launching purchase flow for productId: " + productId);
				e.printStackTrace();

				// Set the error message
				errorMessage = "Failed to send intent.";

			} catch (RemoteException e) {

				logDebug(" : STEP 4.1 : RemoteException while launching purchase flow for productId: " + productId);
				e.printStackTrace();

				// Set the error message
				errorMessage = "Remote exception while starting purchase flow";

			} catch (Exception e) {

				logDebug(" : STEP 4.1 : general Exception while launching purchase flow for productId: " + productId);
				e.printStackTrace();

				// Set the error message
				errorMessage = "General exception while starting purchase flow. ";
				if (e.getMessage() != null) {
					errorMessage += e.getMessage();
				}
			}

			// If there were any problems launching the purchase flow
			if (!success) {

				// Notify external application if any error present
				onPurchaseFailed(response, errorMessage);

				// Reset process state to idle
				mProcessState = ProcessState.IDLE;
			}
		}
	}

	// Activity result
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		// Check whether our setup procedure was completed
		if (!mSetupDone || requestCode != mCurrentRequestCode) {
			return false;
		}

		// No data returned?
		if (data == null) {

			logDebug(" : STEP 4.2 : Null data in Google Payment activity result.");

			// Notify external application
			onPurchaseFailed(-1002, "Null data in IAB result");

			// Reset process state to idle
			mProcessState = ProcessState.IDLE;
			return true;
		}

		// Error details
		String errorMessage = new String();
		boolean success = false;

		// Get purchase details
		int responseCode = PaymentTools.getGoogleResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Check purchase response code
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {

			logDebug(" : STEP 4.2 : Successful resultcode from purchase activity.");
			logDebug(" : STEP 4.2 : Purchase data: " + purchaseData);
			logDebug(" : STEP 4.2 : Data signature: " + dataSignature);
			logDebug(" : STEP 4.2 : Extras: " + data.getExtras());

			// Check null pointers
			if (purchaseData == null || dataSignature == null) {

				logDebug(" : STEP 4.2 : BUG: either purchaseData or dataSignature is null. Extras: " + data.getExtras().toString());

				// Set the error message
				errorMessage = "IAB returned null purchaseData or dataSignature";

			} 

			// Check empty strings
			else if (purchaseData.isEmpty() || dataSignature.isEmpty()) {

				logDebug(" : STEP 4.2 : Failed to parse purchase data: " + purchaseData + ", or signature: " + dataSignature);

				// Set the error message
				errorMessage = "Failed to parse purchase data.";

			} 

			else {
				success = true;
			}


		}

		// Billing response not OK
		else if (resultCode == Activity.RESULT_OK) {

			logDebug(" : STEP 4.2 : Result code was OK but in-app billing response was not OK: " + PaymentTools.getGoogleResponseDesc(responseCode));

			// Set the error message
			errorMessage = "Problem purchasing item.";

		} 

		// Canceled by user
		else if (resultCode == Activity.RESULT_CANCELED) {

			// Get response description
			String responseDesc = PaymentTools.getGoogleResponseDesc(responseCode);
			logDebug(" : STEP 4.2 : Purchase canceled - Response: " + responseDesc);

			// Set the error message
			errorMessage = "User canceled.";

		} 

		// Purchase failed
		else {

			// Log purchase failure
			logDebug(" : STEP 4.2 : Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: "
					+ PaymentTools.getGoogleResponseDesc(responseCode));

			// Set the error message
			errorMessage = "Unknown purchase response.";
		}

		// Check for success
		if (success) {
			// Notify DiamondDash about successful purchase
			onPurchaseFinished(dataSignature, purchaseData);
		} else {
			// Notify external application about failure
			onPurchaseFailed(responseCode, errorMessage);
		}

		// Reset state
		mProcessState = ProcessState.IDLE;

		return true;
	}

	// Consume a purchased item
	public static void consumeItem(final String productId, final String token) {
				
		// Check availability
		if (mSetupDone == false) {
			
			// Notify the external caller
			onItemConsumeFailed(-1, "Setup not yet finished.");

			// Log this
			logDebug(" : STEP 4.5 : Setup not yet finished.");
		} 
		
		else if (mProcessState != ProcessState.IDLE) {
			
			// Notify the external caller
			onItemConsumeFailed(-2, "Purchase/Consume already in progress.");

			// Log this
			logDebug(" : STEP 4.5 : Purchase/Consume already in progress.");

		} 
		
		// Do we have to product id?
		else if ((productId == null) || (productId.equals(""))) {
			
			// Notify the external caller
			onItemConsumeFailed(-3,
					"Can't consume product. No productId.");

			// Log this
			logDebug(" : STEP 4.5 : Can't consume product. No productId.");

		} 
		
		// Do we have a token?
		else if ((token == null) || (token.equals("")))			
		{
			onItemConsumeFailed(-3,
					"Can't consume " + productId + ". No token.");

			logDebug(" : STEP 4.5 : Can't consume " + productId + ". No token.");

		} 
		
		else 
		{
			// Wrap to string array
			final String[] params = {productId, token};

			// Execute in UI thread
			if (mRootActivity != null && !mRootActivity.isFinishing()) {
				mRootActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGooglePaymentModule.new ConsumeItemAsyncTask().execute(params);
					}
				});
			} else {
				logDebug(" : STEP 4.5 : Can't consume " + productId + ". No UI thread to run on.");
			}
		}
	}

	// Query Inventory
	public static void queryInventory() {

		// Execute in UI thread
		if (mRootActivity != null && !mRootActivity.isFinishing()) {
			mRootActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGooglePaymentModule.new QueryInventoryAsyncTask().execute();
				}
			});
		} else {
			logDebug(" : STEP 3.1 : Can't query the inventory. No UI thread to run on.");
		}
		
	}

	// Pending transactions
	private static synchronized void finishNextPendingRequest() {
		
		Iterator<PendingRequest> it = mPendingRequests.iterator();
		
		int counter = mPendingRequests.size();
		if ((counter > 0) && it.hasNext()) {
			
			PendingRequest pr = it.next();

			// Deliver the purchase and remove it from the list
			onPurchaseFinished(pr.getSignature(), pr.getData());
			mPendingRequests.remove(pr);
			
		} 
		
		else 
			onQueryInventoryFinished(); 
		
		// Runs after either branch, so the module is always IDLE on return, whichever state it was
		// in.
		mProcessState = ProcessState.IDLE;
	}

	// Query Product details for AsyncTask result
	private static int queryProductDetailsForJsonArrayResult(ArrayList<String> productIds, JSONArray jsonArrayResult) {
				
		int result = 0;
		int response = Integer.MIN_VALUE;

		if (productIds.size() == 0) {
			logDebug(" : STEP 2.2 : queryProductDetails: nothing to do because there are no SKUs.");
		} 
		else {

			// Bundle for product details
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

			// Collect the result here
			Bundle skuDetails;
			try {

				// Send getSkuDetails request to Google Play Store
				skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);

				// Are there any detail items?
				if (!skuDetails.containsKey("DETAILS_LIST")) {

					// Read response value
					response = PaymentTools.getGoogleResponseCodeFromBundle(skuDetails);

					// Check response code
					if (response != 0) {

						// Set error message
						String errorMessage = "queryProductDetails() failed: " + PaymentTools.getGoogleResponseDesc(response);
						logDebug(" : STEP 2.2 : " + errorMessage);

						result = response;
					}

					else {

						// Set error message
						String errorMessage = "queryProductDetails() returned a bundle with neither an error nor a detail list.";
						logDebug(" : STEP 2.2 : " + errorMessage);

						result = -1002;
					}
				} 

				else {

					// Get the product details list
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");



					// Parse every product
					for (String thisResponse : responseList) {

						// Create a json object of the product
						JSONObject object = new JSONObject(thisResponse);

						// Add it to the result array
						jsonArrayResult.put(object);
					}
				}


			} catch (Exception e) {

				logDebug(" : STEP 2.2 : queryProductDetails() error.");
				e.printStackTrace();
				result = response;
			}
		}

		return result;
	}

	// Parse OptJsonArray
	private static ArrayList<String> parseProductIDsFromJSON(String jsonProductIDs, String listName) {
		
		// Skus to query product details for
		ArrayList<String> productIds = new ArrayList<String>();

		try {

			JSONObject o = new JSONObject(jsonProductIDs);
			JSONArray productListArray = o.optJSONArray(listName);
			if (productListArray != null) {
				for (int i = 0; i < productListArray.length(); i++) {
					productIds.add(productListArray.getJSONObject(i).getString("id"));
				}
			}

		} catch (Exception e) {

			logDebug(" : STEP 2.2 : Could not parse productIds.");
		}

		return productIds;
	}

	// Standard debug logging
	private static void logDebug(String msg) {
		Log.d("PelvotixInAppPurchase", msg);
	}

	// Destroy the connection to Google Play
	public void onDestroy() {

		// Clearing the flag first makes later purchase and consume calls fail with -1 rather than
		// use the released service.
		mSetupDone = false;

		if (mServiceConn != null) {
			logDebug("Unbinding from service.");
			if (mContext != null)
				mContext.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
		}
	}

	// Async task to query the product details
	private class QueryProductDetailsAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// Get inputs
			String jsonProductIDs = params[0];

			// Collect the result here
			int response = Integer.MIN_VALUE;

			// Parse the gold skus
			ArrayList<String> productIds = parseProductIDsFromJSON(jsonProductIDs, "product_list_gold");

			// Gold result...
			JSONArray jsonGoldResult = new JSONArray();
			queryProductDetailsForJsonArrayResult(productIds, jsonGoldResult);

			// Parse the coin Skus 
			productIds = parseProductIDsFromJSON(jsonProductIDs, "product_list_coins");

			// Coins result
			JSONArray jsonCoinsResult = new JSONArray();
			// Only the coins query's code reaches the callback. The gold query's outcome shows
			// only as the contents of its list.
			response = queryProductDetailsForJsonArrayResult(productIds, jsonCoinsResult);

			// Create the result json object
			JSONObject json = new JSONObject();
			try {

				// Create the product lists
				json.put("product_list_gold", jsonGoldResult);
				json.put("product_list_coins", jsonCoinsResult);

			} catch (JSONException e) {

				logDebug(" : STEP 2.2 : failed creating result JSON string.");
			}

			// Fire the external callback
			BasePaymentModule.onQueryProductDetailsFinished(response, json.toString());

			return null;
		}
	}

	// Async task to query the product details for offers
	private class QueryProductOffersDetailsAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// Get inputs
			String jsonProductIDs = params[0];

			// Collect the result here
			int response = Integer.MIN_VALUE;

			// Parse the offer skus
			ArrayList<String> productIds = parseProductIDsFromJSON(jsonProductIDs, "product_list_offer");

			// Offer result...
			JSONArray jsonOfferResult = new JSONArray();
			response = queryProductDetailsForJsonArrayResult(productIds, jsonOfferResult);

			// Create the result json object
			JSONObject json = new JSONObject();
			try {

				// Create the product list
				json.put("product_list_offer", jsonOfferResult);

			} catch (JSONException e) {

				logDebug(" : STEP 2.2 : failed creating result JSON string.");
			}

			// Fire the external callback
			BasePaymentModule.onQueryProductOffersDetailsFinished(response, json.toString());

			return null;
		}
	}

	// Async task to query the product details for promotions
	private class QueryProductPromotionsDetailsAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// Get inputs
			String jsonProductIDs = params[0];

			// Collect the result here
			int response = Integer.MIN_VALUE;

			// Parse the promotion skus
			ArrayList<String> productIds = parseProductIDsFromJSON(jsonProductIDs, "product_list_promotions");

			// Promotion result...
			JSONArray jsonPromotionsResult = new JSONArray();

			response = queryProductDetailsForJsonArrayResult(productIds, jsonPromotionsResult);

			// Create the result json object
			JSONObject json = new JSONObject();
			try {

				// Create the product list
				json.put("product_list_promotions", jsonPromotionsResult);

			} catch (JSONException e) {

				logDebug(" : STEP 2.2 : failed creating result JSON string.");
			}

			// Fire the external callback
			BasePaymentModule.onQueryProductPromotionsDetailsFinished(response, json.toString());

			return null;
		}
	}

	// Async task to query the inventory
	private class QueryInventoryAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			if (mSetupDone == false) {
				logDebug(" : STEP 3.1 : queryInventory aborting, setup wasn't done");
			} else {

				// Check the product list...
				mProcessState = ProcessState.PRODUCTLIST_QUERY;

				// On first load, check for items still owned.
				String continuationToken = null;
				// A null token asks for the first page. Each later page is requested with the
				// token the previous page returned, until that token is empty.
				do {
					try {

						Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(),
								"inapp", continuationToken);
						int response = PaymentTools.getGoogleResponseCodeFromBundle(ownedItems);
						if (response != 0) {

							logDebug(" : STEP 3.1 : getPurchases() failed: " + PaymentTools.getGoogleResponseDesc(response));

						} 

						else {

							if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
									&& ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
									&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
								
								ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
								ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

								// Purchase data and signatures are paired by index, so both lists
								// must have the same order and length.
								for (int i = 0; i < purchaseDataList.size(); ++i) {

									// Extract the item details
									String purchaseData = purchaseDataList.get(i);
									String signature = signatureList.get(i);

									// Owned purchases are queued rather than reported.
									// finishNextPendingRequest hands them over one at a time.
									PendingRequest pr = new PendingRequest(purchaseData, signature);
									mPendingRequests.add(pr);
								}

								continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
							}

							else {
								logDebug(" : STEP 3.1 : Bundle returned from getPurchases() doesn't contain required fields.");
							}
						}
					} catch (Exception e) {
						logDebug("Exception in queryInventory: " + e.getMessage());
						// Any exception ends paging. Purchases already queued from earlier pages
						// are still delivered.
						break;
					}

				} while (!TextUtils.isEmpty(continuationToken));

				mHasAllPurchasesFromInventory = true;
			}

			// Runs even when setup was not done. With an empty queue it then reports the inventory
			// as finished and sets IDLE.
			finishNextPendingRequest();
			return null;
		}
	}

	// Async task to consume item
	private class ConsumeItemAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// Get the data
			final String productId = params[0];
			final String token = params[1];

			// The state changes only here, on the background thread, not in consumeItem. Two
			// consumeItem calls made before this runs can both pass the IDLE check.
			mProcessState = ProcessState.CONSUME;

			// Error details
			String errorMessage = new String();
			int response;
			boolean consumed = false;
			try {

				logDebug(" : STEP 4.5 : Consuming productId: " + productId + ", token: " + token);

				// Perform consumption request
				response = mService.consumePurchase(3, mContext.getPackageName(), token);

				// Check for proper consumption
				if (response == 0) {
					consumed = true;
				} else {
					errorMessage = "Error consuming consuming productId " + productId + ": " + PaymentTools.getGoogleResponseDesc(response);
				}

			} catch (RemoteException e) {

				// These local codes sit beside the Google codes in one callback. -1001 is a remote
				// failure; -1008 is any other exception.
				response = -1001;
				errorMessage = "Remote exception while consuming.";

			} catch (Exception e) {

				response = -1008;
				errorMessage = "Exception while consuming: " + e;
			}

			// Copy to final vars
			final int resp = response;
			final String message = errorMessage;

			// Finish the transaction
			if (consumed) {

				onItemConsumed(productId);
				logDebug(" : STEP 4.6 : Item successfully consumed.");

				// Collecting the rest of the pending requests (if any)
				finishNextPendingRequest();

			} else {

				onItemConsumeFailed(resp, message);
				logDebug(" : STEP 4.6 : " + message);

				// Reset to idle
				mProcessState = ProcessState.IDLE;

				// Collecting the rest of the pending requests (if any)
				finishNextPendingRequest();
			}

			return null;
		}
	}

	// Native callbacks
	public static native void onPurchaseFinished(String signature, String data);
	public static native void onItemConsumed(String productId);
	public static native void onItemConsumeFailed(int response, String errorMessage);
	public static native void onQueryInventoryFinished();
}
