package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gère la le positionement des vues enfant de type ButtonView, MaskView, ImageGalleryView ...
 * Cette classe permet de déclencher les évènements au niveau des vues superposées
 * 
 */
public class EnrichementsLayout extends ViewGroup {
	
	public EnrichementsLayout(Context context) {
		super(context);
	}
	
	public EnrichementsLayout(Context context , AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EnrichementsLayout(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize =MeasureSpec.getSize(widthMeasureSpec);
		int heightSize =MeasureSpec.getSize(heightMeasureSpec);
		
		int viewCount = getChildCount();
		
		for (int i=0;i<viewCount;i++)
		{
            // Every child must implement PlaceableView, or the cast throws.
            PlaceableView child = (PlaceableView)getChildAt(i);
            // Children are sized as fractions of this layout. Example: factor 0.25 on 800 px gives
            // 200 px.
            int width=Math.round(child.getEnrichementLayoutZone().getWidthFactor()*widthSize);
            int height=Math.round(child.getEnrichementLayoutZone().getHeightFactor()*heightSize);
			
			((View)child).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		
		// The raw specs are passed as dimensions; this relies on them carrying EXACTLY sizes.
		setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width=r-l;
		int height= b-t; 
		
		int viewCount = getChildCount();
		for (int i=0;i<viewCount;i++)
		{
            PlaceableView child = (PlaceableView)getChildAt(i);
			// The origin is a fraction too. Example: factor 0.5 on a 600 px height gives top 300.
			int left=Math.round(child.getEnrichementLayoutZone().getOriginXFactor()*width);
			int top=Math.round(child.getEnrichementLayoutZone().getOriginYFactor()*height);
			int right= left+((View)child).getMeasuredWidth();
			int bottom=top+((View)child).getMeasuredHeight();

			((View)child).layout(left, top, right, bottom);
		}
	}
	
	/**
	 * Parcours la liste de toutes les vues enfant de haut en bas et contrôle s'il y a une vue disponible à l'évènement aux coordonnées de et dont la visibilité est définie par la propriété View#VISIBLE puis déclenche son onSingleTap()
	 * @param event évènement de type MotionEvent
	 * @return true si l'évènement a influencé une enrichement et false sinon
	 * @see android.view.MotionEvent
	 * @see BaseEnrichementView#onSingleTapOccured()
	 */
	public boolean propageSingleTapAt(MotionEvent event) {
		boolean interceptEnrichment = false;
		int childViewCount = getChildCount();
		// Scanned from last child to first, so the topmost view under the tap gets it first.
		for (int i = childViewCount - 1; i >=0 ; i--) {
			BaseEnrichementView enrichementView = (BaseEnrichementView)getChildAt(i);
			if(enrichementView != null) {
                int[] location = new int[2];
                enrichementView.getLocationOnScreen(location);
				Rect rect = new Rect(location[0], location[1], location[0]+enrichementView.getWidth(), location[1]+enrichementView.getHeight());
				// The event's raw screen coordinates are compared to the child's screen bounds.
				if(rect.contains((int)event.getRawX(), (int)event.getRawY())) {
				    // Disabled views such as masks are skipped, letting the tap reach views
				    // beneath.
				    if(enrichementView.getVisibility() == View.VISIBLE && enrichementView.isEnabled()) {
	                    enrichementView.onSingleTapOccured();
                    	return true;
				    }
				}
			}
		}
		return interceptEnrichment;
	}

	/**
	 * Parcours la liste de tous les vues enfant de bas en haut et contrôle s'il une vue disponible à l'évènement aux coordonnées de et dont la visibilité est définie par la propriété View#VISIBLE puis déclenche son onDoubleTap()
	 * @param event évènement de type MotionEvent
	 * @return true si l'évènement a influencé une enrichement et false sinon
	 * @see android.view.MotionEvent
	 * @see BaseEnrichementView#onDoubleTapOccured()
	 */
	public boolean propageDoubleTapAt(MotionEvent event) {
		boolean interceptEnrichment = false;
		int childViewCount = getChildCount();
		// Unlike single taps, every visible view under the point is notified, whether enabled or
		// not.
		for (int i = 0; i < childViewCount; i++) {
			BaseEnrichementView enrichementView = (BaseEnrichementView)getChildAt(i);
            int[] location = new int[2];
            enrichementView.getLocationOnScreen(location);
			Rect rect = new Rect(location[0], location[1], location[0]+enrichementView.getWidth(), location[1]+enrichementView.getHeight());
			if(rect.contains((int)event.getRawX(), (int)event.getRawY())) {
			    if(enrichementView.getVisibility() == View.VISIBLE) {
                    enrichementView.onDoubleTapOccured();
                    interceptEnrichment = true;
			    }
			}
		}
		return interceptEnrichment;
	}

}
