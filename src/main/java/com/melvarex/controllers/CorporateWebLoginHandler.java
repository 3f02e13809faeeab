/*
 * Shows a web login form in a dialog and watches its navigation for a callback address. From that
 * address it takes the profile query parameter and hands it to the callback, which is held only
 * weakly.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.views.CorporateWebLoginView;

import java.lang.ref.WeakReference;

public class CorporateWebLoginHandler {

  private Dialog alertDialog;

  /**
   * Held weakly, so the listener may be gone when the form redirects; it is then simply not
   * called. The setter must run before the redirect, because the reference field itself is used
   * without a null check.
   */
  private WeakReference<CorporateWebLoginHandlerCallback> corporateWebLoginHandlerCallbackWeakReference;

  public void setCorporateWebLoginHandlerCallback(CorporateWebLoginHandlerCallback corporateWebLoginHandlerCallback) {
    this.corporateWebLoginHandlerCallbackWeakReference = new WeakReference<>(corporateWebLoginHandlerCallback);
  }

  /**
   * Inflates the form without a parent, wires the close button and page watcher, loads htmlPath,
   * and shows it in a plain dialog on tablets or a light, non-dialog theme on phones.
   */
  public void showFormPopup(View parentView, String htmlPath) {
    CorporateWebLoginView corporateWebLoginView = (CorporateWebLoginView) ((LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.corporate_web_login_popup, null);
    if (corporateWebLoginView != null) {
      corporateWebLoginView.getCloseButton().setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          alertDialog.dismiss();
        }
      });

      corporateWebLoginView.getWebView().setWebViewClient(webViewClient);

      corporateWebLoginView.getWebView().loadUrl(htmlPath);

      if (MainActivity.DEVICE_IS_A_TABLET) {
        alertDialog = new Dialog(parentView.getContext());
      } else {
        alertDialog = new Dialog(parentView.getContext(), android.R.style.Theme_Light);
      }


      alertDialog.getWindow().setWindowAnimations(R.style.PopupAnim);
      // Android requires window features to be requested before setContentView.
      alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      alertDialog.setContentView(corporateWebLoginView);
      // The transparent window background lets only the inflated layout's own background show.
      alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      alertDialog.show();
    }
  }

  /**
   * Checks each page as it starts loading. Reaching the callback address ends the flow and closes
   * the dialog.
   */
  private WebViewClient webViewClient = new WebViewClient(){
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The login form redirects to this address with the profile name as a query parameter
      if (url != null && url.startsWith("http://login-callback.example/")) {
        Uri uri = Uri.parse(url);
        if (corporateWebLoginHandlerCallbackWeakReference.get() != null) {
          // getQueryParameter returns null when "profile" is absent, and that null is passed on
          // unchanged.
          corporateWebLoginHandlerCallbackWeakReference.get().onProfileNameReturned(uri.getQueryParameter("profile"));
        }
        alertDialog.dismiss();
      } else {
        super.onPageStarted(view, url, favicon);
      }
    }
  };

  public interface CorporateWebLoginHandlerCallback {

    void onProfileNameReturned(String profileName);
  }
}
