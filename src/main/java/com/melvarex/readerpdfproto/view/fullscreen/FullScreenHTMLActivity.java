/*
 * Loads the URL from the launching intent into a white full-screen WebView built by the parent
 * activity, and destroys that WebView when the activity ends.
 */
package com.melvarex.readerpdfproto.view.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.melvarex.readerpdfproto.model.ReaderConst;

/**
 * Affiche en plein écran la page HTML d'une enrichement web : l'URL de {@link ReaderConst#URL_LINK_KEY},
 * page distante ou fichier local "file:///...".
 */
public class FullScreenHTMLActivity extends FullScreenActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = setFullScreenWebView(Color.WHITE);

		// A remote page and a local file URL both go to loadUrl unchanged.
		webView.loadUrl(getIntent().getStringExtra(ReaderConst.URL_LINK_KEY));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
