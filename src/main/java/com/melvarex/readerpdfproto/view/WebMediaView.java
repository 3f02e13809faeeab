package com.melvarex.readerpdfproto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * La classe {@link WebMediaView} affiche un média web intégré : le code HTML de l'embed, ou son URL.
 * Le contenu est chargé dès la construction ; la vue le met en pause quand elle est cachée.
 *
 * @see BaseEnrichementView
 */
public class WebMediaView extends BaseEnrichementView implements PausableMedia {

	public interface OnWebMediaViewEventListener {
		public void onDoubleTapOccured(String id);
	}

	private OnWebMediaViewEventListener onWebMediaViewEventListener;
	private WebView webView;

	public WebMediaView(Context context) {
		super(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	void initView() {
		super.initView();
		webView = new WebView(getContext());
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		addView(webView);
	}

	public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener onWebMediaViewEventListener) {
		this.onWebMediaViewEventListener = onWebMediaViewEventListener;
	}

	/**
	 * Charge la source : une URL telle quelle, sinon le code HTML de l'embed
	 */
	public void launchUrl(String source) {
		if (URLUtil.isValidUrl(source)) {
			webView.loadUrl(source);
		} else {
			webView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// The player inside the page takes every touch, as in HTMLView.
		return true;
	}

	@Override
	public void activate() {
		super.activate();
		webView.onResume();
	}

	@Override
	public void desactivate() {
		super.desactivate();
		webView.onPause();
	}

	@Override
	public void pauseMedia() {
		webView.onPause();
	}

	@Override
	boolean onDoubleTapOccured() {
		if (super.onDoubleTapOccured() && onWebMediaViewEventListener != null) {
			onWebMediaViewEventListener.onDoubleTapOccured(getTag().toString());
		}
		return true;
	}

	@Override
	void releaseResources() {
		super.releaseResources();
		// Stops the media once the view leaves the page.
		webView.loadUrl("about:blank");
	}
}
