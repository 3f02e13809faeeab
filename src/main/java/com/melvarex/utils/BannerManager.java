/*
 * Runs the screen or action tied to a menu action name, for both banner taps and menu entry taps.
 * The entry is looked up by action name in the shared GenericMagDataHolder, and one matching
 * command object is created and executed. Depending on the branch, the command runs at once,
 * always after the menu closes, or after it closes only when the caller asks. The category and
 * both web-content branches also record the action as the currently selected one in the data
 * holder. Last, the entry's index is highlighted in the menu drawer fragment of the calling
 * activity.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.WebContentInsideCommand;
import com.melvarex.commands.WebContentOutsideCommand;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.MenuEntry;

/**
 * Manager class to manage Banners or MenuItem actions (e.g. when a banner or menu entry is clicked, menu_frame entry or action should be executed)
 */
public class BannerManager {
	
	/**
	 * waitTillMenuClosedToShowContent is passed on only to the category, kiosque and web branches;
	 * options is read only for the "openEditorSubscription" action.
	 */
	public static void showMenuItemWithActionName (Context context, String actionName, boolean waitTillMenuClosedToShowContent, String options) {

		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        // This is the same shared instance as dataHolder.
        MenuEntry selectedMenuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(actionName);
		// An unknown action name does nothing, and the menu highlight is left unchanged as well.
		if(selectedMenuEntry!=null) {
			// The flags are tested before the action names, so an entry flagged as a category or
			// kiosque takes that branch whatever its entryAction is.
			if(selectedMenuEntry.isACategory){
				ContentsCommand command = new ContentsCommand(context, selectedMenuEntry);
                command.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
                dataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			} else if(selectedMenuEntry.isAKiosque){
				CorporateCommand command = new CorporateCommand(context, selectedMenuEntry);
				// The method name is used as the CorporateCommand class spells it.
				command.executeAfterMenuCloded(waitTillMenuClosedToShowContent);
			} else if(TextUtils.equals(selectedMenuEntry.entryAction,"openLibrary")){
				LibraryCommand command = new LibraryCommand(context);
                // The library always waits for the menu to close, whatever the caller passed.
                command.executeAfterMenuClosed(true);
			} else if(TextUtils.equals(selectedMenuEntry.entryAction,"openEditorSubscription")){

                // options must not be null for this action; any value other than "editor" opens
                // the STORE section.
                if(options.equals("editor")) {
                    SubscriptionCommand command = new SubscriptionCommand(context, SubscriptionCommand.SubscriptionSection.EDITOR);
                    command.executeAfterMenuClosed(false);
                }else{
                    SubscriptionCommand command = new SubscriptionCommand(context, SubscriptionCommand.SubscriptionSection.STORE);
                    command.executeAfterMenuClosed(false);
                }
			} else if(TextUtils.equals(selectedMenuEntry.entryAction,"openAssociatedApps")){
                AssociatedApplicationsCommand command = new AssociatedApplicationsCommand(context);
                command.execute();
			} else if(TextUtils.equals(selectedMenuEntry.entryAction,"openSettings")){
				SettingsCommand command = new SettingsCommand(context);
				command.execute();
			} else if(TextUtils.equals(selectedMenuEntry.entryAction,"openCredits")){
				CreditsCommand command = new CreditsCommand(context);
				command.execute();
			} else if(selectedMenuEntry.isAWebInside){
				WebContentInsideCommand command = new WebContentInsideCommand(context,selectedMenuEntry);
                command.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
                dataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			} else if(selectedMenuEntry.isAWebOutside){
                WebContentOutsideCommand command = new WebContentOutsideCommand(context,selectedMenuEntry.urlToOpen);
                command.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
                dataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
			}

            // context must be an Activity whose layout holds a MenuDrawerFragment with id
            // menu_frame.
            MenuDrawerFragment menuDrawerFragment = ((MenuDrawerFragment) ((Activity)context).getFragmentManager().findFragmentById(R.id.menu_frame));
            // This runs even when no branch matched the entry, so such an entry is still
            // highlighted.
            menuDrawerFragment.setMenuEntrySelectedAtIndex(dataHolder.getIndexByMenuEntry(selectedMenuEntry));
		}

	}
}
