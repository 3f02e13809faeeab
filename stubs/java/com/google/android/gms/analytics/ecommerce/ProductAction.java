// Stand-in for Google Analytics v4 (Play services) ecommerce ProductAction: what was done with the products of a
// hit (viewed, bought) and the transaction.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

	public static final String ACTION_DETAIL = "detail";
	public static final String ACTION_PURCHASE = "purchase";

	private final Map<String, String> params = new HashMap<String, String>();

	public ProductAction(String action) {
		params.put("&pa", action);
	}

	public ProductAction setTransactionId(String transactionId) {
		params.put("&ti", transactionId);
		return this;
	}

	/** The action as hit parameters. */
	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
