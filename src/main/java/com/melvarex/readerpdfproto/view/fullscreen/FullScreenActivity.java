package com.melvarex.readerpdfproto.view.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.melvarex.readerpdfproto.model.ReaderConst;

/**
 * Base des écrans plein écran des enrichements : le contenu occupe tout l'écran, avec par-dessus
 * un bouton de fermeture (texte {@link ReaderConst#TEXT_CLOSE_RES_ID}) qui revient à la page.
 */
abstract class FullScreenActivity extends Activity {

	/**
	 * Affiche le contenu en plein écran, centré, avec le bouton de fermeture en haut à droite
	 */
	protected void setFullScreenContentView(View contentView, int backgroundColor) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(backgroundColor);
		// Centred, for content that keeps its own aspect ratio such as a video.
		rootLayout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		Button closeButton = new Button(this);
		closeButton.setText(ReaderConst.TEXT_CLOSE_RES_ID);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rootLayout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

		setContentView(rootLayout);
	}

	/**
	 * Affiche en plein écran une webview avec JavaScript, ajustée à la largeur de l'écran
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected WebView setFullScreenWebView(int backgroundColor) {
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		setFullScreenContentView(webView, backgroundColor);
		return webView;
	}
}
