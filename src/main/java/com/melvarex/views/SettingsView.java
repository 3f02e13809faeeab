/*
 * Lays out a settings screen by hand: a header with share and menu buttons at the top, a contact
 * block with a support-email button in the upper part of the free space, and device and version
 * lines pinned to the bottom. initView wires the children once inflation ends, and the setters
 * fill their texts afterwards. Support-email and share clicks go out through weakly held
 * callbacks, while the menu button toggles the sliding menu obtained from MainFragment. onLayout
 * stacks the bottom lines upward from the bottom edge and then places the contact block relative
 * to the version line, so that line must be laid out first.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class SettingsView extends ViewGroup 
{
	private TextView viewTitleTextView;
	private TextView contactTitleTextView;
	private TextView contactContentTextView;
	private TextView sendSupportEmailButton;
	private TextView mozzoReaderDeviceTextView;
	private TextView applicationVersionTextView;
	private RelativeLayout headerLayout;
	
	/**
	 * Both callbacks are held weakly, and clicks are ignored once they are collected. Each setter
	 * must run before its button is clicked, because the listeners read these fields directly.
	 */
	private WeakReference<SettingsViewCallback> settingsViewCallbackWeakReference;
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	public SettingsView(Context context)
    {
        super(context);
    }
 
    public SettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
 
    public SettingsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	    
	// View overrides
	    
    @Override
    protected void onFinishInflate() 
    {
       super.onFinishInflate();
       initView();
    }
	    
    // SettingsView implementations

    public void initView()
    {
    	// Called from onFinishInflate. Every child except the open-menu button is used without a
    	// null check, so the layout must contain them all.
    	headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
    	
    	View shareButton = findViewById(R.id.share_button);
    	shareButton.setOnClickListener(shareButtonClickListener);
    	
    	viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
    	
    	// Contact-related stuff
    	contactTitleTextView = (TextView) findViewById(R.id.contact_title_text_view);
    	contactContentTextView = (TextView) findViewById(R.id.contact_content_text_view);
    	
    	ImageView openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
    	// The open-menu button is optional; layouts without it simply get no toggle.
    	if ( null != openMenuButton )
    	{
    		openMenuButton.setOnClickListener(new View.OnClickListener() 
    		{
                @Override
                public void onClick(View v) 
                {
                	// Closes an open menu back to the content and opens a closed one; nothing
                	// happens when MainFragment has no sliding menu.
                	SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
                	if ( null != slidingMenu )
                	{
	                	if ( slidingMenu.isMenuShowing() )
	                	{
	                		slidingMenu.showContent();
	                	}
	                	else
		                {
		                	slidingMenu.showMenu();
		                }
                	}
                }
    		});
    	}
    	
    	sendSupportEmailButton = (TextView) findViewById(R.id.send_support_email);
    	sendSupportEmailButton.setOnClickListener(new OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {
            	if ( settingsViewCallbackWeakReference.get() != null )
            	{
            		settingsViewCallbackWeakReference.get().onSendSupportEmailButtonClicked();
            	}
            }
        });
    	    	    	    	
    	// Device under reader
    	mozzoReaderDeviceTextView = (TextView) findViewById(R.id.mozzo_reader_device_text_view);
    	
    	applicationVersionTextView = (TextView) findViewById(R.id.application_version_text_view);
    }
    
    public void setSettingsViewCallback(SettingsViewCallback settingsViewCallback)
    {
    	settingsViewCallbackWeakReference = new WeakReference<SettingsView.SettingsViewCallback>(settingsViewCallback);
    }
    
    public void setViewTitle(String title)
    {
    	viewTitleTextView.setText(title);
    }
    
    public void setApplicationVersion(String appVersion, String readerVersion)
    {
    	// The app_version resource is a format string taking the application version first and the
    	// reader version second.
    	applicationVersionTextView.setText(String.format(getContext().getString(R.string.app_version), appVersion, readerVersion));
    }
    
    public void hideMozzoReaderDeviceInfo()
    {
    	// With GONE the line is not drawn, but onLayout still places it at its last measured size.
    	mozzoReaderDeviceTextView.setVisibility(View.GONE);
    }
    
    public void setMozzoReaderDeviceText(String title)
    {
    	mozzoReaderDeviceTextView.setText(title);
    }
    
    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback)
    {
    	shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
    }
	
	// ViewGroup overrides
	    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
    	// Only the width drives the children's sizes; the view's own height is taken from the
    	// parent spec as given.
    	int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
    	
		// Measure the header layout
    	headerLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    	
		// Measure the views for the contact panel
		contactTitleTextView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The contact text and the version line get exactly 90% of the width, so their text wraps
		// inside it; on a 360 px wide screen that is 324 px.
		contactContentTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		int sendSupportEmailButtonWidth;
		// The support button is narrower on tablets, at 60% of the width instead of 80% (600 px on
		// a 1000 px wide tablet), and is always 40 dp high.
		if (MainActivity.DEVICE_IS_A_TABLET)
		{
			sendSupportEmailButtonWidth = screenViewWidth * 6 / 10;
		}
		else
		{
			sendSupportEmailButtonWidth = screenViewWidth * 8 / 10;
		}
		sendSupportEmailButton.measure(MeasureSpec.makeMeasureSpec(sendSupportEmailButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY));
		
		// Measure texts view related to the device
		mozzoReaderDeviceTextView.measure(MeasureSpec.makeMeasureSpec((int) (screenViewWidth * 0.90), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// Measure the application version view
		applicationVersionTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
    
    @Override
    protected void onLayout(boolean changed, int originalLeft, int originalTop, int originalRight, int originalBottom) 
    {
    	// Children are placed relative to this view, so the frame mostly matters through its width
    	// and height.
    	int left = 0;
    	int top = 0;
    	int right = 0;
    	int bottom = 0;
    	
    	int margin = 0;
    	
    	int width = originalRight - originalLeft;
    	int height = originalBottom - originalTop;
    	
    	// Half the contact title's height is the vertical gap used between stacked views
    	// throughout.
    	int spaceBetweenViews = contactTitleTextView.getMeasuredHeight() / 2;
    	
    	left = 0;
    	top = 0;
    	right = originalRight;
    	// The header is pinned to the top at its natural height.
    	bottom = headerLayout.getMeasuredHeight();
    	headerLayout.layout(left, top, right, bottom);
    	
    	// Layout application version information
    	margin = (width - applicationVersionTextView.getMeasuredWidth()) / 2;
    	// Each child is centered horizontally with margin = (width - measured width) / 2.
    	left = margin;
    	// Built from the bottom up: the version line sits one gap above the bottom edge, and the
    	// device line goes above it.
    	bottom = originalBottom - spaceBetweenViews;
    	right = left + applicationVersionTextView.getMeasuredWidth();
    	top = bottom - applicationVersionTextView.getMeasuredHeight();
    	
    	applicationVersionTextView.layout(left, top, right, bottom);
    	
    	// Layout mozzo reader device information
    	margin = (width - mozzoReaderDeviceTextView.getMeasuredWidth()) / 2;
    	left = margin;
    	// Sits one gap above the version line, which therefore has to be laid out first.
    	bottom = applicationVersionTextView.getTop() - spaceBetweenViews;
    	top = bottom - mozzoReaderDeviceTextView.getMeasuredHeight();
    	right = left + mozzoReaderDeviceTextView.getMeasuredWidth();
    	
    	mozzoReaderDeviceTextView.layout(left, top, right, bottom);
    	
    	// Compute height for content
    	int contactPartHeight = contactTitleTextView.getMeasuredHeight() + 
    							contactContentTextView.getMeasuredHeight() + 
    							sendSupportEmailButton.getMeasuredHeight() +
    							spaceBetweenViews * 2;
    	
    	// Layout contact title label, centered around the golden-ratio point of the free space
    	int availableSpace = applicationVersionTextView.getTop() - headerLayout.getBottom();
    	margin = (width - contactTitleTextView.getMeasuredWidth()) / 2;
    	left = margin;
    	// The contact block is centered at the 0.381966 point of the space between the header and
    	// the version line. That space does not exclude the device line. For example, 800 px of
    	// space, a 100 px header and a 200 px block give a title top of 305 + 100 - 100 = 305 px.
    	top = (int) (availableSpace * 0.381966011231047) + headerLayout.getMeasuredHeight() - contactPartHeight / 2;
    	right = left + contactTitleTextView.getMeasuredWidth();
    	bottom = top + contactTitleTextView.getMeasuredHeight();
    	
    	contactTitleTextView.layout(left, top, right, bottom);
    	
    	// Center contact description label
    	margin = (width - contactContentTextView.getMeasuredWidth()) / 2;
    	left = margin;
    	// The content and the button each follow one gap below the view above, which are the two
    	// gaps counted in contactPartHeight.
    	top = contactTitleTextView.getBottom() + spaceBetweenViews;
    	right = left + contactContentTextView.getMeasuredWidth();
    	bottom = top + contactContentTextView.getMeasuredHeight();
    	
    	contactContentTextView.layout(left, top, right, bottom);
    	
    	// Layout the send support email button
    	margin = (width - sendSupportEmailButton.getMeasuredWidth()) / 2;
    	left = margin;
    	top = contactContentTextView.getBottom() + spaceBetweenViews;
    	right = left + sendSupportEmailButton.getMeasuredWidth();
    	bottom = top + sendSupportEmailButton.getMeasuredHeight();
    	
    	sendSupportEmailButton.layout(left, top, right, bottom);
    }
	
    private OnClickListener shareButtonClickListener = new OnClickListener() 
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	// Ignored when no share callback is alive.
	    	if ( shareButtonCallbackWeakReference.get() != null )
	    	{
	    		shareButtonCallbackWeakReference.get().onShareButtonPressed();
	    	}
	    }
	};
   
	/**
	 * Public interfaces
	 */	
	
	public static interface SettingsViewCallback
	{
		/**
		 * Fired when the support-email button is tapped.
		 */
		public void onSendSupportEmailButtonClicked();
	}
}
