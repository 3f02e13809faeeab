/*
 * Library screen that switches every issue adapter in and out of deletion mode and keeps the
 * delete button in step, with its selected state, tag and label showing either the delete or the
 * cancel string. It also reveals the empty-library message on request and reports no issue covers
 * in a list header.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;

public class LibraryView extends ContentsTemplateView {

    private View deleteButton;
    private View emptyLibraryLayout;
    private TextView deleteButtonTextView;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViewAfterInflation() {
        // The tag starts as the delete string, matching DelitionState.DELETE, so anything reading
        // the tag sees the initial mode.
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setTag(getContext().getString(R.string.delete));
        deleteButtonTextView = (TextView) findViewById(R.id.delete_button_text_view);
        emptyLibraryLayout = findViewById(R.id.empty_library_layout);

        ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener();
        contentsListView.setOnScrollListener(onScrollListener);
    }

    public View getDeleteButton() {
        return deleteButton;
    }

    public void showDelitionViewMode() {
        for (IssueViewCover.IssueViewAdapter adapter : issueViewAdaptersListFromModel) {
            adapter.isInDeletionMode = true;
        }

        setDelitionButtonState(DelitionState.CANCEL);
        // Here adapter is the inherited field, not the loop variable of the same name; it is
        // refreshed once after all flags have changed.
        adapter.notifyDataSetChanged();
    }

    public void hideDelitionViewMode() {
        setDelitionButtonState(DelitionState.DELETE);

        // Leaving the mode also clears every checked flag, so selections do not carry into the
        // next deletion session; entering the mode leaves them as they were.
        for (IssueViewCover.IssueViewAdapter adapter : issueViewAdaptersListFromModel) {
            adapter.isInDeletionMode = false;
            adapter.isCheckedForDeletion = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * CANCEL marks deletion mode as active: the button is selected and offers to cancel, while
     * DELETE unselects it and offers to delete. The label view is optional in the layout, hence
     * the null checks.
     */
    public void setDelitionButtonState(DelitionState state) {
        if (state == DelitionState.DELETE) {
            deleteButton.setSelected(false);
            deleteButton.setTag(getContext().getString(R.string.delete));

            if (deleteButtonTextView != null) {
                deleteButtonTextView.setText(getContext().getString(R.string.delete));
            }

        } else {
            deleteButton.setSelected(true);
            deleteButton.setTag(getContext().getString(R.string.cancel));

            if (deleteButtonTextView != null) {
                deleteButtonTextView.setText(getContext().getString(R.string.cancel));
            }
        }
    }

    @Override
    int getNumberOfIssueViewInHeader() {
        return 0;
    }

    public void showEmptyLibraryMessage() {
        emptyLibraryLayout.setVisibility(View.VISIBLE);
    }

    public enum DelitionState {
        CANCEL, DELETE;
    }

    public interface LibraryViewCallback {
        public void onDeleteButtonClicked();
    }

}
