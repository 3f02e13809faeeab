/*
 * Wraps IabHelper to run Google Play in-app billing for one context: setup, price lookup,
 * purchase, recording on the publisher's server and consumption. startBillingSetup must finish
 * before the rest is used. A purchase then goes from purchaseItem through the Activity result
 * forwarded to handleActivityResult, into mPurchaseFinishedListener. That listener sends one-time
 * items to validatePurchaseByServer and subscriptions to logSubscriptionToServerAndGetDates, and
 * consumables are then consumed and reported through mConsumeFinishedListener. All outcomes reach
 * the caller through three callback interfaces held by weak references, and currentContentId,
 * currentItemType and pricesMap carry state between calls.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    // Debug tag, for logging
	static final String TAG = "Android Billing";
	
	// Intent request codes
	static final int RC_REQUEST = 10001; // arbitrary code, is passed by billing library, returned & verified later
	
	/**
	 * Item type enum is a simple interface which helps me to choose between subscriptions, consumables or managed products.
	 *
	 */
	public enum PurchaseItemType {
		/**
		 * Only SUBSCRIPTION changes the purchase type sent to Google Play. CONSUMABLE makes a
		 * server-validated one-time item get consumed, and MANAGED items are reported as bought
		 * without being consumed.
		 */
		CONSUMABLE, MANAGED, SUBSCRIPTION
	}
	
	// The helper object
	private IabHelper mHelper;
	/**
	 * Must be an Activity for purchases, because purchaseItem casts it to launch the flow; it also
	 * supplies the package name for price queries.
	 */
	private Context context;
	/**
	 * Callbacks are held weakly, so the caller must keep its own strong reference; once one is
	 * collected, its results are dropped silently.
	 */
	private WeakReference<BillingManagerInitialisationCallback> billingManagerInitialisationCallbackWeakReference;
	private WeakReference<BillingManagerPurchaseCallback> billingManagerPurchaseCallbackWeakReference;
	private WeakReference<BillingManagerRequestPricesCallback> billingManagerRequestPricesCallbackWeakReference;
	
	/**
	 * Sent as contentId when a one-time purchase is recorded on the server. Only the
	 * three-argument purchaseItem sets it, so a two-argument call sends the previous value or
	 * null.
	 */
	private String currentContentId;
	/**
	 * Set on every purchaseItem call and read when the server answers, so it decides consumption
	 * for whichever purchase was started last.
	 */
	private PurchaseItemType currentItemType;
	
	// MAP from product id to prices
	Map<String, String> pricesMap = new HashMap<String, String>();
	
	/**
	 * BillingManagerInitialisationCallback is an interface which passes to developers information about if either billing 
	 * setup or verification failed.
	 * 
	 */
	public interface BillingManagerInitialisationCallback {
		public void onBillingSetupSuccess();
		public void onBillingSetupFailed();
	}
	
	/**
	 * BillingManagerPurchaseCallback is an interface which passes to developers information about specific steps of the 
	 * flow: purchases, consumption, failures.
	 * 
	 */
	public interface BillingManagerPurchaseCallback {
		public void onPurchaseFailed();
		/**
		 * itemName receives the purchase's order id, or null when Google Play reports the item as
		 * already owned.
		 */
		public void onSingleItemPurchaseSucceded(String itemName);
		/**
		 * startDate and endDate are the strings of the same names taken from the server's reply.
		 */
		public void onSubscribedForAPeriod(String itemname, String orderId, String startDate, String endDate);
		/**
		 * Called as soon as consumption is requested, before the outcome arrives through
		 * onSingleItemPurchaseSucceded or onPurchaseFailed.
		 */
		public void onConsumptionStarted();
	}
	
	/**
	 * BillingManagerRequestPricesCallback is an interface which passes to developers the prices obtained from Google 
	 * for their products and subscriptions.
	 * 
	 */
	public interface BillingManagerRequestPricesCallback {
		public void onPricesQueryFinished(Map<String, String> pricesMap);
	}
	
	public BillingManager(Context context) {
		this.context = context;
		// The helper is only created here, not set up; startBillingSetup must run before purchases
		// or queries.
		mHelper = new IabHelper(context, AppParameters.BASE_64_ENCODED_PUBLIC_KEY);
	}
	
	/**
	 * Method starts billing setup
	 * 
	 * @param billingManagerInitialisationCallback	pass this callback in order to get either billing initialisation and
	 * verification success or fail.
	 */
	public void startBillingSetup(BillingManagerInitialisationCallback billingManagerInitialisationCallback) {
		// Stored before setup starts because onIabSetupFinishedListener reads it when the result
		// comes back; with no live callback the result is ignored.
		setBillingManagerInitialisationCallback(billingManagerInitialisationCallback);
		// Start initial billing setup and verification of payments device ability.
		// This should be called before using any other billing manager methods.
		mHelper.startSetup(onIabSetupFinishedListener);
	}
	
	/**
	 * This method should be called first to set callback which deals with initialisation and verification of billing
	 * 
	 * @param billingManagerInitialisationCallback	weakReference will resolve this callback
	 */
	public void setBillingManagerInitialisationCallback(BillingManagerInitialisationCallback billingManagerInitialisationCallback) {
		this.billingManagerInitialisationCallbackWeakReference = new WeakReference<BillingManagerInitialisationCallback>(billingManagerInitialisationCallback);
	}
	
	/**
	 * This method should be called second after BillingManagerInitialisationCallback will be successfully initialised
	 * 
	 * @param billingManagerPurchaseCallback	weakReference will resolve this callback
	 */
	public void setBillingManagerCallback(BillingManagerPurchaseCallback billingManagerPurchaseCallback) {
		// Must be set before any purchase completes: the purchase, consume and server listeners
		// call get() on this reference without checking the reference itself for null.
		this.billingManagerPurchaseCallbackWeakReference = new WeakReference<BillingManagerPurchaseCallback>(billingManagerPurchaseCallback);
	}
	
	/**
	 * This method helps to get inAppBilling items from device inventory. 
	 * It is needed for consumables in order to consume them afterwards.
	 * 
	 * @param mGotInventoryListener	listener receiving the queried inventory
	 */
	public void getAllPurchasesFromInventory(IabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
		// After destroyBillingManager the helper is null, so this does nothing and the listener is
		// never called.
		if (mHelper != null) {
			// end a pending async operation so the query can start
			if (mHelper.mAsyncInProgress) mHelper.flagEndAsync();
			// querying inventory for already purchased items
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}
	
	/**
	 * Method obtains prices from Google Play using the given product ids.
	 * 
	 * @param productIds	product ids to query; the list is emptied while querying.
	 * @param productIdType could be either "inapp" or "subs" in order to handle consumables and 
	 * subscriptions differently.
	 * @param billingManagerRequestPricesCallback	weakReference will resolve this callback
	 */
	public void requestPricesFromGooglePlayByProductIds(final ArrayList<String> productIds, 
			final String productIdType,
			final BillingManagerRequestPricesCallback billingManagerRequestPricesCallback) {
		
		AsyncTask<Void, Void, Void> getPricesAsyncTask = new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// Requesting Google Play to query details about products by user's product ids
			    while (productIds.size() > 0) {
			        // Ids are sent in batches of at most 19; for 45 ids the loop asks for 19, then
			        // 19, then 7.
			        ArrayList<String> skuSubList = new ArrayList<String>(productIds.subList(
			        			0, Math.min(19, productIds.size())));
			        // removeAll drops every copy of the batched ids, so a duplicate id is queried
			        // once and the list still shrinks to empty.
			        productIds.removeAll(skuSubList);
			        Bundle querySkus = new Bundle();
			        querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);
			        Bundle skuDetails = null;
			        try {
						// Calls the billing service directly on this worker thread with billing
						// API version 3. A RemoteException or bad JSON loses only the current
						// batch, and the loop moves on to the next.
						skuDetails = mHelper.mService.getSkuDetails(3, context.getPackageName(), productIdType, querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
				        if (response == 0 /* BASE 0 - OK, 1 - USER CANCELED*/) {
				        	
				            // Each entry is a JSON string; its formatted price text is stored
				            // under its productId, overwriting any earlier price for the same id.
				            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				            for (String thisResponse : responseList) {
				                JSONObject object = new JSONObject(thisResponse);
				                String sku = object.getString("productId");
				                String price = object.getString("price");
				                // pricesMap is never cleared, so the map handed back also keeps
				                // prices from earlier queries on this manager.
				                pricesMap.put(sku, price);
				            }
				        }
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
				
			    return null;
			}
			
			/**
			 * This method is post-execute for background thread which immediately returns prices back to developer
			 * through user's interface.
			 */
			@Override
			protected void onPostExecute(Void result) {
			    super.onPostExecute(result);
			    // Runs on the main thread after all batches. It passes the shared map even when
			    // some or all batches failed, so ids that failed simply have no entry.
			    if (billingManagerRequestPricesCallback != null) {
			    	billingManagerRequestPricesCallbackWeakReference = 
			    			new WeakReference<BillingManagerRequestPricesCallback>(billingManagerRequestPricesCallback);
			    	if (null != billingManagerRequestPricesCallbackWeakReference.get()) 
			    		billingManagerRequestPricesCallbackWeakReference.get().onPricesQueryFinished(pricesMap);
			    }
			}
			
		};
		
		getPricesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	// Listener that's called when the billing setup has finished
	private IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			// If the caller's callback has been collected, the setup result is reported nowhere.
			if (null != billingManagerInitialisationCallbackWeakReference && null != billingManagerInitialisationCallbackWeakReference.get()) {
				if (result.isSuccess()) {
					// Oh YES, we have Success!!!
					billingManagerInitialisationCallbackWeakReference.get().onBillingSetupSuccess();
				} else {
					// Oh NO, we encountered a setup error!
					billingManagerInitialisationCallbackWeakReference.get().onBillingSetupFailed();
					
					if (null == mHelper) return;
				}
			}
		}
	};
	
	
	public void purchaseItem(String contentId, String itemSku, PurchaseItemType itemType) {
		currentContentId = contentId;
		
		purchaseItem(itemSku, itemType);
	}

	/**
	 * The payload is empty, and the item type picks "subs" for subscriptions or "inapp" for
	 * everything else. A context that is not an Activity, or a destroyed manager, throws inside
	 * the try and is only printed, so no callback fires.
	 */
	public void purchaseItem(String itemSku, PurchaseItemType itemType) {
		try {
			final String payload = "";
			currentItemType = itemType;
			if (itemType == PurchaseItemType.SUBSCRIPTION) {
				mHelper.launchPurchaseFlow((Activity) context, itemSku, 
						"subs", RC_REQUEST, mPurchaseFinishedListener, payload);	
			} else {
				mHelper.launchPurchaseFlow((Activity) context, itemSku, 
						"inapp", RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// An interface listener that's called when consumption has been finished
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Returns silently after destroyBillingManager. On success, the consumed purchase's
			// order id is reported as the item name.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				if (billingManagerPurchaseCallbackWeakReference.get() != null) {
					billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(purchase.getOrderId());
				}
			} else {
				if (billingManagerPurchaseCallbackWeakReference.get() != null) {
					billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
				}
			}
		}
	};
	
	/**
	 * The hosting Activity must forward its onActivityResult here so that the purchase flow can
	 * end and mPurchaseFinishedListener be called. Returns false once the manager is destroyed.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (null == mHelper) return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	// An interface listener that's called when launchPurchaseFlow is finished.
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) return;

			// A successful purchase is not reported to the caller yet; it first goes to the
			// server, routed by its item type.
			if (result.isSuccess()) {
				if (verifyDeveloperPayload(purchase)) {
					if(purchase.mItemType == "inapp") {
						validatePurchaseByServer(purchase);
					}
					else if (purchase.mItemType == "subs"){
						logSubscriptionToServerAndGetDates(purchase);
					}				
				}
			} else if (result.isFailure()){
				// 7: item already owned
				if(result.getResponse() == 7){
					// Only one-time items count as success here. Code 7 for a subscription, and
					// failure codes other than 7 and 6, notify no callback.
					if (TextUtils.equals(purchase.mItemType, "inapp")) {
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							// already owned item is reported as success, without an order id
							billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(null);
						}
					}
				// 6: billing error
				} else if (result.getResponse() == 6) {
					if (billingManagerPurchaseCallbackWeakReference.get() != null) {
						billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();						
					}
				}
			}
		}
	};
	
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}
	
	/**
	 * Records a one-time purchase on the server with itemType 1 and the current content id; the
	 * caller hears the outcome only after the server answers.
	 */
	private void validatePurchaseByServer(final Purchase purchase) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("orderId", purchase.getOrderId());
		parameters.put("purchaseToken", purchase.getToken());
		parameters.put("productId", purchase.getSku());
		parameters.put("itemType", String.valueOf(1));
		parameters.put("contentId", currentContentId);
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/api/purchaseGooglePlayProduct")
				.withParameters(parameters)
				.responseCallback(new WebserviceProxy.WebserviceProxyCallback() {

					@Override
					public void onJSONObjectReturned(int taskCode, boolean isDataFromLocalFile,
							JSONObject responseJsonObject) {
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							// Found item and marked as consumable		            			
							if (currentItemType == PurchaseItemType.CONSUMABLE) {
								// Consumables are consumed only after the server has accepted the
								// purchase. onConsumptionStarted fires right after the request,
								// and the final result comes through mConsumeFinishedListener.
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
								billingManagerPurchaseCallbackWeakReference.get().onConsumptionStarted();
									
							} else if (TextUtils.equals(purchase.mItemType, "inapp")) {
								if (billingManagerPurchaseCallbackWeakReference.get() != null) {
									billingManagerPurchaseCallbackWeakReference.get().onSingleItemPurchaseSucceded(purchase.getOrderId());
								}
							}
						}						
					}

					@Override
					public void onError(JSONObject errorJsonObject, int taskCode,
										int errorCode) {
						// A server error is reported as a failed purchase, and nothing is
						// consumed.
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
						}						
					}
					
				}).build();
		webserviceProxy.callWebservice();
	}
	
	/**
	 * Records a subscription with itemType 2 and no content id; the subscription period is read
	 * from the server's reply.
	 */
	public void logSubscriptionToServerAndGetDates(final Purchase purchase) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("orderId", purchase.getOrderId());
		parameters.put("purchaseToken", purchase.getToken());
		parameters.put("productId", purchase.getSku());
		parameters.put("itemType", String.valueOf(2));
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/api/purchaseGooglePlayProduct")
				.withParameters(parameters)
				.responseCallback(new WebserviceProxy.WebserviceProxyCallback() {

					@Override
					public void onJSONObjectReturned(int taskCode, boolean isDataFromLocalFile,
							JSONObject responseJsonObject) {
						// If the reply lacks startDate or endDate, the JSONException is only
						// printed and the caller gets no callback at all.
						try {
							if (billingManagerPurchaseCallbackWeakReference.get() != null) {
								billingManagerPurchaseCallbackWeakReference
										.get()
										.onSubscribedForAPeriod(
												purchase.mSku, 
												purchase.getOrderId(), 
												responseJsonObject.getString("startDate"), 
												responseJsonObject.getString("endDate"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onError(JSONObject errorJsonObject, int taskCode,
										int errorCode) {
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
						}
						
					}
					
				}).build();
		
		webserviceProxy.callWebservice();
	}
	
	/**
	 * This method should be called to free the memory with IABHelper
	 */
	public void destroyBillingManager() {
		// mHelper is assigned only in the constructor, so after this a new BillingManager is
		// needed. Pending listeners return early, and handleActivityResult returns false.
		if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
	}
}
