// Stand-in for Amazon's in-app purchasing SDK: the observer base class whose callbacks
// PurchasingManager (the stand-in store) answers on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
