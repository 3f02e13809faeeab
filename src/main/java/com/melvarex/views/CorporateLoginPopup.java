/*
 * Shows a login dialog for the private kiosk and hands the typed login and password to a callback.
 * Each call to showCorporateLoginPopup inflates a fresh form and dialog and replaces the stored
 * field, loader and dialog references. setLoginText and setLoaderVisibility work on those
 * references, so showCorporateLoginPopup must run first. The popup never checks the credentials or
 * closes itself after validation; the callback's owner drives the loader and calls dismissPopup.
 */
package com.melvarex.views;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.melvarex.iledelareunion.R;

import java.lang.ref.WeakReference;

/**
 * Login form of the private kiosk, shown in a dialog over the given parent view: login and
 * password fields, a validate button, a close button and a loader shown while the login runs.
 */
public class CorporateLoginPopup {

    private Dialog dialog;
    private EditText loginEditText;
    private EditText passwordEditText;
    private View loader;
    /**
     * Held weakly, so the popup does not keep its callback alive; once the callback is collected,
     * validate taps do nothing.
     */
    private WeakReference<CorporateLoginPopupCallback> corporateLoginPopupCallbackWeakReference;

    public interface CorporateLoginPopupCallback {
        void onValidateButtonClicked(String login, String password);
    }

    public void setCorporateLoginPopupCallback(CorporateLoginPopupCallback corporateLoginPopupCallback) {
        corporateLoginPopupCallbackWeakReference = new WeakReference<CorporateLoginPopupCallback>(corporateLoginPopupCallback);
    }

    /**
     * Stays null until the first showCorporateLoginPopup, so the setters below need that call
     * first; a second call replaces every reference with the new dialog's views.
     */
    public void showCorporateLoginPopup(View parentView) {
        View popupView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.corporate_login_popup, null);
        loginEditText = (EditText) popupView.findViewById(R.id.login_edit_text);
        passwordEditText = (EditText) popupView.findViewById(R.id.password_edit_text);
        loader = popupView.findViewById(R.id.loader);

        popupView.findViewById(R.id.validate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks are needed: the reference is null when no callback was ever set, and
                // get() returns null once the callback has been collected.
                if (corporateLoginPopupCallbackWeakReference != null && corporateLoginPopupCallbackWeakReference.get() != null) {
                    // The texts are read at the moment of the tap, so an empty field is passed as
                    // an empty string, never as null.
                    corporateLoginPopupCallbackWeakReference.get().onValidateButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
                }
            }
        });

        popupView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });

        dialog = new Dialog(parentView.getContext());
        // Android only accepts a window feature request before content is added, so this must stay
        // above setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(popupView);
        dialog.show();
    }

    public void setLoginText(String login) {
        loginEditText.setText(login);
    }

    public void setLoaderVisibility(boolean visible) {
        loader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void dismissPopup() {
        // Does nothing if the popup was never shown or is already closed, so both the close button
        // and the callback's owner can call it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
