// Stand-in for Amazon's in-app purchasing SDK: PurchasingManager, the store. It answers the
// registered observer on the main thread: the SDK is available (sandbox), a user id made once per
// process, item data from its catalogue (which a run or a test fills with addItem; unknown SKUs come
// back unavailable), and a purchase refused (FAILED; INVALID_SKU for an unknown SKU) unless a test
// itself calls letNextPurchaseThrough().
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

	private static final Map<String, Item> sCatalogue = new LinkedHashMap<String, Item>();
	private static final String sUserId = UUID.randomUUID().toString();
	private static BasePurchasingObserver sObserver;
	private static boolean sNextPurchaseGoesThrough;

	private interface Answer {
		void to(BasePurchasingObserver observer);
	}

	private PurchasingManager() {
	}

	public static synchronized void addItem(Item item) {
		sCatalogue.put(item.getSku(), item);
	}

	public static synchronized void letNextPurchaseThrough() {
		sNextPurchaseGoesThrough = true;
	}

	public static synchronized void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
		answer(o -> o.onSdkAvailable(true));
	}

	public static synchronized String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		answer(o -> o.onGetUserIdResponse(new GetUserIdResponse(requestId,
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, sUserId)));
		return requestId;
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		final String requestId = UUID.randomUUID().toString();
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (sCatalogue.containsKey(sku)) {
				items.put(sku, sCatalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		final ItemDataResponse.ItemDataRequestStatus status = unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		answer(o -> o.onItemDataResponse(new ItemDataResponse(requestId, unavailable, status, items)));
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		Item item = sCatalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (!sNextPurchaseGoesThrough) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else {
			sNextPurchaseGoesThrough = false;
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString());
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, sUserId, status, receipt);
		answer(o -> o.onPurchaseResponse(response));
		return requestId;
	}

	private static void answer(final Answer answer) {
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			new Handler(Looper.getMainLooper()).post(() -> answer.to(observer));
		}
	}
}
