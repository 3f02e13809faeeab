/*
 * Inflates an issue-details layout into itself and places each child by hand. A header sits at the
 * top, with an optional supplements indicator below its right edge. The issue view fills the
 * height that is left, subscription buttons and a half-height supplements panel are pinned to the
 * bottom, and a dimming overlay covers the whole view. Taps on the indicator, the two subscription
 * buttons and the overlay go to one weakly held callback, and the back text goes to a second one.
 * Callers change child visibility through the fill and show/hide methods, and onMeasure and
 * onLayout read those visibilities to decide which children get measured and placed.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class IssueDetailsView extends ViewGroup 
{

	private View dimmedView;
	private RelativeLayout headerLayout;
	private LinearLayout supplementsIndicatorLayout;
	private TextView supplementsCountTextView;
	private TextView goBackTextView;
	private TextView supplementsIncludedTextView;
	public SupplementsLayout supplementsLayout;
	public IssueViewXL issueLayout;
	private SubscriptionButtonsView subscriptionButtonsView;
	/**
	 * Only weak references are kept, so the owner must hold its own strong reference or events are
	 * silently dropped once it is collected. The setters must run before any tap arrives, because
	 * the listeners call get() on these fields directly.
	 */
	private WeakReference<IssueDetailsViewCallback> issueDetailsViewCallbackWeakReference;
	private WeakReference<BackButtonCallback> backButtonCallbackWeakReference;
	
	/**
	 * Set as tags on the two subscription buttons in initView and parsed back in onClickListener;
	 * the values only need to differ from each other.
	 */
	static final int SUBSCRIBE_BUTTON_TAG = 26;
	static final int ALREADY_MEMBER_BUTTON_TAG = 85;
	/**
	 * Milliseconds for both the fade-in and the fade-out of the dimmed overlay.
	 */
	static final int ANIMATION_DURATION = 400;
	
	public enum IssueType
	{
		ISSUE,SUPPLEMENT
	}
	
	public interface IssueDetailsViewCallback
	{
		public void onDimmedViewClicked();
		public void onSupplementsButtonClicked();
		public void onAlreadyMemeberButtonClicked();
		public void onSubscriptionButtonClicked();
	}
	

	/**
	 * All three constructors inflate the children immediately through initView, so the child
	 * fields are usable right after construction.
	 */
	public IssueDetailsView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView();
	}

	public IssueDetailsView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView();
	}

	public IssueDetailsView(Context context) 
	{
		super(context);
		initView();
	}
	
	/**
	 * Replaces any earlier callback; the view keeps no strong reference to the caller.
	 */
	public void setIssueDetailsViewCallback(IssueDetailsViewCallback issueDetailsViewCallback)
	{
		issueDetailsViewCallbackWeakReference = new WeakReference<IssueDetailsView.IssueDetailsViewCallback>(issueDetailsViewCallback);
	}
	
	public void setBackButtonCallback(BackButtonCallback backButtonCallback)
	{
		backButtonCallbackWeakReference = new WeakReference<BackButtonCallback>(backButtonCallback);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
	}
	
	/**
	 * The layout is inflated with attachToRoot true, so its views become direct children that
	 * onMeasure and onLayout position themselves. onClickListener and onTouchListener are instance
	 * field initialisers, which run before the constructor body calls initView, so they are not
	 * null when registered here.
	 */
	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.issue_details_layout, this, true);
		headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
		supplementsIndicatorLayout = (LinearLayout) findViewById(R.id.supplements_indicator_layout);
		supplementsIndicatorLayout.setOnClickListener(onClickListener);
		supplementsCountTextView = (TextView) supplementsIndicatorLayout.findViewById(R.id.supplements_count_text_view);
		supplementsIncludedTextView = (TextView) supplementsIndicatorLayout.findViewById(R.id.supplements_included_text_view);
		issueLayout = (IssueViewXL) findViewById(R.id.issue_layout);
		subscriptionButtonsView = (SubscriptionButtonsView) findViewById(R.id.subscription_buttons_layout);
		dimmedView = findViewById(R.id.dimmed_view);
		dimmedView.setOnTouchListener(onTouchListener);
		supplementsLayout = (SupplementsLayout) findViewById(R.id.supplements_layout);
		subscriptionButtonsView.alreadyMemberButton.setTag(ALREADY_MEMBER_BUTTON_TAG);
		subscriptionButtonsView.alreadyMemberButton.setOnClickListener(onClickListener);
		subscriptionButtonsView.subscribeButton.setTag(SUBSCRIBE_BUTTON_TAG);
		subscriptionButtonsView.subscribeButton.setOnClickListener(onClickListener);
		
		// The open-menu button may be absent from the inflated layout, hence the null check; when
		// present it toggles the shared sliding menu between its menu and its content.
		ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		if (openMenuButton != null)
		{
			openMenuButton.setOnClickListener(new OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					
					if (slidingMenu.isMenuShowing())
					{
						slidingMenu.showContent();
					}
					else
					{
						slidingMenu.showMenu();
					}
				}
				
			});
		}
		
		goBackTextView = (TextView) findViewById(R.id.go_back_text_view);
		// The string is HTML-escaped before being shown as plain text.
		goBackTextView.setText(TextUtils.htmlEncode(getContext().getString(R.string.go_back)));
		goBackTextView.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				if (backButtonCallbackWeakReference.get() != null)
				{
					backButtonCallbackWeakReference.get().onBackButtonPressedEventHandled();
				}
			}
		});
		

	}
	
	/**
	 * Visibility is set before alpha is reset to 0, so the overlay is laid out and catches touches
	 * for the whole fade up to 0.6.
	 */
	public void showDimmedView()
	{
		dimmedView.setVisibility(View.VISIBLE);
		dimmedView.setAlpha(0);
		Utils.setViewHasTransientState(dimmedView);
		dimmedView.animate().setDuration(ANIMATION_DURATION).alpha(0.6f).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener()
		{
			
			@Override
			public void onAnimationStart(Animator arg0){}
			
			@Override
			public void onAnimationRepeat(Animator arg0){}
			
			@Override
			public void onAnimationEnd(Animator arg0)
			{
				// Pins the final alpha once the fade-in completes.
				dimmedView.setAlpha(0.6f);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0){}
		});
	}
	
	/**
	 * Fades to fully transparent, then sets GONE at the end so the overlay stops taking touches
	 * and is skipped by onMeasure and onLayout. Alpha is left at 0, which showDimmedView resets
	 * anyway.
	 */
	public void hideDimmedView()
	{
		Utils.setViewHasTransientState(dimmedView);
		dimmedView.animate().setDuration(ANIMATION_DURATION).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new Animator.AnimatorListener()
		{
				
			@Override
			public void onAnimationStart(Animator arg0){}
				
			@Override
			public void onAnimationRepeat(Animator arg0){}
				
			@Override
			public void onAnimationEnd(Animator arg0)
			{
				dimmedView.setVisibility(View.GONE);
			}
				
			@Override
			public void onAnimationCancel(Animator arg0){}
		});
	}
	
	/**
	 * Returns true for every event so the overlay consumes the whole gesture and nothing beneath
	 * it gets the touch. Only ACTION_UP fires the callback, so one tap yields one
	 * onDimmedViewClicked.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
				{
					if (issueDetailsViewCallbackWeakReference.get() != null)
					{
						issueDetailsViewCallbackWeakReference.get().onDimmedViewClicked();
					}
					
					break;
				}
				
			}
			
			return true;
	 }
	};
	
	/**
	 * Shared by the supplements indicator and both subscription buttons. The indicator is
	 * recognised by its id, and the buttons by their tags. Any tag other than SUBSCRIBE_BUTTON_TAG
	 * is treated as the already-member button.
	 */
	private OnClickListener onClickListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			if (issueDetailsViewCallbackWeakReference.get() != null)
			{
				if (view.getId() == R.id.supplements_indicator_layout)
				{
					issueDetailsViewCallbackWeakReference.get().onSupplementsButtonClicked();
				}
				else
				{
					// the subscription buttons are told apart by the tag set in initView
					if (Integer.parseInt(view.getTag().toString()) == SUBSCRIBE_BUTTON_TAG)
					{
						issueDetailsViewCallbackWeakReference.get().onSubscriptionButtonClicked();
					}
					else
					{
						issueDetailsViewCallbackWeakReference.get().onAlreadyMemeberButtonClicked();
					}
				}
			}
		}
	};
	
	/**
	 * Non-static inner class, so instances are created through an existing view, as in view.new
	 * IssueDetailsViewAdapter(). Every flag defaults to false.
	 */
	public class IssueDetailsViewAdapter
	{
		public boolean showSubscriptionButton;
		public boolean showAlreadyMemberButton;
		public boolean showSupplement;
	}
	
	/**
	 * A true flag makes its button and the button bar visible, while a false flag leaves the
	 * current visibility as it is. The supplements panel and the overlay are always hidden here,
	 * whatever the flags say.
	 */
	public void fillIssueDetailsViewWithDataFromAdapter(IssueDetailsViewAdapter issueDetailsViewAdapter)
	{
		if (issueDetailsViewAdapter.showAlreadyMemberButton)
		{
			subscriptionButtonsView.alreadyMemberButton.setVisibility(View.VISIBLE);
			subscriptionButtonsView.setVisibility(View.VISIBLE);
		}
		
		if (issueDetailsViewAdapter.showSubscriptionButton)
		{
			subscriptionButtonsView.subscribeButton.setVisibility(View.VISIBLE);
			subscriptionButtonsView.setVisibility(View.VISIBLE);
		}
		
		supplementsLayout.setVisibility(View.GONE);
		dimmedView.setVisibility(View.GONE);
		
	}
	
	/**
	 * Runs only when the issue's download overlay is not visible. The bottom button and the
	 * subscription bar join the animation only if they are currently shown, and resetAnimation is
	 * called after all views are queued.
	 */
	public void animateIssueDetailsView()
	{
		if (issueLayout.downloadOverlay.getVisibility() != View.VISIBLE)
		{
			DetailViewAnimationManager detailViewAnimationManager = new DetailViewAnimationManager(getContext());
			detailViewAnimationManager.animateGoBackTextView(goBackTextView);
			detailViewAnimationManager.animateViewVertically(issueLayout.issueImageView, 500);
			detailViewAnimationManager.animateViewVertically(issueLayout.topButton, 200);
			
			if (issueLayout.bottomButton.getVisibility() == View.VISIBLE)
			{
				detailViewAnimationManager.animateViewVertically(issueLayout.bottomButton, 200);
			}
			
			if (subscriptionButtonsView.getVisibility() == View.VISIBLE)
			{
				detailViewAnimationManager.animateViewVertically(subscriptionButtonsView, 200);
			}
			
			detailViewAnimationManager.resetAnimation();
		}
		
	}
	
	/**
	 * For a count of 3 the count text reads "+3", and the label uses the quantity form of
	 * supplements_included chosen for 3.
	 */
	public void showSupplementsButtonWithCount(int supplementCount)
	{
		supplementsIndicatorLayout.setVisibility(View.VISIBLE);
		supplementsCountTextView.setText(String.format("+%d", supplementCount));
		supplementsIncludedTextView.setText(getResources().getQuantityString(R.plurals.supplements_included, supplementCount));
	}
	
	public void hideSupplementsButton()
	{
		supplementsIndicatorLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both sizes are taken from the specs whatever their mode, so the view always fills the
		// space its parent offers.
		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);
		headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		if (supplementsIndicatorLayout.getVisibility() == View.VISIBLE)
		{
			supplementsIndicatorLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		if (subscriptionButtonsView.getVisibility() == View.VISIBLE)
		{
			subscriptionButtonsView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 45), MeasureSpec.EXACTLY));
		}
		
		// The issue view gets whatever height is left. For example, with a height of 1000, a
		// header of 100, an indicator of 40, 15 dp converting to 30 px and 45 dp to 90 px, it gets
		// 1000 - 100 - (40 + 30) - 90 = 740.
		int issueLayoutHeight = screenViewHeight - headerLayout.getMeasuredHeight();
		
		if (supplementsIndicatorLayout.getVisibility() == View.VISIBLE)
		{
			issueLayoutHeight -= (supplementsIndicatorLayout.getMeasuredHeight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 15));
		}
		
		if (dimmedView.getVisibility() == View.VISIBLE)
		{
			// The overlay takes the parent's own specs, so it matches this view's full size.
			dimmedView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		if (subscriptionButtonsView.getVisibility() == View.VISIBLE)
		{
			issueLayoutHeight -= subscriptionButtonsView.getMeasuredHeight();
		}
		
		issueLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(issueLayoutHeight, MeasureSpec.EXACTLY));
		
		if (supplementsLayout.getVisibility() == View.VISIBLE)
		{
			// The supplements panel is fixed at half the screen height and does not reduce the
			// issue view's height.
			supplementsLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(screenViewHeight / 2, MeasureSpec.EXACTLY));
		}
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Each child is placed from the measured sizes, with visibility checks that mirror
		// onMeasure, so any new child must be handled in both methods.
		int viewWidth = right - left;
		int viewHeight = bottom - top;
		
		headerLayout.layout(0, 0, viewWidth, headerLayout.getMeasuredHeight());
		
		if (supplementsIndicatorLayout.getVisibility() == View.VISIBLE)
		{
			// The indicator sits 15 dp in from the header's right edge and 15 dp below it, which
			// is the 15 dp that onMeasure subtracted.
			int supplementsIndicatorLayoutRight = headerLayout.getRight() - Utils.convertDpIntoItsEquivalentPx(getContext(), 15);
			int supplementsIndicatorLayoutLeft = supplementsIndicatorLayoutRight - supplementsIndicatorLayout.getMeasuredWidth();
			int supplementsIndicatorLayoutTop = headerLayout.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 15);
			int supplementsIndicatorLayoutBottom = supplementsIndicatorLayoutTop + supplementsIndicatorLayout.getMeasuredHeight();
			supplementsIndicatorLayout.layout(supplementsIndicatorLayoutLeft, supplementsIndicatorLayoutTop, supplementsIndicatorLayoutRight, supplementsIndicatorLayoutBottom);
		}
		
		if (dimmedView.getVisibility() == View.VISIBLE)
		{
			dimmedView.layout(0, 0, viewWidth, viewHeight);
		}
		
		// The issue view starts below the indicator when it is shown, otherwise directly below the
		// header.
		int issueLayoutTop = headerLayout.getBottom();
		
		if (supplementsIndicatorLayout.getVisibility() == View.VISIBLE)
		{
			issueLayoutTop = supplementsIndicatorLayout.getBottom();
		}
		
		// The issue view was measured at the full width, so this centring gives a left edge of 0.
		int issueLayoutLeft = (viewWidth - issueLayout.getMeasuredWidth()) / 2;
		int issueLayoutRight = issueLayoutLeft + issueLayout.getMeasuredWidth();
		int issueLayoutBottom = issueLayoutTop + issueLayout.getMeasuredHeight();
		issueLayout.layout(issueLayoutLeft, issueLayoutTop, issueLayoutRight, issueLayoutBottom);
		
		if (subscriptionButtonsView.getVisibility() == View.VISIBLE)
		{
			int subscriptionLinearLayoutLeft = 0;
			// The button bar is pinned to the bottom edge. Since its height was taken out of the
			// issue view's height, it sits just under the issue view with no overlap.
			int subscriptionLinearLayoutTop = viewHeight - subscriptionButtonsView.getMeasuredHeight();
			int subscriptionLinearLayoutRight = viewWidth;
			int subscriptionLinearLayoutBottom = viewHeight;
			subscriptionButtonsView.layout(subscriptionLinearLayoutLeft, subscriptionLinearLayoutTop, subscriptionLinearLayoutRight, subscriptionLinearLayoutBottom);
		}
		
		if (supplementsLayout.getVisibility() == View.VISIBLE)
		{
			// The supplements panel is pinned to the bottom and covers the lower half of the view,
			// overlapping the issue view and the button bar.
			int supplementsLayoutBottom = viewHeight;
			int supplementsLayoutTop = viewHeight - supplementsLayout.getMeasuredHeight();
			int supplementsLayoutLeft = 0;
			int supplementsLayoutRight = viewWidth;
			supplementsLayout.layout(supplementsLayoutLeft, supplementsLayoutTop, supplementsLayoutRight, supplementsLayoutBottom);
		}
		
	}

}
