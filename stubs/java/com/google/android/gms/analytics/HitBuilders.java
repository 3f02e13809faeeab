// Stand-in for Google Analytics v4 (Play services) HitBuilders: builds the parameter map of one hit, named as in
// the Measurement Protocol (&t type, &ec/&ea/&el/&ev event, &cdN custom dimension, &prN.. product, &pa action).
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one hit's parameter map by copying the fields set on the builder and then adding the
 * products, impression lists and product action. Unlike the Google Analytics library, this stub
 * has no public set, no custom metric, promotion, non-interaction or new-session setters.
 */
public class HitBuilders {

	/** Common part of the builders; T is the concrete builder, returned by each setter. */
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> params = new HashMap<String, String>();
		private final List<Product> products = new ArrayList<Product>();
		private final Map<String, List<Product>> impressions = new LinkedHashMap<String, List<Product>>();
		private ProductAction productAction;

		HitBuilder(String hitType) {
			params.put("&t", hitType);
		}

		@SuppressWarnings("unchecked")
		private T self() {
			return (T) this;
		}

		final T set(String name, String value) {
			params.put(name, value);
			return self();
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public T addProduct(Product product) {
			products.add(product);
			return self();
		}

		public T addImpression(Product product, String impressionList) {
			if (!impressions.containsKey(impressionList)) impressions.put(impressionList, new ArrayList<Product>());
			impressions.get(impressionList).add(product);
			return self();
		}

		public T setProductAction(ProductAction action) {
			productAction = action;
			return self();
		}

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>(params);
			for (int i = 0; i < products.size(); i++) hit.putAll(products.get(i).build("&pr" + (i + 1)));
			int list = 1;
			for (Map.Entry<String, List<Product>> entry : impressions.entrySet()) {
				hit.put("&il" + list + "nm", entry.getKey());
				for (int i = 0; i < entry.getValue().size(); i++)
					hit.putAll(entry.getValue().get(i).build("&il" + list + "pi" + (i + 1)));
				list++;
			}
			if (productAction != null) hit.putAll(productAction.build());
			return hit;
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", Long.toString(value));
		}
	}

	public static class SocialBuilder extends HitBuilder<SocialBuilder> {
		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setAction(String action) {
			return set("&sa", action);
		}
	}
}
