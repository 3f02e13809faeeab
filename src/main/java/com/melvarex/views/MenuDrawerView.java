/*
 * Builds a side menu that stacks a centered logo, a list of entries and an optional login bar
 * pinned to the bottom, and lays them out by hand rather than through a stock layout. Callers
 * clear and add entries, then call fillViewWithData to attach a fresh list adapter. That adapter
 * draws rows from menuViewAdaptersList and picks the highlighted row from indexHightlighted. The
 * highlighted index is shared by the row click listener, setMenuItemSelectedAtIndex and the
 * adapter, and is saved in the SLIDING_MENU preferences so it is restored after the view is
 * inflated again. Clicks on rows and on the login label go to a weakly held MenuViewCallback.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuDrawerView extends ViewGroup 
{
	private ListView menuListView;
	private ImageView menuLogoImageView;
	private View corporateAccessLoginBackground;
	private ImageView corporateAccessLoginImageView;
	private TextView privateAccessTextView;
	private TextView loginTextView;
	private MenuListArrayAdapter adapter;
	private List<MenuViewAdapter> menuViewAdaptersList;
	/**
	 * Position of the row drawn with its hover icon; read from and written back to the
	 * SLIDING_MENU preferences, and 0 when nothing was saved.
	 */
	private int indexHightlighted;
	
	/**
	 * Held weakly so the view does not keep its listener alive, and a collected callback makes
	 * clicks do nothing. It must be set before any click arrives, since both listeners read this
	 * field directly.
	 */
	private WeakReference<MenuViewCallback> menuViewCallbackWeakReference;
	
	public MenuDrawerView(Context context)
    {
        super(context);
    }
 
    public MenuDrawerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
 
    public MenuDrawerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Replaces any earlier callback; only the latest one receives row and login clicks.
     */
    public void setMenuViewCallback(MenuViewCallback menuViewCallback)
    {
    	menuViewCallbackWeakReference = new WeakReference<MenuDrawerView.MenuViewCallback>(menuViewCallback);
    }
    
    // View overrides
    
    @Override
    protected void onFinishInflate() 
    {
    	super.onFinishInflate();
        // Children can only be found once inflation has finished. initView also creates the entry
        // list, so addMenuViewEntry must not run before this point.
        initView();
        // The saved highlight is restored here, before any adapter exists, so the first rows built
        // already show it.
        indexHightlighted = getContext().getSharedPreferences("SLIDING_MENU", Context.MODE_PRIVATE).getInt("INDEX_HIGHTLIGHTED", 0);
    }

    // MenuView implementations
    
    private void initView()
    {
    	menuLogoImageView = (ImageView) findViewById(R.id.menu_logo);
    	menuListView = (ListView) findViewById(R.id.menu_view_list_view);
    	
    	corporateAccessLoginBackground = findViewById(R.id.corporate_access_login_background);
    	corporateAccessLoginImageView = (ImageView) findViewById(R.id.corporate_access_login_image_view);
    	
    	privateAccessTextView = (TextView) findViewById(R.id.private_access_text_view);
    	loginTextView = (TextView) findViewById(R.id.login_text_view);
    	// The login label, not the lock image, is the clickable target that fires the corporate
    	// login callback.
    	loginTextView.setOnClickListener(onCorporateLoginButtonClickListener);
    	
    	menuViewAdaptersList = new ArrayList<MenuDrawerView.MenuViewAdapter>();
    }
    
    /**
     * Empties the entries only; the list keeps showing its old rows until fillViewWithData
     * attaches a new adapter.
     */
    public void clearMenuViewEntriesMap()
    {
    	menuViewAdaptersList.clear();
    }
    
    /**
     * Entries keep insertion order, and each row's position is the index later passed to
     * onMenuItemClicked. Duplicate names become separate rows.
     */
    public void addMenuViewEntry(String entryName, String entryIconPath, String entryIconHoverPath)
    {
    	menuViewAdaptersList.add(new MenuViewAdapter(entryName, entryIconPath, entryIconHoverPath));
    }
    
    /**
     * Call after the entries have been added. The adapter reads menuViewAdaptersList live, so
     * calling this again after changing the entries shows the new set.
     */
    public void fillViewWithData()
    {
    	adapter = new MenuListArrayAdapter();
    	menuListView.setAdapter(adapter);
    	menuListView.setOnItemClickListener(onItemClickListener);
    }
    
    /**
     * Making the background visible also shrinks the list in onMeasure by four login-label
     * heights, one more than the three-label-high bar that onLayout draws.
     */
    public void showKiosqueLoginButton()
    {
    	corporateAccessLoginBackground.setVisibility(View.VISIBLE);
    	corporateAccessLoginImageView.setVisibility(View.VISIBLE);
    	loginTextView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Moves the highlight from code, marks the row as checked and saves the index with a
     * synchronous commit, so onFinishInflate restores it next time. Row icons follow the new index
     * only when getView next runs for those rows.
     */
    public void setMenuItemSelectedAtIndex(int index)
    {
    	indexHightlighted = index;
    	menuListView.setItemChecked(index, true);
    	
    	SharedPreferences prefs = getContext().getSharedPreferences("SLIDING_MENU", Context.MODE_PRIVATE);
    	prefs.edit().putInt("INDEX_HIGHTLIGHTED", indexHightlighted).commit();
    }
    
    /**
     * Logged-out look: the private-access label is shown, the lock image uses the subscription
     * selector and the login label offers corporate connection.
     */
    public void showLoginKiosque()
    {
    	privateAccessTextView.setVisibility(View.VISIBLE);
        corporateAccessLoginImageView.setImageResource(R.drawable.subscription_menu_btn_selector);
        privateAccessTextView.setText(R.string.private_access);
        loginTextView.setText(R.string.corporate_connect);
    }
    
    /**
     * Logged-in look: hiding the private label makes onLayout center only the login label beside
     * the image, and that label offers logout.
     */
    public void showLogoutKiosque()
    {
    	privateAccessTextView.setVisibility(View.GONE);
        corporateAccessLoginImageView.setImageResource(R.drawable.and_corporate_retour);
        privateAccessTextView.setText(R.string.return_home);
        loginTextView.setText(R.string.logout);
    }
    
    // ViewGroup overrides

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
    	// Every child is measured against the sizes in the parent's specs, which are used whatever
    	// their mode.
    	int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);
    	
    	// Measure the logo image view
    	int menuLogoImageViewWidth = (int) (screenViewWidth / GenericConst.GOLDEN_RATIO);
    	// Keeps the logo at its drawable's aspect ratio. For a 300x100 drawable the ratio is 3, so
    	// a 200 px wide logo is measured 66 px high. A drawable must be set on the logo, since its
    	// intrinsic size drives this.
    	float menuLogoImageSideRatio = menuLogoImageView.getDrawable().getIntrinsicWidth() / (float)menuLogoImageView.getDrawable().getIntrinsicHeight();
    	int menuLogoImageViewHeight = (int) (menuLogoImageViewWidth / menuLogoImageSideRatio);
    	menuLogoImageView.measure(MeasureSpec.makeMeasureSpec(menuLogoImageViewWidth, MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(menuLogoImageViewHeight, MeasureSpec.EXACTLY));
    	
    	// Measure images and text views
    	corporateAccessLoginImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 20), MeasureSpec.EXACTLY));
    	// Unspecified specs let the labels report their natural text size, which onLayout uses for
    	// spacing and centering.
    	privateAccessTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    	loginTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    	
    	// Measure background view
    	corporateAccessLoginBackground.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    	
    	// Measure menu list view
    	int menuListViewHeight = screenViewHeight - (menuLogoImageView.getMeasuredHeight() + (screenViewWidth - menuLogoImageView.getMeasuredWidth()));
    	// The list gets the height left after the logo and its margins. Width minus logo width
    	// equals the margin above plus the gap below the logo, because onLayout uses half that
    	// difference for each. For a 300x400 view and a 200x66 logo, the list gets 400 - (66 +
    	// 100) = 234 px, less four label heights when the bar is shown.
    	if (corporateAccessLoginBackground.getVisibility() == View.VISIBLE)
    	{
    		menuListViewHeight -= loginTextView.getMeasuredHeight() * 4;
    	}
    	menuListView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
    			MeasureSpec.makeMeasureSpec(menuListViewHeight, MeasureSpec.EXACTLY));
    	
    	setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
    	// Children are placed relative to this view, so only the frame's size is used from the
    	// given bounds.
    	int viewWidth = right - left;
    	
    	// Layout logo image view
    	int margin = (viewWidth - menuLogoImageView.getMeasuredWidth()) / 2;
    	// The logo's horizontal margin is reused as its top margin and as the gap below it,
    	// matching what onMeasure subtracts from the list.
    	int viewLeft = margin;
    	int viewTop = margin;
    	int viewRight = viewLeft + menuLogoImageView.getMeasuredWidth();
    	int viewBottom = viewTop + menuLogoImageView.getMeasuredHeight();
    	menuLogoImageView.layout(viewLeft, viewTop, viewRight, viewBottom);
    	
    	// Layout menu list view
    	viewLeft = 0;
    	viewTop = menuLogoImageView.getBottom() + margin;
    	viewRight = viewWidth;
    	viewBottom = viewTop + menuListView.getMeasuredHeight();
    	menuListView.layout(viewLeft, viewTop, viewRight, viewBottom);
    	
    	// Half a login-label height is the spacing unit inside the bottom bar.
    	int spaceBetweenViews = loginTextView.getMeasuredHeight() / 2;
    	
    	// Layout connection background
    	viewTop = (bottom - top) - loginTextView.getMeasuredHeight() * 3;
    	// The bar covers the full width and the bottom three login-label heights, and it is placed
    	// even while hidden.
    	corporateAccessLoginBackground.layout(0, viewTop, viewWidth, bottom - top);
    	
    	// Layout lock image view
    	int totalHeightOfConnectionViews = loginTextView.getMeasuredHeight() + spaceBetweenViews + corporateAccessLoginImageView.getMeasuredHeight();
    	// With the private label hidden, only the login label sits beside the image, so the block
    	// to center is one label high. Otherwise the block is the image, half a label of gap, and
    	// the login label stacked.
    	if (privateAccessTextView.getVisibility() == View.GONE)
    	{
    		totalHeightOfConnectionViews = loginTextView.getMeasuredHeight(); 
    	}
    	
    	viewLeft = Utils.convertDpIntoItsEquivalentPx(getContext(), 20);
    	// Centers that block vertically in the bar, starting from the lock image. With a 60 px bar
    	// and a 40 px block, the image top sits 10 px below the bar's top.
    	viewTop = corporateAccessLoginBackground.getTop() + (corporateAccessLoginBackground.getBottom() - corporateAccessLoginBackground.getTop() - totalHeightOfConnectionViews) / 2;
    	viewRight = viewLeft + corporateAccessLoginImageView.getMeasuredWidth();
    	viewBottom = viewTop + corporateAccessLoginImageView.getMeasuredHeight();
    	corporateAccessLoginImageView.layout(viewLeft, viewTop, viewRight, viewBottom);
    	
    	// Layout labels texts views
    	if (privateAccessTextView.getVisibility() == View.VISIBLE)
    	{
    		// Layout private login label then corporate login label
	    	viewLeft = corporateAccessLoginImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
	    	// The private label sits 10 dp right of the image and is centered on it. The login
	    	// label drops to the bar's bottom, left-aligned with the image and half a label above
	    	// the edge.
	    	viewTop = corporateAccessLoginImageView.getTop() + (corporateAccessLoginImageView.getMeasuredHeight() - privateAccessTextView.getMeasuredHeight()) / 2;
	    	viewRight = viewLeft + privateAccessTextView.getMeasuredWidth();
	    	viewBottom = viewTop + privateAccessTextView.getMeasuredHeight();
	    	privateAccessTextView.layout(viewLeft, viewTop, viewRight, viewBottom);
	
	    	viewLeft = corporateAccessLoginImageView.getLeft();
	    	viewRight = viewLeft + loginTextView.getMeasuredWidth();
	    	viewBottom = (bottom - top) - spaceBetweenViews;
	    	viewTop = viewBottom - loginTextView.getMeasuredHeight();
	    	loginTextView.layout(viewLeft, viewTop, viewRight, viewBottom);
    	}
    	else
    	{
    		// Only the login label is shown here, 10 dp right of the image and vertically centered
    		// on it.
    		viewLeft = corporateAccessLoginImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        	viewTop = corporateAccessLoginImageView.getTop() + (corporateAccessLoginImageView.getMeasuredHeight() - loginTextView.getMeasuredHeight()) / 2;
        	viewRight = viewLeft + loginTextView.getMeasuredWidth();
        	viewBottom = viewTop + loginTextView.getMeasuredHeight();
        	loginTextView.layout(viewLeft, viewTop, viewRight, viewBottom);
    	}
    }
	
	/**
	 * Private classes
	 */
	
	private class MenuViewAdapter
	{
		/**
		 * Holder for one entry. Both icon paths go to the row view, which picks one according to
		 * the highlight.
		 */
		String entryName;
		String entryIconPath;
		String entryIconHoverPath;
		
		MenuViewAdapter(String entryName, String entryIconPath, String entryIconHoverPath)
		{
			this.entryName = entryName;
			this.entryIconPath = entryIconPath;
			this.entryIconHoverPath = entryIconHoverPath;
		}
	}
	
	/**
	 * A row click updates the highlight, calls back, saves the index and then redraws. Because the
	 * callback runs before the save, code it triggers that reads the preference still sees the
	 * previous index.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() 
	{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) 
        {
            indexHightlighted = position;
            view.setSelected(true);
            
            if ( menuViewCallbackWeakReference.get() != null )
            {
        		menuViewCallbackWeakReference.get().onMenuItemClicked(position);
            }
            
            SharedPreferences prefs = getContext().getSharedPreferences("SLIDING_MENU", Context.MODE_PRIVATE);
        	prefs.edit().putInt("INDEX_HIGHTLIGHTED", indexHightlighted).commit();
                    	
        	// Redraws the visible rows so the previously highlighted row gets its normal icon
        	// back.
        	adapter.notifyDataSetChanged();
        }
    };
    
    private class MenuListArrayAdapter extends BaseAdapter
    {
    	public MenuListArrayAdapter()
        {
        }

		@Override
		public int getCount() 
		{
			// Reads the shared list live, so changing it calls for a notify or a new adapter
			// before the list is drawn again.
			return menuViewAdaptersList.size();
		}

		@Override
		public MenuViewAdapter getItem(int position) 
		{
			return menuViewAdaptersList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			MenuDrawerRowView layoutEntry;
			// Recycled rows are reused as they are. Every field is set again below so nothing from
			// a previous position shows.
			if ( null == convertView )
			{
				layoutEntry = (MenuDrawerRowView) LayoutInflater.from(getContext()).inflate(R.layout.menu_drawer_layout_cell, null);
			}
			else
			{
				layoutEntry = (MenuDrawerRowView) convertView;
			}
			
			MenuViewAdapter menuViewAdapter = getItem(position);
			// The row's position is stored as its tag.
			layoutEntry.setTag(position);
			layoutEntry.setTitle(menuViewAdapter.entryName);
			
			layoutEntry.setEntryIconPath(menuViewAdapter.entryIconPath);
			layoutEntry.setEntryIconHoverPath(menuViewAdapter.entryIconHoverPath);
			
			// Only the row matching indexHightlighted gets the hover icon.
			layoutEntry.fillImageViewFromStorage(position == indexHightlighted ? true : false);
			
			return layoutEntry;
		}
    }
    
    private OnClickListener onCorporateLoginButtonClickListener = new OnClickListener()
    {
		@Override
		public void onClick(View v) 
		{
			// Like row clicks, this does nothing once the callback has been collected.
			if ( menuViewCallbackWeakReference.get() != null )
	        {
				menuViewCallbackWeakReference.get().onCorporateLoginButtonClicked();
	        }
		}
    };
    
    /**
     * Public interfaces
     */
    
    public static interface MenuViewCallback
    {
    	/**
    	 * Receives the row's position, counted in the order the entries were added.
    	 */
    	public void onMenuItemClicked(int menuIndex);
    	public void onCorporateLoginButtonClicked();
    }
}
