// Stand-in for Amazon's in-app purchasing SDK: a product of the store's catalogue, which a run or a
// test fills through PurchasingManager.addItem.
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType { CONSUMABLE }

	private final String mSku;
	private final ItemType mItemType;
	private final String mPrice;
	private final String mTitle;

	public Item(String sku, ItemType itemType, String price, String title) {
		mSku = sku;
		mItemType = itemType;
		mPrice = price;
		mTitle = title;
	}

	public String getSku() {
		return mSku;
	}

	public ItemType getItemType() {
		return mItemType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}
}
