package com.melvarex.iledelareunion;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.atinternet.tracker.ATInternet;
import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ACRASenderFactory;
import com.melvarex.utils.GoogleAnalyticsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports through the sender factory named in this annotation; it is initialised
 * in attachBaseContext.
 */
@ReportsCrashes(reportSenderFactoryClasses = { ACRASenderFactory.class })
public class GenericMagDataHolder extends ATInternet{

	/**
	 * The singleton GenericMagDataHolder object we will use throughout the whole application
	 */
	private static GenericMagDataHolder genericMagDataHolder;
	
	/**
	 * A google analytics manager object used to log stuff to GA
	 */
	private GoogleAnalyticsManager googleAnalyticsManager;
	
	/**
	 * A java.util.Properties object containing properties read form the generic_properties.xml file
	 */
	public static Properties genericProperties;
	
	/**
	 * An array containing all the entries of the menu
	 */
	public List<MenuEntry> menuEntries;
	
	/**
	 * An array containing all the associated app information
	 */
	public List<AssociatedApplication> associatedApplicationsList;

	/**
	 * This will be used to retrieve subscriptions info
	 */
	public List<StoreSubscription> subscriptionsList;
	
	/*
	 * action of the currently selected menu
	 */
	public String currentlySelectedMenuAction;
	
	/**
	 * a hashMap of the local issues
	 * the issue id will be used as the key 
	 */
	private Map<String, Issue> localIssuesMap;
	
	/**
	 * Returns the GenericMagDataHolder enforcing singleton design pattern
	 * @return the GenericMagDataHolder currently used throughout the app
	 */
	public synchronized static GenericMagDataHolder getSharedInstance(){
		// Before the system calls onCreate this creates a bare instance with no base context and
		// no initialised lists, so any call that touches assets or the maps fails on it. onCreate
		// later replaces it with the real application object.
		if (genericMagDataHolder == null) {
			genericMagDataHolder = new GenericMagDataHolder();
		}
		return genericMagDataHolder;
	}

	/**
	 * Initializes the actual GenericMagDataHolder object
	 */
	private void initGenericMagModel(){
		

		// INIT BASIC CONFIG VARIABLES
		// load properties from xml
		genericProperties = new Properties();
		
		// generic_properties.xml instantiation
		try {
			// If the stream fails to open, the exceptions are only printed and genericProperties
			// stays empty, so every property read below returns null.
			InputStream is = getAssets().open("generic_properties.xml");
			genericProperties.loadFromXML(is);
			is.close();
			
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// These static settings are read from the properties file once, at application start.
		AppParameters.APP_ID = genericProperties.getProperty("AppID");
		// A missing "hideDeveloperIdentity" parses as false, so the developer signature is shown
		// by default.
		AppParameters.SHOW_DEVELOPER_SIGNATURE = !Boolean.parseBoolean(genericProperties
				.getProperty("hideDeveloperIdentity"));
		AppParameters.BASE_64_ENCODED_PUBLIC_KEY = genericProperties.getProperty("Base64EncodedPublicKey");
		// Every storage path below is built under the app's folder on external storage.
		String rootFilePath=Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+getApplicationContext().getPackageName();
		
		AppParameters.ISSUE_FILES_PATH = rootFilePath+"/issues";
		AppParameters.JSON_FILES_PATH = rootFilePath+"/.json";
		AppParameters.MENU_ICONS_FILES_PATH = rootFilePath+"/menuIcons";
		AppParameters.COVERS_FILES_PATH = rootFilePath+"/coversCache/";
		// A missing "V3Folder" puts the literal text "null" into the path.
		AppParameters.V3_OLD_FILE_PATH = rootFilePath+File.separatorChar+genericProperties.getProperty("V3Folder")+File.separatorChar;
		
		// instantiate the arrays that will contain menu entries, subscriptions and associated app info
		menuEntries = new ArrayList<MenuEntry>();
		localIssuesMap = new HashMap<String, Issue>();
		subscriptionsList = new ArrayList<StoreSubscription>();
		associatedApplicationsList = new ArrayList<AssociatedApplication>();

		// START DOWNLOAD SERVICE
		Intent i= new Intent(getApplicationContext(), DownloadService.class);
		// The download service is started only once the paths and collections above exist.
		startService(i);
	}

	public void addIssueToLocalIssueMap(
			Issue localIssue ) {
	
		// The content id is the key, so adding a second issue with the same id replaces the first.
		localIssuesMap.put(localIssue.contentId, localIssue);
	}
	
	public void removeIssueFromLocalIssueMap(
			Issue toBeDeletedIssue ) {

		Iterator<String> iterator = localIssuesMap.keySet().iterator();

		while ( iterator.hasNext() ) {
			// TextUtils.equals lets a null contentId match a null key.
			if ( TextUtils.equals(iterator.next(), toBeDeletedIssue.contentId) ) iterator.remove();
		}
	}
	
	public void clearLocalIssueMap() {
		if ( !localIssuesMap.isEmpty() ) localIssuesMap.clear();
	}
	
	public Issue getIssueFromLocalIssueMap(
			String issueId ) {
		return localIssuesMap.get(issueId);
	}
	
	public List<Issue> getLocalIssuesList(){
		// Returns a copy, so callers can change the list without changing the map; order follows
		// the HashMap and is not fixed.
		return new ArrayList<Issue>(localIssuesMap.values());
	}

	/**
	 * Retrieves the GoogleAnalyticsManager in charge of logging events for Google Analytics
	 * @return the GoogleAnalyticsManager currently used throughout the app
	 */
	public GoogleAnalyticsManager getGoogleAnalyticsManager(){
		googleAnalyticsManager = GoogleAnalyticsManager.getGoogleAnalyticsManagerSingleton(this);
		return googleAnalyticsManager;
	}
	
	/**
	 * Retrieves the menuEntry identified by its action
	 * @return menuEntry 
	 */
	public MenuEntry getMenuEntryByAction(String action){
		for (MenuEntry currentMenuEntry : menuEntries) {
			if (TextUtils.equals(currentMenuEntry.entryAction, action)) {
				return currentMenuEntry;
			}
		}
		return null;
	}

	/**
	 * Retrieves the index of the menuEntry identified by its action
	 * @return the index, or -1 if not found
	 */
	public int getMenuEntryIndexByAction(String action){
		for (int i = 0 ; i < menuEntries.size() ; i++ ) {
			MenuEntry currentMenuEntry = menuEntries.get(i);
			
			if (TextUtils.equals(currentMenuEntry.entryAction, action)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Retrieves the issue identified by its contentId
	 * @return Issue 
	 */
	public Issue getIssueByContentId(String contentId){
		Issue currentIssue;
		Iterator<Issue> itSupIssue;
		for (MenuEntry currentMenuEntry : menuEntries) {
			ArrayList<Issue> currentIssuesArrayList = currentMenuEntry.getIssuesArrayList();
			
			for (Issue issue : currentIssuesArrayList) {
				if (TextUtils.equals(issue.contentId, contentId)) {
					return issue;
				}
				// Supplements are searched one level deep only; a top-level issue wins over a
				// supplement with the same id.
				if (!issue.supplementsList.isEmpty()) {
					itSupIssue = issue.supplementsList.iterator();
					while (itSupIssue.hasNext()) {
						currentIssue = itSupIssue.next();
						if (TextUtils.equals(currentIssue.contentId, contentId)) {
							return currentIssue;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Retrieves the issue identified by its supplementContentId
	 * @return Issue 
	 */
	public Issue getSupplementParentByContentId(String supplementContentId) {
		Iterator<Issue>itSupIssue;
		Issue currentSupplement;
		for (MenuEntry currentMenuEntry : menuEntries) {
			ArrayList<Issue> currentIssuesArrayList = currentMenuEntry.getIssuesArrayList();
			
			for (Issue issue : currentIssuesArrayList) {
				itSupIssue = issue.supplementsList.iterator();
				while (itSupIssue.hasNext()) {
					currentSupplement = itSupIssue.next();
					if (TextUtils.equals(currentSupplement.contentId, supplementContentId)) {
						return issue;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the menuEntry index
	 * @return the index, or -1 if not found
	 */
	public int getIndexByMenuEntry(MenuEntry menuEntry){
		for (int i = 0 ; i < menuEntries.size() ; i++) {
			// Matches by reference, so an equal but separate MenuEntry is not found.
			if (menuEntry == menuEntries.get(i)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// initialize GenericMagDataHolder genericMagDataHolder with this app wide reachable GenericMagDataHolder object
		genericMagDataHolder = this;

		// initialize GenericMagDataHolder object, load general properties and set up arrays that will handle menu entries, subscriptions...
		genericMagDataHolder.initGenericMagModel();
	}

	@Override
	protected void attachBaseContext(Context context) {
		super.attachBaseContext(context);
		// ACRA is initialised this early so that crashes during onCreate are also reported.
		ACRA.init(this);
	}
	
	@Override
	public void onTerminate(){
		// A billing manager must have been set beforehand, or this call fails.
		billingManager.destroyBillingManager();
		super.onTerminate();
	}

	public BillingManager getBillingManager() {
		return billingManager;
	}

	public void setBillingManager(
			BillingManager billingManager) {
		this.billingManager = billingManager;
	}

	private BillingManager billingManager;
	
}
