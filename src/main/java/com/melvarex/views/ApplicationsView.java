/*
 * Shows a titled grid of related applications, each cell with an icon, a label and a short
 * description. The owner queues entries with addApplicationViewAdapterToList and then calls
 * fillGridWithApplicationViewAdapters, which hands the grid an adapter that reads that same list.
 * Grid taps report the tapped position to an ApplicationsViewCallback and share taps go to a
 * ShareButtonCallback, both held by weak reference. The menu button toggles the app's sliding
 * menu.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsView extends LinearLayout {

	// Applications related views.
	private TextView viewTitleTextView;
	private GridView appliactionGridView;
	
	// Holds list of application descriptions and references.
	private List<ApplicationViewAdapter> applicationViewAdaptersList; 
	
	// Share button weak callback.
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	// Applications view weak callback.
	private WeakReference<ApplicationsViewCallback> applicationsViewCallbackWeakReference;
	
	// Share button click listener.
	OnClickListener shareButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// setShareButtonCallback must run before the first tap, since the reference field is
			// read directly; a collected callback makes the tap a no-op.
			if(null != shareButtonCallbackWeakReference.get())
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
		}
	};

	// Application grid item click listener.
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
			// The position equals the index in applicationViewAdaptersList, because getItem and
			// getView read that list by the same index. setApplicationsViewCallback must have run
			// first.
			if(null != applicationsViewCallbackWeakReference.get())
				applicationsViewCallbackWeakReference.get().onAssociatedApplicationClicked(position);
		}
	};

	/*
	 * Views to be recycled in the grid.
	 */
	static class ViewHolder {
		/**
		 * Caches the three subviews of one cell, so a recycled cell skips the findViewById
		 * lookups.
		 */
		ImageView applicationImageView;
		TextView applicationLabelTextView;
		TextView applicationDescriptionTextView;
	}
	
	// Applications view callback.
	public interface ApplicationsViewCallback {
		public void onAssociatedApplicationClicked(int applicationIndex);
	}

	// Default constructor and override parents default constructors, to make them public.
	public ApplicationsView(Context context) { super(context); }
	public ApplicationsView(Context context, AttributeSet attrs) { super(context, attrs); }
	public ApplicationsView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	/**
	 * Get views references.
	 */
	private void initView() {
		// The entry list is created in this method, so addApplicationViewAdapterToList works only
		// after the view has been inflated.
		this.viewTitleTextView = (TextView) findViewById(R.id.title_text_view);
		
		// Inits.
		this.applicationViewAdaptersList = new ArrayList<ApplicationViewAdapter>();
		
		// Initialize view's content : grid view listing the applications.  
		this.appliactionGridView = (GridView)findViewById(R.id.applications_grid_view);
		this.appliactionGridView.setOnItemClickListener(this.onItemClickListener);
		
		ImageView openMenuButton = (ImageView)findViewById(R.id.open_menu_button);
		// The menu button is optional in the layout; when it is absent, nothing is wired.
		if(null != openMenuButton)
			openMenuButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if(slidingMenu.isMenuShowing())
						slidingMenu.showContent();
					else
						slidingMenu.showMenu();					}
			});
		
		// The share_button id is a LinearLayout on tablets and an ImageView otherwise, so each
		// cast must match the layout variant loaded for the device.
		if(MainActivity.DEVICE_IS_A_TABLET) {
			LinearLayout shareButtonLinearLayout = ((LinearLayout)findViewById(R.id.share_button));
			shareButtonLinearLayout.setOnClickListener(this.shareButtonClickListener);
		} else {
			ImageView shareButtonImageView = ((ImageView)findViewById(R.id.share_button));
			shareButtonImageView.setOnClickListener(this.shareButtonClickListener);
		}
	}
	
	
	/** 
	 * @param applicationsViewCallback : the applications view callback. 
	 */
	public void setApplicationsViewCallback(ApplicationsViewCallback applicationsViewCallback) {
		// Only a weak reference is kept, so the owner must hold the callback alive itself.
		this.applicationsViewCallbackWeakReference = new WeakReference<ApplicationsView.ApplicationsViewCallback>(applicationsViewCallback);
	}
	/**
	 * @param shareButtonCallback : share button calllback.
	 */
	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}
	
	/**
	 * @param title : application view title.
	 */
	public void setViewTitle(String title) {
		this.viewTitleTextView.setText(title);
	}
	
	/**
	 * @param label : Name of the app.
	 * @param description : small description.
	 * @param iconURL : Path to app icon.
	 */
	public void addApplicationViewAdapterToList(String label, String description, String iconURL) {
		ApplicationViewAdapter applicationViewAdapter = new ApplicationViewAdapter();
		applicationViewAdapter.label = label;
		applicationViewAdapter.description = description;
		applicationViewAdapter.iconURL = iconURL;
		
		// Entries keep insertion order, which is also the grid order and the index passed to the
		// click callback.
		this.applicationViewAdaptersList.add(applicationViewAdapter);
	}
	
	/**
	 * Fill applications view adapters grid view.
	 */
	public void fillGridWithApplicationViewAdapters() {
		// Call this after all entries are added; the adapter reads the list directly, and this
		// class sends no data-change notification for later additions.
		this.appliactionGridView.setAdapter(new ApplicationGridArrayAdapter());
	}
	
	/*
	 * Application grid array adapter.
	 */
	private class ApplicationGridArrayAdapter extends BaseAdapter {
		
		private LazyImageLoader lazyImageLoader;
		
		public ApplicationGridArrayAdapter() {
			// A shared loader instance is obtained with this view's context, so all cells go
			// through one loader.
			this.lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(ApplicationsView.this.getContext());
		}
		
		@Override
		public int getCount() {
			return ApplicationsView.this.applicationViewAdaptersList.size();
		}

		@Override
		public Object getItem(int index) {
			return ApplicationsView.this.applicationViewAdaptersList.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			// Every item reports id 0, so clicks are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int index, View recycledView, ViewGroup arg2) {
			// Inits.
			ViewHolder viewHolder;


			// A null recycledView means the grid has no cell to reuse, so one is inflated and its
			// subviews are cached in its tag.
			if (null == recycledView) {

				recycledView = View.inflate(getContext(), R.layout.application_grid_item_layout, null);

				viewHolder = new ViewHolder();

				// Extract subviews.
				viewHolder.applicationImageView = (ImageView) recycledView.findViewById(R.id.application_image_view);
				viewHolder.applicationLabelTextView = (TextView) recycledView.findViewById(R.id.application_label_text_view);
				viewHolder.applicationDescriptionTextView = (TextView) recycledView.findViewById(R.id.application_description_text_view);

				// Set current views as tag to be recycled.
				recycledView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) recycledView.getTag();
			}
			
			// Recycled and fresh views.
			viewHolder.applicationLabelTextView.setText(applicationViewAdaptersList.get(index).label);
			// Every field is set on each call, so a recycled cell never keeps the previous entry's
			// text or icon.
			viewHolder.applicationDescriptionTextView.setText(applicationViewAdaptersList.get(index).description);
			// The cache name is the MD5 of the label, so entries sharing a label also share one
			// cached icon.
			String imageName = Utils.md5(applicationViewAdaptersList.get(index).label);
			lazyImageLoader.DisplayImage(applicationViewAdaptersList.get(index).iconURL, Long.MIN_VALUE, viewHolder.applicationImageView, R.drawable.assoc_app_cover, imageName, true);

			return recycledView;
		}
	}
	
	/**
	 * An application header which will be used to fill the grid adapter of the list of applications view.
	 */
	public static class ApplicationViewAdapter {
		/**
		 * A plain holder for one grid entry's texts and icon URL; despite its name it is not an
		 * Android adapter.
		 */
		public String label;
		public String description;
		public String iconURL;
	}
}
