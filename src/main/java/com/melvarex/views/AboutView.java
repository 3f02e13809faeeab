/*
 * Lays out an about screen by hand. A header band across the top holds a centred title, a menu
 * toggle and a share button, with a "proposed by" caption, a separator and the app logo centred
 * inside it. Below it sit an optional editor-information web view, then a brand logo, a brand
 * description and an optional terms-of-use link, all stacked up from the bottom edge.
 * onFinishInflate looks up the children once, and the owner then fills them through the setters
 * and the show/hide methods. onMeasure sizes each child from the header height and the caption's
 * measured size, and onLayout places them from those measured sizes, so the web view's and the
 * terms link's visibility steer both passes.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

/**
 * Extends ViewGroup directly, so child positions come only from onMeasure and onLayout below and
 * not from layout params in the XML.
 */
public class AboutView extends ViewGroup {
	
	
	// Top background view
	private View topBackgroundView;
	
	// Menu button view.
	private ImageView openMenuButton;
	
	// About text view.
	private TextView aboutTextView;

	// Share button view.
	private View shareButton;
	
	// Proposed by... text view.
	private TextView proposedByTextView;
	
	// Separator between Proposed by ... text view and application logo.
	private ImageView separatorImageView;
	
	// Separator above the terms of use link.
	private ImageView secondSeparatorImageView;
	
	// Application logo view.
	private ImageView applicationLogoImageView;
	
	// Terms of use link.
	private TextView termsOfUseTextView;
	
	// Editor information web view
	private WebView editorInformationWebView;
	
	// Brand logo view.
	private View brandLogoView;
	
	// Brand description view.
	private View brandDescriptionView;
	
	// Share button weak callback.
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

	// About view weak callback.
	private WeakReference<AboutViewCallback> aboutViewCallbackWeakReference;

	// Share button click listener.
	private OnClickListener shareButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// setShareButtonCallback must run before the first tap, since the reference field
			// itself is read directly; a callback that has been collected turns the tap into a
			// no-op.
			if(null != shareButtonCallbackWeakReference.get())
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
		}
	};
	
	// Terms of use on click listener
	private OnClickListener onTermsOfUseClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Both the reference field and its target are checked, so a tap before
			// setAboutViewCallback, or after the callback has been collected, does nothing.
			if(null != aboutViewCallbackWeakReference && null != aboutViewCallbackWeakReference.get())
				aboutViewCallbackWeakReference.get().onTermsOfUseLinkClicked();
		}
	};
	
	/**
	 * Implemented by the owner to react to the terms-of-use link, and registered through
	 * setAboutViewCallback.
	 */
	public interface AboutViewCallback {
		public void onTermsOfUseLinkClicked();
	}

	
	// Default constructor and override parents default constructors, to make them public.
	public AboutView(Context context) { super(context); }
	public AboutView(Context context, AttributeSet attrs) { super(context, attrs); }
	public AboutView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// initView runs only after inflation has added the children, because every findViewById in
		// it needs them present.
		initView();
	}
	
	/**
	 * Get views references.
	 */
	public void initView() {
		this.topBackgroundView = findViewById(R.id.top_background); 
		this.openMenuButton = (ImageView)findViewById(R.id.open_menu_button);
		this.aboutTextView = (TextView)findViewById(R.id.about_text_view);
		
		// In landscape the menu button is hidden, and the check below then leaves it without a
		// click listener.
		if(this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.openMenuButton.setVisibility(GONE);
		
		if(null != this.openMenuButton && View.GONE != this.openMenuButton.getVisibility())
			this.openMenuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Toggles the shared sliding menu: it closes it if it is showing and opens it
					// otherwise. MainFragment's static menu must exist by the time of the tap.
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if(slidingMenu.isMenuShowing())
						slidingMenu.showContent();
					else
						slidingMenu.showMenu();
				}
			});
		
		this.shareButton = findViewById(R.id.share_button_about);
		// Wired once here; the listener reads the callback reference at tap time, so the callback
		// can be set after inflation.
		this.shareButton.setOnClickListener(this.shareButtonClickListener);
		
		this.proposedByTextView = (TextView)findViewById(R.id.proposed_by_text_view);

		this.separatorImageView = (ImageView) findViewById(R.id.separator_image_view);

		this.applicationLogoImageView = (ImageView) findViewById(R.id.app_logo_image_view);
		
		this.editorInformationWebView = (WebView)findViewById(R.id.editor_information_web_view);
		this.editorInformationWebView.setVerticalScrollBarEnabled(true);
		
		this.brandLogoView = findViewById(R.id.brand_logo_image_view);
		
		this.brandDescriptionView = findViewById(R.id.brand_description_text_view);
		
		this.secondSeparatorImageView = (ImageView)findViewById(R.id.second_separator_image_view);
		
		this.termsOfUseTextView = (TextView)findViewById(R.id.terms_of_use_text_view);
		this.termsOfUseTextView.setOnClickListener(this.onTermsOfUseClickListener);
	}
	
	/**
	 * @param shareButtonCallback : share button calllback.
	 */
	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		// Only a weak reference is kept, so this view does not hold the callback's owner in
		// memory; the caller must keep its own strong reference or taps stop reaching it.
		this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	/**
	 * @param aboutViewCallback : about view calllback.
	 */
	public void setAboutViewCallback(AboutViewCallback aboutViewCallback) {
		// Held weakly like the share callback, with the same need for the caller to keep it alive.
		this.aboutViewCallbackWeakReference = new WeakReference<AboutView.AboutViewCallback>(aboutViewCallback);
	}

	/**
	 * onMeasure and onLayout measure and place the link and its separator only while the link is
	 * VISIBLE, and the web view then gives up the height they take.
	 */
	public void showTermsOfUseLink() {
		this.secondSeparatorImageView.setVisibility(VISIBLE);
		this.termsOfUseTextView.setVisibility(VISIBLE);
	}

	/**
	 * @param html : editor information HTML.
	 */
	public void fillWebViewWithHTML(String html) {
		// A transparent background lets this view's own background show behind the page.
		this.editorInformationWebView.setBackgroundColor(Color.TRANSPARENT);
		// Overview mode combined with a wide viewport zooms the page out so its layout width fits
		// the view.
		this.editorInformationWebView.getSettings().setLoadWithOverviewMode(true);
		this.editorInformationWebView.getSettings().setUseWideViewPort(true);
		// loadDataWithBaseURL takes the HTML as is, so '#' or '%' in it need no escaping.
		this.editorInformationWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		// Making the web view visible switches onMeasure to the smaller header band and gives the
		// web view the leftover height; a visibility change also requests a new layout pass.
		this.editorInformationWebView.setVisibility(View.VISIBLE);
		this.editorInformationWebView.setScaleX(1f);
	}

	/**
	 * @param title : application view title.
	 */
	public void setViewTitle(String title) {
		this.aboutTextView.setText(title);
	}
	
	/**
	 * Hide certain views that purpose is to indentify developer identity (Logo + description).
	 */
	public void hideDeveloperIdentityInformation() {
		// onMeasure and onLayout still call measure and layout on both views; GONE only keeps them
		// from being drawn.
		this.brandLogoView.setVisibility(GONE);
		this.brandDescriptionView.setVisibility(GONE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Inits.
		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Top background height.
		int topBackgroundHeight = (int) (screenViewHeight / GenericConst.GOLDEN_RATIO);  // High of top background view regarding golden ratio.
		// With the web view shown, the band shrinks to 0.381966011231047 of the height; for a 1000
		// px tall view that is (int) 381.966 = 381 px.
		if(View.VISIBLE == this.editorInformationWebView.getVisibility())
			topBackgroundHeight = (int) (screenViewHeight * 0.381966011231047); // When editor information is present on screen, space for top background view should be limited.
		
		// Top background view.
		this.topBackgroundView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(topBackgroundHeight, MeasureSpec.EXACTLY));
		
		// The menu button gets an exact height from the dimension resource and whatever width its
		// content needs.
		int openMenuButtonDesiredHeight = (int) getResources().getDimension(R.dimen.menu_button_height);
		this.openMenuButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
								    MeasureSpec.makeMeasureSpec(openMenuButtonDesiredHeight, MeasureSpec.EXACTLY));
		
		// Unspecified specs let the title, the caption and, on phones, the share button take their
		// natural sizes, which onLayout then centres.
		this.aboutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
								   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	
		// On tablets the share button is forced to exactly 120 x 50 dp, converted to pixels for
		// this context.
		if(MainActivity.DEVICE_IS_A_TABLET)
			this.shareButton.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(this.getContext(), 120), MeasureSpec.EXACTLY),
									 MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(this.getContext(), 50), MeasureSpec.EXACTLY));
		else
			this.shareButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
								  	 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		this.proposedByTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
									    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// The separator spans exactly the caption's width and is 1 dp thick, so the caption must
		// already be measured at this point.
		this.separatorImageView.measure(MeasureSpec.makeMeasureSpec(proposedByTextView.getMeasuredWidth(), MeasureSpec.EXACTLY),
									    MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(this.getContext(), 1), MeasureSpec.EXACTLY)); 			
		
		// app_logo_image_view height. Top background height - (menu_button_height + 4 * proposed_by_text_view_height).
		int applicationLogoImageViewHeight = topBackgroundHeight - (this.openMenuButton.getMeasuredHeight() + 4 * this.proposedByTextView.getMeasuredHeight());

		// Example: a 600 px header, a 48 px menu button and a 30 x 300 px caption give 600 - (48 +
		// 4 * 30) = 432, which is clamped here to 300. The logo is then measured AT_MOST 300 x
		// 300, so it may come out smaller.
		if(applicationLogoImageViewHeight > this.proposedByTextView.getMeasuredWidth()) // Limit the height of app_logo_image_view to be at most equal to proposed_by_text_view's width.
			applicationLogoImageViewHeight = this.proposedByTextView.getMeasuredWidth();
		
		this.applicationLogoImageView.measure(MeasureSpec.makeMeasureSpec(this.proposedByTextView.getMeasuredWidth(), MeasureSpec.AT_MOST),
											  MeasureSpec.makeMeasureSpec(applicationLogoImageViewHeight, MeasureSpec.AT_MOST));

		// brand_logo_image_view has a width : height ratio that comply with golden ratio.
		this.brandLogoView.measure(MeasureSpec.makeMeasureSpec((int) (this.proposedByTextView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.AT_MOST),
								   MeasureSpec.makeMeasureSpec(this.proposedByTextView.getMeasuredWidth(), MeasureSpec.AT_MOST));
		
		// brand description view's width should be 9/10 of parent view's width, its height is calculated, see onLayout for more details.
		this.brandDescriptionView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth * 9/10, MeasureSpec.EXACTLY),
										  MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
		
		// Terms of use text view.
		if(View.VISIBLE == this.termsOfUseTextView.getVisibility())
			this.termsOfUseTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
											MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// About web view. 
		if(View.VISIBLE == this.editorInformationWebView.getVisibility()) {
			
			// Whatever height is left after the header band, brand logo, description, the terms
			// of use link and their margins goes to the web view.
			int margin = this.proposedByTextView.getMeasuredHeight();
			// Example: a 1000 px view with a 381 px header, a 100 px brand logo, an 80 px
			// description and a 30 px margin leaves 1000 - (100 + 381 + 80 + 60) = 379 px.
			int heightAllowedForTheAboutWebView = screenViewHeight - (this.brandLogoView.getMeasuredHeight() + topBackgroundHeight + this.brandDescriptionView.getMeasuredHeight() + 2 * margin);
			if(View.VISIBLE == this.termsOfUseTextView.getVisibility()) {
				// With the terms link shown as a 30 px text and a 1 px separator, the 379 px drops
				// by 30 + 1 + 60 to 288 px.
				heightAllowedForTheAboutWebView -= this.termsOfUseTextView.getMeasuredHeight() + this.separatorImageView.getMeasuredHeight() + 2 * margin;
			}
			// Clamped so that a short screen yields a zero AT_MOST limit instead of a negative
			// size.
			heightAllowedForTheAboutWebView = Math.max(0, heightAllowedForTheAboutWebView);
			
			// The width follows this view's own spec, and the height is only a ceiling, so short
			// content leaves space that onLayout splits evenly above and below.
			this.editorInformationWebView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightAllowedForTheAboutWebView, MeasureSpec.AT_MOST));
		}
		
		// Separator view.
		if(View.VISIBLE == this.secondSeparatorImageView.getVisibility())
			this.secondSeparatorImageView.measure(MeasureSpec.makeMeasureSpec(this.separatorImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), 
												  MeasureSpec.makeMeasureSpec(this.separatorImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		
		
		
		// onMeasure has to end with setMeasuredDimension, or the framework throws an
		// IllegalStateException.
		this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Inits. 
		int currentViewWidth = right - left;
		// The caption's height doubles as the uniform gap between stacked elements, the same
		// margin onMeasure budgeted for.
		int margin = this.proposedByTextView.getMeasuredHeight();
		
		// Layout top background view.
		this.topBackgroundView.layout(left, top, right, this.topBackgroundView.getMeasuredHeight());
		
		// Layout menu button.
		int menuButtonLeft = 0;
		int menuButtonTop = 0;
		int menuButtonRight = menuButtonLeft + this.openMenuButton.getMeasuredWidth();
		// The bottom sits 12 dp past the measured height, the same 12 dp the title is pushed down,
		// so the button's frame is stretched by that amount.
		int menuButtonBottom = Utils.convertDpIntoItsEquivalentPx(this.getContext(), 12) + this.openMenuButton.getMeasuredHeight();
		
		this.openMenuButton.layout(menuButtonLeft, menuButtonTop, menuButtonRight, menuButtonBottom);
		
		// Layout about text view.
		int aboutTextViewLeft = (currentViewWidth - this.aboutTextView.getMeasuredWidth()) / 2;
		int aboutTextViewTop = Utils.convertDpIntoItsEquivalentPx(this.getContext(), 12);
		int aboutTextViewRight = aboutTextViewLeft + this.aboutTextView.getMeasuredWidth();
		int aboutTextViewBottom = aboutTextViewTop + this.aboutTextView.getMeasuredHeight();
		
		this.aboutTextView.layout(aboutTextViewLeft, aboutTextViewTop, aboutTextViewRight, aboutTextViewBottom);
		
		// Layout share button.
		int shareButtonRight = right - Utils.convertDpIntoItsEquivalentPx(this.getContext(), 15); // 15 dp right margin.
		int shareButtonLeft = right - this.shareButton.getMeasuredWidth();
		// The share button takes the title's top and bottom, so its height follows the title's row
		// rather than its own measured height.
		int shareButtonTop = this.aboutTextView.getTop();
		int shareButtonBottom = aboutTextViewTop + this.aboutTextView.getMeasuredHeight();
		
		this.shareButton.layout(shareButtonLeft, shareButtonTop, shareButtonRight, shareButtonBottom);
		
		// All electemnst from proposed_by_text_view to app_logo_image_view. 
		int followingElementsHeight = this.proposedByTextView.getMeasuredHeight() + this.applicationLogoImageView.getMeasuredHeight() + 2 * margin; 
		
		// Layout proposed by text view.
		int proposedByTextViewLeft = (currentViewWidth - this.proposedByTextView.getMeasuredWidth()) / 2;
		// The caption, separator and logo block is shifted below the title by half the header
		// space it leaves free. Example: a 381 px header, a 30 px caption, a 200 px logo and a 30
		// px margin make a 290 px block, giving an offset of (381 - 290) / 2 = 45 px.
		int proposedByTextViewTop = this.aboutTextView.getBottom() + (this.topBackgroundView.getMeasuredHeight() - followingElementsHeight) / 2;
		int proposedByTextViewRight = proposedByTextViewLeft + this.proposedByTextView.getMeasuredWidth();
		int proposedByTextViewBottom = proposedByTextViewTop + this.proposedByTextView.getMeasuredHeight();
		
		this.proposedByTextView.layout(proposedByTextViewLeft, proposedByTextViewTop, proposedByTextViewRight, proposedByTextViewBottom);

		// Layout separator view.
		int separatorImageViewLeft = (currentViewWidth - this.separatorImageView.getMeasuredWidth()) / 2;
		// The separator and then the logo each start one margin below the element above, reading
		// bounds that were just assigned, so these layout calls must stay in this order.
		int separatorImageViewTop = this.proposedByTextView.getBottom() + margin;
		int separatorImageViewRight = separatorImageViewLeft + this.separatorImageView.getMeasuredWidth();
		int separatorImageViewBottom = separatorImageViewTop + this.separatorImageView.getMeasuredHeight();
		
		this.separatorImageView.layout(separatorImageViewLeft, separatorImageViewTop, separatorImageViewRight, separatorImageViewBottom);
		
		
		// Layout app_logo_image_view.
		int applicationLogoImageViewLeft = (currentViewWidth - this.applicationLogoImageView.getMeasuredWidth()) / 2;
		int applicationLogoImageViewTop = separatorImageView.getBottom() + margin;
		int appLogoImageViewRight = applicationLogoImageViewLeft + this.applicationLogoImageView.getMeasuredWidth();
		int appLogoImageViewBottom = applicationLogoImageViewTop + this.applicationLogoImageView.getMeasuredHeight();
		
		this.applicationLogoImageView.layout(applicationLogoImageViewLeft, applicationLogoImageViewTop, appLogoImageViewRight, appLogoImageViewBottom);

		// Bottom items bottom.
		int bottomItemsBottom = bottom - margin;
		
		// Layout terms of use link.
		if(View.VISIBLE == this.termsOfUseTextView.getVisibility()) {
			// Layout terms of use link.
			int termsOfUseLinkBottom = bottom - margin; 
			// The link is pinned one margin above the bottom and the second separator one margin
			// above the link; when the link is hidden, the brand stack's base stays one margin
			// above the bottom.
			int termsOfUseLinkLeft = (currentViewWidth - this.termsOfUseTextView.getMeasuredWidth()) / 2;
			int termsOfUseLinkTop = termsOfUseLinkBottom - this.termsOfUseTextView.getMeasuredHeight();
			int termsOfUseLinkRight = termsOfUseLinkLeft + this.termsOfUseTextView.getMeasuredWidth();
			
			this.termsOfUseTextView.layout(termsOfUseLinkLeft, termsOfUseLinkTop, termsOfUseLinkRight, termsOfUseLinkBottom);
			
			// Layout second separator image view.
			int secondSeparatorImageViewBottom = this.termsOfUseTextView.getTop() - margin;
			int secondSeparatorImageViewLeft = (currentViewWidth - this.secondSeparatorImageView.getMeasuredWidth()) / 2;
			int secondSeparatorImageViewTop = secondSeparatorImageViewBottom - this.secondSeparatorImageView.getMeasuredHeight();
			int secondSeparatorImageViewRight = secondSeparatorImageViewLeft + this.secondSeparatorImageView.getMeasuredWidth();
			
			this.secondSeparatorImageView.layout(secondSeparatorImageViewLeft, secondSeparatorImageViewTop, secondSeparatorImageViewRight, secondSeparatorImageViewBottom);
			
			// Lifts the base of the brand stack above the link and its separator.
			bottomItemsBottom = this.secondSeparatorImageView.getTop() - margin;
		}
		

		// Brand description.
		int brandDescriptionViewLeft = (currentViewWidth - this.brandDescriptionView.getMeasuredWidth()) / 2;
		// The description hangs from the computed base and the brand logo sits one margin above
		// it, so this stack is built bottom-up.
		int brandDescriptionViewTop = bottomItemsBottom - this.brandDescriptionView.getMeasuredHeight();
		int brandDescriptionViewRight = brandDescriptionViewLeft + this.brandDescriptionView.getMeasuredWidth();
		
		this.brandDescriptionView.layout(brandDescriptionViewLeft, brandDescriptionViewTop, brandDescriptionViewRight, bottomItemsBottom);
		
		int brandLogoViewBottom = this.brandDescriptionView.getTop() - margin;
		int brandLogoViewLeft = (currentViewWidth - this.brandLogoView.getMeasuredWidth()) / 2;
		int brandLogoViewTop = brandLogoViewBottom - this.brandLogoView.getMeasuredHeight();
		int brandLogoViewRight = brandLogoViewLeft + this.brandLogoView.getMeasuredWidth();

		this.brandLogoView.layout(brandLogoViewLeft, brandLogoViewTop, brandLogoViewRight, brandLogoViewBottom);
		
		// About web view position.
		int availableSpaceForAboutWebView = (this.brandLogoView.getTop() - topBackgroundView.getBottom());
		
		int aboutWebViewLeft = left;
		// The web view is centred vertically in the gap between the header and the brand logo.
		// Example: a 400 px gap and a 300 px web view put its top 50 px below the header.
		int aboutWebViewTop = this.topBackgroundView.getBottom() + (availableSpaceForAboutWebView - this.editorInformationWebView.getMeasuredHeight()) / 2; 
		int aboutWebViewRight = right;
		int aboutWebViewBottom = aboutWebViewTop + this.editorInformationWebView.getMeasuredHeight();

		this.editorInformationWebView.layout(aboutWebViewLeft, aboutWebViewTop, aboutWebViewRight, aboutWebViewBottom);
		
	}
	
}
