// Stand-in for the Google Play in-app billing helper (IabHelper) and the Play billing service it binds to. No Play
// Store here, so it answers unpaid: setup succeeds, the inventory owns nothing, SKU details give no price unless
// a test sets one (setSkuPrice), and a purchase flow ends as not bought (response 6, a billing error) unless a
// test has recorded that purchase (setPurchased).
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers on the main thread, after the call returns, as the real helper does once the store has replied.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Prices the SKU details give, by SKU; empty unless a test sets one. */
	private static final Map<String, String> skuPrices = new HashMap<String, String>();

	/** Makes the SKU details of sku give this price (null removes it). For tests. */
	public static void setSkuPrice(String sku, String price) {
		if (price == null) skuPrices.remove(sku);
		else skuPrices.put(sku, price);
	}

	/** SKUs whose next purchase flow ends bought; empty unless a test records one. */
	private static final java.util.Set<String> purchasedSkus = new java.util.HashSet<String>();

	/** Makes the next purchase flow of sku end bought, as if the user had paid. For tests. */
	public static void setPurchased(String sku) {
		purchasedSkus.add(sku);
	}

	/** The Play billing service, as far as the app calls it. */
	static class BillingService {
		/**
		 * Details of the SKUs in ITEM_ID_LIST: a Bundle with RESPONSE_CODE and DETAILS_LIST (one JSON string per
		 * SKU that has a price).
		 */
		Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null) {
				for (String sku : skus) {
					String price = skuPrices.get(sku);
					if (price == null) continue;
					try {
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price).toString());
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}
	}

	boolean mAsyncInProgress;
	BillingService mService;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * Keeps neither context nor key, unlike the helper, which stores both and checks purchase
	 * signatures against the key.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mService = new BillingService();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mAsyncInProgress = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				flagEndAsync();
				if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	/**
	 * Starts buying sku. No store can take the payment, so the flow ends as not bought: the listener gets a
	 * billing error and no purchase; only a purchase a test recorded (setPurchased) ends bought.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Sets the flag without checking it, unlike the helper, whose flagStartAsync throws
		// IllegalStateException while another operation is still in progress.
		mAsyncInProgress = true;
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		if (purchasedSkus.remove(sku)) {
			final Purchase purchase = new Purchase(itemType, sku, "order-" + sku, "token-" + sku, extraData);
			handler.post(new Runnable() {
				@Override
				public void run() {
					OnIabPurchaseFinishedListener bought = purchaseListener;
					purchaseListener = null;
					flagEndAsync();
					if (bought != null) bought.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			});
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				endPurchaseFlow();
			}
		});
	}

	/** True when requestCode is the purchase flow's own; the flow, if still open, then ends as not bought. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores resultCode and data, unlike the helper, which reads the response code and signed
		// purchase data from the intent before answering.
		if (requestCode != purchaseRequestCode) return false;
		endPurchaseFlow();
		return true;
	}

	private void endPurchaseFlow() {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (listener == null) return;
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not completed: no store to pay."), null);
	}

	/** The inventory owns nothing, so there is nothing to consume. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
			}
		});
	}

	public void dispose() {
		mService = null;
		purchaseListener = null;
		mAsyncInProgress = false;
	}
}
