/*
 * Container view for a web login page: it finds its close button and web view once the layout is
 * inflated and hands both out, so the screen that opens it sets the click behaviour and loads the
 * page.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melvarex.iledelareunion.R;

/**
 * Web login page of the private kiosk, shown in a dialog: a close button above the login form's
 * web view.
 */
public class CorporateWebLoginView extends LinearLayout {

    private View closeButton;
    private WebView webView;

    public CorporateWebLoginView(Context context) {
        super(context);
    }

    public CorporateWebLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Both fields stay null until inflation finishes, so the getters return null on a view
        // built in code without this layout.
        super.onFinishInflate();
        closeButton = findViewById(R.id.close_button);
        webView = (WebView) findViewById(R.id.form_web_view);
        // Login forms usually need scripts.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public View getCloseButton() {
        return closeButton;
    }

    public WebView getWebView() {
        return webView;
    }
}
