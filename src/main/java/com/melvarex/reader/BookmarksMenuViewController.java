/*
 * Connects a BookmarksMenuView to the BookmarksManager model and the reader singletons. The
 * constructor registers the callback; configureBookmarksManager must then run to pick the account,
 * load the stored bookmarks and build the list. The model appends new bookmarks at its end while
 * the view inserts them at its front, so a view position p is model index size - 1 - p.
 * saveBookmarkData writes the model back to storage.
 */
package com.melvarex.reader;

import android.text.TextUtils;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.Bookmark;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.controller.ReaderViewController;
import com.melvarex.utils.BookmarksManager;

public class BookmarksMenuViewController {
	private BookmarksMenuView bookmarksMenuView;

	private BookmarksManager bookmarksManager;

	private ReaderDataHolder readerDataHolder;
	private ReaderViewController readerViewController;

	public BookmarksMenuViewController(BookmarksMenuView bookmarksMenuView) {
		this.bookmarksMenuView = bookmarksMenuView;
		bookmarksManager = BookmarksManager.getBookmarksManager();

		// set itself to bookmarkView callback in order to react to user events
		bookmarksMenuView.setBookmarksMenuViewCallback(bookmarksMenuViewCallback);

		readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		readerViewController = ReaderViewController.getReaderViewControllerInstance();
	}

	private BookmarksMenuView.BookmarksMenuViewCallback bookmarksMenuViewCallback = new BookmarksMenuView.BookmarksMenuViewCallback() {
		@Override
		public void onAddBookmarkButtonClicked(String label) {
			// A null or empty label falls back to the default new-bookmark text.
			if (TextUtils.isEmpty(label)) {
				label = bookmarksMenuView.getContext().getString(R.string.new_bookmark);
			}
			int currentPageNumber = readerViewController.getDisplayedPageRealIndex();

			// In right-to-left mode the displayed index is mirrored; e.g. with 10 pages, index 2
			// becomes 10 - 2 - 1 = 7.
			if (readerDataHolder.getReaderDirection() == ReaderDataHolder.ReaderDirection.RIGHT_TO_LEFT) {
				currentPageNumber = readerDataHolder.getDocumentPagesCount() - currentPageNumber - 1;
			}
			Bookmark bookmark = new Bookmark(bookmarksManager.getCurrentIssueContentId(), label, currentPageNumber);

			// Appended to the model but inserted at the view's front, which keeps the two orders
			// exact reverses of each other.
			bookmarksManager.bookmarksList.add(bookmark);
			bookmarksMenuView.addbookmarksViewAdapterToList(label, currentPageNumber, 
					readerDataHolder.getThumbnailPathAtIndex(currentPageNumber));
			bookmarksMenuView.refreshListView();
		}

		@Override
		public void onRemoveBookmarkButtonClicked(int bookmarkPosition) {
			// To maintain inverse sorting order, reverse index-ing should be
			// used to remove
			bookmarksManager.bookmarksList
					.remove(bookmarksManager.bookmarksList.size() - 1 - bookmarkPosition);
			bookmarksMenuView
					.removebookmarksViewAdapterAtIndex(bookmarkPosition);
			bookmarksMenuView.refreshListView();
		}
	};

	private void fillBookmarkViewAdaptersFromModel() {
		// Iterating oldest to newest while each row is inserted at the front leaves the view
		// newest first.
		for (Bookmark bookmark : bookmarksManager.bookmarksList) {
			bookmarksMenuView.addbookmarksViewAdapterToList(bookmark.label,
					bookmark.pageNumber, 
					readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber));
		}
		bookmarksMenuView.fillListViewWithBookmarksViewAdapter();
	}

	public void configureBookmarksManager() {
		// configurate Bookmark Manager
		// retrieve unique user name from IssueRootPath string
		bookmarksManager = BookmarksManager.getBookmarksManager();
		
		String documentRootDir = readerDataHolder.getIssueRootPath();
		String prefix = "issues/";
		String sufix = readerDataHolder.getIssueContentId();
		// Takes the text between "issues/" and the content id, e.g. ".../issues/abc/123" with id
		// "123" gives "abc/", which is trimmed to "abc"; empty text means the public account.
		String userId = documentRootDir.substring(
				documentRootDir.indexOf(prefix) + prefix.length(),
				documentRootDir.lastIndexOf(sufix));
		if (TextUtils.isEmpty(userId))
			userId = BookmarksManager.PUBLIC;
		else
			// will cut the / from the end
			userId = userId.substring(0, userId.lastIndexOf("/"));
		bookmarksManager.setAccountNodeName(userId);
		bookmarksManager.setCurrentIssueContentId(readerDataHolder.getIssueContentId());

		// The model must be loaded before the view list is built from it.
		bookmarksManager.loadBookmarksFromStorage();
		// fill bookmark view adapters' list from model
		fillBookmarkViewAdaptersFromModel();
	}

	public void saveBookmarkData() {
		bookmarksManager.saveBookmarksData();
	}
}
