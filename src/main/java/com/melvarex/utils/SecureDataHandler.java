package com.melvarex.utils;

import android.net.ParseException;
import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to get / set the secure data to and from persistent storage
 * and to do some logic like testing if the app has to grant access to some content or not
 */
public class SecureDataHandler {
	private static final String SECURE_FILE_NAME = "app_data";

	/**
	 * static singleton variable
	 */
	private static SecureDataHandler secureDataHandler;
	/**
	 * class that holds the secure data in memory
	 */
	private SecureData secureData = new SecureData();

	/**
	 * private constructor for the singleton, in order for the data to be read only once
	 */
	private SecureDataHandler() {
		// A missing, unreadable or malformed file is only logged, so the handler starts with empty
		// lists, no credentials and a fresh editor subscription, and every ownership test then
		// answers false until data is added.
		try {
			String data = readJsonDataFromLocalFile();
			secureData.fillObjectFromJSON(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the singleton of the SecureDataHandler class
	 */
	public static SecureDataHandler getSecureDataHandler() {
		// The null check is not synchronized, so two threads calling this for the first time can
		// each build an instance and read the file twice; only the last assignment is kept.
		if (secureDataHandler == null) {
			secureDataHandler = new SecureDataHandler();
		}
		return secureDataHandler;
	}

	/**
	 * test if the given issue is owned by the user on disk and can be displayed.
	 *
	 * @param menuAction the menuAction associated to this issue
	 * @param issue      the issue we want to test
	 * @return true if this issue is owned and can be displayed, false if not
	 */
	public boolean isIssueOwned(String menuAction, Issue issue) {
		// Order of tests: the application-parameter shortcuts win first, then a supplement defers
		// to its parent, then a direct purchase, and only if none of those holds are the
		// subscription and interstitial periods checked.
		boolean isIssueAuthorisedBecauseOfApplicationParameters = false;
		// When billing delivers enrichments, an issue without enrichments is granted without
		// looking at any purchase.
		if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS && !issue.hasEnrichments) {
			isIssueAuthorisedBecauseOfApplicationParameters = true;
		}
		if (!isIssueAuthorisedBecauseOfApplicationParameters && !AppParameters.IS_FREE_DEVICE) {
			// A supplement with a known parent is owned exactly when its parent is; the recursion
			// stops at the first issue that is not a supplement or has no parent. With no parent
			// found, the supplement is tested on its own ids below.
			if (issue.isSupplement) {
				Issue parentIssue = GenericMagDataHolder.getSharedInstance().getSupplementParentByContentId(issue.contentId);
				if (parentIssue != null) {
					return isIssueOwned(menuAction, parentIssue);
				}
			}
			boolean issueIsBoughtByContentId = false;
			// Managed items are matched by product id and consumables by content id, so the same
			// issue can be recorded under two different keys depending on its purchase type; any
			// other type never counts as bought here.
			if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED) {
				if (isManagedItemOwned(issue.productId)) {
					issueIsBoughtByContentId = true;
				}
			} else if (issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE) {
				if (isContentConsumed(issue.contentId)) {
					issueIsBoughtByContentId = true;
				}
			}
			boolean issueIsDelivredByAStoreSubscription = false;
			boolean issueIsDelivredByEditorSubscription = false;
			boolean issueIsDelivredByInterstitiel = false;
			if (!issueIsBoughtByContentId) {
				// The editor subscription grants an issue either by menu plus publication date or
				// by an explicit content id list, and both only count while connected to the
				// editor subscription.
				boolean publicationDateDuringEditorSubscription = secureData.editorSubscription.isMenuDelivred(menuAction) && secureData.editorSubscription.isPublicationDateDuringSubscription(issue.publicationDate);
				boolean editorSubscriptionDelivredContentIdsListContainsContentId = secureData.editorSubscription.isIssuetDelivredByContentId(issue.contentId);
				issueIsDelivredByEditorSubscription = isConnectedToEditorSubscription() && (publicationDateDuringEditorSubscription || editorSubscriptionDelivredContentIdsListContainsContentId);
				// Store subscriptions are consulted only when the editor subscription does not
				// already grant the issue.
				if (!issueIsDelivredByEditorSubscription) {
					issueIsDelivredByAStoreSubscription = isPublicationDateDuringStoreSubscription(menuAction, issue.publicationDate);
				}
				// The interstitial period is checked independently of both subscriptions.
				issueIsDelivredByInterstitiel = isPublicationDateDuringInterstitielDelivryContent(issue.publicationDate);
			}
			return issueIsBoughtByContentId || issueIsDelivredByEditorSubscription || issueIsDelivredByAStoreSubscription || issueIsDelivredByInterstitiel;
		} else {
			return true;
		}
	}

	/**
	 * tells the app if we should deliver content during an interval. The test if we actually should deliver content depending on the content itself is made afterwards.
	 *
	 * @param interstielDeliryStart start date
	 * @param interstielDeliryEnd   end date
	 */
	public void setInterstitielDelivryContentPeriod(Date interstielDeliryStart, Date interstielDeliryEnd) {
		secureData.interstielDeliryStart = interstielDeliryStart;
		secureData.interstielDeliryEnd = interstielDeliryEnd;
	}

	public boolean isConnectedToKiosque() {
		return secureData.isConnectedToKiosque;
	}

	public void setConnectedToKiosque(boolean isConnectedToKiosque) {
		this.secureData.isConnectedToKiosque = isConnectedToKiosque;
	}

	public String getCorporateLogin() {
		// Never returns null, unlike the password getter below, which can return null when nothing
		// was stored.
		return secureData.corporateLogin == null ? "" : secureData.corporateLogin;
	}

	public void setCorporateLogin(String corporateLogin) {
		this.secureData.corporateLogin = corporateLogin;
		// Each setter rewrites the whole serialized state, so a login and password set one after
		// the other cause two writes.
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public String getCorporatePassword() {
		return secureData.corporatePassword;
	}

	public void setCorporatePassword(String corporatePassword) {
		this.secureData.corporatePassword = corporatePassword;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	/**
	 * test if we are connected to the user editor subscription
	 *
	 * @return true if we are connected, or false if not
	 */
	public boolean isConnectedToEditorSubscription() {
		// The login and password getters below return an empty string only when the subscription
		// object is null; a stored null field is passed through as null.
		return secureData.editorSubscription == null ? false : secureData.editorSubscription.isConnectedToEditor;
	}

	public void setConnectedToEditorSubscription(List<String> contentIdToSetInConnection) {
		// The list is stored by reference, so later changes by the caller are seen here and are
		// written out on the next save.
		secureData.editorSubscription.contentIdsToDeliver = contentIdToSetInConnection;
		secureData.editorSubscription.isConnectedToEditor = true;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> menuIdsToDeliver) {
		secureData.editorSubscription.startDate = startDate;
		secureData.editorSubscription.endDate = endDate;
		secureData.editorSubscription.associatedMenus = menuIdsToDeliver;
		secureData.editorSubscription.isConnectedToEditor = true;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void setDisconnectedFromEditorSubscription() {
		secureData.editorSubscription.startDate = "";
		secureData.editorSubscription.endDate = "";
		// clear() mutates the lists in place, so a list passed in through one of the connect
		// methods is emptied for its caller as well.
		secureData.editorSubscription.contentIdsToDeliver.clear();
		secureData.editorSubscription.associatedMenus.clear();
		secureData.editorSubscription.isConnectedToEditor = false;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	/**
	 * save the editor subscription credentials locally
	 *
	 * @param login    user editor subscription login
	 * @param password user editor subscription password
	 */
	public void setEditorSubscriptionCredentials(String login, String password) {
		secureData.editorSubscription.editorSubscriptionLogin = login;
		secureData.editorSubscription.editorSubscriptionPassword = password;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public String getEditorSubscriptionLogin() {
		return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionLogin;
	}

	public String getEditorSubscriptionPassword() {
		return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionPassword;
	}

	public void addStoreSubscription(StoreSubscription storeSubscription) {
		this.secureData.storeSubscriptionsList.add(storeSubscription);
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	/**
	 * return true if any store subscription is still valid
	 */
	public boolean isAStoreSubscriptionStillValid() {
		// Returns at the first valid subscription; an empty list gives false.
		for (StoreSubscription storeSubscription : this.secureData.storeSubscriptionsList) {
			if (storeSubscription.isSubscriptionStillValid()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * test if the publication date of the content has been bought through store for that menu
	 *
	 * @param menuAction      menu id
	 * @param publicationDate publication date
	 * @return true if the date is during the store subscription period, or false if not
	 */
	private boolean isPublicationDateDuringStoreSubscription(String menuAction, String publicationDate) {
		for (StoreSubscription storeSubscription : this.secureData.storeSubscriptionsList) {
			if (storeSubscription.isMenuDelivred(menuAction) && storeSubscription.isPublicationDateDuringSubscription(publicationDate)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPublicationDateDuringInterstitielDelivryContent(String publicationDate) {
		boolean isIssueWithinInterstitielDate = false;
		if (this.secureData.interstielDeliryEnd != null && this.secureData.interstielDeliryStart != null) {
			// Dates are expected as yyyy-MM-dd, for example "2015-03-20", parsed in the device's
			// default locale.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// If parsing fails, the current time is used instead, so an unparsable date is judged
			// as if published now.
			Date delieryDate = new Date();
			try {
				delieryDate = formatter.parse(publicationDate);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			// Both bounds are exclusive: a publication date equal to the start or end date is
			// outside the period.
			if (delieryDate.after(this.secureData.interstielDeliryStart) && delieryDate.before(this.secureData.interstielDeliryEnd)) {
				isIssueWithinInterstitielDate = true;
			}
		} else {
			isIssueWithinInterstitielDate = false;
		}
		return isIssueWithinInterstitielDate;
	}

	public void addPricesToMap(Map<String, String> pricesToAddMap) {
		// Locks the handler instance; the synchronized save and read methods also lock on this
		// instance, though other mutators do not take this lock.
		synchronized (this) {
			this.secureData.pricesMap.putAll(pricesToAddMap);
			saveResponseInLocalFile(secureData.parseToJSON().toString());
		}
	}

	public String getPriceForProductId(String productId) {
		String price = this.secureData.pricesMap.get(productId);
		return price == null ? "" : price;
	}

	public void setAllOwnedProductIds(List<String> ownedProductIdsList) {
		this.secureData.managedProductIdsList = ownedProductIdsList;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void addManagedProductContentId(String managedContentProductId) {
		// The containment check keeps the list free of duplicates, and the file is rewritten only
		// when an id is actually added.
		if (!isManagedItemOwned(managedContentProductId)) {
			this.secureData.managedProductIdsList.add(managedContentProductId);
			saveResponseInLocalFile(secureData.parseToJSON().toString());
		}
	}

	public boolean isManagedItemOwned(String managedContentProductId) {
		return this.secureData.managedProductIdsList.contains(managedContentProductId);
	}

	public boolean isContentConsumed(String consumableContentProductId) {
		return this.secureData.consumableIssuesContentIdsList.contains(consumableContentProductId);
	}

	public void addConsumableProductContentId(String consumableContentProductId) {
		if (!isContentConsumed(consumableContentProductId)) {
			this.secureData.consumableIssuesContentIdsList.add(consumableContentProductId);
			saveResponseInLocalFile(secureData.parseToJSON().toString());
		}
	}

	/**
	 * save the json response as a string in a local file
	 */
	private synchronized void saveResponseInLocalFile(String responseString) {
		// The write is asynchronous, so the file may not yet hold the latest state when this
		// method returns.
		FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, SECURE_FILE_NAME, responseString);
	}

	private synchronized String readJsonDataFromLocalFile() throws IOException {
		String jsonEncryptedData = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, SECURE_FILE_NAME);
		return jsonEncryptedData;
	}

	/**
	 * class that holds the secure data.
	 */
	private class SecureData {
		/**
		 * does the user is connected to the store kiosque
		 */
		boolean isConnectedToKiosque;
		/**
		 * the list of the content ids already consumed
		 */
		List<String> consumableIssuesContentIdsList = new ArrayList<>();
		/**
		 * Product ids of owned managed items; setAllOwnedProductIds replaces this list by
		 * reference rather than merging.
		 */
		List<String> managedProductIdsList = new ArrayList<>();
		/**
		 * map of all the products Ids as keys and their respective price as values
		 */
		private Map<String, String> pricesMap = new HashMap<>();
		/**
		 * editor subscription bought information associated to the user
		 */
		EditorSubscription editorSubscription = new EditorSubscription();
		/**
		 * user list of all store subscriptions bought
		 */
		List<StoreSubscription> storeSubscriptionsList = new ArrayList<>();
		/**
		 * a content delivre during this period of time. The test of the issue is made afterwards.
		 */
		Date interstielDeliryStart;
		Date interstielDeliryEnd;
		String corporateLogin;
		String corporatePassword;

		public SecureData() {
		}

		/**
		 * fill the object with a json
		 */
		public void fillObjectFromJSON(JSONObject jsonObject) {
			try {
				// The password is read only when a login key exists, and a login without a
				// password throws, which aborts the rest of this parse.
				if (jsonObject.has("corporateLogin")) {
					corporateLogin = jsonObject.getString("corporateLogin");
					corporatePassword = jsonObject.getString("corporatePassword");
				}
				// The keys are read one after another inside a single try, so one malformed entry
				// leaves every later key unloaded while earlier ones are kept.
				if (jsonObject.has("editorSubscription")) {
					editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));
				}
				if (jsonObject.has("storeSubscriptionsList")) {
					JSONArray storeSubscriptionsJSONArray = jsonObject.getJSONArray("storeSubscriptionsList");
					for (int i = 0; i < storeSubscriptionsJSONArray.length(); i++) {
						StoreSubscription storeSubscription = new StoreSubscription();
						storeSubscription.fillObjectFromJSON(storeSubscriptionsJSONArray.getJSONObject(i));
						storeSubscriptionsList.add(storeSubscription);
					}
				}
				// The saved key is "consumableIssuesList" although the field holds content ids;
				// the key must stay the same as in parseToJSON for old files to load.
				if (jsonObject.has("consumableIssuesList")) {
					JSONArray subscriptionSkusJSONArray = jsonObject.getJSONArray("consumableIssuesList");
					for (int i = 0; i < subscriptionSkusJSONArray.length(); i++) {
						consumableIssuesContentIdsList.add(subscriptionSkusJSONArray.getString(i));
					}
				}
				if (jsonObject.has("managedProductIdsList")) {
					JSONArray ownedProductIdsJSONArray = jsonObject.getJSONArray("managedProductIdsList");
					for (int i = 0; i < ownedProductIdsJSONArray.length(); i++) {
						managedProductIdsList.add(ownedProductIdsJSONArray.getString(i));
					}
				}
				// Prices are stored as an array of {productId, price} objects and rebuilt into the
				// map; a repeated productId keeps the last price.
				if (jsonObject.has("pricesList")) {
					JSONArray pricesListJSONArray = jsonObject.getJSONArray("pricesList");
					for (int i = 0; i < pricesListJSONArray.length(); i++) {
						JSONObject priceJsonObject = pricesListJSONArray.getJSONObject(i);
						pricesMap.put(priceJsonObject.getString("productId"), priceJsonObject.getString("price"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * parse the object to a jsonsobject so it can be saved in a file
		 *
		 * @return the json object serialized from the subscription object
		 */
		public JSONObject parseToJSON() {
			// Empty login, password and store list are omitted entirely, whereas the id lists and
			// the prices are always written, even when empty.
			JSONObject jsonObject = new JSONObject();
			try {
				if (!this.storeSubscriptionsList.isEmpty()) {
					JSONArray storeSubscriptionsJSONArray = new JSONArray();
					for (StoreSubscription storeSubscription : this.storeSubscriptionsList) {
						JSONObject storeSubscriptionJsonObject = storeSubscription.parseToJSON();
						storeSubscriptionsJSONArray.put(storeSubscriptionJsonObject);
					}
					jsonObject.put("storeSubscriptionsList", storeSubscriptionsJSONArray);
				}
				if (editorSubscription != null) {
					jsonObject.put("editorSubscription", editorSubscription.parseToJSON());
				}
				if (!TextUtils.isEmpty(corporateLogin)) {
					jsonObject.put("corporateLogin", corporateLogin);
				}
				if (!TextUtils.isEmpty(corporatePassword)) {
					jsonObject.put("corporatePassword", corporatePassword);
				}
				if (this.consumableIssuesContentIdsList != null) {
					JSONArray subsrcitionSkusJSONArray = new JSONArray(consumableIssuesContentIdsList);
					jsonObject.put("consumableIssuesList", subsrcitionSkusJSONArray);
				}
				if (this.managedProductIdsList != null) {
					JSONArray ownedProductIdsJsonArray = new JSONArray(managedProductIdsList);
					jsonObject.put("managedProductIdsList", ownedProductIdsJsonArray);
				}
				if (this.pricesMap != null) {
					JSONArray pricesJSONArray = new JSONArray();
					for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
						JSONObject priceJsonObject = new JSONObject();
						priceJsonObject.put("productId", entry.getKey());
						priceJsonObject.put("price", entry.getValue());
						pricesJSONArray.put(priceJsonObject);
					}
					jsonObject.put("pricesList", pricesJSONArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Returns null on a JSON error, and callers call toString() on the result straight
				// away.
				jsonObject = null;
			}
			return jsonObject;
		}
	}
}
