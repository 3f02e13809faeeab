/*
 * Editor login form that switches between a login state and a logged-in state. Taps on the connect
 * button, forgotten-password link and create-account button go to a weakly held callback, and only
 * when that callback is still reachable. isConnected tells whether the connect button connects or
 * disconnects. Its two show methods set isConnected, the fields and the button label together. The
 * loader methods and the optional sections only change visibility, so the callback's owner decides
 * when each is shown.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melvarex.iledelareunion.R;

import java.lang.ref.WeakReference;

/**
 * Editor section of the subscription screen: login and password of a publisher's subscriber, a
 * button that connects or disconnects, a loader over the form while a login runs, and the optional
 * forgotten password link and create account section.
 */
public class EditorSubscriptionView extends FrameLayout {

    private EditText loginEditText;
    private EditText passwordEditText;
    private Button connectButton;
    private View forgottenPasswordTextView;
    private View createAccountTitleTextView;
    private View createAccountDescriptionTextView;
    private View createAccountButton;
    private View loaderBackground;
    private View loader;

    // True while the logout state is shown: the button then disconnects.
    private boolean isConnected;
    /**
     * A weak reference, so this view does not keep its host alive; getCallback reads it for every
     * tap.
     */
    private WeakReference<EditorSubscriptionViewCallback> editorSubscriptionViewCallbackWeakReference;

    public interface EditorSubscriptionViewCallback {
        void onConnectToEditorButtonClicked(String login, String password);

        void onDisconnectFromEditorButtonClicked();

        void onForgottenPasswordLinkClicked();

        void onCreateAnAccountButtonClicked();
    }

    public EditorSubscriptionView(Context context) {
        super(context);
    }

    public EditorSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The views exist only after inflation, so every lookup and listener is set here rather
        // than in the constructors.
        super.onFinishInflate();

        loginEditText = (EditText) findViewById(R.id.login_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        loaderBackground = findViewById(R.id.loader_background);
        loader = findViewById(R.id.loader);
        // Swallows the taps on the form while the loader is shown.
        loaderBackground.setClickable(true);

        connectButton = (Button) findViewById(R.id.connect_to_editor_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback, or one already collected, the tap is ignored.
                if (getCallback() == null) {
                    return;
                }
                // Example: after showLogoutFromEditorSubscription, a tap calls the disconnect
                // method and ignores the field texts.
                if (isConnected) {
                    getCallback().onDisconnectFromEditorButtonClicked();
                } else {
                    // Text is read at tap time; empty fields are sent as empty strings.
                    getCallback().onConnectToEditorButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
                }
            }
        });

        forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
        forgottenPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCallback() != null) {
                    getCallback().onForgottenPasswordLinkClicked();
                }
            }
        });

        createAccountTitleTextView = findViewById(R.id.create_account_title_text_view);
        createAccountDescriptionTextView = findViewById(R.id.create_account_description_text_view);
        createAccountButton = findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCallback() != null) {
                    getCallback().onCreateAnAccountButtonClicked();
                }
            }
        });
    }

    public void setEditorSubscriptionViewCallback(EditorSubscriptionViewCallback editorSubscriptionViewCallback) {
        editorSubscriptionViewCallbackWeakReference = new WeakReference<EditorSubscriptionViewCallback>(editorSubscriptionViewCallback);
    }

    /**
     * Returns null both when no callback was set and when it has been collected, so every caller
     * checks for null.
     */
    private EditorSubscriptionViewCallback getCallback() {
        return editorSubscriptionViewCallbackWeakReference == null ? null : editorSubscriptionViewCallbackWeakReference.get();
    }

    /**
     * The background is shown together with the loader so the taps it swallows cover the form
     * while a login runs.
     */
    public void showLoader() {
        loaderBackground.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        loaderBackground.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Logged in state: the fields show the account and can't be edited; the button disconnects.
     */
    public void showLogoutFromEditorSubscription(String login, String password) {
        // The flag changes with the label so the next tap matches what the button shows.
        isConnected = true;
        loginEditText.setText(login);
        passwordEditText.setText(password);
        loginEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        connectButton.setText(R.string.disconnect);
    }

    /**
     * Login state: the login is kept, the password is to be typed again.
     */
    public void showLoginToEditorSubscription() {
        isConnected = false;
        // The login field keeps its text, so the user only retypes the password.
        passwordEditText.setText("");
        loginEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        connectButton.setText(R.string.connect);
    }

    /**
     * Nothing in this class hides the link again; it stays as the layout sets it until this is
     * called.
     */
    public void showForgottenPasswordLink() {
        forgottenPasswordTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The three views are shown together, since the title and description go with the button.
     */
    public void showCreateAnAccountSection() {
        createAccountTitleTextView.setVisibility(View.VISIBLE);
        createAccountDescriptionTextView.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.VISIBLE);
    }
}
