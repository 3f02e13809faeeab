/*
 * Shows a web page for one menu entry, loading it only after an asynchronous connectivity check
 * succeeds. When the activity is created the entry is recovered from saved state if needed, its
 * name becomes the title and statistics tags are sent; the ConnectionChecker then reports through
 * connectionCheckerCallback, which either loads the entry's URL or hides the web view and offers a
 * retry dialog. Lifecycle methods pause and resume the page, the back button walks the web history
 * first, and destroying the view cancels a pending check.
 */
package com.melvarex.controllers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.WebContentView;
import com.melvarex.widget.MaterialDialogController;

public class WebContentScreenFragment extends ContentBaseFragment  {

    private ConnectionChecker connectionChecker;
    private MenuEntry menuEntry;
    private WebContentView webContentView;
    private MaterialDialogController materialDialogController;
    
    /**
     * The empty constructor lets the framework recreate the fragment; the entry is then restored
     * from the saved action in onActivityCreated.
     */
    public WebContentScreenFragment() {
    }
    
    public WebContentScreenFragment(MenuEntry menuEntry) {
        this.menuEntry = menuEntry;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        webContentView = (WebContentView)inflater.inflate(R.layout.web_content_layout, container, false);
        
        return webContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore value of members from saved state
        if(savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; the entry is looked up
            // again by its action in the shared data holder.
            String menuAction = savedInstanceState.getString("menuAction");
            menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);
        }

        // With no entry the title and statistics tag are skipped, and the connected callback later
        // loads nothing.
        if (menuEntry != null)  {
            webContentView.setViewTitle(menuEntry.entryName);
            StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("menuWeb")
                    .xityMessage("lancement_site::url")
                    .url(menuEntry.urlToOpen)
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(8)
                    .build());
        }

        webContentView.setShareButtonCallback(shareButtonCallback);

        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Internal Web Menu");
        
        launchNetworkCheck();       // check network is working before loading page in web view
    }
    
    private void launchNetworkCheck()   {
        // A new checker is created on every call, including each retry, and the field keeps only
        // the latest one for cancellation in onDestroyView.
        connectionChecker = new ConnectionChecker(getActivity());
        connectionChecker.setConnectionCheckerCallback(connectionCheckerCallback);
        // The thread-pool executor lets this check run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private ConnectionChecker.ConnectionCheckerCallback connectionCheckerCallback = new ConnectionChecker.ConnectionCheckerCallback() {
        
        @Override
        public void deviceIsConnected() {
            if (menuEntry != null)  {
                webContentView.showWebView();
                webContentView.loadUrlInWebView(menuEntry.urlToOpen);
            }
        }

        @Override
        public void deviceIsDisconnected() {
            webContentView.hideWebView();
            showNetworkFailurePopup();
        }
    };
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The action is saved only when an entry exists.
        if (menuEntry != null)
            outState.putString("menuAction", menuEntry.entryAction);
    }
    
    private void showNetworkFailurePopup()  {
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(getActivity())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.error_no_network));

        materialDialogControllerBuilder.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is assigned by build() before the dialog is shown, so it is set by the
                // time either button is clicked.
                materialDialogController.dismissPopup();
                launchNetworkCheck();
            }
        });

        materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialogController.dismissPopup();
            }
        });
        materialDialogController = materialDialogControllerBuilder.build();
        materialDialogController.showDialog();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        webContentView.resumeWebPage();
    }
    
    @Override
    public void onPause() {
        // The page is stopped before the superclass pause runs.
        webContentView.stopWebPage();
        super.onPause();
    }
    
    @Override
    public boolean onBackButtonPressedEventHandled()   {
        // Returns true when the web view consumed the back press by going back one page; otherwise
        // the base fragment decides.
        if (webContentView.webViewCanGoBack()) {
            webContentView.webViewGoBack();
            return true;
        }
        else
            return super.onBackButtonPressedEventHandled();
    }
    
    @Override
    public void onDestroyView() {
        // Null when no check was ever started; cancel(true) stops a still-running check once the
        // view is gone.
        if (connectionChecker != null)
            connectionChecker.cancel(true);
        webContentView.stopWebPage();
        super.onDestroyView();
    }
}
