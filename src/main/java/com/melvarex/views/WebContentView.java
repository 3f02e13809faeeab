/*
 * Web page screen with a header. After inflation it finds its views, keeps link navigation inside
 * the web view and ties the loader to page loading. The share button goes to a weakly held
 * callback, and in portrait the menu button toggles the sliding menu. The owner then sets the
 * title and callback, loads a URL and drives the page's lifecycle. It also steps back through
 * history with the remaining methods: resumeWebPage and stopWebPage pair with the host's resume
 * and pause.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

/**
 * In-app web page of a menu entry: a header with the title, menu and share buttons, and a web view
 * that keeps the navigation inside it, with a loader while a page loads.
 */
public class WebContentView extends LinearLayout {

    private TextView viewTitleTextView;
    private WebView webView;
    private View loader;
    /**
     * Weak so the view does not keep its host alive; share taps are ignored once the host is
     * collected or when none was set.
     */
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

    public WebContentView(Context context) {
        super(context);
    }

    public WebContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views exist only once inflation is done, so all setup waits until here.
        initView();
    }

    private void initView() {
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
        loader = findViewById(R.id.loader);

        webView = (WebView) findViewById(R.id.web_view);
        // Scripts are enabled for every page this view loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open in this web view rather than in a browser.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every page start, including links followed inside the view, and hidden
                // again on finish.
                loader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loader.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks are needed: the reference is null when no callback was set, and
                // get() returns null once it has been collected.
                if (shareButtonCallbackWeakReference != null && shareButtonCallbackWeakReference.get() != null) {
                    shareButtonCallbackWeakReference.get().onShareButtonPressed();
                }
            }
        });

        View openMenuButton = findViewById(R.id.open_menu_button);
        // The menu stays shown beside the page in landscape, so the button is only needed in
        // portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            openMenuButton.setVisibility(View.GONE);
        } else {
            openMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is reached through a static getter and may not exist yet, hence the
                    // null check before toggling.
                    SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                    if (slidingMenu != null) {
                        // One button both opens and closes the menu, depending on its current
                        // state.
                        if (slidingMenu.isMenuShowing()) {
                            slidingMenu.showContent();
                        } else {
                            slidingMenu.showMenu();
                        }
                    }
                }
            });
        }
    }

    public void setViewTitle(String title) {
        viewTitleTextView.setText(title);
    }

    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    public void hideWebView() {
        webView.setVisibility(View.GONE);
        // Also hides the loader, since a hidden page that was still loading would otherwise leave
        // it shown.
        loader.setVisibility(View.GONE);
    }

    public void loadUrlInWebView(String url) {
        webView.loadUrl(url);
    }

    public void resumeWebPage() {
        // Resumes what stopWebPage paused; call it when the host resumes.
        webView.onResume();
    }

    /**
     * Stops the loading page and pauses the page's activity (media, scripts) until resumeWebPage.
     */
    public void stopWebPage() {
        webView.stopLoading();
        webView.onPause();
        // The loader is hidden by hand because a stopped load gives no finish callback here to
        // hide it.
        loader.setVisibility(View.GONE);
    }

    public boolean webViewCanGoBack() {
        // With webViewGoBack, lets the owner walk back through the pages visited inside this view
        // before leaving the screen.
        return webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }
}
