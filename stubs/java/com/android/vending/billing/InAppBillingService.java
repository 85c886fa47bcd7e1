// Stand-in for the Google Play store's in-app billing service, the one the game binds with action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending (the host
// registers it for that intent). It supports in-app billing version 3 only and describes the products
// of its catalogue, which a run or a test fills with addProduct. It answers unpaid: nothing is owned,
// and a purchase is refused (3, billing unavailable) unless a test itself calls
// letNextPurchaseThrough(). A purchase let through is owned until consumed; its buy intent carries
// what the purchase screen hands back once paid (RESPONSE_CODE, INAPP_PURCHASE_DATA and
// INAPP_DATA_SIGNATURE, signed with SHA1withRSA by a key this store makes).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mNextPurchaseGoesThrough;
	private KeyPair mKeys;

	public InAppBillingService(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String price) {
		try {
			mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("title", title).put("price", price).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void letNextPurchaseThrough() {
		mNextPurchaseGoesThrough = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only API version 3 with type inapp counts as supported here, while the Play service also
		// answers subscriptions (subs).
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = response(isBillingSupported(apiVersion, packageName, type));
		if (result.getInt("RESPONSE_CODE") == OK) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mCatalogue.containsKey(sku)) {
					details.add(mCatalogue.get(sku));
				}
			}
			result.putStringArrayList("DETAILS_LIST", details);
		}
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		int code = isBillingSupported(apiVersion, packageName, type);
		if (code == OK && !mCatalogue.containsKey(sku)) {
			code = ITEM_UNAVAILABLE;
		} else if (code == OK && mOwned.containsKey(sku)) {
			code = ITEM_ALREADY_OWNED;
		} else if (code == OK && !mNextPurchaseGoesThrough) {
			// Unless letNextPurchaseThrough was called, this refuses with 3, where Play would hand
			// back a buy intent that opens its purchase screen.
			code = BILLING_UNAVAILABLE;
		}
		Bundle result = response(code);
		if (code == OK) {
			mNextPurchaseGoesThrough = false;
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", developerPayload)
						.put("purchaseToken", UUID.randomUUID().toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			// The item counts as owned as soon as the buy intent is made, before any screen is
			// shown; Play records it only once the user has paid.
			mOwned.put(sku, purchase);
			Intent paid = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("RESPONSE_CODE", OK)
					.putExtra("INAPP_PURCHASE_DATA", purchase.toString())
					.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, paid,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(isBillingSupported(apiVersion, packageName, type));
		if (result.getInt("RESPONSE_CODE") == OK) {
			// Every owned item comes back in one answer and continuationToken is ignored, so
			// INAPP_CONTINUATION_TOKEN is never set, unlike Play, which pages long lists.
			ArrayList<String> items = new ArrayList<String>(mOwned.keySet());
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (JSONObject purchase : mOwned.values()) {
				data.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		}
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int code = isBillingSupported(apiVersion, packageName, "inapp");
		if (code != OK) {
			return code;
		}
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	/**
	 * Signatures use an RSA key made on the first call and kept by this instance, not the app's
	 * Play key, so they do not verify against the app's published public key.
	 */
	private String sign(String data) {
		try {
			if (mKeys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				mKeys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
