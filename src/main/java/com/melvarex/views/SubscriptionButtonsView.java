/*
 * Bar holding the subscribe and already-member buttons. Both constructors inflate its layout into
 * itself, so the buttons exist whether the bar is built in code or from XML. The buttons are
 * exposed as public fields, and code outside sets their visibility and click handling.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melvarex.iledelareunion.R;

/**
 * Bar of the details view holding the subscribe and already member buttons. It inflates its own
 * buttons; both start hidden and IssueDetailsView shows the ones offered.
 */
public class SubscriptionButtonsView extends LinearLayout {

    /**
     * Public and set once in initView; the owner sets listeners and visibility on them directly.
     */
    public View subscribeButton;
    public View alreadyMemberButton;

    public SubscriptionButtonsView(Context context) {
        super(context);
        initView();
    }

    public SubscriptionButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Attaching to this view makes the layout's views children of this LinearLayout, so the
        // findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.issue_details_subscription_layout_, this, true);
        subscribeButton = findViewById(R.id.subscribe_button);
        alreadyMemberButton = findViewById(R.id.already_member_button);
    }
}
