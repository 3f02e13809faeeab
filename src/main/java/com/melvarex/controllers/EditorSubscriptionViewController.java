/*
 * Connects the editor subscription screen to EditorSubscriptionManager and to analytics tags. The
 * constructor registers the view callback. A connect click stores the typed credentials, shows a
 * loader and starts a login with a new manager. The manager's replies switch the view between its
 * login and logout states, show a toast and can move the menu drawer to another entry.
 * fillViewAdapterWithData sets the starting state from SecureDataHandler and shows the optional
 * links only when their URLs are set.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.EditorSubscriptionView;

public class EditorSubscriptionViewController {
    private EditorSubscriptionView editorSubscriptionView;
    /**
     * Holds the credentials of the last connect click so that the success handler can pass them to
     * the logout view.
     */
    private String login;
    private String password;
    /**
     * Replies from the manager. Each one hides the loader or changes the view state, and success
     * and failure each send an analytics tag.
     */
    private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connecetdToEditorSubscriptionWithMessage(String message) {
            Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
            editorSubscriptionView.hideLoader();
            // Uses the credentials captured at click time, not values read back from
            // SecureDataHandler.
            editorSubscriptionView.showLogoutFromEditorSubscription(login, password);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editorSubscriptionLoginSuccess")
                    .xityMessage("abonnement_editeur::succes_abonnement_editeur")
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(4)
                    .build());
        }

        @Override
        public void connectionRedirectToMenu(String targetMenu) {
            // Only the part after the first colon is used as the menu action; for "menu:news" the
            // action looked up is "news". A value such as "menu:" yields an empty segment, which
            // is looked up as an empty action.
            if(!TextUtils.isEmpty(targetMenu) && targetMenu.contains(":")) {
                // With a limit of -1, split keeps trailing empty strings, so index 1 exists
                // whenever a colon is present. For "a:b:c" the action is "b", the text between the
                // first and second colons.
                String menuAction = targetMenu.split(":", -1)[1];
                // The cast needs the view's context to be an Activity. If no fragment is attached
                // at menu_frame, nothing happens.
                MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment)((Activity)editorSubscriptionView.getContext()).getFragmentManager().findFragmentById(R.id.menu_frame);
                if(menuDrawerFragment != null) {
                    int index = GenericMagDataHolder.getSharedInstance().getMenuEntryIndexByAction(menuAction);
                    // -1 means no menu entry has this action, so the drawer is left unchanged.
                    if(index != -1) {
                        menuDrawerFragment.showMenuItemAtIndex(index, false);
                        menuDrawerFragment.setMenuEntrySelectedAtIndex(index);
                    }
                }
            }
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            // The view is reset and the failure tag is sent before the null check, so these happen
            // even when no toast can be shown.
            handleLoginFailure();
            if(editorSubscriptionView.getContext() != null) {
                Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
            }

        }

        private void handleLoginFailure() {
            editorSubscriptionView.showLoginToEditorSubscription();
            editorSubscriptionView.hideLoader();

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editorSubscriptionLoginFailure")
                    .xityMessage("abonnement_editeur::echec_abonnement_editeur")
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(4)
                    .build());
        }
    };
    private EditorSubscriptionView.EditorSubscriptionViewCallback editorSubscriptionViewCallback = new EditorSubscriptionView.EditorSubscriptionViewCallback() {
        @Override
        public void onConnectToEditorButtonClicked(String login, String password) {
            EditorSubscriptionViewController.this.login = login;
            EditorSubscriptionViewController.this.password = password;
            // A new manager is made for every click and is reached only through its callback. Its
            // replies arrive through the shared editorSubscriptionManagerCallback.
            EditorSubscriptionManager editorSubscriptionManager = new EditorSubscriptionManager(editorSubscriptionView.getContext());
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
            // The loader stays visible until a success or failure reply hides it. If parsing
            // throws, neither reply arrives.
            editorSubscriptionView.showLoader();

            editorSubscriptionManager.connectToEditor(login, password);

            // Sent as soon as the request starts, whatever the outcome, unlike the success and
            // failure tags.
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY).flurryMessage("editorSubscriptionLogin").build());
        }

        @Override
        public void onDisconnectFromEditorButtonClicked() {
            // Logging out only clears local state; no web service is called.
            secureDataHandler.setDisconnectedFromEditorSubscription();
            editorSubscriptionView.showLoginToEditorSubscription();

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editorSubscriptionDeconnexion")
                    .xityMessage("abonnement_editeur::abonnement_deconnexion")
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(4)
                    .build());
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // This link is shown only when PASSWORD_CHANGE_URL is non-null, which
            // fillViewAdapterWithData checks.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.PASSWORD_CHANGE_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editorSubscriptionForgottenPassword")
                    .xityMessage("abonnement_editeur::abonnement_oublimotdepasse")
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(4)
                    .build());
        }

        @Override
        public void onCreateAnAccountButtonClicked() {
            // Reached only when EDITOR_SUBSCRIPTION_URL is non-null, because the create-account
            // section is shown only in that case.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_SUBSCRIPTION_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editorSubscriptionInformations")
                    .xityMessage("abonnement_editeur::abonnement_gestionducompte")
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(4)
                    .build());

        }
    };
    private StatisticManager statisticManager;
    private SecureDataHandler secureDataHandler;

    /**
     * The view callback is registered at once, so view events go to this controller from
     * construction. Both helpers are shared singletons.
     */
    public EditorSubscriptionViewController(EditorSubscriptionView editorSubscriptionView) {
        this.editorSubscriptionView = editorSubscriptionView;
        editorSubscriptionView.setEditorSubscriptionViewCallback(editorSubscriptionViewCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        statisticManager = StatisticManager.getStatisticManagerSingelton();
    }

    /**
     * Sets the starting screen. If a subscription is stored, the logout state is shown with the
     * saved login and password; otherwise the login form is shown. The optional links are shown
     * only when they are configured and are never hidden here.
     */
    void fillViewAdapterWithData() {
        if(secureDataHandler.isConnectedToEditorSubscription()) {
            editorSubscriptionView.showLogoutFromEditorSubscription(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
        } else {
            editorSubscriptionView.showLoginToEditorSubscription();
        }
        if(AppParameters.PASSWORD_CHANGE_URL != null) {
            editorSubscriptionView.showForgottenPasswordLink();
        }

        if(AppParameters.EDITOR_SUBSCRIPTION_URL != null) {
            editorSubscriptionView.showCreateAnAccountSection();
        }
    }
}
