/*
 * A bookmarks panel laid out by hand: a rounded top area holds a label, a text field and an add
 * button, and a list of bookmarks fills the space below it. Child views are looked up in
 * onFinishInflate, so the view must be inflated from XML that contains these ids. All child sizes
 * and positions are derived from the panel's own width. Add and delete taps go out through a
 * weakly held callback. The owner fills bookmarksViewAdaptersList with
 * addbookmarksViewAdapterToList, then calls fillListViewWithBookmarksViewAdapter once, and after
 * that calls refreshListView after each change.
 */
package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarksMenuView extends ViewGroup {

	private View topBack; // a background
	private TextView addPageTextView;
	private EditText bookmarksEditText;
	private ImageView addbookmarksButton;

	private ListView bookmarksListView;
	/**
	 * Created only in fillListViewWithBookmarksViewAdapter, so refreshListView needs that call to
	 * have run first.
	 */
	private bookmarksListArrayAdapter bookmarksListArrayAdapter;

	private ThumbnailManager thumbnailManager;
	
	/**
	 * Newest first: each add inserts at index 0, so list position 0 is always the most recently
	 * added entry.
	 */
	private List<BookmarkViewAdapter> bookmarksViewAdaptersList;

	/**
	 * Weak, so this view does not keep the callback alive; the owner must hold a strong reference,
	 * and taps do nothing once the callback is collected.
	 */
	private WeakReference<BookmarksMenuViewCallback> bookmarksMenuViewCallbackWeakReference;

	/**
	 * Passes the raw field text, which may be empty, then clears the field and hides the keyboard;
	 * if the callback is gone the text stays untouched.
	 */
	private View.OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (bookmarksMenuViewCallbackWeakReference.get() != null) {
				bookmarksMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(bookmarksEditText.getText().toString());
				bookmarksEditText.setText("");
				Utils.hideKeyboardFrom(getContext(), bookmarksEditText);
			}
		};
	};

	/**
	 * The position was stored as a tag on the delete icon in getView; it is a newest-first list
	 * position, not a model index.
	 */
	private View.OnClickListener deleteBookmarkClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			int itemPosition = Integer.parseInt(view.getTag
					(R.string.page_number_tag).toString());
			if (bookmarksMenuViewCallbackWeakReference.get() != null) {
				bookmarksMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(itemPosition);
			}
		}
	};

	public BookmarksMenuView(Context context) {
		super(context);
	}

	public BookmarksMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarksMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBookmarksMenuViewCallback(
			BookmarksMenuViewCallback bookmarksMenuViewCallback) {
		this.bookmarksMenuViewCallbackWeakReference = new WeakReference<BookmarksMenuView.BookmarksMenuViewCallback>(
				bookmarksMenuViewCallback);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the lookups are done here rather than in the
		// constructors.
		initializeWidgets();
	}

	@SuppressLint("NewApi")
	private void initializeWidgets() {
		topBack = findViewById(R.id.bookmarks_menu_top_back);
		// setCornerRadius takes pixels, so the rounding does not scale with screen density.
		PaintDrawable roundedCornerBack = new PaintDrawable();
		roundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), R.color.PanelsColor));
		roundedCornerBack.setCornerRadius(6);
		// setBackground exists from API 16; older versions need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			topBack.setBackground(roundedCornerBack);
		} else {
			topBack.setBackgroundDrawable(roundedCornerBack);
		}

		addPageTextView = (TextView) findViewById(R.id.add_page_text_view);
		bookmarksEditText = (EditText) findViewById(R.id.bookmark_edit_text);
		// A second drawable instance, so the text field does not share the panel's drawable state
		// and bounds.
		roundedCornerBack = new PaintDrawable();
		roundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), android.R.color.white));
		roundedCornerBack.setCornerRadius(3);
		if (Build.VERSION.SDK_INT >= 16) {
			bookmarksEditText.setBackground(roundedCornerBack);
		} else {
			bookmarksEditText.setBackgroundDrawable(roundedCornerBack);
		}
		bookmarksEditText.setHintTextColor(Utils.getColorWrapper(getContext(), R.color.light_grey));

		addbookmarksButton = (ImageView) findViewById(R.id.add_bookmark_button);
		addbookmarksButton.setOnClickListener(onClickListener);

		bookmarksListView = (ListView) findViewById(R.id.bookmarks_list_view);
		
		bookmarksViewAdaptersList = new ArrayList<BookmarkViewAdapter>();
		
		// A shared loader that getView uses to fill row thumbnails.
		thumbnailManager = ThumbnailManager.getInstance();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/*
		 * this little code snippet avoids the motionEvent to be passed to the
		 * ViewGroup's parent in case of touch where there's nothing to touch
		 * down in a particular View. Returning true consumes the motionEvent
		 * so it does not travel further up the View hierarchy
		 */
		return true;
	}

	/**
	 * The listener receives positions in the newest-first order of bookmarksViewAdaptersList.
	 */
	public void setBookmarkItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		bookmarksListView.setOnItemClickListener(onItemClickListener);
	}

	public void fillListViewWithBookmarksViewAdapter() {
		bookmarksListArrayAdapter = new bookmarksListArrayAdapter();
		bookmarksListView.setAdapter(bookmarksListArrayAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// top back
		int viewWidthSize = (MeasureSpec.getSize(widthMeasureSpec) * 95 / 100);
		topBack.measure(MeasureSpec.makeMeasureSpec(viewWidthSize,
				MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(viewWidthSize * 35 / 100,
						MeasureSpec.EXACTLY));

		// adding page textView
		int viewWidthSpec = MeasureSpec.makeMeasureSpec(viewWidthSize * 75 / 100,
				MeasureSpec.EXACTLY);
		int viewHeightSpec = MeasureSpec.makeMeasureSpec(viewWidthSize * 14 / 100,
				MeasureSpec.EXACTLY);
		addPageTextView.measure(viewWidthSpec, viewHeightSpec);

		// bookmarks edit text
		viewWidthSpec = MeasureSpec.makeMeasureSpec(viewWidthSize * 70 / 100,
				MeasureSpec.EXACTLY);
		viewHeightSpec = MeasureSpec.makeMeasureSpec(
				Utils.convertDpIntoItsEquivalentPx(getContext(), 28),
				MeasureSpec.EXACTLY);
		bookmarksEditText.measure(viewWidthSpec, viewHeightSpec);

		// add bookmarks button image view
		addbookmarksButton.measure(viewHeightSpec, viewHeightSpec);

		// bookmarks listView
		viewWidthSpec = MeasureSpec.makeMeasureSpec(viewWidthSize,
				MeasureSpec.EXACTLY);
		// The list takes whatever height is left below the top panel, e.g. 1600 - 332 = 1268.
		viewHeightSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec) - (viewWidthSize * 35 / 100),
				MeasureSpec.EXACTLY);
		bookmarksListView.measure(viewWidthSpec, viewHeightSpec);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// A 2.5% margin on each side; with width 1000 it is 25, and 25 + 950 + 25 = 1000 centres
		// the panel.
		int betweenPanel = (int) (getMeasuredWidth() * 2.5 / 100);

		// top back
		topBack.layout(betweenPanel, betweenPanel, betweenPanel
				+ topBack.getMeasuredWidth(), betweenPanel
				+ topBack.getMeasuredHeight());

		// adding page textView
		int leftOffset = (topBack.getMeasuredHeight() * 15 / 100);
		addPageTextView.layout(topBack.getLeft() + leftOffset,
				topBack.getTop() + (leftOffset / 2),
				topBack.getLeft() + leftOffset
						+ addPageTextView.getMeasuredWidth(),
				topBack.getTop() + leftOffset
						+ addPageTextView.getMeasuredHeight());

		// bookmark edit text
		bookmarksEditText.layout(topBack.getLeft() + leftOffset, (addPageTextView.getBottom() + topBack.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2 / 5,
				(topBack.getLeft() + topBack.getRight() + bookmarksEditText.getMeasuredWidth()) / 2,
				(addPageTextView.getBottom() + topBack.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3 / 7);
		
		// add bookmark button
		addbookmarksButton.layout(getMeasuredWidth()
				- addbookmarksButton.getMeasuredWidth() - betweenPanel
				-Utils.convertDpIntoItsEquivalentPx(getContext(), 10),
				(addPageTextView.getBottom() + topBack.getBottom() - bookmarksEditText.getMeasuredHeight()) * 2 / 5,
				getMeasuredWidth() - betweenPanel
						-Utils.convertDpIntoItsEquivalentPx(getContext(), 10),
						(addPageTextView.getBottom() + topBack.getBottom() + bookmarksEditText.getMeasuredHeight()) * 3 / 7);
		
		// bookmarks listView
		bookmarksListView.layout(betweenPanel,
				betweenPanel + topBack.getBottom(),
				bookmarksListView.getMeasuredWidth() + betweenPanel,
				(topBack.getBottom() + bookmarksListView.getMeasuredHeight() - betweenPanel * 2));
	}

	/**
	 * pageIndex is zero-based; the list is not redrawn until refreshListView is called.
	 */
	public void addbookmarksViewAdapterToList(String label, int pageIndex, String thumFilePath) {
		BookmarkViewAdapter bookmarkViewAdapter = new BookmarkViewAdapter();
		bookmarkViewAdapter.label = label;
		bookmarkViewAdapter.pageNumber = pageIndex;
		bookmarkViewAdapter.thumbFilePath = thumFilePath;
		bookmarksViewAdaptersList.add(0, bookmarkViewAdapter);
	}
	
	/**
	 * The index is a newest-first position; an out-of-range index throws
	 * IndexOutOfBoundsException, and the list is not redrawn here.
	 */
	public void removebookmarksViewAdapterAtIndex(int index) {
		bookmarksViewAdaptersList.remove(index);
	}
	
	public void refreshListView() {
		bookmarksListArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the outer list directly; getItem returns null and getItemId returns 0, so callers can
	 * work only with positions.
	 */
	private class bookmarksListArrayAdapter extends BaseAdapter {

		public int getCount() {
			return bookmarksViewAdaptersList.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated only when none is offered, and its child
			// lookups are cached in a ViewHolder kept as its default tag.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.favoris_item_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.pageThumbImageView = (ImageView) convertView
						.findViewById(R.id.favori_page_image_view);
				viewHolder.favoriTitleTextView = (TextView) convertView
						.findViewById(R.id.favoris_title_text_view);
				viewHolder.pageNumberTextView = (TextView) convertView
						.findViewById(R.id.page_number_text_view);
				viewHolder.deleteFavoriImageView = (ImageView) convertView
						.findViewById(R.id.delete_favoris_image_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Runs for recycled rows too, so each row gets the thumbnail for its current position.
			thumbnailManager.loadThumbToImageViewAsynchronously(bookmarksViewAdaptersList.get(position).thumbFilePath, viewHolder.pageThumbImageView);
			// A keyed tag, kept apart from the default tag that holds the ViewHolder.
			convertView
					.setTag(R.string.page_number_tag, position);
			viewHolder.favoriTitleTextView.setText(bookmarksViewAdaptersList
					.get(position).label);
			// Stored pages are zero-based and shown one-based, e.g. 0 is shown as page 1.
			viewHolder.pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), 
					bookmarksViewAdaptersList.get(position).pageNumber+1));
			viewHolder.deleteFavoriImageView.setTag
			(R.string.page_number_tag,
					position);
			viewHolder.deleteFavoriImageView
					.setOnClickListener(deleteBookmarkClickListener);
			return convertView;
		}
	}

	/**
	 * bookmarkIndex is a newest-first list position; value is the raw field text and may be empty.
	 */
	public interface BookmarksMenuViewCallback {
		void onRemoveBookmarkButtonClicked(int bookmarkIndex);

		void onAddBookmarkButtonClicked(String value);
	}

	static class ViewHolder {
		ImageView pageThumbImageView;
		TextView favoriTitleTextView;
		TextView pageNumberTextView;
		ImageView deleteFavoriImageView;
	}
	
	/**
	 * Row data for one bookmark; pageNumber is a zero-based page index.
	 */
	public static class BookmarkViewAdapter {
		public String label;
		public int pageNumber;
		public String thumbFilePath;
	}
}
