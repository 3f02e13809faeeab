package com.melvarex.readerpdfproto.view.fullscreen;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.readerpdfproto.model.ReaderConst;

/**
 * Affiche en plein écran la page HTML d'une enrichement web : l'URL de {@link ReaderConst#URL_LINK_KEY},
 * page distante ou fichier local "file:///...".
 */
public class FullScreenHTMLActivity extends FullScreenActivity {

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		setFullScreenContentView(webView, Color.WHITE);

		webView.loadUrl(getIntent().getStringExtra(ReaderConst.URL_LINK_KEY));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
