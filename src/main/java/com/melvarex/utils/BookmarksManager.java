/*
 * Keeps the bookmarks of one magazine issue for one account, and reads and writes them through an
 * encrypted JSON file. The stored tree holds one object per account name, and each of these maps
 * an issue content id to an array of bookmarks. The account name and issue id must be set before
 * loading or saving, because both are used as keys. Loading replaces the kept tree with the file's
 * contents and fills bookmarksList from it. Saving writes the list back into that same tree, so
 * the other accounts and issues read earlier are written out again unchanged.
 */
package com.melvarex.utils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to retrieve all bookmarks, each of them is a reference to a page in the current Magazine issue
 */
public class BookmarksManager {

	/**
	 * Public and changed in place; saveBookmarksData writes whatever it holds.
	 */
	public  List<Bookmark> bookmarksList = new ArrayList<Bookmark>();

    /**
     * Created on the first call to getBookmarksManager and kept for the process.
     */
    private static BookmarksManager bookmarksManager = null; // Singleton instance of this Bookmark Manager
    public static String PUBLIC = "Public";

	public static String BOOKMARKS_FILE_NAME = "bookmarks";

    /**
     * Singleton accessor.
     * @return Returns the sole Bookmarks Manager instance.
     */
    public static BookmarksManager getBookmarksManager(){
        if(bookmarksManager==null){
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

	/**
	 * If the read or the parse fails, the error is only printed, and both the tree and the list
	 * keep their previous contents.
	 */
	public void loadBookmarksFromStorage(){
		try {
            String jsonData = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, BOOKMARKS_FILE_NAME);
			// Later saves merge into this tree, so bookmarks that belong to other accounts and
			// issues are kept.
			rootJSONObject = new JSONObject(jsonData);
            fillBookmarksListFromJSON(rootJSONObject);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    private String currentIssueContentId = null;
    private String accountNodeName = null;
    /**
     * Starts empty, so a save made before any load writes a file that holds only this account.
     */
    private JSONObject rootJSONObject = new JSONObject();

    /**
     * Default private constructor to avoid non-singleton instantiation.
     */
    private BookmarksManager(){}

     /**
     * Accessor to the current issue content id.
     * @return Returns the content id for the current Magazine.
     */
    public String getCurrentIssueContentId() {
        return currentIssueContentId;
    }

    public void setCurrentIssueContentId(String contentId){
       currentIssueContentId = contentId;
    }

    public String getAccountAccountNodeName() {
        return accountNodeName;
    }

    public void setAccountNodeName(String accountNodeName) {
        this.accountNodeName = accountNodeName;
    }

    //
    // Private Parsing methods
    //

	private void fillBookmarksListFromJSON(JSONObject bookmarksJSONObject) {

		if(!bookmarksList.isEmpty()) {
			bookmarksList.clear();
		}

		try {
            // A missing account or issue key throws here; the exception is caught, and the list is
            // left empty.
            JSONObject accountNode = bookmarksJSONObject.getJSONObject(accountNodeName);
            JSONArray bookmarkArray = accountNode.getJSONArray(currentIssueContentId);
            for (int i = 0; i < bookmarkArray.length(); i++) {
                JSONObject bookmarkJSONObject = bookmarkArray.getJSONObject(i);
                Bookmark bookmark = new Bookmark();
                bookmark.fillObjectFromJSON(bookmarkJSONObject);
                // Bookmarks are stamped with the current issue id, which
                // storeBookmarksListToJSONObject uses to group them again.
                bookmark.contentId = currentIssueContentId;
                bookmarksList.add(bookmark);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    private JSONObject storeBookmarksListToJSONObject(){

        JSONObject bookMarksJSONObject = null;
        try {

            JSONObject accountJSONObject;
            if(rootJSONObject.has(accountNodeName)){
                accountJSONObject = rootJSONObject.getJSONObject(accountNodeName);
            } else {
                accountJSONObject = new JSONObject();
            }

            // Reset the current issue's stored bookmarks before writing the list again
            if(accountJSONObject.has(currentIssueContentId)){
                JSONArray bookmarksJSONArray = new JSONArray();
                accountJSONObject.put(currentIssueContentId,bookmarksJSONArray);
            }

            // Each bookmark goes under its own contentId; for an id other than the current issue,
            // the bookmark is appended to that id's existing array.
            for (Bookmark bookmark:bookmarksList) {
                JSONArray bookmarksJSONArray;
                if(accountJSONObject.has(bookmark.contentId)){
                    bookmarksJSONArray = accountJSONObject.getJSONArray(bookmark.contentId);
                } else{
                    bookmarksJSONArray = new JSONArray();
                }
                bookmarksJSONArray.put(bookmark.parseToJSON());
                accountJSONObject.put(bookmark.contentId,bookmarksJSONArray);
            }

            // Needed when the account object was newly created above; otherwise it puts back the
            // same object.
            this.rootJSONObject.put(accountNodeName,accountJSONObject);
            bookMarksJSONObject = this.rootJSONObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return bookMarksJSONObject;
    }

    public void saveBookmarksData(){
        // The whole tree for every account is serialized and handed off to be written in the
        // background, so this returns before the file is written.
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, BOOKMARKS_FILE_NAME, storeBookmarksListToJSONObject().toString());
    }
}
