/*
 * Image slideshow enrichment: a ViewPager of ImageViews decoded in the background by
 * BitmapWorkerTask, under a translucent bottom bar with a legend and a page indicator.
 * initSlideshowView must run first. setShowPageIndicator comes next, because it reads the list and
 * repeat flag and creates the indicator that onMeasure, onLayout and onSizeChanged use. In repeat
 * mode the list is padded with a copy of the last slide in front and the first slide at the end.
 * The page-change listener then jumps silently from either copy to its real twin, so scrolling
 * seems endless. Auto-slide is a Handler runnable that animates the pager one width along and
 * reposts itself each period.
 */
package com.melvarex.readerpdfproto.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.readerpdfproto.model.SlideshowProperties;
import com.melvarex.readerpdfproto.model.SpecificProperties;
import com.melvarex.readerpdfproto.muPDF.AsyncTask;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;
import com.melvarex.readerpdfproto.view.widget.PageIndicatorView;

import java.util.List;

public class SlideshowView extends BaseEnrichementView
{
	private ViewPager viewPager;
	/**
	 * Milliseconds; 0 or less disables auto-slide.
	 */
	private int slidePeriod;
	private Handler autoslideHandler;
	private View bottomBar;
	private TextView textView;
	private PageIndicatorView pageIndicatorView;
	private boolean repeated;
	/**
	 * Smallest size seen so far, the reference from which onSizeChanged derives the indicator and
	 * legend scale.
	 */
	private float pageIndicatorInitialWidth;
	private float pageIndicatorInitialHeight;
	/**
	 * Page views keyed by adapter position; destroyItem fills it, instantiateItem reads it, and
	 * desactivate empties it.
	 */
	private SparseArray<View> mRecycledViewsList;
	private OnSlideshowViewEventListener onSlideshowViewEventListener;
	/**
	 * The caller's list, kept by reference and modified in place in repeat mode.
	 */
	private List<SlideshowPageAdapter> slideshowPageAdaptersList;

	private Runnable slideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			final int current = SlideshowView.this.viewPager.getCurrentItem();
			// Scrolls the pager by exactly one page width over 700 ms, then reposts itself below,
			// so it keeps running until stopAutomaticAnimation removes it.
			final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(SlideshowView.this.viewPager, "scrollX",
					new int[]
					{
						SlideshowView.this.viewPager.getScrollX(), SlideshowView.this.viewPager.getScrollX() + SlideshowView.this.viewPager.getWidth()
					}).setDuration(700);

			objectAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(final Animator animation)
				{
				}

				@Override
				public void onAnimationCancel(final Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(final Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(final Animator animation)
				{
					// onAnimationEnd also fires after a cancel with a fraction below 1; only a
					// finished scroll commits the page.
					if (objectAnimator.getAnimatedFraction() == 1.0f)
					{
						int newIndex = current + 1;
						// With three real slides the list is [C, A, B, C, A]. From position 3 (C),
						// newIndex 4 is the trailing copy, so it goes to 1 (A) instead.
						if (SlideshowView.this.repeated && newIndex == SlideshowView.this.slideshowPageAdaptersList.size() - 1)
						{
							newIndex = 1;
						}
						SlideshowView.this.viewPager.setCurrentItem(newIndex, false);
					}
				}
			});

			objectAnimator.start();
			SlideshowView.this.autoslideHandler.postDelayed(SlideshowView.this.slideRunnable, SlideshowView.this.slidePeriod);
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(final int position)
		{
			final SlideshowPageAdapter slideshowPageAdapter = SlideshowView.this.slideshowPageAdaptersList.get(position);
			// Copies carry the same legend as the slides they duplicate.
			SlideshowView.this.textView.setText(slideshowPageAdapter.legend);
			if (SlideshowView.this.repeated)
			{
				if (position > 0 && position < SlideshowView.this.slideshowPageAdaptersList.size() - 1)
				{
					// Real slides sit one past their indicator index. Position 0 (the copy of the
					// last) maps to size - 3, the last real slide: 2 when the size is 5. The
					// trailing copy maps to 0.
					SlideshowView.this.pageIndicatorView.setSelectedPosition(position - 1);
				}
				else if (position == 0)
				{
					SlideshowView.this.pageIndicatorView.setSelectedPosition(SlideshowView.this.slideshowPageAdaptersList.size() - 3);
				}
				else if (position == SlideshowView.this.slideshowPageAdaptersList.size() - 1)
				{
					SlideshowView.this.pageIndicatorView.setSelectedPosition(0);
				}
			}
			else
			{
				SlideshowView.this.pageIndicatorView.setSelectedPosition(position);
			}
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
		{
			if (SlideshowView.this.repeated)
			{
				// Once a scroll rests exactly on a copy (offset 0), the pager jumps without
				// animation to the real twin: 0 goes to size - 2 and size - 1 goes to 1.
				if (position == 0 && positionOffset == 0)
				{
					SlideshowView.this.viewPager.setCurrentItem(SlideshowView.this.slideshowPageAdaptersList.size() - 2, false);
				}
				else if (position == SlideshowView.this.slideshowPageAdaptersList.size() - 1 && positionOffset == 0)
				{
					SlideshowView.this.viewPager.setCurrentItem(1, false);
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state)
		{
			if (state == ViewPager.SCROLL_STATE_DRAGGING)
			{
				// A user drag pauses auto-slide; settling after the drag restarts it.
				SlideshowView.this.stopAutomaticAnimation();
			}
			else if (state == ViewPager.SCROLL_STATE_SETTLING)
			{
				SlideshowView.this.startAutomaticAnimation();
			}
		}
	};

	public SlideshowView(final Context context)
	{
		super(context);
	}

	@Override
	void initView()
	{
		super.initView();

		this.mRecycledViewsList = new SparseArray<View>();

		this.viewPager = new ViewPager(this.getContext());
		this.viewPager.setBackgroundColor(Color.TRANSPARENT);

		this.addView(this.viewPager);

		this.bottomBar = new View(this.getContext());
		// Alpha 70 of 255 on black makes a translucent bar. Children are added pager, bar, then
		// legend, so the legend draws above the bar above the pager; the indicator, added later,
		// is topmost.
		final int alpha = 70;
		final int red = Color.red(Color.BLACK);
		final int green = Color.green(Color.BLACK);
		final int blue = Color.blue(Color.BLACK);

		final int bottomBarColor = Color.argb(alpha, red, green, blue);
		this.bottomBar.setBackgroundColor(bottomBarColor);

		this.addView(this.bottomBar);

		this.textView = new TextView(this.getContext());
		this.textView.setTextColor(Color.WHITE);
		this.textView.setGravity(Gravity.CENTER);

		this.addView(this.textView);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		super.dispatchTouchEvent(ev);
		// Children still get the event. It is only left unclaimed, for the parent, when there is a
		// single slide and repeat is off.
		return this.slideshowPageAdaptersList.size() != 1 || this.repeated;
	}

	public void startAutomaticAnimation()
	{
		if (this.slidePeriod > 0)
		{
			// A period of 0 or less posts nothing and keeps the previous handler.
			this.autoslideHandler = new Handler();
			this.autoslideHandler.postDelayed(this.slideRunnable, this.slidePeriod);
		}
	}

	public void stopAutomaticAnimation()
	{
		if (this.autoslideHandler != null)
		{
			this.autoslideHandler.removeCallbacks(this.slideRunnable);
		}
	}

	@Override
	public void activate()
	{
		super.activate();
		this.startAutomaticAnimation();
	}

	@Override
	public void desactivate()
	{
		super.desactivate();

		if(this.mRecycledViewsList!=null)
		{
			// Clearing the cache makes the pager build fresh ImageViews and reload their bitmaps
			// after reactivation.
			this.mRecycledViewsList.clear();
		}
		
		this.stopAutomaticAnimation();
	}

	public void initSlideshowView(final List<SlideshowPageAdapter> slideshowPageAdaptersList, final boolean repeated)
	{
		this.slideshowPageAdaptersList = slideshowPageAdaptersList;
		this.repeated = repeated;

		if (repeated)
		{
			// Surround the slides with a copy of the last and first ones to allow endless scrolling
			final SlideshowPageAdapter firstSlide = slideshowPageAdaptersList.get(0);
			final SlideshowPageAdapter lastSlide = slideshowPageAdaptersList.get(slideshowPageAdaptersList.size() - 1);

			this.slideshowPageAdaptersList.add(0, lastSlide);
			this.slideshowPageAdaptersList.add(firstSlide);

		}

		// The adapter is set after padding because getCount reads the list size directly.
		this.viewPager.setAdapter(new GalleryPagerAdapter());
		if (repeated)
		{
			// Starts on index 1, the first real slide, not the leading copy.
			this.viewPager.setCurrentItem(1, false);
		}
	}

	public void setCurrentItem(final int index)
	{
		this.viewPager.setCurrentItem(index, false);
	}

	public void setupForFullscreen()
	{
		this.textView.setTextSize(16f);
	}

	public void setAutoSlideWithPeriod(final int period)
	{
		// Takes seconds: 5 becomes 5000 ms.
		this.slidePeriod = period * 1000;
	}

	public void setShowPageIndicator(final boolean isShown)
	{
		// The indicator is created in both branches so layout and measure always have an object;
		// it is added as a child only when shown.
		this.pageIndicatorView = new PageIndicatorView(this.getContext());

		if (isShown)
		{
			int pageCount;
			if (this.repeated)
			{
				// Excludes the two copies: five entries give three dots.
				pageCount = this.slideshowPageAdaptersList.size() - 2;
			}
			else
			{
				pageCount = this.slideshowPageAdaptersList.size();
			}

			this.pageIndicatorView.setVisibility(View.VISIBLE);
			this.pageIndicatorView.initIndicatorWithPageCount(pageCount);
			this.pageIndicatorView.setSelectedPosition(0);
			this.addView(this.pageIndicatorView);
		}
		else
		{
			this.pageIndicatorView.setVisibility(View.GONE);
		}

		SlideshowPageAdapter slideshowPageAdapter;
		if (this.repeated && this.slideshowPageAdaptersList.size() > 1)
		{
			// Index 1 is the first real slide when repeat is on; without repeat the first slide
			// is at index 0.
			slideshowPageAdapter = this.slideshowPageAdaptersList.get(1);
		}
		else
		{
			slideshowPageAdapter = this.slideshowPageAdaptersList.get(0);
		}
		this.textView.setText(slideshowPageAdapter.legend);

		// The listener is installed only here, so legend, indicator and repeat jumps depend on
		// this call.
		this.viewPager.setOnPageChangeListener(this.onPageChangeListener);
	}

	public void setOnSlideshowViewEventListener(final OnSlideshowViewEventListener onSlideshowViewEventListener)
	{
		this.onSlideshowViewEventListener = onSlideshowViewEventListener;
	}

	private class GalleryPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return SlideshowView.this.slideshowPageAdaptersList.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object)
		{
			// Each page's object is its own view, so adapter positions map one to one to list
			// indices.
			return view.equals(object);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			final ViewPager pager = (ViewPager) container;
			final View recycledView = (View) object;

			pager.removeView(recycledView);

			// Only the first view removed at a position is cached. A reused view stays in the
			// cache, since instantiateItem does not remove it.
			if (SlideshowView.this.mRecycledViewsList.get(position) == null)
			{
				SlideshowView.this.mRecycledViewsList.put(position, recycledView);
			}
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position)
		{
			View view;

			final ViewPager pager = (ViewPager) container;

			view = SlideshowView.this.mRecycledViewsList.get(position);
			if (view == null)
			{
				final SlideshowPageAdapter slideshowPageAdapter = SlideshowView.this.slideshowPageAdaptersList.get(position);

				ImageView imageView;

				imageView = new ImageView(SlideshowView.this.getContext());

				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setAdjustViewBounds(true);
				// ASPECT_FIT shows the whole image; every other scale type fills and crops.
				if (slideshowPageAdapter.scaleType == SpecificProperties.ScaleType.ASPECT_FIT)
				{
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				else
				{
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				}

				// The bitmap is decoded for this view's size at the moment the page is created.
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView, SlideshowView.this.getWidth(), SlideshowView.this.getHeight());
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, slideshowPageAdapter.resourcePath);

				view = imageView;
			}

			pager.addView(view);

			return view;
		}
	}

	private void hideBottomBar()
	{
		// One animation instance drives all three views. Views are set GONE at the end, since the
		// fade alone does not keep them hidden.
		final AlphaAnimation bottomBarAnimation = new AlphaAnimation(1.0f, 0.0f);
		bottomBarAnimation.setDuration(300);
		bottomBarAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(final Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(final Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(final Animation animation)
			{
				SlideshowView.this.textView.setVisibility(GONE);
				SlideshowView.this.pageIndicatorView.setVisibility(GONE);
				SlideshowView.this.bottomBar.setVisibility(GONE);
			}
		});

		this.textView.startAnimation(bottomBarAnimation);
		this.pageIndicatorView.startAnimation(bottomBarAnimation);
		this.bottomBar.startAnimation(bottomBarAnimation);
	}

	private void showBottomBar()
	{
		final AlphaAnimation bottomBarAnimation = new AlphaAnimation(0.0f, 1.0f);
		bottomBarAnimation.setDuration(300);
		bottomBarAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(final Animation animation)
			{
				// Made visible at the start so the fade-in can be seen.
				SlideshowView.this.textView.setVisibility(VISIBLE);
				SlideshowView.this.pageIndicatorView.setVisibility(VISIBLE);
				SlideshowView.this.bottomBar.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(final Animation animation)
			{
			}
		});

		this.textView.startAnimation(bottomBarAnimation);
		this.pageIndicatorView.startAnimation(bottomBarAnimation);
		this.bottomBar.startAnimation(bottomBarAnimation);
	}

	@Override
	void onSingleTapOccured()
	{
		// Since && binds tighter than ||, the bar hides when the legend is empty and visible, or
		// when the indicator is visible. The second test is the mirror image for showing it.
		if (TextUtils.isEmpty(this.textView.getText()) && this.textView.getVisibility() == VISIBLE || this.pageIndicatorView != null && this.pageIndicatorView.getVisibility() == VISIBLE)
		{
			this.hideBottomBar();
		}
		else if (TextUtils.isEmpty(this.textView.getText()) && this.textView.getVisibility() != VISIBLE || this.pageIndicatorView != null && this.pageIndicatorView.getVisibility() != VISIBLE)
		{
			this.showBottomBar();
		}
	}

	@Override
	boolean onDoubleTapOccured()
	{

		if (super.onDoubleTapOccured())
		{

			if (this.onSlideshowViewEventListener != null)
			{

				// The index is the pager position, which in repeat mode counts the leading copy,
				// so the first real slide is 1. The view's tag serves as the id.
				this.onSlideshowViewEventListener.onDoubleTapOccuredAtIndex(this.getTag().toString(), this.viewPager.getCurrentItem());
			}

		}

		return true;
	}

	public interface OnSlideshowViewEventListener
	{
		public void onDoubleTapOccuredAtIndex(String id, int currentSlidePosition);
	}

	public static class SlideshowPageAdapter
	{
		public String resourcePath;
		public String legend;
		public SpecificProperties.ScaleType scaleType;
		/**
		 * Not read in this class.
		 */
		public SlideshowProperties.ChildType childType;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// The base class measures first. The bar and legend then get the full width and their
		// natural height, and the indicator its natural size; setShowPageIndicator must have run
		// so the indicator exists.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width, height;
		int childWidthMeasureSpec, childHeightMeasureSpec;

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = 0;
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
		this.bottomBar.measure(childWidthMeasureSpec, childHeightMeasureSpec);

		width = 0;
		height = 0;
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
		this.pageIndicatorView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = 0;
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
		this.textView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// If there is no stored width/height of the pageIndicatorView or it is too small, it indicates a normal size
		if (this.pageIndicatorInitialWidth == 0 || w < this.pageIndicatorInitialWidth || this.pageIndicatorInitialHeight == 0 || h < this.pageIndicatorInitialHeight)
		{
			this.pageIndicatorInitialWidth = w;
			this.pageIndicatorInitialHeight = h;
		}

		// A change from 0 is the first sizing and leaves the scale alone. Going from a 400x300
		// reference to 800x600 gives scale 2 on both axes and a 26 sp legend, which replaces any
		// size set by setupForFullscreen.
		if (w != oldw && oldw > 0 || h != oldh && oldh > 0)
		{
			// If size has changed not intially but during usage
			final float scaleX = w / this.pageIndicatorInitialWidth;

			this.pageIndicatorView.setScaleX(scaleX);

			final float scaleY = h / this.pageIndicatorInitialHeight;
			this.pageIndicatorView.setScaleY(scaleY);

			// Also scale the legend
			final float textSizeInit = 13.f;
			this.textView.setTextSize(textSizeInit * scaleX);

		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		int l, t, r, b;

		final int width = right - left;
		final int height = bottom - top;

		l = (width - this.pageIndicatorView.getMeasuredWidth()) / 2;
		r = l + this.pageIndicatorView.getMeasuredWidth();
		b = height;
		// The cast applies before doubling: a 20 px indicator at scale 2 reserves (int)(40) * 2 =
		// 80 px at the bottom.
		t = b - (int) (this.pageIndicatorView.getMeasuredHeight() * this.pageIndicatorView.getScaleX()) * 2;

		if (this.pageIndicatorView != null && this.pageIndicatorView.getVisibility() == INVISIBLE)
		{
			// An INVISIBLE indicator takes no height, so the legend sits on the bottom edge.
			t = height;
		}

		this.pageIndicatorView.layout(l, t, r, b);

		l = 0;
		b = t;
		r = width;
		// The legend spans the full width directly above the indicator. The bar stretches from the
		// legend's top to the bottom, behind both.
		t = b - this.textView.getMeasuredHeight();

		// An empty legend takes no height, so the bottom bar starts right above the page indicator
		if (TextUtils.isEmpty(this.textView.getText()))
		{
			t = b;
		}

		this.textView.layout(l, t, r, b);

		this.bottomBar.layout(l, t, r, height);
	}
}
