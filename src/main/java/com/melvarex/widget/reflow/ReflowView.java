/*
 * Displays a set of articles as swipeable pages, with a top menu bar for close and zoom, an
 * article list, a grey overlay and tutorial hints, all measured and placed by hand. The host
 * passes a list of ReflowArticleAdapter records to fillListViewWithAdapters, which feeds both the
 * ListView and a ViewPager. The pager adapter either loads each article's HTML into a WebView or
 * builds a native scrolling text layout, chosen by isNativeReflowActivated at that call. Both
 * pager adapters and the list read the shared viewAdaptersList and zoomFactor.
 * setNativeReflowActivated, setViewPagerStartsFromRight and setReflowViewCallback must be called
 * before fillListViewWithAdapters and before any user input. User actions are reported back
 * through ReflowViewCallback.
 */
package com.melvarex.widget.reflow;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.GenericConst;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.readerpdfproto.utils.BitmapWorkerTask;
import com.melvarex.utils.BlurBitmapWorkerTask;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A ViewGroup that finds its children by id in the inflated layout and sizes and places each one
 * itself in onMeasure and onLayout. Any child id missing from the layout makes initView fail.
 */
public class ReflowView extends ViewGroup {

	/**
	 * Tag strings set on the clickable views in initView; onButtonsClickListener compares them to
	 * tell which button was pressed.
	 */
	private static final String CLOSE_BUTTON_TAG   = "close";
	private static final String ZOOM_IN_BUTTON_TAG = "zoom_in";
	private static final String ZOOM_OUT_BUTTON_TAG    = "zoom_out";


	private View menuBackground;
	private View closeButton;
	private View zoomInView;
	private View zoomInImageView;
	private View zoomOutView;
	private View zoomOutImageView;
	private View articleListButtonView;
	private View tutorialLeftArrow;
	private View tutorialRightArrow;
	private View tutorialSwipeIndicationView;
	private ListView articlesListView;
	private ViewPager viewPager;
	private View greyView;
	private ReflowGalleryPopupView reflowGalleryPopupView;

	/**
	 * Tags for the two tutorial arrows, dispatched by the same shared click listener as the menu
	 * buttons.
	 */
	private static final String ARROW_LEFT  = "arrow_left";
	private static final String ARROW_RIGHT = "arrow_right";

	/**
	 * The articles shown; the list adapter and both pager adapters index into it. It starts empty
	 * and is replaced, not copied, by fillListViewWithAdapters.
	 */
	private List<ReflowArticleAdapter> viewAdaptersList;

	/**
	 * Text scale factor shared by both pager adapters. It is kept between 1 and 2 in steps of 0.2
	 * by the zoom buttons and persisted under the "ReflowZoomFactor" preference.
	 */
	private float zoomFactor;

	/**
	 * When true, pager position 0 shows the last article, so a right-to-left reading order swipes
	 * naturally; see getPositionInPageViewer.
	 */
	private boolean viewPagerStartsFromRight;

	/**
	 * Read only inside fillListViewWithAdapters to pick the pager adapter, so changing it later
	 * has no effect until the list is filled again.
	 */
	private boolean isNativeReflowActivated;

	/**
	 * Held weakly so this view does not keep its host alive; every use checks get() for null and
	 * silently skips the event if the host was collected.
	 */
	private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;

	public ReflowView(Context context) {
		super(context);
	}

	public ReflowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReflowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The saved zoom is read before initView so pages built later start at the user's last
		// text size; 1 is the default on first launch.
		zoomFactor = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("ReflowZoomFactor", 1f);

		initView();
	}

	public void setReflowViewCallback(ReflowViewCallback reflowViewCallback) 
	{
		// Must run before any click or page event, because the listeners call get() on this
		// reference without checking the reference itself for null.
		this.reflowViewCallbackWeakReference = new WeakReference<ReflowViewCallback>(reflowViewCallback);
	}

	public void setViewPagerStartsFromRight(boolean viewPagerStartsFromRight) {
		this.viewPagerStartsFromRight = viewPagerStartsFromRight;
	}

	public void setNativeReflowActivated(boolean isNativeReflowActivated) {
		this.isNativeReflowActivated = isNativeReflowActivated;
		
	}

	/**
	 * Looks up every child once, tags the buttons for the shared click handler, and wires the
	 * listeners. The pager keeps 3 pages on each side alive, so neighbours of the visible page
	 * already exist when the zoom is reapplied.
	 */
	private void initView() 
	{
		menuBackground 		= findViewById(R.id.menu_background);
		closeButton 		= findViewById(R.id.close_reflow_image_view);
		closeButton.setTag(CLOSE_BUTTON_TAG);
		closeButton.setOnClickListener(onButtonsClickListener);

		zoomInView 		= findViewById(R.id.zoom_in_view);
		zoomInView.setTag(ZOOM_IN_BUTTON_TAG);
		zoomInView.setOnClickListener(onButtonsClickListener);

		zoomInImageView 	= findViewById(R.id.zoom_in_image_view);
		zoomOutView 		= findViewById(R.id.zoom_out_view);
		zoomOutView.setTag(ZOOM_OUT_BUTTON_TAG);
		zoomOutView.setOnClickListener(onButtonsClickListener);

		zoomOutImageView 	= findViewById(R.id.zoom_out_image_view);

		tutorialLeftArrow 	= findViewById(R.id.tutorial_to_left_image_view);
		tutorialLeftArrow.setTag(ARROW_LEFT);
		tutorialLeftArrow.setOnClickListener(onButtonsClickListener);
		
		tutorialRightArrow 	= findViewById(R.id.tutorial_to_right_image_view);
		tutorialRightArrow.setTag(ARROW_RIGHT);
		tutorialRightArrow.setOnClickListener(onButtonsClickListener);
		
		tutorialSwipeIndicationView 	= findViewById(R.id.tutorial_swipe_layout);
		
		articleListButtonView 		= findViewById(R.id.articles_list_button_view);
		articleListButtonView.setOnClickListener(onArticleListButtonClickListener);

		viewPager 			= (ViewPager) findViewById(R.id.view_pager);
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.setOnPageChangeListener(onPageChangeListener);
		viewPager.setOffscreenPageLimit(3);

		greyView 			= findViewById(R.id.grey_view);
		// Tapping the grey overlay uses the same toggle as the list button, so it closes the open
		// list.
		greyView.setOnClickListener(onArticleListButtonClickListener);

		articlesListView 	= (ListView) findViewById(R.id.articles_list_view);
		articlesListView.setOnItemClickListener(onItemClickListener);

		reflowGalleryPopupView = (ReflowGalleryPopupView) findViewById(R.id.reflow_gallery_popup_layout);

		viewAdaptersList = new ArrayList<ReflowArticleAdapter>();
	}

	/**
	 * Plain data record for one article. htmlPath is loaded by the WebView pager, the text fields
	 * fill the native layout and list rows, firstPageIndex selects the row thumbnail, and a
	 * non-empty headerImagePath enables the native header image.
	 */
	public static class ReflowArticleAdapter
	{
		public String htmlPath;
		public String theme;
		public String title;
		public String subtitle;
		public String content;
		public String auteur;
		public String date;

		public int firstPageIndex;

		public String iconName;
		public String pages;
		public String iconPath;
		
		public String headerImagePath;
	}

	/**
	 * The list adapter is set before the pager adapter because the native pager reads each article
	 * back through articlesListView.getAdapter().
	 */
	public void fillListViewWithAdapters(List<ReflowArticleAdapter> viewAdaptersList) {
		this.viewAdaptersList = viewAdaptersList;
		articlesListView.setAdapter(new ArticlesListAdapter());

		if (isNativeReflowActivated) {
			viewPager.setAdapter(new ReflowPagerNatifAdapter());	
		} else {
			viewPager.setAdapter(new ReflowPagerAdapter());
		}

	}

	public ReflowGalleryPopupView getReflowGalleryPopupView() {
		return reflowGalleryPopupView;
	}

	/**
	 * Checks the row at once, but posts the smooth scroll so it runs after any pending layout. The
	 * scroll is skipped while the list is GONE.
	 */
	public void showListElementAtIndexAnimated(final int index) {
		articlesListView.setItemChecked(index, true);
		if (articlesListView.getVisibility() != View.GONE)
		{
			post(new Runnable() { public void run() { articlesListView.smoothScrollToPosition(index); } });
		}
	}
	
	/**
	 * Same as the animated variant but jumps straight to the row, even when the list is hidden.
	 */
	public void showListElementAtIndex(final int index) {
		articlesListView.setItemChecked(index, true);
		articlesListView.setSelection(index);
	}

	public void showHtmlPageAtIndex(int position) 
	{
		viewPager.setCurrentItem(position);
	}

	/**
	 * On a tablet in landscape the list is docked and the toggle button is hidden; otherwise the
	 * list starts closed and the button opens it. In both cases the overlay is hidden.
	 */
	public void showArticleListFollowingOrientation() {
		if (listMustStayVisible()) 
		{
			articleListButtonView.setVisibility(View.GONE);
			articlesListView.setVisibility(View.VISIBLE);
		}
		else {
			articleListButtonView.setVisibility(View.VISIBLE);
			articlesListView.setVisibility(View.GONE);
		}

		greyView.setVisibility(View.GONE);
	}

	/**
	 * Returns the checked list row, which is an article index rather than a pager position; it is
	 * INVALID_POSITION (-1) when nothing is checked.
	 */
	int getCurrentPageIndex() {
		return articlesListView.getCheckedItemPosition();
	}

	/**
	 * Places the list one full measured height above its resting spot and slides it down over 200
	 * ms while the overlay fades to 65% opacity. Clearing the listeners drops any end listener
	 * left by hideArticlesListView, which could otherwise set these views GONE right after they
	 * were shown again.
	 */
	public void showArticlesListView() 
	{
		viewPager.setEnabled(false);

		articlesListView.setVisibility(View.VISIBLE);
		articlesListView.setTranslationY(-articlesListView.getMeasuredHeight());
		Utils.setViewHasTransientState(articlesListView);
		articlesListView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0).setDuration(200).setListener(null);

		greyView.setVisibility(View.VISIBLE);
		greyView.setAlpha(0);
		Utils.setViewHasTransientState(greyView);
		greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.65f).setDuration(200).setListener(null);

	}

	/**
	 * Both views stay VISIBLE during the 200 ms slide and fade and become GONE only in
	 * onAnimationEnd. A cancelled animation leaves them visible.
	 */
	public void hideArticlesListView() 
	{
		viewPager.setEnabled(true);

		greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0).setDuration(200).setListener(null);
		articlesListView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(-articlesListView.getMeasuredHeight()).setDuration(200).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) 
			{
				articlesListView.setVisibility(View.GONE);
				greyView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		});
	}

	public void showTutorialCentralView() {
		tutorialSwipeIndicationView.setVisibility(View.VISIBLE);
	}
	
	public void hideTutorialCentralView() {
		tutorialSwipeIndicationView.setVisibility(View.GONE);
	}

	public void showTutorialArrows() {

		tutorialLeftArrow .setVisibility(View.VISIBLE);
		tutorialRightArrow.setVisibility(View.VISIBLE);
	}

	public void hideTutorialArrows() 
	{
		tutorialLeftArrow .setVisibility(View.GONE);
		tutorialRightArrow.setVisibility(View.GONE);
	}

	/**
	 * Sizes every child with EXACTLY specs derived from a 50dp menu bar. At density 2 the bar is
	 * 100 px high, the close button 50 px square and each zoom view 90 px square. The list is
	 * 300dp wide and fills the height below the bar. When it is docked, the pager loses that
	 * width, e.g. 1280 px total minus 600 px gives a 680 px pager.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		menuBackground.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 50), MeasureSpec.EXACTLY));
		int menuButtonSize = menuBackground.getMeasuredHeight()/2;
		closeButton.measure(MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
		zoomInView.measure(MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight()*0.9), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight()*0.9), MeasureSpec.EXACTLY));
		zoomInImageView.measure(MeasureSpec.makeMeasureSpec((int) (zoomInView.getMeasuredWidth() /GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (zoomInView.getMeasuredWidth() /GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));

		zoomOutView.measure(MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight()*0.9), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (menuBackground.getMeasuredHeight()*0.9), MeasureSpec.EXACTLY));
		zoomOutImageView.measure(MeasureSpec.makeMeasureSpec((zoomOutView.getMeasuredHeight() - zoomInImageView.getHeight()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((zoomOutView.getMeasuredWidth() - zoomInImageView.getWidth()), MeasureSpec.EXACTLY));
		
		if(articleListButtonView.getVisibility() == View.VISIBLE) 
		{
			// A spec of size 0 and mode 0 is UNSPECIFIED, so the button takes its natural width
			// while its height matches the close button.
			articleListButtonView.measure(MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));
		}
		
		// Arrow sizes are in dp and converted to pixels below; tablets get slightly larger arrows.
		int tutorialArrowWidth = 26;
		int tutorialArrowHeight = 42;
		if(MainActivity.DEVICE_IS_A_TABLET) {
			tutorialArrowWidth = 28;
			tutorialArrowHeight = 46;
		}
		
		if(tutorialLeftArrow.getVisibility() == View.VISIBLE) 
		{
			tutorialLeftArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), tutorialArrowWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), tutorialArrowHeight), MeasureSpec.EXACTLY));
		}
		if(tutorialRightArrow.getVisibility()== View.VISIBLE) 
		{
			tutorialRightArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), tutorialArrowWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), tutorialArrowHeight), MeasureSpec.EXACTLY));
		}
		
		if(tutorialRightArrow.getVisibility() == View.VISIBLE) {

			tutorialSwipeIndicationView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 165), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 165), MeasureSpec.EXACTLY));
		}
		
		// The list is always measured, even when GONE, because showArticlesListView and
		// hideArticlesListView use its measured height as the slide distance.
		articlesListView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 300), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));

		int availableViewPagerWidth = viewWidth;
		if (listMustStayVisible()) 
		{
			availableViewPagerWidth -= articlesListView.getMeasuredWidth();
			// Forces the docked list visible during measurement, so a list hidden earlier by the
			// toggle comes back once the device is a tablet in landscape.
			articlesListView.setVisibility(View.VISIBLE);
		}

		viewPager.measure(MeasureSpec.makeMeasureSpec(availableViewPagerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));

		// The overlay is sized to cover exactly the pager area, leaving the menu bar and any
		// docked list uncovered.
		greyView.measure(MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY));

		reflowGalleryPopupView.measure(widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * True only on a tablet in landscape; measure, layout and the tutorial placement all switch to
	 * the docked-list arrangement on this test.
	 */
	boolean listMustStayVisible() {
		return MainActivity.DEVICE_IS_A_TABLET && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Children are placed relative to the menu bar and to each other, so the order matters: the
	 * close button sets the margin that the zoom buttons and list button reuse. With a 100 px bar
	 * and a 50 px close button, the margin is 25 px, the close button's right edge sits 25 px from
	 * the right, and zoom-in ends 25 px left of it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		int menuBackgroundLeft   = left;
		int menuBackgroundTop    = top;
		int menuBackgroundRight  = menuBackgroundLeft + menuBackground.getMeasuredWidth();
		int menuBackgroundBottom = menuBackgroundTop + menuBackground.getMeasuredHeight();
		menuBackground.layout(menuBackgroundLeft, menuBackgroundTop, menuBackgroundRight, menuBackgroundBottom);

		int closeButtonTop     = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
		int closeButtonRight   = right - closeButtonTop;
		int closeButtonLeft    = closeButtonRight - closeButton.getMeasuredWidth();
		int closeButtonBottom  = (closeButtonTop + closeButton.getMeasuredHeight());
		closeButton.layout(closeButtonLeft, closeButtonTop, closeButtonRight, closeButtonBottom);

		int zoomInViewTop     = (menuBackground.getMeasuredHeight() - zoomInView.getMeasuredHeight()) / 2;
		int zoomInViewRight   = closeButton.getLeft() - closeButtonTop;
		int zoomInViewLeft    = zoomInViewRight - zoomInView.getMeasuredWidth();
		int zoomInViewBottom  = (zoomInViewTop + zoomInView.getMeasuredHeight());
		zoomInView.layout(zoomInViewLeft, zoomInViewTop, zoomInViewRight, zoomInViewBottom);

		// The icon's coordinates are computed relative to zoomInView's size, which centres it
		// inside the 90 px square.
		int zoomInImageViewLeft   = (zoomInView.getMeasuredWidth() - zoomInImageView.getMeasuredWidth()) / 2;
		int zoomInImageViewTop    = (zoomInView.getMeasuredHeight() - zoomInImageView.getMeasuredHeight()) / 2;
		int zoomInImageViewRight  = (zoomInImageViewLeft + zoomInImageView.getMeasuredWidth());
		int zoomInImageViewBottom = (zoomInImageViewTop + zoomInImageView.getMeasuredHeight());
		zoomInImageView.layout(zoomInImageViewLeft, zoomInImageViewTop, zoomInImageViewRight, zoomInImageViewBottom);

		int zoomOutViewTop     = zoomInView.getTop();
		// The gap between the two zoom buttons is the bar height minus the button height, e.g. 100
		// - 90 = 10 px. It reads getHeight, the values from the previous layout pass.
		int zoomOutViewRight   = zoomInViewLeft - (menuBackground.getHeight() - zoomOutView.getHeight());
		int zoomOutViewLeft    = zoomOutViewRight - zoomOutView.getMeasuredWidth();
		int zoomOutViewBottom  = (zoomOutViewTop + zoomOutView.getMeasuredHeight());
		zoomOutView.layout(zoomOutViewLeft, zoomOutViewTop, zoomOutViewRight, zoomOutViewBottom);

		int zoomOutImageViewLeft   = (zoomOutView.getMeasuredWidth() - zoomOutImageView.getMeasuredWidth()) / 2;
		int zoomOutImageViewTop    = (zoomOutView.getMeasuredHeight() - zoomOutImageView.getMeasuredHeight()) / 2;
		int zoomOutImageViewRight  = (zoomOutImageViewLeft + zoomOutImageView.getMeasuredWidth());
		int zoomOutImageViewBottom = (zoomOutImageViewTop + zoomOutImageView.getMeasuredHeight());
		zoomOutImageView.layout(zoomOutImageViewLeft, zoomOutImageViewTop, zoomOutImageViewRight, zoomOutImageViewBottom);

		if(articleListButtonView.getVisibility() == View.VISIBLE) 
		{
			int articleListButtonViewLeft 	= closeButtonTop;
			int articleListButtonViewTop 	= (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
			int articleListButtonViewRight 	= articleListButtonViewLeft + articleListButtonView.getMeasuredWidth();
			int articleListButtonViewBottom = articleListButtonViewTop + articleListButtonView.getMeasuredHeight();
			articleListButtonView.layout(articleListButtonViewLeft, articleListButtonViewTop, articleListButtonViewRight, articleListButtonViewBottom);
		}

		if(tutorialLeftArrow.getVisibility() == View.VISIBLE) 
		{
			// When the list is docked, the left arrow moves right by the list width so it sits at
			// the pager's left edge instead of over the list.
			int tutorialLeftArrowLeft 	= (listMustStayVisible() ? articlesListView.getMeasuredWidth() : 0);
			int tutorialLeftArrowTop 	= (getMeasuredHeight() - tutorialLeftArrow.getMeasuredHeight()) / 2;
			int tutorialLeftArrowRight 	= tutorialLeftArrowLeft + tutorialLeftArrow.getMeasuredWidth();
			int tutorialLeftArrowBottom = tutorialLeftArrowTop + tutorialLeftArrow.getMeasuredHeight();
			tutorialLeftArrow.layout(tutorialLeftArrowLeft, tutorialLeftArrowTop, tutorialLeftArrowRight, tutorialLeftArrowBottom);
		}

		if(tutorialRightArrow.getVisibility() == View.VISIBLE) 
		{
			int tutorialRightArrowLeft = (getMeasuredWidth() - tutorialRightArrow.getMeasuredWidth());
			int tutorialRightArrowTop  = (getMeasuredHeight() - tutorialRightArrow.getMeasuredHeight()) / 2;
			int tutorialRightArrowRight  = tutorialRightArrowLeft + tutorialRightArrow.getMeasuredWidth();
			int tutorialRightArrowBottom = tutorialRightArrowTop + tutorialRightArrow.getMeasuredHeight();
			tutorialRightArrow.layout(tutorialRightArrowLeft, tutorialRightArrowTop, tutorialRightArrowRight, tutorialRightArrowBottom);
		}
		
		if(tutorialSwipeIndicationView.getVisibility() == View.VISIBLE) {
			
			int tutorialSwipeIndicationViewLeft 	= (getMeasuredWidth() -  tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
			if (listMustStayVisible()) 
			{
				// Centres the swipe hint within the pager area. For example, 1280 px total, a 600
				// px list and a 330 px hint give (1280 - 600 - 330) / 2 + 600 = 775.
				tutorialSwipeIndicationViewLeft 	= (getMeasuredWidth() -  articlesListView.getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2 + articlesListView.getMeasuredWidth();
			}
			
			int tutorialSwipeIndicationViewTop 		= (getMeasuredHeight() - tutorialSwipeIndicationView.getMeasuredHeight()) / 2;
			int tutorialSwipeIndicationViewRight  	= tutorialSwipeIndicationViewLeft + tutorialSwipeIndicationView.getMeasuredWidth();
			int tutorialSwipeIndicationViewBottom 	= tutorialSwipeIndicationViewTop + tutorialSwipeIndicationView.getMeasuredHeight();
			
			tutorialSwipeIndicationView.layout(tutorialSwipeIndicationViewLeft, tutorialSwipeIndicationViewTop, tutorialSwipeIndicationViewRight, tutorialSwipeIndicationViewBottom);
		}

		// The pager is right-aligned below the bar, so with a docked list it begins where the list
		// ends.
		int viewPagerRight  = right;
		int viewPagerLeft   = viewPagerRight - viewPager.getMeasuredWidth();
		int viewPagerTop    = menuBackground.getBottom();
		int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
		viewPager.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);

		if (greyView.getVisibility() == View.VISIBLE) 
		{
			greyView.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);
		}

		if (articlesListView.getVisibility() == View.VISIBLE) 
		{
			int articlesListViewLeft   	= left;
			int articlesListViewTop    	= menuBackground.getBottom();
			int articlesListViewRight  	= articlesListViewLeft + articlesListView.getMeasuredWidth();
			int articlesListViewBottom 	= articlesListViewTop + articlesListView.getMeasuredHeight();
			articlesListView.layout(articlesListViewLeft, articlesListViewTop, articlesListViewRight, articlesListViewBottom);
		}

		// The gallery popup covers the whole view and is placed only while visible.
		if (reflowGalleryPopupView.getVisibility() == View.VISIBLE) 
		{
			reflowGalleryPopupView.layout(left, top, right, bottom);
		}
	}

	/**
	 * Shrinks and fades pages as they slide away from the centre. At position 0.5 with a 600x1000
	 * page, the scale is max(0.85, 0.5) = 0.85, vertMargin 75 and horzMargin 45. That gives
	 * translationX -45 + 37.5 = -7.5 and alpha max(0.5, 0.5) = 0.5.
	 */
	private class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// The margins are what the shrunken page leaves empty; shifting by horzMargin
				// minus half of vertMargin pulls it back toward the centre.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page as it moves away from the center (down to MIN_ALPHA).
				view.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Pager adapter that shows each article's HTML file in a WebView. Each WebView is tagged with
	 * its article index so the zoom can be reapplied to it later.
	 */
	private class ReflowPagerAdapter extends PagerAdapter 
	{

		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		/**
		 * Each time the visible page settles, the current text zoom is pushed to it and to both
		 * neighbours. Indices off either end find no view and are skipped.
		 */
		@Override 
		public void setPrimaryItem(ViewGroup container, int position, Object object) { 
			super.setPrimaryItem(container, position, object); 
			int index = getPositionInPageViewer(position);
			updateTextSizeAtPosition(index);
			updateTextSizeAtPosition(index - 1);
			updateTextSizeAtPosition(index + 1);
		}


		private void updateTextSizeAtPosition(int position) 
		{
			// findViewWithTag compares tags with equals, so the boxed Integer set in
			// instantiateItem matches this autoboxed int.
			WebView webView = (WebView) viewPager.findViewWithTag(position);
			if(webView != null) 
			{
				// zoomFactor becomes a WebView text zoom percentage, e.g. a factor of about 1.4
				// gives roughly 140, truncated by the int cast.
				webView.getSettings().setTextZoom((int) (zoomFactor*100));
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) 
		{
			FrameLayout pageLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.reflow_web_view_layout, null);

			final WebView webView = (WebView) pageLayout.findViewById(R.id.web_view);
			WebSettings webSettings = webView.getSettings();

			webSettings.setLoadWithOverviewMode(false);
			webSettings.setUseWideViewPort(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setAppCacheEnabled(true);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(true);
			// The zoom is applied at creation so pages built after a zoom change open at the right
			// size without waiting for setPrimaryItem.
			webSettings.setTextZoom((int) (zoomFactor*100));
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL );


			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// The fixed URL compared here is a sentinel that the page HTML uses to ask for
					// the photo gallery; it opens the gallery for this page's article rather than
					// navigating.
					if(TextUtils.equals(url, "http://melvarex.fake.launchgallery")) 
					{
						if (reflowViewCallbackWeakReference.get() != null) 
						{
							reflowViewCallbackWeakReference.get().onOpenGalleryClicked(getPositionInPageViewer(position));
						}
					} 
					else // Open the link in an external application
					{ 
						// Every other link is handed to whatever app handles ACTION_VIEW, and
						// returning true stops the WebView from loading it itself.
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
						getContext().startActivity(intent);
					}
					return true;
				}

				@Override
				public void onPageFinished(WebView webView, String url) 
				{
					// Reveals the WebView only after the page has finished loading.
					webView.setVisibility(View.VISIBLE);
				}

			});
			webView.loadUrl(viewAdaptersList.get(getPositionInPageViewer(position)).htmlPath);
			// The tag holds the article index, not the pager position, matching the indices used
			// by setPrimaryItem and notifyDataSetChanged.
			webView.setTag(getPositionInPageViewer(position));

			// Inserted at index 0 of the pager container.
			viewGroup.addView(pageLayout, 0);

			// A listener that consumes the event, combined with setLongClickable(false), keeps
			// long presses from reaching the WebView's default handling.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) 
				{
					return true;
				}
			});
			webView.setLongClickable(false);

			return pageLayout;
		}

		/**
		 * Maps a pager position to an article index and back, since the mapping is its own
		 * inverse. With 5 articles starting from the right, position 0 maps to 4 and position 4 to
		 * 0; otherwise the value is unchanged.
		 */
		private int getPositionInPageViewer(int position) {
			int positionInPageAdapter = viewPagerStartsFromRight ? viewAdaptersList.size() - 1 - position : position;
			return positionInPageAdapter;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Called by the zoom buttons. It resizes the article checked in the list and its
		 * neighbours. If nothing is checked, the index is -1, and only article 0, as its +1
		 * neighbour, can be found.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			int position = getCurrentPageIndex();
			updateTextSizeAtPosition(position);
			updateTextSizeAtPosition(position - 1);
			updateTextSizeAtPosition(position + 1);
		}

	}
	
	/**
	 * Pager adapter that builds a native article layout per page from the text fields, with an
	 * optional header image that grows when pulled down at the top. Text views are tagged with a
	 * field prefix plus the article index for later resizing.
	 */
	private class ReflowPagerNatifAdapter extends PagerAdapter 
	{
		
		private int screenHeigth;
		/**
		 * Casts the context to Activity to read the display size once, so this view must be
		 * inflated with an Activity context. The height is used to size header images.
		 */
		ReflowPagerNatifAdapter() 
		{
			Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			screenHeigth = screenSize.y;
		}
		
		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		@Override 
		public void setPrimaryItem(ViewGroup container, int position, Object object) { 
			super.setPrimaryItem(container, position, object); 
			int index = getPositionInPageViewer(position);
			updateTextSizeAtPosition(index);
			updateTextSizeAtPosition(index - 1);
			updateTextSizeAtPosition(index + 1);
		}


		/**
		 * Reapplies the same base sizes instantiateItem uses, scaled by zoomFactor, e.g. content
		 * at 18 × 1.2 = 21.6 sp. The theme label is not looked up here and keeps the size set when
		 * the page was built.
		 */
		private void updateTextSizeAtPosition(int position) 
		{
			TextView title = (TextView) viewPager.findViewWithTag("title_"+position);
			TextView subTitle = (TextView) viewPager.findViewWithTag("subTitle_"+position);
			TextView content = (TextView) viewPager.findViewWithTag("content_"+position);
			TextView auteur = (TextView) viewPager.findViewWithTag("auteur_"+position);
			TextView date = (TextView) viewPager.findViewWithTag("date_"+position);

			
			if (title != null) { title.setTextSize(28*zoomFactor); };
			if (subTitle != null) { subTitle.setTextSize(20*zoomFactor); };
			if (content != null) { content.setTextSize(18*zoomFactor); };
			if (auteur != null) { auteur.setTextSize(16*zoomFactor); };
			if (date != null) { date.setTextSize(16*zoomFactor); };
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) 
		{
			// OVER_SCROLL_IF_CONTENT_SCROLLS shows the over-scroll effect only when the article is
			// taller than the page.
			ParallaxScrollView pageLayout = (ParallaxScrollView)LayoutInflater.from(getContext()).inflate(R.layout.reflow_article_layout, null);
			pageLayout.setOverScrollMode(ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS );
			
			RelativeLayout headerLayout = (RelativeLayout)pageLayout.findViewById(R.id.reflow_header);
			ImageButton headerImage = (ImageButton)pageLayout.findViewById(R.id.reflow_header_image);
			ImageView headerBackground = (ImageView)pageLayout.findViewById(R.id.reflow_background_image);
			ImageView icon_photo = (ImageView)pageLayout.findViewById(R.id.reflow_photo_icon);
			RelativeLayout textLayout = (RelativeLayout)pageLayout.findViewById(R.id.reflow_text_layout);
			
			
			TextView theme = (TextView)pageLayout.findViewById(R.id.reflow_theme);
			TextView title = (TextView)pageLayout.findViewById(R.id.reflow_title);
			TextView subTitle = (TextView)pageLayout.findViewById(R.id.reflow_introduction);
			TextView content = (TextView)pageLayout.findViewById(R.id.reflow_contenu);
			TextView auteur = (TextView)pageLayout.findViewById(R.id.reflow_auteur);
			TextView date = (TextView)pageLayout.findViewById(R.id.reflow_date);
			
			View title_separateur = (View)pageLayout.findViewById(R.id.reflow_title_separator);
			View date_separateur = (View)pageLayout.findViewById(R.id.reflow_date_separator);
			
			// Tags combine a field prefix with the article index so updateTextSizeAtPosition can
			// find each field of a given article inside the pager.
			theme.setTag("theme_"+getPositionInPageViewer(position));
			title.setTag("title_"+getPositionInPageViewer(position));
			subTitle.setTag("subTitle_"+getPositionInPageViewer(position));
			content.setTag("content_"+getPositionInPageViewer(position));
			auteur.setTag("auteur_"+getPositionInPageViewer(position));
			date.setTag("date_"+getPositionInPageViewer(position));

			theme.setTextSize(22*zoomFactor);
			title.setTextSize(28*zoomFactor);
			subTitle.setTextSize(20*zoomFactor);
			content.setTextSize(18*zoomFactor);
			auteur.setTextSize(16*zoomFactor);
			date.setTextSize(16*zoomFactor);
			
			// The article is fetched through the list's adapter, which fillListViewWithAdapters
			// sets before this pager adapter.
			final ReflowArticleAdapter reflowArticleAdapter = (ReflowArticleAdapter) articlesListView.getAdapter().getItem(getPositionInPageViewer(position));
	
			
			// Each field is filled and made visible only when non-empty; otherwise the view keeps
			// the visibility it has in the layout. The separators follow the title and the date.
			if ( !TextUtils.isEmpty(reflowArticleAdapter.theme) ) {
				theme.setText(reflowArticleAdapter.theme);
				theme.setVisibility(View.VISIBLE);
				theme.setBackgroundColor(getResources().getColor(R.color.primary));
				theme.bringToFront();
			}
			if ( !TextUtils.isEmpty(reflowArticleAdapter.title) ) {
				title.setText(reflowArticleAdapter.title);
				title.setVisibility(View.VISIBLE);
				title_separateur.setVisibility(View.VISIBLE);
			}
			if ( !TextUtils.isEmpty(reflowArticleAdapter.subtitle) ) {
				subTitle.setText(reflowArticleAdapter.subtitle);
				subTitle.setVisibility(View.VISIBLE);	
			}
			if ( !TextUtils.isEmpty(reflowArticleAdapter.content) ) {
				content.setText(reflowArticleAdapter.content);
				content.setVisibility(View.VISIBLE);
			}
			if ( !TextUtils.isEmpty(reflowArticleAdapter.auteur) ) {
				auteur.setText(reflowArticleAdapter.auteur);
				auteur.setVisibility(View.VISIBLE);
			}
			if ( !TextUtils.isEmpty(reflowArticleAdapter.date) ) {
				date.setText(reflowArticleAdapter.date);
				date.setVisibility(View.VISIBLE);
				date_separateur.setVisibility(View.VISIBLE);
			}
	
			
			if ( !TextUtils.isEmpty(reflowArticleAdapter.headerImagePath) ) 
			{
				icon_photo.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
			
				// The header takes 80% of the screen height in landscape, e.g. 864 px on a 1080 px
				// tall screen. In portrait the height is divided by GenericConst.GOLDEN_RATIO.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) 
				{
					param.height = (int) (screenHeigth*0.8);
				}
				else
				{
					param.height = (int) (screenHeigth/GenericConst.GOLDEN_RATIO);
				}
				headerLayout.setLayoutParams(param);
	
				// The same image path feeds two tasks, one into the header button at the computed
				// size and one into the background view with the values 80, 80.
				BitmapWorkerTask task = new BitmapWorkerTask(headerImage, param.width, param.height);
				task.execute(reflowArticleAdapter.headerImagePath);
				
				BlurBitmapWorkerTask task2 = new BlurBitmapWorkerTask(getContext(), headerBackground, 80, 80);
				task2.execute(reflowArticleAdapter.headerImagePath);
				
				// The pull-to-enlarge effect is attached only when there is a header image.
				addScaleEffectOnHeader(pageLayout, headerLayout, textLayout);
			}
			else
			{
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();	
				// Without an image, the header is a fixed 100dp band.
				param.height = Utils.convertDpIntoItsEquivalentPx(getContext(), 100);
				headerLayout.setLayoutParams(param);
			}
			
			// Tapping the header asks the host to open the gallery for this page's article index.
			headerImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (reflowViewCallbackWeakReference.get() != null) 
					{
						reflowViewCallbackWeakReference.get().onOpenGalleryClicked(getPositionInPageViewer(position));
					}
				}

			});
			
			viewGroup.addView(pageLayout, 0);
			return pageLayout;
		}
		
		/**
		 * Enlarges the header while the user drags down with the scroll view already at the top,
		 * and pushes the text down to match. Everything snaps back on finger-up or on any other
		 * scroll.
		 */
		private void addScaleEffectOnHeader(final ScrollView scrollview, final View headerView, final View contentView) {
			
			//Detect OnScroll
			GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		                float distanceY) {
		            // distanceY is the previous minus the current position, so a negative value
		            // means the finger moved down. Steps of 100 px or more fall to the reset
		            // branch.
		            if (distanceY < 0 && distanceY > -100 && scrollview.getScrollY() <=0 )
		            {
				            float resistancefactor = 5000;
				            // A resistance of 5000 makes growth slow: a 50 px drag step adds 50 /
				            // 5000 = 0.01 to the scale.
				            float sup = Math.abs(distanceY/resistancefactor);
				            float scaleValue = headerView.getScaleX() + sup;
				            
				            headerView.setScaleX( scaleValue );
				            headerView.setScaleY( scaleValue );
				            
				            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)contentView.getLayoutParams();
				            // The top margin starts at -50dp so the text overlaps the header
				            // bottom, and it grows by the header's extra scaled height. At a scale
				            // of 1.1 and a 600 px header, that is -50dp + 60 px.
				            param.setMargins(Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
				            		(int)( Utils.convertDpIntoItsEquivalentPx(getContext(), -50) + (headerView.getScaleX()-1)*headerView.getHeight() ), 
				            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
				            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15));
				            contentView.setLayoutParams(param);
		            }
		            else
		            {
		                headerView.setScaleX( 1.0f );
		                headerView.setScaleY( 1.0f );
		                
			            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)contentView.getLayoutParams();
			            param.setMargins(Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
			            		-Utils.convertDpIntoItsEquivalentPx(getContext(), 50), 
			            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
			            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15));
			            contentView.setLayoutParams(param);
		            }
		            return super.onScroll(e1, e2, distanceX, distanceY);
		        }
			});
			
			//Detect OnTouch
			scrollview.setOnTouchListener(new OnTouchListener() {
			  public boolean onTouch(View v, MotionEvent event) {
				  // Finger-up restores scale 1 and the -50dp margin. Every other event, including
				  // ACTION_DOWN, goes to the gesture detector so it can track the drag.
				  if(event.getAction() == MotionEvent.ACTION_UP) {
					    headerView.setScaleX( 1.0f );
	                	headerView.setScaleY( 1.0f );
	                
			            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)contentView.getLayoutParams();
			            param.setMargins(Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
			            		-Utils.convertDpIntoItsEquivalentPx(getContext(), 50), 
			            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15), 
			            		Utils.convertDpIntoItsEquivalentPx(getContext(), 15));
			            contentView.setLayoutParams(param);
				  } else {

					  // call the gesture detector
					  gestureDetector.onTouchEvent(event);
				  }
				  // Returning false lets the ScrollView still handle the touch and scroll
				  // normally.
				  return false;
			  }
			});
	    }

		private int getPositionInPageViewer(int position) {
			int positionInPageAdapter = viewPagerStartsFromRight ? viewAdaptersList.size() - 1 - position : position;
			return positionInPageAdapter;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			int position = getCurrentPageIndex();
			updateTextSizeAtPosition(position);
			updateTextSizeAtPosition(position - 1);
			updateTextSizeAtPosition(position + 1);
		}

	}

	/**
	 * Feeds the article rows. Item ids are all 0, and rows are reused when the ListView passes
	 * back a recycled view.
	 */
	private class ArticlesListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return viewAdaptersList.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public ReflowArticleAdapter getItem(int position) {
			return viewAdaptersList.get(position);
		}

		@Override
		public View getView(int position, View recycledView, ViewGroup parent) 
		{
			ReflowArticlesRowView reflowArticlesRowView;
			if (recycledView == null) {
				reflowArticlesRowView = (ReflowArticlesRowView) LayoutInflater.from(getContext()).inflate(R.layout.reflow_articles_row_layout, null);
			}
			else {
				reflowArticlesRowView = (ReflowArticlesRowView) recycledView;
			}

			ReflowArticleAdapter reflowArticleAdapter = (ReflowArticleAdapter) getItem(position);			
			reflowArticlesRowView.setTitle(reflowArticleAdapter.title);
			reflowArticlesRowView.setDescription(reflowArticleAdapter.subtitle);
			reflowArticlesRowView.setIconPath(reflowArticleAdapter.iconPath);

			try {
				// The thumbnail is read through a static reader instance chain. If any link of it
				// fails, the exception is caught and printed, and the row keeps the icon set from
				// iconPath.
				MozzoBitmap mozzoBitmap = FCReadActivity.readerInstance.controller.mzFile.getPage(reflowArticleAdapter.firstPageIndex).getMiniThumb();
				reflowArticlesRowView.setIconBitmap(mozzoBitmap.bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			reflowArticlesRowView.setPages(reflowArticleAdapter.pages);
			return reflowArticlesRowView;
		}
	}

	/**
	 * Toggles the sliding list from the list button or the overlay. Only GONE and VISIBLE are
	 * handled, so a list that is INVISIBLE is left alone.
	 */
	private OnClickListener onArticleListButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			if (articlesListView.getVisibility() == View.GONE) 
			{
				showArticlesListView();
			}
			else if(articlesListView.getVisibility() == View.VISIBLE) 
			{
				hideArticlesListView();
			}
		}
	};

	/**
	 * One listener serves the close, zoom and arrow views, told apart by the tags set in initView;
	 * every view registered here has a tag, so getTag() is not null.
	 */
	private OnClickListener onButtonsClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) 
		{
			if (TextUtils.equals(view.getTag().toString(), CLOSE_BUTTON_TAG)) 
			{
				if (reflowViewCallbackWeakReference.get() != null) {
					reflowViewCallbackWeakReference.get().onClose();
				}
			} 
			else if (TextUtils.equals(view.getTag().toString(), ZOOM_IN_BUTTON_TAG)) 
			{
				// Zoom-in adds 0.2 and caps at 2, so at 1.8 a press gives 2 and further presses
				// stay at 2. The value is saved and then pushed to the visible pages through
				// notifyDataSetChanged.
				zoomFactor += 0.2f;
				if (zoomFactor > 2) 
				{
					zoomFactor = 2;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				sp.edit().putFloat("ReflowZoomFactor", zoomFactor).apply();

				viewPager.getAdapter().notifyDataSetChanged();
			} 
			else if (TextUtils.equals(view.getTag().toString(), ZOOM_OUT_BUTTON_TAG)) 
			{
				// Zoom-out removes 0.2 and floors at 1, so at 1.0 it stays 1.
				zoomFactor -= 0.2f;
				if (zoomFactor < 1) 
				{
					zoomFactor = 1;
				}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				sp.edit().putFloat("ReflowZoomFactor", zoomFactor).apply();

				viewPager.getAdapter().notifyDataSetChanged();
			}
			else if (TextUtils.equals(view.getTag().toString(), ARROW_LEFT)) 
			{
				if (reflowViewCallbackWeakReference.get() != null) 
				{
					reflowViewCallbackWeakReference.get().onArrowLeftClicked();
				}
			}
			else if (TextUtils.equals(view.getTag().toString(), ARROW_RIGHT)) 
			{
				if (reflowViewCallbackWeakReference.get() != null) 
				{
					reflowViewCallbackWeakReference.get().onArrowRightClicked();
				}
			}
		}
	};

	/**
	 * The list position equals the article index, since the list is never reversed.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) 
		{
			view.setSelected(true);
			if (reflowViewCallbackWeakReference.get() != null) {
				reflowViewCallbackWeakReference.get().onArticleClicked(position);
			}
		}
	};

	/**
	 * Forwards pager events to the host. onPageSelected passes the raw pager position, which does
	 * not go through getPositionInPageViewer.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) 
		{
			if (reflowViewCallbackWeakReference.get() != null) {
				reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) { 
			// DRAGGING marks the start of a user swipe and IDLE its end; SETTLING is ignored.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				if (reflowViewCallbackWeakReference.get() != null) 
				{
					reflowViewCallbackWeakReference.get().onReflowScrollBegin();
				}
			}
			else if (state == ViewPager.SCROLL_STATE_IDLE) 
			{
				if (reflowViewCallbackWeakReference.get() != null) 
				{
					reflowViewCallbackWeakReference.get().onReflowScrollEnd();
				}
			}

		}
	};

	/**
	 * Implemented by the host to receive user actions. Positions passed to onOpenGalleryClicked
	 * and onArticleClicked are article indices, while onArticlePageChanged receives a pager
	 * position.
	 */
	public interface ReflowViewCallback {
		void onClose();
		void onOpenGalleryClicked(int position);
		void onArrowLeftClicked();
		void onArrowRightClicked();
		void onArticleClicked(int position);
		void onArticlePageChanged(int position);
		void onReflowScrollBegin();
		void onReflowScrollEnd();
	}
	
}
