/*
 * Lays out a bookmarks panel: a rounded header holding the current page label, a label field and
 * an add button, with the saved bookmarks listed below. After inflation it takes the reader
 * controller from the hosting FCReadActivity, styles its widgets, and creates a
 * FavorisMenuViewController. That controller registers itself as this view's callback and fills
 * favorisViewAdaptersList from the stored bookmarks. Add and delete clicks go through that
 * callback, so the controller updates the model and this list together. A row click moves the
 * reader to the row's page and closes the menu through fCReaderMenuViewWeakReference. Every child
 * size in onMeasure derives from the available width, and onLayout places children from those
 * sizes.
 */
package com.melvarex.widget.readerMenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavorisMenuView extends ViewGroup {

    private List<FavorisViewAdapter> favorisViewAdaptersList;
    private FavorisListArrayAdapter favorisListArrayAdapter;

    /**
     * Public and assigned from outside this class; it must be set before a row is clicked, because
     * onItemClick calls get() on it without a null check.
     */
    public WeakReference<FCReaderMenuView> fCReaderMenuViewWeakReference;
    private WeakReference<FavorisMenuViewCallback> favorisMenuViewCallbackWeakReference;
    private FavorisMenuViewController favorisMenuViewController;

    private MozzoReaderController mozzoReaderController;

    private TextView pageNumberTextView;
    private ImageView addFavorisButton;
    private EditText favorisEditText;
    private ListView favorisListView;
    private View topBack;

    public FavorisMenuView(Context context) {
        super(context);
    }

    public FavorisMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavorisMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFavorisMenuViewCallback(FavorisMenuViewCallback favorisMenuViewCallback) {
        favorisMenuViewCallbackWeakReference = new WeakReference<FavorisMenuViewCallback>(favorisMenuViewCallback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeWidgets();
    }

    /**
     * The context must be an FCReadActivity, because its controller field is read directly.
     */
    @TargetApi(16)
    private void initializeWidgets() {

        mozzoReaderController = ((FCReadActivity) getContext()).controller;

        topBack = findViewById(R.id.favoris_menu_top_back);
        PaintDrawable roundedCornerBack = new PaintDrawable();
        roundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), R.color.PanelsColor));
        roundedCornerBack.setCornerRadius(6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) topBack.setBackground(roundedCornerBack);
        else topBack.setBackgroundDrawable(roundedCornerBack);

        pageNumberTextView = (TextView) findViewById(R.id.page_number_text_view);

        favorisEditText = (EditText) findViewById(R.id.favoris_edit_text);
        PaintDrawable editTextRoundedCornerBack = new PaintDrawable();
        editTextRoundedCornerBack.getPaint().setColor(Utils.getColorWrapper(getContext(), android.R.color.white));
        editTextRoundedCornerBack.setCornerRadius(3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) favorisEditText.setBackground(editTextRoundedCornerBack);
        else favorisEditText.setBackgroundDrawable(editTextRoundedCornerBack);
        favorisEditText.setHintTextColor(Utils.getColorWrapper(getContext(), R.color.light_grey));

        addFavorisButton = (ImageView) findViewById(R.id.add_favoris_button);
        addFavorisButton.setOnClickListener(onClickListener);

        favorisListView = (ListView) findViewById(R.id.favoris_list_view);
        favorisListView.setOnItemClickListener(onItemClickListener);

        // Created before the controller, because the controller's constructor immediately appends
        // bookmarks here and then attaches the adapter to favorisListView.
        favorisViewAdaptersList = new ArrayList<>();

        favorisMenuViewController = new FavorisMenuViewController(this);
    }

    /**
     * The adapter holds no copy of the data; it reads favorisViewAdaptersList on each call, so
     * later changes only need refreshListView.
     */
    public void fillListViewWithFavorisViewAdapter() {
        favorisListArrayAdapter = new FavorisListArrayAdapter();
        favorisListView.setAdapter(favorisListArrayAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The panel uses 95% of the available width, e.g. 1000 px gives 950, and every child size
        // below is a percentage of that.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;

        // Top Back
        int topBackSizeSpecWidth = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
        // With a 950 width the header is 950 × 332, since 950 * 35 / 100 truncates to 332.
        int topBackSizeSpecHeight = MeasureSpec.makeMeasureSpec(sizeWidth * 35 / 100, MeasureSpec.EXACTLY);
        topBack.measure(topBackSizeSpecWidth, topBackSizeSpecHeight);

        // Page number TextView
        int pageNumberWidthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 75 / 100, MeasureSpec.EXACTLY);
        // 950 * 75 / 100 = 712 wide and 950 * 14 / 100 = 133 high.
        int pageNumberHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 14 / 100, MeasureSpec.EXACTLY);
        pageNumberTextView.measure(pageNumberWidthMeasureSpec, pageNumberHeightMeasureSpec);

        // Favoris Edit text
        int favorisEditTextWidthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 70 / 100, MeasureSpec.EXACTLY);
        // The field is 665 × 133 for a 950 width.
        int favorisEditTextHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 14 / 100, MeasureSpec.EXACTLY);
        favorisEditText.measure(favorisEditTextWidthMeasureSpec, favorisEditTextHeightMeasureSpec);

        // Add Favoris button
        int addFavorisButtonWidthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 8 / 100, MeasureSpec.EXACTLY);
        // The button is square, 76 × 76 for a 950 width.
        int addFavorisButtonHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth * 8 / 100, MeasureSpec.EXACTLY);
        addFavorisButton.measure(addFavorisButtonWidthMeasureSpec, addFavorisButtonHeightMeasureSpec);

        // Favoris listview
        int favorisListViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
        // The list takes the full height minus the header, e.g. 1600 - 332 = 1268; the gaps added
        // in onLayout are not subtracted here.
        int favorisListViewHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - sizeWidth * 35 / 100, MeasureSpec.EXACTLY);
        favorisListView.measure(favorisListViewWidthMeasureSpec, favorisListViewHeightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The label is refreshed on every layout pass. Page indexes from the controller are shown
        // one higher, so index 0 appears as page 1.
        pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), mozzoReaderController.getCurrentPage() + 1));

        // Gap of 2.5% of the width, e.g. 25 px at 1000, which leaves 25 + 950 + 25 across the
        // header row.
        int betweenPanel = (int)((getMeasuredWidth() * 2.5) / 100);

        topBack.layout(
                betweenPanel, betweenPanel,
                topBack.getMeasuredWidth() + betweenPanel, topBack.getMeasuredHeight() + betweenPanel
        );

        // Inset inside the header: 15% of its height, e.g. 332 gives 49, and the label top uses
        // half of that, 24.
        int pageNumberTextStartOffset = topBack.getMeasuredHeight() * 15 / 100;
        pageNumberTextView.layout(
                topBack.getLeft() + pageNumberTextStartOffset,
                topBack.getTop() + pageNumberTextStartOffset / 2,
                topBack.getLeft() + pageNumberTextStartOffset + pageNumberTextView.getMeasuredWidth(),
                topBack.getTop() + pageNumberTextStartOffset + pageNumberTextView.getMeasuredHeight()
        );

        // Continuing the example, the header runs 25 to 357 and the label bottom is 207. The field
        // top is (207 + 357 - 133) * 2 / 5 = 172 and its bottom is (207 + 357 + 133) * 3 / 7 =
        // 298. Its left is 74 and its right is (25 + 975 + 665) / 2 = 832.
        favorisEditText.layout(
                topBack.getLeft() + pageNumberTextStartOffset,
                (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5,
                (topBack.getLeft() + topBack.getRight() + favorisEditText.getMeasuredWidth()) / 2,
                (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7
        );

        // Half an inset to the right of the field, e.g. 832 + 24 = 856 to 932, sharing the field's
        // top and bottom of 172 and 298.
        addFavorisButton.layout(
                favorisEditText.getRight() + pageNumberTextStartOffset / 2,
                (pageNumberTextView.getBottom() + topBack.getBottom() - favorisEditText.getMeasuredHeight()) * 2 / 5,
                favorisEditText.getRight() + pageNumberTextStartOffset / 2 + addFavorisButton.getMeasuredWidth(),
                (pageNumberTextView.getBottom() + topBack.getBottom() + favorisEditText.getMeasuredHeight()) * 3 / 7
        );

        // The list starts one gap below the header and ends two gaps short of its measured height,
        // e.g. top 357 + 25 = 382 and bottom 357 + 1268 - 50 = 1575.
        favorisListView.layout(
                betweenPanel,
                topBack.getBottom() + betweenPanel,
                favorisListView.getMeasuredWidth() + betweenPanel,
                topBack.getBottom() + favorisListView.getMeasuredHeight() - betweenPanel * 2
        );
    }

    /**
     * Only changes the backing list; refreshListView must follow for the change to be shown.
     */
    public void addFavorisViewAdapterToList(String label, int pageNumber) {
        FavorisViewAdapter favorisViewAdapter = new FavorisViewAdapter();
        favorisViewAdapter.label = label;
        favorisViewAdapter.pageNumber = pageNumber;
        favorisViewAdaptersList.add(favorisViewAdapter);
    }

    /**
     * The index is the row position and must match the same index in the bookmark model; an
     * out-of-range index throws IndexOutOfBoundsException.
     */
    public void removeFavorisViewAdapterAtIndex(int index) {
        favorisViewAdaptersList.remove(index);
    }

    /**
     * Sends the typed text and the zero-based current page. The field is cleared only when the
     * callback is still alive, so nothing is lost while no callback is registered.
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (favorisMenuViewCallbackWeakReference.get() != null) {
                favorisMenuViewCallbackWeakReference.get().onAddBookmarkButtonClicked(
                        favorisEditText.getText().toString(),
                        mozzoReaderController.getCurrentPage()
                );
                favorisEditText.setText("");
            }
        }
    };

    OnClickListener deleteBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // This tag holds the row position set in getView, not a page number, even though the
            // key is page_number_tag.
            int bookmarkPosition = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());
            if (favorisMenuViewCallbackWeakReference.get() != null) {
                favorisMenuViewCallbackWeakReference.get().onRemoveBookmarkButtonClicked(bookmarkPosition);
            }
        }
    };

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row tag holds the page number set in getView.
            int pageNumber = Integer.parseInt(view.getTag(R.string.page_number_tag).toString());
            mozzoReaderController.goToPage(pageNumber, false);
            // After the jump the menu is closed only if the weakly held menu view still exists.
            if (fCReaderMenuViewWeakReference.get() != null) fCReaderMenuViewWeakReference.get().closeMenu();
        }
    };

    /**
     * Valid only after fillListViewWithFavorisViewAdapter has created the adapter.
     */
    public void refreshListView() {
        favorisListArrayAdapter.notifyDataSetChanged();
    }

    public interface FavorisMenuViewCallback {
        void onAddBookmarkButtonClicked(String bookmarkLabel, int bookmarkPageNumber);
        void onRemoveBookmarkButtonClicked(int bookmarkPosition);
    }

    /**
     * getItem returns null and getItemId returns 0, so click handling relies on view tags rather
     * than adapter items.
     */
    private class FavorisListArrayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return favorisViewAdaptersList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            ViewHolder vh;

            // Recycled rows keep their ViewHolder in the default tag, while the page number goes
            // under a keyed tag, so the two do not overwrite each other.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.favoris_item_layout, null);
                vh = new ViewHolder();
                vh.pageThumbImageView = (ImageView) convertView.findViewById(R.id.favori_page_image_view);
                vh.favoriTitleTextView = (TextView) convertView.findViewById(R.id.favoris_title_text_view);
                vh.pageNumberTextView = (TextView) convertView.findViewById(R.id.page_number_text_view);
                vh.deleteFavoriImageView = (ImageView) convertView.findViewById(R.id.delete_favoris_image_view);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)(convertView.getTag());
            }

            // The tag is set before the thumbnail is read, so a row whose thumbnail can't be read
            // still goes to its own page.
            convertView.setTag(R.string.page_number_tag, favorisViewAdaptersList.get(position).pageNumber);
            try {
                // An IOException is only printed, so a recycled row keeps whatever thumbnail it
                // showed before.
                MozzoBitmap mozzoBitmap = mozzoReaderController.mzFile.getPage(favorisViewAdaptersList.get(position).pageNumber).getMiniThumb();
                vh.pageThumbImageView.setImageBitmap(mozzoBitmap.bmp);
            } catch (IOException e) {
                e.printStackTrace();
            }

            vh.favoriTitleTextView.setText(favorisViewAdaptersList.get(position).label);
            // Shown one higher than the stored zero-based page index.
            vh.pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), favorisViewAdaptersList.get(position).pageNumber + 1));
            // The row position is stored so the delete listener can remove the same index from
            // both the model and the view's list.
            vh.deleteFavoriImageView.setTag(R.string.page_number_tag, position);
            vh.deleteFavoriImageView.setOnClickListener(deleteBookmarkClickListener);

            return convertView;
        }
    }

    static class ViewHolder {
        ImageView pageThumbImageView;
        TextView favoriTitleTextView;
        TextView pageNumberTextView;
        ImageView deleteFavoriImageView;
    }

    public static class FavorisViewAdapter {
        public String label;
        public int pageNumber;
        public String iconURL;
    }

}
