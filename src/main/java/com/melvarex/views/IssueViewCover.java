/*
 * Shows one issue cover as a custom ViewGroup: a cover image with a title above it, a state line
 * below it, and optional overlays for supplements, deletion selection or download progress. Each
 * constructor inflates a layout into this group and caches its children. fillViewWithData then
 * sets their texts and visibilities from an IssueViewAdapter and asks a LazyImageLoader to fill
 * the image. onMeasure sizes only the children that are visible, and onLayout centers them. The
 * adapter is kept after filling, and showDeletionCheck later writes its check state back into it.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;
import com.melvarex.widget.AspectRatioImageView;

public class IssueViewCover  extends ViewGroup {
	private TextView coverNameTextView;
	private ImageView layerOverCoverImageView;
	private ImageView deleteItemCircle;
	private ImageView deleteItemIcon;
	private TextView progressMessageTextView;
	private ProgressBar progressBar;
	private TextView progressPercentageTextView;
	private AspectRatioImageView coverImageView;
	private TextView issueStateTextView;
	private TextView supplementsTextView;
	
	/**
	 * Percentage of this view's width given to the cover image and to the widths of the title and
	 * state texts: 75 means three quarters.
	 */
	private int coverWidthToIssueViewWidthRatio = 75;
	private IssueViewAdapter issueViewAdapter;
	/**
	 * When positive, onMeasure fixes the height to this value and derives the width from it. The
	 * default 0 keeps sizing driven by the incoming width.
	 */
	private int parentHeight;
	/**
	 * Set in onMeasure to a third of the state text height and reused by onLayout, so layout
	 * relies on a measure pass having run first.
	 */
	private int marginBetweenViews;


	private int coverImageViewWidth;
	
	public IssueViewCover(Context context) {
		super(context);
		initView();
	}

	public IssueViewCover(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The styled attributes are obtained only to be recycled. The ratio is fixed here, to the
		// same value as its declaration.
		final TypedArray stylable = getContext().obtainStyledAttributes(
				attrs, R.styleable.IssueStylable);
		
		//Fixed ratio, the styled attributes are not read:
		coverWidthToIssueViewWidthRatio = 75;
		
		//Release styled attributes. 
		stylable.recycle();

		
		
		initView();
		
	}

	public IssueViewCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	  @Override
	  protected void onFinishInflate() {
	    super.onFinishInflate();
	  }

	  /**
	   * Inflating with attachToRoot true adds the layout's views directly to this group, which is
	   * why the findViewById lookups below find them. Every constructor calls this method, so the
	   * child fields are set before any other method runs.
	   */
	  private void initView() {
	    String infService = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
	    li.inflate(R.layout.issue_cover_layout, this, true);

	    coverNameTextView = (TextView) findViewById(R.id.cover_title_text_view);
	    coverImageView = (AspectRatioImageView) findViewById(R.id.cover_image_view);
	    issueStateTextView = (TextView) findViewById(R.id.issue_state_text_view);
	    supplementsTextView = (TextView) findViewById(R.id.supplements_text_view);
	    layerOverCoverImageView = (ImageView) findViewById(R.id.layer_over_cover_image_view);
	    deleteItemCircle = (ImageView) findViewById(R.id.delete_item_circle);
	    deleteItemIcon = (ImageView) findViewById(R.id.delete_item_icon);
	    progressMessageTextView = (TextView) findViewById(R.id.progress_message_text_view);
	    progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	    progressPercentageTextView = (TextView) findViewById(R.id.progress_number_text_view);

	  }
	  
	  
	

	/**
	 * Branches in a fixed priority: deletion mode wins over progress, which wins over the plain
	 * state. A given adapter therefore shows at most one of the two overlays. The adapter is
	 * stored for showDeletionCheck.
	 */
	public void fillViewWithData(IssueViewAdapter issueViewAdapter,LazyImageLoader coverImageLoader){	
		this.issueViewAdapter = issueViewAdapter;
		
		
		if(issueViewAdapter.isIssueBlurred){
			coverImageView.setAlpha(0.5f);
		}else{
			coverImageView.setAlpha(1.0f);
		}
		// Setting supplements count number:
		if(issueViewAdapter.supplementsCount > 0){
			supplementsTextView.setVisibility(View.VISIBLE);
			// The plural text chosen for the count is prefixed with "+ " and then used as a format
			// string itself. Any placeholder in it receives the count on the next line.
			String supplementCountString = String.format("+ %s", getResources().getQuantityString(R.plurals.supplements_count, issueViewAdapter.supplementsCount));
			supplementsTextView.setText(String.format(supplementCountString, issueViewAdapter.supplementsCount));
		}else{
			supplementsTextView.setVisibility(View.GONE);
		}
		
		if(issueViewAdapter.isInDeletionMode){
			layerOverCoverImageView.setVisibility(View.VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.delete_icon_black_bg);
			deleteItemCircle.setVisibility(View.VISIBLE);
			// Only the check icon follows the selection; the dark layer and the circle show for
			// every item in deletion mode.
			if(issueViewAdapter.isCheckedForDeletion){
				deleteItemIcon.setVisibility(View.VISIBLE);
			}else{
				deleteItemIcon.setVisibility(View.GONE);
			}
			progressMessageTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressPercentageTextView.setVisibility(View.GONE);
		}else if(issueViewAdapter.isInProgress){
			deleteItemCircle.setVisibility(View.GONE);
			deleteItemIcon.setVisibility(View.GONE);
			layerOverCoverImageView.setVisibility(View.VISIBLE);
			layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
			progressMessageTextView.setVisibility(View.VISIBLE);
			progressMessageTextView.setText(issueViewAdapter.progressMessage);
			
			if(issueViewAdapter.showProgressBar){
				progressBar.setVisibility(View.VISIBLE);
				// Installation mode shows an indeterminate bar and hides the percentage, so
				// issueViewAdapter.progress is not shown in that case.
				if(issueViewAdapter.isInInstallationMode){
					//Indeterminate progress:
					progressBar.setIndeterminate(true);
					progressPercentageTextView.setVisibility(View.GONE);
				}else{
					progressBar.setProgress(issueViewAdapter.progress);
					progressPercentageTextView.setVisibility(View.VISIBLE);
					// The progress string resource acts as the format, and the integer progress is
					// its argument.
					progressPercentageTextView.setText(String.format(getContext().getString(R.string.progress), issueViewAdapter.progress));
				}
				
			}else{
				progressBar.setVisibility(View.GONE);
				progressPercentageTextView.setVisibility(View.GONE);
			}
			
			
		}else{
			layerOverCoverImageView.setVisibility(View.GONE);
			progressMessageTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressPercentageTextView.setVisibility(View.GONE);
			deleteItemCircle.setVisibility(View.GONE);
			deleteItemIcon.setVisibility(View.GONE);
		}
		
		
		

		//Set remote cover image into coverImageView:
		coverImageLoader.DisplayImage(issueViewAdapter.coverURL, issueViewAdapter.coverTimestamp, coverImageView, R.drawable.cover_placeholder, null, !issueViewAdapter.isInProgress);

		//Set cover name:
		coverNameTextView.setText(issueViewAdapter.description);

		//Set issue state:
		if(issueViewAdapter.hideIssueState){
			issueStateTextView.setVisibility(View.GONE);
		}else{
			issueStateTextView.setVisibility(View.VISIBLE);
			issueStateTextView.setText(issueViewAdapter.issueState);
		}
		
		//Hide supplements count:
		if(issueViewAdapter.hideSpplementsCount){
			supplementsTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Read only by onMeasure, so a new value takes effect on the next measure pass.
	 */
	public void setParentHeight(int parentHeight){
		this.parentHeight = parentHeight;
	}
	
	/**
	 * @return the coverImageView
	 */
	public AspectRatioImageView getCoverImageView() {
		return coverImageView;
	}


	/**
	 * Forces the progress overlay on without touching the deletion views, the message text or the
	 * adapter's progress field. A progress of 40 shows as "40 %".
	 */
	public void setProgress(int progress) {
		layerOverCoverImageView.setVisibility(View.VISIBLE);
		layerOverCoverImageView.setBackgroundResource(R.color.transparent_white);
		progressMessageTextView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(progress);
		progressPercentageTextView.setVisibility(View.VISIBLE);
		progressPercentageTextView.setText(String.format("%d %%", progress));
	}


	/**
	 * Writes the flag into the stored adapter, so a later fillViewWithData with the same adapter
	 * keeps the selection. This needs fillViewWithData to have run first, because the adapter
	 * field starts out null.
	 */
	public void showDeletionCheck(boolean checked) {
		if(checked){
			issueViewAdapter.isCheckedForDeletion = true;
			deleteItemIcon.setVisibility(View.VISIBLE);
		}else{
			issueViewAdapter.isCheckedForDeletion = false;
			deleteItemIcon.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Reads the icon's visibility rather than the adapter flag. Outside deletion mode this is
	 * false, because fillViewWithData hides the icon there.
	 */
	public boolean isDeletionCheckShown(){
		return deleteItemIcon.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cover keeps a height of 1.52 times its width: a width of 500 gives a height of 760.
		// With parentHeight 760, the width becomes (int)(760/1.52) = 500.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = (int)(w * 1.52);
		if(parentHeight>0){
			h = parentHeight;
			w = (int) (h/1.52);
		}
		
		// Integer percentage of the view width, multiplied before dividing so small widths are not
		// truncated to zero early: ratio 75 and w 500 give 375. The ratio is 75 whichever
		// constructor ran.
		coverImageViewWidth = coverWidthToIssueViewWidthRatio*w/100;
		coverNameTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		issueStateTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With a state text 45 px tall the margin is 15 px. The same value separates the title,
		// the image, the state line and the progress rows.
		marginBetweenViews = issueStateTextView.getMeasuredHeight()/3;
		// The image gets the height left after both text lines and two margins: 760 - (50 + 45 +
		// 2*15) = 635.
		int coverImageViewHeight = h - (coverNameTextView.getMeasuredHeight() + issueStateTextView.getMeasuredHeight() + marginBetweenViews*2);
		int coverImageViewWidth = this.coverImageViewWidth;

		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));
		
		//supplements text view:
		if(supplementsTextView.getVisibility()==View.VISIBLE){
			// The supplements strip is a fixed 30 dp tall and exactly as wide as the cover image.
			int supplementsTextViewHeight = Utils.convertDpIntoItsEquivalentPx(getContext(), 30);
			supplementsTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(supplementsTextViewHeight, MeasureSpec.EXACTLY));
		}
		
		if(layerOverCoverImageView.getVisibility()==View.VISIBLE){
			// The overlay takes the image's measured size, so it covers the image exactly.
			layerOverCoverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		
		if(deleteItemCircle.getVisibility() == View.VISIBLE){
			
			// The circle and the icon are both 80 dp squares, so onLayout can give them the same
			// bounds.
			deleteItemCircle.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}
		
		if(deleteItemIcon.getVisibility() == View.VISIBLE){
			deleteItemIcon.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 80), MeasureSpec.EXACTLY));
		}
		
		if(progressMessageTextView.getVisibility() == View.VISIBLE){
			// The message may wrap within 80% of the cover width, while the bar is exactly 90% of
			// it and 3 dp tall.
			progressMessageTextView.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth*8/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			
		}
		
		if(progressBar.getVisibility() == View.VISIBLE){
			progressBar.measure(MeasureSpec.makeMeasureSpec(coverImageViewWidth*9/10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3), MeasureSpec.EXACTLY));
		}
		
		if(progressPercentageTextView.getVisibility() == View.VISIBLE){
			progressPercentageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		
		
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;

		//Layout cover image view first:
		int left = (w - coverImageView.getMeasuredWidth())/2;
		int top = (h - coverImageView.getMeasuredHeight())/2;
		int right = left + coverImageView.getMeasuredWidth();
		int bottom = top + coverImageView.getMeasuredHeight();
		coverImageView.layout(left, top, right, bottom);
		
		//supplements text view linked to the bottom of cover image view :
		if(supplementsTextView.getVisibility()==View.VISIBLE){
			// Bottom-aligned inside the cover, so the strip overlaps the lower part of the image.
			int supplementsTop = bottom - supplementsTextView.getMeasuredHeight();
			supplementsTextView.layout(left, supplementsTop, right, bottom);
		}

		//layer over cover image view linked to cover image view :
		if(layerOverCoverImageView.getVisibility() == View.VISIBLE){
			layerOverCoverImageView.layout(left, top, right, bottom);
		}

		//Cover name text view linked to cover image view :
		left = (w - coverNameTextView.getMeasuredWidth())/2;
		// Placed so that one margin separates the title's bottom from the image's top.
		top = coverImageView.getTop() - (coverNameTextView.getMeasuredHeight() + marginBetweenViews);
		right = left + coverNameTextView.getMeasuredWidth();
		bottom = top + coverNameTextView.getMeasuredHeight();
		coverNameTextView.layout(left, top, right, bottom);

		//Issue state text view linked to cover image view :
		left = (w - issueStateTextView.getMeasuredWidth())/2;
		top = coverImageView.getBottom() + marginBetweenViews;
		right = left + issueStateTextView.getMeasuredWidth();
		bottom = top + issueStateTextView.getMeasuredHeight();
		issueStateTextView.layout(left, top, right, bottom);

		//layout delete item circle view :
		left = (w - deleteItemCircle.getMeasuredWidth())/2;
		top = (h - deleteItemCircle.getMeasuredHeight())/2;
		right = left + deleteItemCircle.getMeasuredWidth();
		bottom = top + deleteItemCircle.getMeasuredHeight();
		if(deleteItemCircle.getVisibility() == View.VISIBLE){
			deleteItemCircle.layout(left, top, right, bottom);
		}
		
		//layout delete item icon view over the circle :
		if(deleteItemIcon.getVisibility() == View.VISIBLE){
			
			deleteItemIcon.layout(left, top, right, bottom);
		}
		
		// The progress block is centered vertically as a whole. With a message 40 px, a bar 6 px,
		// a percentage 30 px and a margin 15, the block is 106 px tall, so at h 760 it starts at
		// 327.
		int totalHeightOfProgressBlock = progressMessageTextView.getMeasuredHeight()
				+ progressBar.getMeasuredHeight()
				+ progressPercentageTextView.getMeasuredHeight()
				+ marginBetweenViews*2;
		
		//Progress block:
		if(progressMessageTextView.getVisibility() == View.VISIBLE){

			left = (w - progressMessageTextView.getMeasuredWidth())/2;
			top = (h - totalHeightOfProgressBlock)/2;
			right = left + progressMessageTextView.getMeasuredWidth();
			bottom = top + progressMessageTextView.getMeasuredHeight();
			progressMessageTextView.layout(left, top, right, bottom);
		}
		
		if(progressBar.getVisibility() == View.VISIBLE){
			left = (w - progressBar.getMeasuredWidth())/2;
			// Chained to the message's bottom edge from this pass, so the message must be laid out
			// first. The percentage likewise follows the bar.
			top = progressMessageTextView.getBottom() + marginBetweenViews;
			right = left + progressBar.getMeasuredWidth();
			bottom = top + progressBar.getMeasuredHeight();
			progressBar.layout(left, top, right, bottom);
		}

		if(progressPercentageTextView.getVisibility() == View.VISIBLE){
			left = (w - progressPercentageTextView.getMeasuredWidth())/2;
			top = progressBar.getBottom() + marginBetweenViews;
			right = left + progressPercentageTextView.getMeasuredWidth();
			bottom = top + progressPercentageTextView.getMeasuredHeight();
			progressPercentageTextView.layout(left, top, right, bottom);
		}
		
		
		
	}

	//Holds the issue information displayed by IssueViewCover
	public static class IssueViewAdapter{
		public String coverURL;
		public long coverTimestamp;
		public String description;
		public String issueState;
		public int supplementsCount;
		/**
		 * Besides choosing the progress overlay, this also sets the last flag passed to the image
		 * loader.
		 */
		public boolean isInProgress;
		public boolean isInDeletionMode;
		public boolean isCheckedForDeletion;
		public boolean isIssueBlurred;
		public boolean hideIssueState;
		public boolean hideSpplementsCount;
		public String progressMessage;
		/**
		 * Used both as the bar value and as the argument of the percentage text.
		 */
		public int progress;
		public boolean showProgressBar;
		/**
		 * Only read when isInProgress and showProgressBar are set and deletion mode is off.
		 */
		public boolean isInInstallationMode;
	}

}
