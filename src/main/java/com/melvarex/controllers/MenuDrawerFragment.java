/*
 * Builds the drawer from the menu entries in the shared GenericMagDataHolder and maps each visible
 * row to its entry index. A selected entry goes to a command chosen by its flags or action string.
 * On a fresh start it opens a default entry, and on recreation it restores only the last chosen
 * position. Private kiosque login and logout run through CorporateAccessManager. A connect
 * refreshes issues in the background and then rebuilds the menu. A disconnect reparses the locally
 * cached menu and contents JSON and rebuilds.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.WebContentInsideCommand;
import com.melvarex.commands.WebContentOutsideCommand;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.views.MenuDrawerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuDrawerFragment extends Fragment {

	private MenuDrawerView menuView;
	/**
	 * Replaced with a new instance on each login button click.
	 */
	private CorporateAccessManager corporateAccessManager;
	private GenericMagDataHolder genericMagDataHolder;
	private SecureDataHandler secureDataHandler;
	private IssueAccessFacade issueAccessFacade;
	
	/**
	 * Index into genericMagDataHolder.menuEntries, not a row position; it is saved in
	 * onSaveInstanceState and restored in fillMenuItems.
	 */
	private int clickedMenuPosition;

	/**
	 * For each row of the menu view, its index into genericMagDataHolder.menuEntries, since a hidden
	 * subscription entry leaves a row out.
	 */
	private List<Integer> shownMenuEntryIndexes = new ArrayList<Integer>();
	
	private CorporateAccessManager.CorporateAccessManagerCallback corporateAccessManagerCallback = new CorporateAccessManager.CorporateAccessManagerCallback() {
		@Override
		public void onConnectedToCorporateAccount() {
			// The issue refresh runs off the main thread; onPostExecute then touches views back on
			// the UI thread.
			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					issueAccessFacade.refreshIssuesOnDeviceMap();
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// Reset before rebuilding, so entry 0 opens if no default-on-connection entry
					// matches.
					clickedMenuPosition = 0;
					menuView.showLogoutKiosque();
					fillMenuItems(null);
					
				};
				
			};
			// The thread pool lets this task run alongside other AsyncTasks rather than queue
			// behind them on the serial executor.
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
		}

		@Override
		public void failedToConnectWithMessage(String messageToShow) {
			Toast.makeText(getActivity(), messageToShow, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDisconnecetedFromCorporateAccount() {
			removeKiosqueEntriesAndRefreshMenu();
			menuView.showLoginKiosque();
		}
		
	};
	
	private MenuDrawerView.MenuViewCallback menuViewCallback = new MenuDrawerView.MenuViewCallback() {

		
		@Override
		public void onMenuItemClicked(int position) {
			// Converts a row to an entry index. For example, with entries [A, subscription, B] and
			// subscription hidden, the rows map to [0, 2], so clicking row 1 opens entry 2.
			showMenuItemAtIndex(shownMenuEntryIndexes.get(position), true);
		}

		@Override
		public void onCorporateLoginButtonClicked() {

			corporateAccessManager = new CorporateAccessManager(getActivity());
			corporateAccessManager.setCorporateAccessManagerCallback(corporateAccessManagerCallback);
			// One button toggles the state: it logs out when connected and logs in otherwise.
			if (secureDataHandler.isConnectedToKiosque()) {
				corporateAccessManager.disconnectFromCorporateAccount();
			} else {
				corporateAccessManager.connectToCorporateAccount();
			}

		}

		
	};
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		menuView = (MenuDrawerView) inflater.inflate(R.layout.menu_drawer_layout, container, false);
		return menuView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		
		// The login button is offered only when the app has a private kiosque; when connected,
		// logout is offered regardless.
		if(secureDataHandler.isConnectedToKiosque()){
			menuView.showLogoutKiosque();
		} else if(AppParameters.HAS_PRIVATE_KIOSQUE){
			menuView.showLoginKiosque();
		}
		
		fillMenuItems(savedInstanceState);
		
	}
	
	private void fillMenuItems(Bundle savedInstanceState) {

		// Both collections are cleared first, so a rebuild after login or logout does not
		// duplicate rows.
		menuView.clearMenuViewEntriesMap();
		shownMenuEntryIndexes.clear();
		boolean isSubscriptionMenuShown = false;
		// The subscription row appears if editor subscriptions are enabled or any subscription
		// exists.
		if(AppParameters.EDITOR_SUBSCRIPTION_ENABLED || !genericMagDataHolder.subscriptionsList.isEmpty()){
			isSubscriptionMenuShown = true;
		}
		
		for (MenuEntry currentMenuEntry : genericMagDataHolder.menuEntries) {
			// The subscription entry is skipped only in the view; menuEntries keeps it, and
			// shownMenuEntryIndexes maps the rows back to it.
			if (TextUtils.equals(currentMenuEntry.entryAction, "openEditorSubscription") && isSubscriptionMenuShown == false) {
				continue;
			}
			shownMenuEntryIndexes.add(genericMagDataHolder.menuEntries.indexOf(currentMenuEntry));
			menuView.addMenuViewEntry(currentMenuEntry.entryName, AppParameters.MENU_ICONS_FILES_PATH + File.separator + currentMenuEntry.getEntryIconName(),
					AppParameters.MENU_ICONS_FILES_PATH + File.separator + currentMenuEntry.getEntryIconHoverName());
		}

		// The callback is set before the view is filled.
		menuView.setMenuViewCallback(menuViewCallback);
		menuView.fillViewWithData();

		// On a fresh start, entries are scanned in order and the first match opens. When not
		// connected, a match is an action equal to DEFAULT_MENU_ON_STARTUP; when connected, it is
		// DEFAULT_MENU_ON_KIOSQUE_CONNECTION. hasJustOpened is recomputed for each entry, so only
		// the matching entry ends the loop.
		if (savedInstanceState == null) {
			boolean hasJustOpened = false;
			for (int i = 0; i < genericMagDataHolder.menuEntries.size(); i++) {
				boolean showDefaultMenu = false;
				if (secureDataHandler.isConnectedToKiosque() == false && TextUtils.equals(genericMagDataHolder.menuEntries.get(i).entryAction, AppParameters.DEFAULT_MENU_ON_STARTUP))
					showDefaultMenu = true;
				if (showDefaultMenu) {
					hasJustOpened = true;
				} else {
					hasJustOpened = secureDataHandler.isConnectedToKiosque() && TextUtils.equals(genericMagDataHolder.menuEntries.get(i).entryAction, AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION);
				}

				if (hasJustOpened) {
					showMenuItemAtIndex(i, false);
					setMenuEntrySelectedAtIndex(i);
					break;
				}
			}
			// With no match, the last position opens, which is 0 on first launch or after a reset.
			if (!hasJustOpened) {
				showMenuItemAtIndex(clickedMenuPosition, false);
				setMenuEntrySelectedAtIndex(clickedMenuPosition);
			}
		} else {
			// On recreation nothing is opened; only the position is restored.
			clickedMenuPosition = savedInstanceState.getInt("clickedMenuPosition", 0);
		}

		if (AppParameters.HAS_PRIVATE_KIOSQUE == true) {
			menuView.showKiosqueLoginButton();
		}

	}
	
	public void showMenuItemAtIndex(int index, boolean waitTillMenuClosedToShowContent) {

		// Recorded before the lookup, so the saved position follows the latest request even if the
		// list is empty.
		clickedMenuPosition = index;
		MenuEntry selectedMenuEntry = null;
		// With a null or empty list nothing runs; otherwise the index must be in range for get.
		if (genericMagDataHolder.menuEntries != null && genericMagDataHolder.menuEntries.size() > 0)
			selectedMenuEntry = genericMagDataHolder.menuEntries.get(index);

		if (selectedMenuEntry != null) {
			// Checks run in order and the first match wins: category and kiosque flags, then
			// action strings, then web flags. Only category, kiosque and web entries record
			// currentlySelectedMenuAction. Associated apps, settings and credits run at once and
			// ignore the wait flag.
			if (selectedMenuEntry.isACategory) {
				ContentsCommand contentsCommand = new ContentsCommand(menuView.getContext(), selectedMenuEntry);
				contentsCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
				genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction; 

			} else if (selectedMenuEntry.isAKiosque) {
				CorporateCommand corporateCommand = new CorporateCommand(menuView.getContext(), selectedMenuEntry);
				corporateCommand.executeAfterMenuCloded(waitTillMenuClosedToShowContent);
				genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openLibrary")) {
				LibraryCommand libraryCommand = new LibraryCommand(menuView.getContext());
				libraryCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openEditorSubscription")) {
				SubscriptionCommand subscriptionCommand = new SubscriptionCommand(menuView.getContext(), SubscriptionCommand.SubscriptionSection.STORE);
				subscriptionCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openAssociatedApps")) {
				AssociatedApplicationsCommand associatedApplicationsCommand = new AssociatedApplicationsCommand(menuView.getContext());
				associatedApplicationsCommand.execute();
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openSettings")) {
				SettingsCommand settingsCommand = new SettingsCommand(menuView.getContext());
				settingsCommand.execute();
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openCredits")) {
				CreditsCommand creditsCommand = new CreditsCommand(menuView.getContext());
				creditsCommand.execute();
			} else if (selectedMenuEntry.isAWebInside) {
				WebContentInsideCommand webContentCommand = new WebContentInsideCommand(menuView.getContext(), selectedMenuEntry);
				webContentCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
				genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			} else if (selectedMenuEntry.isAWebOutside) {
				WebContentOutsideCommand webContentCommand = new WebContentOutsideCommand(menuView.getContext(), selectedMenuEntry.urlToOpen);
				webContentCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
				genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			}
		}
	}

	public void setMenuEntrySelectedAtIndex(int index) {
		// Converts an entry index back to its row; an entry whose row is hidden gives -1.
		menuView.setMenuItemSelectedAtIndex(shownMenuEntryIndexes.indexOf(index));
	}

	private void removeKiosqueEntriesAndRefreshMenu() {

        try {
        	// The position is reset and the entries are cleared, then the menu is reparsed from
        	// the encrypted local file. fillMenuItems must follow the parse because it reads
        	// menuEntries, and contents are parsed after it. An IO or JSON failure stops the
        	// remaining steps and prints the stack trace.
        	clickedMenuPosition=0;
    		GenericMagDataHolder.getSharedInstance().menuEntries.clear();
    		String menuJsonFileName = "fetchMenuItems";
    		String response = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, menuJsonFileName);
    		JSONObject menuJSONObject = new JSONObject(response);
    		MenuJSONParser.parseJson(menuJSONObject);
    		fillMenuItems(null);
     		String contentJsonFileName = "fetchContents";
    		response = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, contentJsonFileName);
    		JSONObject contentJSONObject = new JSONObject(response);
    		FetchContentJSONParser.parseJson(contentJSONObject);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in fillMenuItems when the fragment is recreated with this state.
		outState.putInt("clickedMenuPosition", clickedMenuPosition);
	}
	
}
