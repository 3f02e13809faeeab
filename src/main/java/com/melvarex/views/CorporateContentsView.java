/*
 * Adds search and sorting to the contents template. The search button toggles between the title
 * and a search field, and text typed while search is on goes to the callback. Each sort button
 * flips its own direction, updates its arrow and marks itself as the active sort. The callback is
 * held weakly and looked up at each event, so a report is skipped when none is set.
 */
package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;

import java.lang.ref.WeakReference;

/**
 * Contents of a private kiosk: the template's list and details, with a search field in the header
 * and two sort buttons. Each tap on a sort button reverses its order, which its arrow shows.
 */
public class CorporateContentsView extends ContentsTemplateView {

    private static final String ARROW_UP = "\u25B2";
    private static final String ARROW_DOWN = "\u25BC";

    /**
     * The parent keeps its own private reference to this same title view.
     */
    private TextView viewTitleTextView;
    private EditText searchEditText;
    private TextView sortByDateButton;
    private TextView sortByDateArrow;
    private TextView sortByNameButton;
    private TextView sortByNameArrow;

    /**
     * Starts false, so text changes are ignored until the search button is tapped.
     */
    private boolean searchActivated;
    // The first tap by date shows the latest issues first, the first tap by name sorts A to Z.
    private boolean reverseSortByDateOrder = false;
    private boolean reverseSortByNameOrder = true;
    private WeakReference<CorporateContentsViewCallback> corporateContentsViewCallbackWeakReference;

    public interface CorporateContentsViewCallback {
        void onSearchActivated();

        void onSearchDesactivated();

        void onSortByDateButtonClicked(boolean reverseSortByDateOrder);

        void onSortByNameButtonClicked(boolean reverseSortByNameOrder);

        void onSearchTextChanged(String searchText);
    }

    public CorporateContentsView(Context context) {
        super(context);
    }

    public CorporateContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViewAfterInflation() {
        viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        // Registered once here; the watcher itself checks searchActivated before reporting.
        searchEditText.addTextChangedListener(searchTextWatcher);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button opens and closes search, depending on the current flag.
                if (searchActivated) {
                    disableSearchMode();
                } else {
                    enableSearchMode();
                }
            }
        });

        sortByDateButton = (TextView) findViewById(R.id.sort_by_date_button);
        sortByDateArrow = (TextView) findViewById(R.id.sort_by_date_arrow);
        sortByNameButton = (TextView) findViewById(R.id.sort_by_name_button);
        sortByNameArrow = (TextView) findViewById(R.id.sort_by_name_arrow);
        sortByDateButton.setOnClickListener(sortButtonClickListener);
        sortByNameButton.setOnClickListener(sortButtonClickListener);
        // Arrows are set from the initial flags before any tap: the date arrow starts as ARROW_UP,
        // the name arrow as ARROW_DOWN.
        setArrow(sortByDateArrow, reverseSortByDateOrder);
        setArrow(sortByNameArrow, reverseSortByNameOrder);

        contentsListView.setOnScrollListener(new ContentsOnScrollListener());
    }

    public void setCorporateContentsViewCallback(CorporateContentsViewCallback corporateContentsViewCallback) {
        corporateContentsViewCallbackWeakReference = new WeakReference<CorporateContentsViewCallback>(corporateContentsViewCallback);
    }

    public boolean isSearchActivated() {
        return searchActivated;
    }

    private void enableSearchMode() {
        // Set before the callback, so a listener that checks isSearchActivated sees the new state.
        searchActivated = true;
        viewTitleTextView.setVisibility(View.GONE);
        searchEditText.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        // Focus is requested first because showSoftInput acts on the focused view.
        getInputMethodManager().showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

        if (getCallback() != null) {
            getCallback().onSearchActivated();
        }
    }

    /**
     * Closes the search field; the callback then shows every issue again.
     */
    public void disableSearchMode() {
        searchActivated = false;
        // Cleared while the search is off, so the watcher does not report the empty text.
        searchEditText.setText("");
        // The title comes back in the field's place, undoing enableSearchMode.
        searchEditText.setVisibility(View.GONE);
        viewTitleTextView.setVisibility(View.VISIBLE);
        getInputMethodManager().hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        if (getCallback() != null) {
            getCallback().onSearchDesactivated();
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private CorporateContentsViewCallback getCallback() {
        // Null both when no callback was set and when it has been collected.
        return corporateContentsViewCallbackWeakReference == null ? null : corporateContentsViewCallbackWeakReference.get();
    }

    private void setArrow(TextView arrow, boolean reverseOrder) {
        // A reversed order shows ARROW_DOWN, the normal order ARROW_UP.
        arrow.setText(reverseOrder ? ARROW_DOWN : ARROW_UP);
    }

    private View.OnClickListener sortButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The selected button is the sort in use.
            sortByDateButton.setSelected(view == sortByDateButton);
            sortByNameButton.setSelected(view == sortByNameButton);

            // Only the date and name buttons carry this listener, so any other view means the name
            // button.
            if (view == sortByDateButton) {
                // Flipped before the callback, so the value passed is the new order: the first
                // date tap sends true.
                reverseSortByDateOrder = !reverseSortByDateOrder;
                setArrow(sortByDateArrow, reverseSortByDateOrder);
                if (getCallback() != null) {
                    getCallback().onSortByDateButtonClicked(reverseSortByDateOrder);
                }
            } else {
                // The name flag starts true, so its first tap sends false. Each button keeps its
                // own direction, untouched by taps on the other.
                reverseSortByNameOrder = !reverseSortByNameOrder;
                setArrow(sortByNameArrow, reverseSortByNameOrder);
                if (getCallback() != null) {
                    getCallback().onSortByNameButtonClicked(reverseSortByNameOrder);
                }
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The full current text is sent on each edit, including an empty string when the user
            // clears the field while search is on.
            if (searchActivated && getCallback() != null) {
                getCallback().onSearchTextChanged(s.toString());
            }
        }
    };
}
