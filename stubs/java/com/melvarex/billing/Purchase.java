// Stand-in for the Google Play in-app billing helper's Purchase: one bought item. The billing stand-in makes one
// only for an item a test's own call has recorded as bought (IabHelper.setPurchased).
package com.melvarex.billing;

public class Purchase {
	String mItemType; // "inapp" or "subs"
	String mSku;
	String mOrderId;
	String mToken;
	String mDeveloperPayload;

	/**
	 * The fields are taken directly here, while the billing helper sample parses them from the
	 * purchase's JSON and keeps its signature.
	 */
	public Purchase(String itemType, String sku, String orderId, String token, String developerPayload) {
		mItemType = itemType;
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
		mDeveloperPayload = developerPayload;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
