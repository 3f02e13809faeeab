// Stand-in for the Google Play in-app billing helper's Inventory: the items the user owns. The billing stand-in
// answers unpaid, so the inventory it gives owns nothing.
package com.melvarex.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<String> getAllOwnedSkus() {
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases) skus.add(purchase.getSku());
		return skus;
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
