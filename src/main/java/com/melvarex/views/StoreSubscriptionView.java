/*
 * Store subscription list with a callback for its buttons. The caller adds each subscription's
 * name, price and state in order, then calls fillListViewWithSubscriptionViewAdapters to attach
 * the adapter. The adapter reads the stored list at draw time. Every row's subscribe button shares
 * one listener and carries its position as a tag, so the callback gets the index of the
 * subscription in the order it was added. The info button and the subscribe buttons only report
 * taps to a weakly held callback.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Store section of the subscription screen: one row per store subscription with its name, its price
 * and a subscribe button, which is disabled and checked while the subscription runs. An info
 * button, hidden until asked for, opens the subscription information.
 */
public class StoreSubscriptionView extends LinearLayout {

    /**
     * The check mark character shown instead of the subscribe label when a subscription is still
     * running.
     */
    private static final String SUBSCRIBED_MARK = "\u2713";

    private ListView subscriptionsListView;
    private View infoButton;
    /**
     * Rows in the order they were added, which is the order of the subscriptions list.
     */
    private List<SubscriptionViewAdapter> subscriptionViewAdaptersList = new ArrayList<>();
    /**
     * Held weakly so the list does not keep its host alive; taps are ignored once it is gone.
     */
    private WeakReference<StoreSubscriptionViewCallback> storeSubscriptionViewCallbackWeakReference;

    public interface StoreSubscriptionViewCallback {
        void onInfoButtonClicked();

        void onSubscribeButtonClicked(int itemIndex);
    }

    /**
     * Plain holder of one row's display values, read by getView; despite its name it is not a list
     * adapter.
     */
    static class SubscriptionViewAdapter {
        String name;
        String price;
        boolean hasSubscriptionExpired;
    }

    public StoreSubscriptionView(Context context) {
        super(context);
    }

    public StoreSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        subscriptionsListView = (ListView) findViewById(R.id.subscriptions_list_view);
        infoButton = findViewById(R.id.info_image_view);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCallback() != null) {
                    getCallback().onInfoButtonClicked();
                }
            }
        });
    }

    public void setStoreSubscriptionViewCallback(StoreSubscriptionViewCallback storeSubscriptionViewCallback) {
        storeSubscriptionViewCallbackWeakReference = new WeakReference<StoreSubscriptionViewCallback>(storeSubscriptionViewCallback);
    }

    private StoreSubscriptionViewCallback getCallback() {
        return storeSubscriptionViewCallbackWeakReference == null ? null : storeSubscriptionViewCallbackWeakReference.get();
    }

    public void showSubscriptionInfoButton() {
        infoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only stores the values; the list shows them once fillListViewWithSubscriptionViewAdapters
     * has attached the adapter.
     */
    public void addSubscriptionModelAdapterToList(String name, String price, boolean hasSubscriptionExpired) {
        SubscriptionViewAdapter subscriptionViewAdapter = new SubscriptionViewAdapter();
        subscriptionViewAdapter.name = name;
        subscriptionViewAdapter.price = price;
        subscriptionViewAdapter.hasSubscriptionExpired = hasSubscriptionExpired;
        subscriptionViewAdaptersList.add(subscriptionViewAdapter);
    }

    public void fillListViewWithSubscriptionViewAdapters() {
        // The adapter reads subscriptionViewAdaptersList, so the rows it shows are those added
        // before it first draws.
        subscriptionsListView.setAdapter(subscriptionsAdapter);
    }

    /**
     * One listener for every row; the row is told apart by the tag set in getView, not by the view
     * itself.
     */
    private View.OnClickListener subscribeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getCallback() != null) {
                // The tag is the row position, which is also the index in
                // subscriptionViewAdaptersList, so the callback can find the same subscription in
                // the caller's list.
                getCallback().onSubscribeButtonClicked((Integer) view.getTag());
            }
        }
    };

    private BaseAdapter subscriptionsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return subscriptionViewAdaptersList.size();
        }

        @Override
        public Object getItem(int position) {
            return subscriptionViewAdaptersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every value below is set on every call, or a row would
            // keep another row's text or state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.store_subscription_item_layout, parent, false);
            }
            SubscriptionViewAdapter subscriptionViewAdapter = subscriptionViewAdaptersList.get(position);
            ((TextView) convertView.findViewById(R.id.subscription_name_text_view)).setText(subscriptionViewAdapter.name);
            ((TextView) convertView.findViewById(R.id.subscription_price_text_view)).setText(subscriptionViewAdapter.price);

            TextView subscribeButton = (TextView) convertView.findViewById(R.id.subscribe_button);
            // Only a subscription that is not running can be bought.
            subscribeButton.setEnabled(subscriptionViewAdapter.hasSubscriptionExpired);
            // Example: an expired subscription shows the subscribe label on an enabled button; a
            // running one shows the check mark on a disabled button.
            if (subscriptionViewAdapter.hasSubscriptionExpired) {
                subscribeButton.setText(R.string.do_subscribe);
            } else {
                subscribeButton.setText(SUBSCRIBED_MARK);
            }
            // Reset on every call, because a recycled button still carries the position of the row
            // it showed before.
            subscribeButton.setTag(position);
            subscribeButton.setOnClickListener(subscribeButtonClickListener);
            return convertView;
        }
    };
}
