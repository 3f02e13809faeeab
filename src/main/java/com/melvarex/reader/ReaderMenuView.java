/*
 * Builds the reader's overlay menu as a custom ViewGroup that inflates its own layout and holds
 * four children: a top button bar, a page preview strip, a bookmarks panel and a floating reflow
 * button. onMeasure sizes each child from the screen size, device type and orientation, and
 * onLayout stacks the bar at the top with the strip below it, the panel flush right below the bar
 * and the button in the bottom-right corner. Taps on buttons, bookmarks, previews and the cover
 * thumbnail go to a ReaderMenuViewCallback held through a weak reference. The show and hide
 * methods slide these children with 150 ms property animations and record the open part in
 * shownMenuElement, while isMenuAnimating blocks panel toggles during top bar animations.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Bookmark;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReaderMenuView extends ViewGroup {

	/**
	 * Records which part of the menu was last opened through showMenuAnimated, the panel setters
	 * or hideMenu; closing a panel alone does not reset it.
	 */
	public enum ShownMenuElement {
		TOP_BAR_ONLY,
		BOOKMARK,
		CHEMIN_DE_FER,
		NONE
	}

	/**
	 * Receives every user action from the menu; the menu makes no navigation decisions itself, so
	 * each method here is the only effect of its tap.
	 */
	public interface ReaderMenuViewCallback {
		void onExitReaderClicked();
		void onPreviousPageButtonClicked();
		void onToggleSinglePageButtonClicked();
		void onBookmarkClickedAtIndex(int index);
		void onPreviewClickedAtIndex(int index);
		void onShowCheminDeFerButtonClicked();
		void onBookmarksButtonClicked();
		void onOpenReflowButtonClicked();
		void onCoverThumbClicked();
	}

	private ReaderMenuTopBar readerMenuTopBar;
	private CheminDeFerView cheminDeFerView;
	private BookmarksMenuView bookmarksMenuView;
	private ImageView openReflowImageView;

	private ShownMenuElement shownMenuElement;

	/**
	 * True only between the start and end of a top bar animation; the panel setters do nothing
	 * while it is set, so a panel cannot open or close while the bar is sliding.
	 */
	private boolean isMenuAnimating = false;
	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
	/**
	 * Duration in milliseconds for every slide and fade here, and the base of the delay hideMenu
	 * waits before retrying.
	 */
	static final int ANIMATION_DURATION = 150;

	private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
	
	/**
	 * Weak so the menu does not keep its owner alive; each listener re-reads get() and drops the
	 * tap when the owner has been collected.
	 */
	private WeakReference<ReaderMenuViewCallback> menuViewCallbackWeakReference;

	public ReaderMenuView(Context context) {
		super(context);
		initView();
	}
	
	public ReaderMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public ReaderMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this ViewGroup, so the
	 * findViewById lookups below search this menu's own subtree. All buttons share one listener
	 * that dispatches on view id.
	 */
	@SuppressLint("NewApi") private void initView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reader_menu_layout, this, true);
        
        readerMenuTopBar = (ReaderMenuTopBar) findViewById(R.id.top_bar); 
        readerMenuTopBar.exitReaderImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.previousPageImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.toggleSinglePageImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.showCheminDeFerImageView.setOnClickListener(onButtonClickListener);
        readerMenuTopBar.bookmarksImageView.setOnClickListener(onButtonClickListener);
        // Nothing is marked open at start; the child views keep whatever visibility the layout
        // gives them.
        shownMenuElement = ShownMenuElement.NONE;
        
        // The home label only fits the wider tablet bar, so phones remove it from layout with GONE
        // rather than INVISIBLE.
        if (MainActivity.DEVICE_IS_A_TABLET)
        {
            readerMenuTopBar.homeTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            readerMenuTopBar.homeTextView.setVisibility(View.GONE);
        }


        cheminDeFerView = (CheminDeFerView) findViewById(R.id.chemin_de_fer_layout);
        
        bookmarksMenuView = (BookmarksMenuView) findViewById(R.id.bookmarks_menu_panel);
        bookmarksMenuView.setBookmarkItemClickListener(onBookmarkItemClickListener);
        
        openReflowImageView = (ImageView) findViewById(R.id.open_reflow_image_view);
        openReflowImageView.setOnClickListener(onButtonClickListener);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    }
	
	/**
	 * Needs initialiseCheminDeFerView to have run first, since it creates the adapter used here.
	 * The adapter is updated so previews bound later show the selection, and previews the strip
	 * can return now are marked directly; a null means that preview is not available and is
	 * skipped.
	 */
	public void setThumbSelectedAtIndex(List<Integer> indexList)
	{
		pdfPreviewPagerAdapter.setSelectedThumbAtIndexes(indexList);
		
		for (Integer itemIndex : indexList)
		{
			final PDFPreviewView item =  cheminDeFerView.getPDFPreviewViewAtIndex(itemIndex);
			if (item != null)
			{
				item.setPreviewSelected(true);
			}
		}
	}
	
	/**
	 * Creates the preview adapter and wires the strip; call it before setThumbSelectedAtIndex. The
	 * same readingInverted flag goes to both the adapter and the seek bar so their directions
	 * agree.
	 */
	public void initialiseCheminDeFerView(List<String> previewImagePathList, boolean readingInverted, boolean isSinglePageMode){
		pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(getContext(), previewImagePathList, readingInverted, isSinglePageMode);
		cheminDeFerView.setSeekBarInverted(readingInverted); 
		cheminDeFerView.recycledView.setAdapter(pdfPreviewPagerAdapter);
		cheminDeFerView.recycledView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onItemClickListener));
		
		cheminDeFerView.coverThumbImageView.setOnClickListener(onCoverThumbClickListener);
	}
	
	public void setCoverThumbFilePath(String coverThumbFilePath){
		cheminDeFerView.setcoverThumbFilePath(coverThumbFilePath);
	}
	
	/**
	 * Only a weak reference is kept, so the caller must hold its own strong reference to the
	 * callback for taps to keep arriving.
	 */
	public void setMenuViewCallback(ReaderMenuViewCallback menuViewCallback){
		this.menuViewCallbackWeakReference = new WeakReference<ReaderMenuViewCallback>(menuViewCallback);
	}


	/**
	 * The top bar is measured first because the strip height on phones in landscape and the
	 * bookmarks panel height both read its measured height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The bar is always exactly 48 dp tall and the full width.
        readerMenuTopBar.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY)
        		, MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 48), MeasureSpec.EXACTLY));
        
     // == MEASURE CHEMIN DE FER ==
        int cheminDeFerViewHeight = (int) (screenViewHeight / GenericConst.GOLDEN_RATIO);
        
        // Two cases override the default strip height. Tablets in portrait use 0.381966011231047
        // of the height, e.g. 1000 px gives 381 px after the cast truncates. Phones in landscape
        // fill everything under the bar, e.g. 1000 px minus a 144 px bar gives 856 px.
        if (MainActivity.DEVICE_IS_A_TABLET)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                cheminDeFerViewHeight = (int) (screenViewHeight * 0.381966011231047);
            }
        }
        else
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                cheminDeFerViewHeight = screenViewHeight - readerMenuTopBar.getMeasuredHeight();
            }
        }
        
        cheminDeFerView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY)
        		, MeasureSpec.makeMeasureSpec(cheminDeFerViewHeight, MeasureSpec.EXACTLY));
        
        // Default of 80 percent also covers an orientation that is neither portrait nor landscape,
        // which neither branch below handles.
        int bookmarksMenuViewWidth = screenViewWidth * 8 / 10;
        
        // == MEASURE BOOKMARKS VIEW ===
        if (MainActivity.DEVICE_IS_A_TABLET){

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                bookmarksMenuViewWidth = screenViewWidth * 2 / 3;
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                bookmarksMenuViewWidth = screenViewWidth * 2 / 5;
            }
        }
        else
        {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                bookmarksMenuViewWidth = screenViewWidth * 8 / 10;
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                bookmarksMenuViewWidth = screenViewWidth / 2;
            }
        }
        
		// The panel is as tall as the space under the top bar, so it reaches the bottom edge.
		bookmarksMenuView.measure(MeasureSpec.makeMeasureSpec(bookmarksMenuViewWidth, MeasureSpec.EXACTLY)
        		, MeasureSpec.makeMeasureSpec(screenViewHeight - readerMenuTopBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        
        
		// The reflow button is a fixed 56 dp square regardless of screen size.
		openReflowImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 56), MeasureSpec.EXACTLY)
        		, MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 56), MeasureSpec.EXACTLY));
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}


	public ShownMenuElement getShownMenuElement(){
		return shownMenuElement;
	}

	/**
	 * Children are placed from the measured sizes, so this depends on onMeasure having run. The
	 * strip and panel both start at the bar's bottom edge and overlap each other; showing one
	 * panel hides the other.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int elementLeft, elementTop, elementRight, elementBottom;
		

		elementLeft = l;
		elementTop  = t;
		elementRight =  r;
		elementBottom = elementTop + readerMenuTopBar.getMeasuredHeight();
		readerMenuTopBar.layout(elementLeft, elementTop, elementRight, elementBottom);


		elementLeft = l;
		elementRight = r;
		elementTop = readerMenuTopBar.getBottom();
		elementBottom = elementTop + cheminDeFerView.getMeasuredHeight();
		cheminDeFerView.layout(elementLeft, elementTop, elementRight, elementBottom);
		
		
		elementRight = r;
		elementLeft = r - bookmarksMenuView.getMeasuredWidth();
		elementTop = readerMenuTopBar.getBottom();
		elementBottom = elementTop + bookmarksMenuView.getMeasuredHeight();
        bookmarksMenuView.layout(elementLeft, elementTop, elementRight, elementBottom);
        
        
		// The button sits 15 dp in from both the right and the bottom edges, its size taken from
		// the 56 dp measure.
		elementRight = r - Utils.convertDpIntoItsEquivalentPx(getContext(), 15);
		elementLeft = elementRight - openReflowImageView.getMeasuredWidth();
		elementBottom = b - Utils.convertDpIntoItsEquivalentPx(getContext(), 15);
		elementTop = elementBottom - openReflowImageView.getMeasuredHeight();
		openReflowImageView.layout(elementLeft, elementTop, elementRight, elementBottom);
		
	}


	public void setPreviousPageButtonVisible(boolean visible){
		readerMenuTopBar.setPreviousPageImageViewShown(visible);
	}


	public void setSinglePageModeButtonActivated(boolean activated){
		readerMenuTopBar.toggleSinglePageImageView.setSelected(activated);
	}
	
	public void setSinglePageModeButtonVisible(boolean visible){
		readerMenuTopBar.setToggleSinglePageImageViewShown(visible);
	}


	/**
	 * Single dispatcher for all top bar buttons and the reflow button; an id not listed here is
	 * ignored, as is any tap after the callback has been collected.
	 */
	private OnClickListener onButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			
			if (menuViewCallbackWeakReference.get() != null){
				switch (view.getId())
				{
					case R.id.exit_reader_image_view:
						menuViewCallbackWeakReference.get().onExitReaderClicked();
					break;
					case R.id.previous_page_image_view:
						menuViewCallbackWeakReference.get().onPreviousPageButtonClicked();
					break;
					case R.id.toggle_singlepage_image_view:
						menuViewCallbackWeakReference.get().onToggleSinglePageButtonClicked();
					break;
					case R.id.show_chemin_de_fer_image_view:
						menuViewCallbackWeakReference.get().onShowCheminDeFerButtonClicked();
					break;
					case R.id.bookmarks_image_view:
						menuViewCallbackWeakReference.get().onBookmarksButtonClicked();
					break;
					case R.id.open_reflow_image_view:
						menuViewCallbackWeakReference.get().onOpenReflowButtonClicked();
					break;
				}
			}
			
		}
	};
	
	/**
	 * Maps a row of the bookmarks list to a page and forwards that page, not the row.
	 */
	private AdapterView.OnItemClickListener onBookmarkItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

			if (menuViewCallbackWeakReference.get() != null){
				List<Bookmark> bookmarksList = BookmarksManager.getBookmarksManager().bookmarksList;
				// the bookmarks list is displayed in reverse order
				int targetPageIndex = (bookmarksList.get(bookmarksList.size() - pos - 1)).pageNumber;
				menuViewCallbackWeakReference.get().onBookmarkClickedAtIndex(targetPageIndex);
			}

		}

	};

	private OnClickListener onCoverThumbClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (menuViewCallbackWeakReference.get() != null){
				menuViewCallbackWeakReference.get().onCoverThumbClicked();
			}	
		}
	};
	
	/**
	 * Forwards the adapter position of a tapped preview unchanged to the callback.
	 */
	private RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position) {
			if (menuViewCallbackWeakReference.get() != null){
				menuViewCallbackWeakReference.get().onPreviewClickedAtIndex(position);
			}
				
		}
	};

	public BookmarksMenuView getBookmarksMenuView() {
		return bookmarksMenuView;
	}


	/**
	 * Tracks the top bar only, and it stays true while the bar slides out because GONE is set only
	 * when that animation ends.
	 */
	public boolean isMenuVisible(){
		return (readerMenuTopBar.getVisibility() == View.VISIBLE) ? true : false;
	}
	
	public void centerPreviewAtPosition(int itemPosition, float pixelOffsetForCenteringFactor){
		cheminDeFerView.centerCheminDeFerAtPosition(itemPosition, pixelOffsetForCenteringFactor);
	}


	/**
	 * Marks the bar as open before animating. The animated path first moves the bar up by its own
	 * height, off the top, then slides it back to 0, and sets VISIBLE in onAnimationStart so it is
	 * not drawn at the offset before the slide begins.
	 */
	public void showMenuAnimated(boolean animated){

		shownMenuElement = ShownMenuElement.TOP_BAR_ONLY;

		if (!animated){
			readerMenuTopBar.setVisibility(View.VISIBLE);
		}else{
			readerMenuTopBar.setTranslationY(-readerMenuTopBar.getHeight());
			Utils.setViewHasTransientState(readerMenuTopBar);
			readerMenuTopBar.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0)
				.setInterpolator(accelerateDecelerateInterpolator)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						readerMenuTopBar.setVisibility(View.VISIBLE);
						isMenuAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						isMenuAnimating = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
		}

	}

	/**
	 * Closes in order: an open panel first, then the bar. When a panel is open it starts that
	 * panel's hide and calls itself again after 200 ms (150 + 50), after the 150 ms hide has ended
	 * and set GONE; the second pass then finds no panel open and animates the bar away.
	 */
	public void hideMenu(){

		shownMenuElement = ShownMenuElement.NONE;

		// close the open panel first, then hide the top bar once its animation is over
		if (isBookmarksViewShown()){
			hideBookmarksView();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					hideMenu();
				}
			}, ANIMATION_DURATION + 50);
			return;
		}

		else if (isCheminDeFerViewShown()){
			hideCheminDeFerView();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					hideMenu();
				}
			}, ANIMATION_DURATION +50);
			return;
		}

		// Resetting to 0 makes the slide always start from the on-screen position, even if an
		// earlier animation left an offset.
		readerMenuTopBar.setTranslationY(0);
		Utils.setViewHasTransientState(readerMenuTopBar);
		readerMenuTopBar.animate()
			.setDuration(ANIMATION_DURATION)
			.translationY(-readerMenuTopBar.getHeight())
			.setInterpolator(accelerateDecelerateInterpolator)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					isMenuAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					// GONE only after the slide, so the bar stays drawn while moving and
					// isMenuVisible flips at the end.
					readerMenuTopBar.setVisibility(View.GONE);
					isMenuAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			});

	}



	/**
	 * Ignored while the top bar animates. Opening bookmarks closes the strip if it is open and
	 * otherwise hides the reflow button; closing does not change shownMenuElement.
	 */
	public void setBookmarksViewShownAnimated(boolean shown, boolean animated){
		if(!isMenuAnimating){
			if (shown){
				showBookmarksViewAnimated(animated);
				shownMenuElement = ShownMenuElement.BOOKMARK;
				if (isCheminDeFerViewShown()) hideCheminDeFerView();
				else setReflowButtonShownAnimated(false);
			}else{
				hideBookmarksView();
			}
		}
	}

	/**
	 * Reports true during the hide slide too, since GONE is set only when that animation ends.
	 */
	public boolean isBookmarksViewShown(){
		return (bookmarksMenuView.getVisibility() == View.VISIBLE) ? true : false;
	}


	/**
	 * Both paths make the panel visible and select its toolbar icon; only the animated path swaps
	 * in the highlighted icon and slides the panel down. getHeight returns the last laid-out
	 * height, so a panel never laid out starts at offset 0 and does not visibly slide.
	 */
	private void showBookmarksViewAnimated(boolean animated){

		if (!animated){
			bookmarksMenuView.setVisibility(View.VISIBLE);
			readerMenuTopBar.bookmarksImageView.setSelected(true);
		}else{
			bookmarksMenuView.setVisibility(View.VISIBLE);
			readerMenuTopBar.bookmarksImageView.setSelected(true);
			readerMenuTopBar.bookmarksImageView.setImageResource(R.drawable.reader_menu_open_bookmarks_on);
			bookmarksMenuView.setTranslationY(-bookmarksMenuView.getHeight());
			Utils.setViewHasTransientState(bookmarksMenuView);
			bookmarksMenuView.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0)
				.setInterpolator(accelerateDecelerateInterpolator)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// Hides the reflow button when the slide begins, in addition to the
						// setter's own call; hideReflowButton acts only while the button is
						// visible.
						hideReflowButton();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						bookmarksMenuView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
		}

	}

	/**
	 * Always animated, even when the panel was shown without animation. Icon, selection and
	 * keyboard are reset only in onAnimationEnd, so they change after the panel has moved out.
	 */
	private void hideBookmarksView(){
		

		Utils.setViewHasTransientState(bookmarksMenuView);
		bookmarksMenuView.animate()
			.setDuration(ANIMATION_DURATION)
			.translationY(-bookmarksMenuView.getHeight())
			.setInterpolator(accelerateDecelerateInterpolator)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					bookmarksMenuView.setVisibility(View.GONE);
					readerMenuTopBar.bookmarksImageView.setSelected(false);
					readerMenuTopBar.bookmarksImageView.setImageResource(R.drawable.reader_menu_open_bookmarks_off);
					Utils.hideKeyboardFrom(getContext(), bookmarksMenuView);
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			});

	}


	/**
	 * Same flow as the bookmarks setter with the roles swapped: opening the strip closes bookmarks
	 * if open, otherwise hides the reflow button.
	 */
	public void setCheminDeFerViewShownAnimated(boolean shown, boolean Animated){
		if(!isMenuAnimating){
			if (shown){
				showCheminDeFerViewAnimated(Animated);
				shownMenuElement = ShownMenuElement.CHEMIN_DE_FER;
				if (isBookmarksViewShown()) hideBookmarksView();
				else setReflowButtonShownAnimated(false);
			}else{
				hideCheminDeFerView();
			}
		}
	}


	public boolean isCheminDeFerViewShown(){
		return (cheminDeFerView.getVisibility() == View.VISIBLE) ? true : false;
	}


	/**
	 * Mirrors showBookmarksViewAnimated for the preview strip, including the slide from one strip
	 * height above its place.
	 */
	private void showCheminDeFerViewAnimated(boolean animated){

		if (!animated){
			cheminDeFerView.setVisibility(View.VISIBLE);
			readerMenuTopBar.showCheminDeFerImageView.setSelected(true);
		}else{
			cheminDeFerView.setVisibility(View.VISIBLE);
			readerMenuTopBar.showCheminDeFerImageView.setSelected(true);
			readerMenuTopBar.showCheminDeFerImageView.setImageResource(R.drawable.reader_menu_open_chemin_de_fer_on);
			cheminDeFerView.setTranslationY(-cheminDeFerView.getHeight());
			Utils.setViewHasTransientState(cheminDeFerView);
			cheminDeFerView.animate()
				.setDuration(ANIMATION_DURATION)
				.translationY(0)
				.setInterpolator(accelerateDecelerateInterpolator)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						hideReflowButton();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						cheminDeFerView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
		}

	}

	/**
	 * Public so other code can close only the strip; as with bookmarks, GONE and the icon reset
	 * come at the end of the slide.
	 */
	public void hideCheminDeFerView(){

		Utils.setViewHasTransientState(cheminDeFerView);
		cheminDeFerView.animate()
			.setDuration(ANIMATION_DURATION)
			.translationY(-cheminDeFerView.getHeight())
			.setInterpolator(accelerateDecelerateInterpolator)
			.setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					cheminDeFerView.setVisibility(View.GONE);
					readerMenuTopBar.showCheminDeFerImageView.setSelected(false);
					readerMenuTopBar.showCheminDeFerImageView.setImageResource(R.drawable.reader_menu_open_chemin_de_fer_off);
				}

				@Override
				public void onAnimationCancel(Animator animation) {}
			});

	}


	public void setReflowButtonShownAnimated(boolean shown){
		if (shown){
			showReflowButton();
		}else{
			hideReflowButton();
		}
	}
	
	/**
	 * Acts only when the button is not visible, so repeated calls do not restart the entry. It
	 * starts 200 px to the right and transparent, then slides left while fading to full opacity.
	 */
	private void showReflowButton(){
		
		if (openReflowImageView.getVisibility() != View.VISIBLE){
			
			openReflowImageView.setVisibility(View.VISIBLE);
			openReflowImageView.setTranslationX(200);
			openReflowImageView.setAlpha(0);
			Utils.setViewHasTransientState(openReflowImageView);
			openReflowImageView.animate()
				.setDuration(ANIMATION_DURATION)
				.translationX(0)
				.alpha(1)
				.setInterpolator(accelerateDecelerateInterpolator)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
		}
		
	}
	
	/**
	 * Acts only while the button is visible; it slides 200 px right and fades out, and GONE at the
	 * end makes the next show call run again.
	 */
	public void hideReflowButton(){
		

		if (openReflowImageView.getVisibility() == View.VISIBLE){
			Utils.setViewHasTransientState(openReflowImageView);
			openReflowImageView.animate()
				.setDuration(ANIMATION_DURATION)
				.translationX(200)
				.alpha(0)
				.setInterpolator(accelerateDecelerateInterpolator)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationRepeat(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						openReflowImageView.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {}
				});
		}

	}

}
