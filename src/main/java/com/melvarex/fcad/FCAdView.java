/*
 * Shows a downloaded ad image with an optional close button, and reports clicks and closes to a
 * listener. After inflation, the background image and close button are looked up by resource name.
 * setFCAdObject picks the banner or interstitial image file, shrinks it to a size based on screen
 * density, shows it, and makes a click on the whole view forward an http(s) link to the listener.
 * displayCloseButton shows and wires the close button. onLayout fills the view with the background
 * and pins the button to the top-right corner.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

/**
 * FCAdView : It is the Fcad View which contains all the elements of fcad object (fcAdobject)
 * adViewListener : FCAdView listener
 * webview
 */
public class FCAdView extends ViewGroup {

	public static int CLOSE_RES_ID = -1;

	private FCAdObject	fcAdObject		= null;
	private FCAdViewListener adViewListener	= null;

	private WebView			webview			= null;
	private ImageView background_ImageView;
	private ImageView closeButton			= null;

	/**
	 * Only a close-button tap with a listener set makes this true, and nothing in this class sets
	 * it back to false.
	 */
	private boolean			buttoncloseIsPushed	= false;
	private Context			context;

	public FCAdView( Context context ) {
		super(context);
		this.context = context;
	}

	public FCAdView( Context context , AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FCAdView( Context context , AttributeSet attrs , int defStyle ) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * This method is used to init the view.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The children exist only after inflation, so the lookups in initView must come before
		// setFCAdObject or onLayout need them.
		initView();

	}

	/**
	 * This method is used to init the view. It looks up the background image and the close button in the inflated layout.
	 */
	private void initView() {

		// If the layout lacks either id, the field stays null; onLayout and displayCloseButton
		// then skip that view.
		background_ImageView = (ImageView) findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "image_background"));
		closeButton = (ImageView) findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "close_button"));
	}

	public void setFCAdObject(final FCAdObject fcAdObject) {

		// Banners use the banner file. Interstitials use the portrait file when the device is in
		// portrait and that file exists; otherwise the landscape file, then the portrait file. If
		// neither file exists, no image is set.
		this.fcAdObject = fcAdObject;

		/*
		 * do treatment stuff on fcAdObject.data : - if it's a INTERSTITIAL type -> display INTERSTITIAL image - else if it's a BANNER type -> display
		 * BANNER image
		 */

		if ( fcAdObject.getType() == FCAdObject.FCAdType.BANNER ) {

			/* If it is a BANNER FCAd -> display the BANNER image */
			setImageBackground(this.fcAdObject.getData().getFileBanner());

		} else if ( fcAdObject.getType() == FCAdObject.FCAdType.INTERSTITIAL ) {

			/*
			 * If it is a INTERSTITIAL FCAd -> display the INTERSTITIAL image (portrait or landscape following the phone orientation)
			 */
			if ( getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
					&& this.fcAdObject.getData().getFilePortrait() != null )
				setImageBackground(this.fcAdObject.getData().getFilePortrait());
			else if ( this.fcAdObject.getData().getFileLandscape() != null ) setImageBackground(this.fcAdObject.getData().getFileLandscape());
			else if ( this.fcAdObject.getData().getFilePortrait() != null ) setImageBackground(this.fcAdObject.getData().getFilePortrait());

		}

		// Each call replaces the view's click listener, so calling this again rebinds clicks to
		// the new object.
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View view ) {

				// Only the current entry's link is used; a null current entry makes the click do
				// nothing.
				if ( view == FCAdView.this && fcAdObject.getData().getCurrentEntrie() != null ) {

					String clickurl = fcAdObject.getData().getCurrentEntrie().webLink;

					if ( adViewListener != null
							&& clickurl != null
							&& !clickurl.equals("")
							&& (clickurl.contains("http://") || clickurl.contains("https://")) ) {

						adViewListener.onFCAdClick(clickurl);
					}
				}
			}
		});
	}

	public void setFCAdViewListener(FCAdViewListener fcadViewListener) {
		this.adViewListener = fcadViewListener;
	}

	public FCAdObject getFCAdObject() {
		return fcAdObject;
	}

	public void displayCloseButton() {
		if ( closeButton != null ) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick( View v ) {

					// With no listener set, a tap neither reports an end nor sets the pushed flag.
					if ( adViewListener != null ) {
						/* Send event to say the close button has been pushed */
						adViewListener.onFCAdEnd();
						buttoncloseIsPushed = true;
					}
				}
			});

		} else {
			Log.e("FCAD Error", "Impossible to display close button => closeButton == null");
		}
	}

	public boolean isCloseButtonPushed() {
		return buttoncloseIsPushed;
	}

	@Override
	protected void onLayout( boolean changed , int l , int t , int r , int b ) {
		int width = r - l;
		int height = b - t;
		// The button is a 29dp square placed 20dp from the top and right edges. At density 2 it is
		// 58px with a 40px margin; on a 1080px-wide view it spans left 982, top 40, right 1040,
		// bottom 98.
		int closeWidth = convertDpIntoItsEquivalentPx(getContext(), 29);
		int closeMarge = convertDpIntoItsEquivalentPx(getContext(), 20);
		if ( background_ImageView != null ) {
			// The background and web view are both forced to the full size at the origin, so they
			// overlap exactly.
			background_ImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			background_ImageView.layout(0, 0, width, height);
		}
		if ( webview != null ) {
			webview.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			webview.layout(0, 0, width, height);
		}
		if ( closeButton != null ) {
			closeButton.measure(MeasureSpec.makeMeasureSpec(closeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(closeWidth, MeasureSpec.EXACTLY));
			closeButton.layout(getWidth() - (closeWidth) - closeMarge, closeMarge, getWidth() - closeMarge, closeWidth + closeMarge);
		}

	}

	public int convertDpIntoItsEquivalentPx( Context context , int DPValue ) {
		// applyDimension returns a float and the cast truncates it; 29dp at density 1.5 gives
		// 43.5, stored as 43.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DPValue, context.getResources().getDisplayMetrics());
	}

	public int getBitmaptSizeMax() {

		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		// Longest allowed bitmap side in pixels; at density 3 this is 3072.
		return (int) ( 1024 * metrics.density );

	}

	public void setImageBackground( File img ) {
		if ( img != null ) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The options object receives the decoded width and height, which drive the resize
			// check below.
			Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

			// detect image size
			int width = options.outWidth;
			int height = options.outHeight;

			int sizemax = getBitmaptSizeMax();

			// Only an image whose width or height exceeds the limit is scaled. Its longer side
			// becomes sizemax and the other side keeps the ratio, using integer division. With a
			// 2048 limit, 4000x3000 becomes 2048x1536. A square image takes the portrait branch,
			// so 3000x3000 becomes 2048x2048.
			if ( width > sizemax || height > sizemax ) {
				int widthFinal = 0;
				int heightFinal = 0;
				boolean isPortrait;
				if ( width > height ) isPortrait = false;
				else isPortrait = true;

				if ( isPortrait ) {
					widthFinal = ( width * sizemax ) / height;
					heightFinal = sizemax;
				} else {
					widthFinal = sizemax;
					heightFinal = ( height * sizemax ) / width;
				}

				Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap, widthFinal, heightFinal, true);
				myBitmap = resizedBitmap;

			}
			background_ImageView.setImageBitmap(myBitmap);
			background_ImageView.setVisibility(View.VISIBLE);
		}
	}
}
