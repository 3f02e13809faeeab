/*
 * Pages through a list of pictures in a ViewPager, shows an "n / total" counter, and reports each
 * page change to an optional listener. Callers clear the lists, add every path and caption, then
 * call fillGalleryWithData. That call copies the lists into a new adapter; only then should the
 * popup be shown. The counter is always recomputed from the adapter attached to the pager, on each
 * selection, attach and show.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen gallery of an article's pictures, declared inside reflow_layout with its children
 * (page number, back button, pager). Each page shows one picture and its caption. It starts GONE;
 * the pictures are given one by one, then attached with fillGalleryWithData.
 */
public class ReflowGalleryPopupView extends RelativeLayout {

	/**
	 * Told the zero-based index of each page the pager selects.
	 */
	public interface ReflowGalleryPopupViewCallback {
		void onGalleryPageChanged(int pageIndex);
	}

	private TextView pageNumberTextView;
	private View goBackButtonView;
	private ViewPager galleryViewPager;

	/**
	 * Parallel lists: entry i of each belongs to the same picture. They stay the same length
	 * because only fillGalleryAdapterFromModel adds to them, always to both.
	 */
	private List<String> imagePaths = new ArrayList<String>();
	private List<String> imageCaptions = new ArrayList<String>();

	/**
	 * Holds the callback weakly: once nothing else refers to it, it may be collected, and page
	 * changes then go unreported.
	 */
	private WeakReference<ReflowGalleryPopupViewCallback> reflowGalleryPopupViewCallbackWeakReference;

	public ReflowGalleryPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pageNumberTextView = (TextView) findViewById(R.id.page_number_texte_view);
		goBackButtonView = findViewById(R.id.go_back_button_view);
		galleryViewPager = (ViewPager) findViewById(R.id.gallery_page_viewer);
		// Registered once, at inflation; it also fires when setCurrentItem changes the page.
		galleryViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updatePageNumber(position);
				// The reference is null until the setter is called, and get() returns null after
				// collection; either way no callback is made.
				if (reflowGalleryPopupViewCallbackWeakReference != null && reflowGalleryPopupViewCallbackWeakReference.get() != null)
					reflowGalleryPopupViewCallbackWeakReference.get().onGalleryPageChanged(position);
			}
		});
	}

	public void setReflowGalleryPopupViewCallback(ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback) {
		this.reflowGalleryPopupViewCallbackWeakReference = new WeakReference<ReflowGalleryPopupViewCallback>(reflowGalleryPopupViewCallback);
	}

	public View getGoBackButtonView() {
		return goBackButtonView;
	}

	/**
	 * Only the pending lists are cleared; the attached adapter keeps its own copies until the next
	 * fillGalleryWithData.
	 */
	public void clearGalleryView() {
		imagePaths.clear();
		imageCaptions.clear();
	}

	/**
	 * Adds one picture; the caption may be null.
	 */
	public void fillGalleryAdapterFromModel(String imagePath, String imageCaption) {
		imagePaths.add(imagePath);
		imageCaptions.add(imageCaption);
	}

	public void fillGalleryWithData() {
		// The adapter gets copies, so later clear or add calls do not change its data while the
		// pager shows it.
		galleryViewPager.setAdapter(new GalleryPagerAdapter(new ArrayList<String>(imagePaths), new ArrayList<String>(imageCaptions)));
		updatePageNumber(galleryViewPager.getCurrentItem());
	}

	public void showGalleryPopup() {
		showGalleryPopupAtIndex(0);
	}

	public void showGalleryPopupAtIndex(int index) {
		// false switches off the smooth scroll. The page is read back because ViewPager clamps the
		// index to its pages, and the counter must show the page actually selected.
		galleryViewPager.setCurrentItem(index, false);
		updatePageNumber(galleryViewPager.getCurrentItem());
		setVisibility(View.VISIBLE);
	}

	public void hideGalleryPopup() {
		setVisibility(View.GONE);
	}

	private void updatePageNumber(int position) {
		// With no adapter or no pictures the counter is blank; position 0 of 5 shows "1 / 5".
		int count = galleryViewPager.getAdapter() != null ? galleryViewPager.getAdapter().getCount() : 0;
		pageNumberTextView.setText(count > 0 ? String.format(Locale.getDefault(), "%d / %d", position + 1, count) : "");
	}

	private class GalleryPagerAdapter extends PagerAdapter {

		private List<String> paths;
		private List<String> captions;

		GalleryPagerAdapter(List<String> paths, List<String> captions) {
			this.paths = paths;
			this.captions = captions;
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated unattached so that the page is added to the container only once, below.
			View page = LayoutInflater.from(getContext()).inflate(R.layout.reflow_gallery_page_view_layout, container, false);

			ImageView imageView = (ImageView) page.findViewById(R.id.image_view);
			// The decode size is the popup's width and height at the time the page is created.
			new BitmapWorkerTask(imageView, getWidth(), getHeight()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths.get(position));

			TextView legend = (TextView) page.findViewById(R.id.image_legend);
			String caption = captions.get(position);
			legend.setText(caption);
			// A null or empty caption hides the legend.
			legend.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the page view that instantiateItem returned.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key is its own view, so the match is by identity.
			return view == object;
		}
	}
}
