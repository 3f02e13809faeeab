/*
 * Connects FavorisMenuView to the shared BookmarksManager. On construction it registers as the
 * view's callback and copies every stored bookmark into the view's list. It then answers add and
 * remove clicks by changing bookmarksList and the view's list at the same index, which keeps the
 * two aligned position by position.
 */
package com.melvarex.widget.readerMenu;

import android.text.TextUtils;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.BookmarksManager;

import java.lang.ref.WeakReference;

public class FavorisMenuViewController {

    private WeakReference<FavorisMenuView> favorisMenuViewWeakReference;
    private FavorisMenuView favorisMenuView;
    private BookmarksManager bookmarksManager;

    public FavorisMenuViewController(FavorisMenuView favorisMenuView) {
        this.favorisMenuView = favorisMenuView;
        this.favorisMenuViewWeakReference = new WeakReference<FavorisMenuView>(favorisMenuView);

        bookmarksManager = BookmarksManager.getBookmarksManager();
        favorisMenuView.setFavorisMenuViewCallback(favorisMenuViewCallback);
        // The view's list and list view must already exist; the view creates this controller at
        // the end of initializeWidgets to ensure that.
        fillFavoriViewAdaptersFromModel();
    }

    protected void fillFavoriViewAdaptersFromModel() {
        if (favorisMenuViewWeakReference.get() != null) {
            for (Bookmark bookmark : bookmarksManager.bookmarksList) {
                favorisMenuViewWeakReference.get().addFavorisViewAdapterToList(
                    bookmark.label,
                    bookmark.pageNumber
                );
            }
            favorisMenuViewWeakReference.get().fillListViewWithFavorisViewAdapter();
        }
    }

    FavorisMenuView.FavorisMenuViewCallback favorisMenuViewCallback = new FavorisMenuView.FavorisMenuViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String bookmarkLabel, int bookmarkPageNumber) {
            // An empty or null label falls back to the new_bookmark string, which is used for both
            // the model and the list row.
            if (TextUtils.isEmpty(bookmarkLabel)) {
                bookmarkLabel = favorisMenuView.getContext().getString(R.string.new_bookmark);
            }
            Bookmark bookmark = new Bookmark(
                    bookmarksManager.getCurrentIssueContentId(),
                    bookmarkLabel,
                    bookmarkPageNumber
            );
            // Appended at the end of both lists, so the indexes in the model and in the view keep
            // matching.
            bookmarksManager.bookmarksList.add(bookmark);
            favorisMenuView.addFavorisViewAdapterToList(bookmarkLabel, bookmarkPageNumber);
            favorisMenuView.refreshListView();
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int bookmarkPosition) {
            // The position comes from the row's delete-button tag, and the same index is removed
            // from the model and from the view.
            bookmarksManager.bookmarksList.remove(bookmarkPosition);
            favorisMenuView.removeFavorisViewAdapterAtIndex(bookmarkPosition);
            favorisMenuView.refreshListView();
        }
    };

}
