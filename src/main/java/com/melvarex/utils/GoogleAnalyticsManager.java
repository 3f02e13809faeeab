/*
 * Sends Google Analytics hits through one shared Tracker held by a lazily created singleton. A
 * caller first gets the instance, then calls initialiseCurrentTracker with a tracker id. Until
 * then every send method does nothing, because each one checks currentTracker for null. Screen
 * views carry the device's ANDROID_ID and the subscription type as custom dimensions. Issue and
 * purchase hits use the enhanced-ecommerce Product and ProductAction types.
 */
package com.melvarex.utils;

import android.content.Context;
import android.provider.Settings;

import com.melvarex.model.Issue;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class GoogleAnalyticsManager {

    /**
     * Created on the first request and then kept for the life of the process.
     */
    private static GoogleAnalyticsManager googleAnalyticsManagerSingelton;

    private Context context;
    private Tracker currentTracker;

    private GoogleAnalyticsManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context passed on the first call is kept; the context passed on any later call is
     * ignored.
     */
    public static GoogleAnalyticsManager getGoogleAnalyticsManagerSingleton(Context context) {
        if (googleAnalyticsManagerSingelton == null) {
            googleAnalyticsManagerSingelton = new GoogleAnalyticsManager(context);
        }
        return googleAnalyticsManagerSingelton;
    }

    /**
     * Replaces any previous tracker, so hits sent afterwards go to the new tracker id.
     */
    public void initialiseCurrentTracker(String trackerId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        currentTracker = analytics.newTracker(trackerId);
    }

    public void sendScreenNameTag(String tag) {
        if (currentTracker != null) {
            SecureDataHandler dataHandler = SecureDataHandler.getSecureDataHandler();

            // The screen name is set on the tracker itself, so it stays attached to later hits
            // from this tracker until it is changed.
            currentTracker.setScreenName(tag);

            HitBuilders.AppViewBuilder screenViewBuilder = new HitBuilders.AppViewBuilder();
            // Custom dimension 0 carries the device's ANDROID_ID on every screen view.
            screenViewBuilder.setCustomDimension(0, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            if (dataHandler.isConnectedToEditorSubscription()) {
                screenViewBuilder.setCustomDimension(1, "Editor Subscriber");
            }
            // This check runs after the editor check, so when both hold, dimension 1 ends as
            // "Store Subscriber"; when neither holds, dimension 1 is not set.
            if (dataHandler.isAStoreSubscriptionStillValid()) {
                screenViewBuilder.setCustomDimension(1, "Store Subscriber");
            }
            currentTracker.send(screenViewBuilder.build());
        }
    }

    public void sendEvent(String categoryId, String actionId, String labelId) {
        if (currentTracker != null) {
            currentTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(categoryId)
                    .setAction(actionId)
                    .setLabel(labelId)
                    .build());
        }
    }

    public void sendEventWithValue(String categoryId, String actionId, String labelId, long value) {
        if (currentTracker != null) {
            currentTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(categoryId)
                    .setAction(actionId)
                    .setLabel(labelId)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Reports an ACTION_DETAIL view of a single issue, using its contentId and issueName as the
     * product id and name.
     */
    public void sendIssueViewedTag(Issue issue, String categoryName ) {
        if (currentTracker != null) {
            Product product = new Product()
                    .setId(issue.contentId)
                    .setName(issue.issueName)
                    .setCategory(categoryName);
            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
            currentTracker.send(builder.build());
        }
    }

    /**
     * The supplement goes out as an impression in the "Supplement" list, while only the main issue
     * is the product of the detail action; both use categoryName.
     */
    public void sendIssueWithSupplmentViewedTag(Issue issue, Issue supplement, String categoryName ) {
        if (currentTracker != null) {
            Product product = new Product()
                    .setId(issue.contentId)
                    .setName(issue.issueName)
                    .setCategory(categoryName);
            Product relatedProduct = new Product()
                    .setId(supplement.contentId)
                    .setName(supplement.issueName)
                    .setCategory(categoryName);
            ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .addImpression(relatedProduct, "Supplement")
                    .addProduct(product)
                    .setProductAction(productAction);
            currentTracker.send(builder.build());
        }
    }

    /**
     * Reports a purchase of quantity 1 under transactionId. The price string is converted by
     * Utils.extractFloatFromString, and the category is added only when it is non-null.
     */
    public void sendBuyItemTag(String issueId, String issueName, String categoryName, String transactionId, String productPrice) {
        if (currentTracker != null) {
            Product product = new Product()
                    .setId(issueId)
                    .setName(issueName)
                    .setPrice(Utils.extractFloatFromString(productPrice))
                    .setQuantity(1);
            if (categoryName != null) {
                product.setCategory(categoryName);
            }
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(transactionId);
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
            currentTracker.send(builder.build());
        }
    }

    /**
     * Only the action is set on this social hit.
     */
    public void sendSocialNetworkTag(String actionName) {
        if (currentTracker != null) {
            currentTracker.send(new HitBuilders.SocialBuilder()
                    .setAction(actionName)
                    .build());
        }
    }
}
