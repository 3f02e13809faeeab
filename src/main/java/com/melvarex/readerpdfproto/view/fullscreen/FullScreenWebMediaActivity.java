/*
 * Shows a web media embed on a black full-screen WebView. The intent extra is loaded as a page
 * when it is a valid URL and as inline HTML otherwise. The WebView is paused, resumed and
 * destroyed along with the activity.
 */
package com.melvarex.readerpdfproto.view.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.melvarex.readerpdfproto.model.ReaderConst;

/**
 * Affiche en plein écran le média web intégré de {@link ReaderConst#WEB_MEDIA_LINK_KEY} : le code HTML
 * de l'embed, ou son URL.
 */
public class FullScreenWebMediaActivity extends FullScreenActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = setFullScreenWebView(Color.BLACK);

		String source = getIntent().getStringExtra(ReaderConst.WEB_MEDIA_LINK_KEY);
		// Any source that is not a URL, such as an embed snippet, is treated as HTML markup.
		if (URLUtil.isValidUrl(source)) {
			webView.loadUrl(source);
		} else {
			webView.loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lets the WebView suspend what processing it can while the activity is in the background;
		// onResume undoes it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
