/*
 * Connects the child views of an inflated subscription screen and switches between a store section
 * and an editor section. After inflation, initView looks up the children and attaches the click
 * handlers. The two show methods move a ViewAnimator between its two children and mark the
 * matching tab button as selected. Share presses go to a callback that is held weakly and must be
 * registered through setShareButtonCallback, while the menu icon opens or closes the app's sliding
 * menu.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class SubscriptionView extends LinearLayout {

    private TextView viewTitleTextView;
    private Button storeSubscriptionButton;
    private Button editorSubscriptionButton;
    private LinearLayout subscriptionButtonsLayout;
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

    // View Flipper that contains store and editor
    // subscription views
    private ViewAnimator viewAnimator;


    // subscription views
    public StoreSubscriptionView storeSubscriptionView;
    public EditorSubscriptionView editorSubscriptionView;

    /**
     * A press is forwarded only while the registered callback is still reachable. Once it has been
     * garbage collected, the press is silently dropped.
     */
    private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (shareButtonCallbackWeakReference.get() != null)
                shareButtonCallbackWeakReference.get().onShareButtonPressed();
        }
    };


    public SubscriptionView(Context context) {
        super(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Children declared in the layout XML can only be found after inflation finishes, so every
     * findViewById lookup is done from here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    public void initView() {
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
        subscriptionButtonsLayout = (LinearLayout) findViewById(R.id.subscription_buttons_layout);

        storeSubscriptionButton = (Button) findViewById(R.id.store_subscription_button);
        // The store button starts selected to match child 0, which a ViewAnimator displays until
        // told otherwise.
        storeSubscriptionButton.setSelected(true); // initially google play section enabled

        editorSubscriptionButton = (Button) findViewById(R.id.editor_subscription_button);

        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
        storeSubscriptionView = (StoreSubscriptionView) findViewById(R.id.store_subscription_layout);
        editorSubscriptionView = (EditorSubscriptionView) findViewById(R.id.editor_subscription_layout);

        ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
        // The menu icon is optional in the layout, so it is checked for null; the share button
        // below is looked up without a check.
        if (openMenuButton != null) {
            openMenuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles on the menu's current state: an open menu is closed back to the
                    // content, otherwise the menu is opened.
                    SlidingMenu slide = MainFragment.getSlidingMenu();
                    if (slide.isMenuShowing()) {
                        slide.showContent();
                    } else {
                        slide.showMenu();
                    }
                }
            });
        }

        View shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(shareButtonClickListener);
    }

    public Button getStoreSubscriptionButton() {
        return storeSubscriptionButton;
    }

    public Button getEditorSubscriptionButton() {
        return editorSubscriptionButton;
    }

    public void setViewTitle(String title) {
        viewTitleTextView.setText(title);
    }

    /**
     * A WeakReference is used so this view does not keep the callback owner alive. The caller must
     * keep its own strong reference, or share presses stop arriving.
     */
    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
    }

    /**
     * Child index 0 is the store layout and index 1 the editor layout. Each show method keeps the
     * two buttons' selected states mutually exclusive.
     */
    public void showGooglePlaySubscriptionSection() {
        // shows google play subscriptions section
        viewAnimator.setDisplayedChild(0);

        storeSubscriptionButton.setSelected(true);
        editorSubscriptionButton.setSelected(false);
    }

    public void showEditorSubscriptionSection() {
        // shows Editor subscription section
        viewAnimator.setDisplayedChild(1);

        editorSubscriptionButton.setSelected(true);
        storeSubscriptionButton.setSelected(false);
    }

    /**
     * Nothing in this class hides the switching buttons again, so once shown they stay visible.
     */
    public void showSwitchingSectionsButton() {
        subscriptionButtonsLayout.setVisibility(VISIBLE);
    }
}
