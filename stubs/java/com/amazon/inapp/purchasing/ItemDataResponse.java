// Stand-in for Amazon's in-app purchasing SDK: the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Carries an item data answer, built only in this package, returning each field as given.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final String mRequestId;
	private final Set<String> mUnavailableSkus;
	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(String requestId, Set<String> unavailableSkus, ItemDataRequestStatus status,
			Map<String, Item> itemData) {
		mRequestId = requestId;
		mUnavailableSkus = unavailableSkus;
		mStatus = status;
		mItemData = itemData;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
