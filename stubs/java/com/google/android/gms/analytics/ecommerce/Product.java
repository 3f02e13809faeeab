// Stand-in for Google Analytics v4 (Play services) ecommerce Product: the product fields of a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

	private final Map<String, String> fields = new HashMap<String, String>();

	public Product setId(String id) {
		fields.put("id", id);
		return this;
	}

	public Product setName(String name) {
		fields.put("nm", name);
		return this;
	}

	public Product setCategory(String category) {
		fields.put("ca", category);
		return this;
	}

	public Product setPrice(double price) {
		fields.put("pr", Double.toString(price));
		return this;
	}

	public Product setQuantity(int quantity) {
		fields.put("qt", Integer.toString(quantity));
		return this;
	}

	/** The fields as hit parameters, each name prefixed (e.g. "&pr1" gives "&pr1id"). */
	public Map<String, String> build(String prefix) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> field : fields.entrySet()) params.put(prefix + field.getKey(), field.getValue());
		return params;
	}
}
