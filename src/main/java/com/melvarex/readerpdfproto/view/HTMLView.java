/*
 * Shows a web page inside an enrichment view. The base constructor calls initView, which builds a
 * transparent WebView with JavaScript and a wide viewport. activate loads the stored url, and
 * desactivate swaps it for a blank page. A double tap reports the view's tag to the listener
 * unless the base class has disabled double taps.
 */
package com.melvarex.readerpdfproto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * La classe {@link HTMLView} permet d'afficher un webview  à l'aide d'un lien HTML
 * Elle hérite de {@link BaseEnrichementView} et implémente {@link BaseEnrichementView#activate()} et {@link BaseEnrichementView#desactivate()}
 * @see BaseEnrichementView
 */

public class HTMLView extends BaseEnrichementView {
	
	public interface OnHTMLViewEventListener {
		public void onDoubleTapOccured(String urlForAnalytics);
	}

	private OnHTMLViewEventListener onHTMLViewEventListener;
	/**
	 * Never give this field an initializer: initView runs inside the base constructor, before this
	 * class's initializers, which would overwrite it.
	 */
	private WebView webView;
	private String url;

	public HTMLView(Context context) {
		super(context);
	}

	public void setUrl(String url) {
		this.url = url;
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	void initView() {
		super.initView();
		
		webView = new WebView(getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		addView(webView);

		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// The base handling, including onDownOccured, still runs; returning true instead of false
		// claims the gesture, so later events of the same touch are still delivered.
		return true;
	}
	
	@Override
	public void activate() {
		super.activate();
		webView.loadUrl(url);
	}

	@Override
	public void desactivate() {
		super.desactivate();
		webView.loadUrl("about:blank");
	}

	@Override
	boolean onDoubleTapOccured() {
		if(super.onDoubleTapOccured() && onHTMLViewEventListener != null) {
			onHTMLViewEventListener.onDoubleTapOccured(getTag().toString());
		}
		return true;
	}

	public void setOnHTMLViewEventListener(OnHTMLViewEventListener onHTMLViewEventListener) {
		this.onHTMLViewEventListener = onHTMLViewEventListener;
	}
	
	@Override
	void releaseResources() {
		super.releaseResources();
		webView.reload();
	}
}
