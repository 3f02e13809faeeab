/*
 * Hosts the main screen layout and, in portrait only, builds a left SlidingMenu. The menu is kept
 * in a static field so other code can reach it through getSlidingMenu. The fragment adds or
 * refreshes the drawer fragment in the menu frame, locks phones to portrait, and sends an
 * analytics tag on resumes that do not directly follow creation. While the menu slides, its canvas
 * transformer desaturates the behind view by the open fraction, using a hardware layer during the
 * slide. Back presses close an open menu first and otherwise go to the content fragment.
 */
package com.melvarex.controllers;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainFragment extends Fragment implements BackButtonCallback{

	/**
	 * Static, so it is shared across instances and outlives this fragment; only
	 * configureSlidingMenu assigns it, so it stays null until a portrait creation and otherwise
	 * keeps the last menu built.
	 */
	private static SlidingMenu slidingMenu;
	/**
	 * True only when both reflective lookups in prepareLayerHack succeeded; updatePaint falls back
	 * to invalidate() when false.
	 */
	private static boolean sHackAvailable;
	private static boolean sHackReady;
	private static Field sRecreateDisplayList = null;
	private static Method sGetDisplayList = null;
	/**
	 * Reused on every transform frame: updateColorFilter gives it a new saturation filter, and
	 * manageLayers or updatePaint hand it to the menu view as its layer paint.
	 */
	private final Paint paint = new Paint();
	private final ColorMatrix matrix = new ColorMatrix();
	/**
	 * Cleared by onActivityCreated, so the first onResume after creation skips the tag and sets
	 * this back to true; every later resume, such as a return from background, sends it.
	 */
	private boolean resumeIsARevival=true;
	// Looks up hidden View members used to force a display list rebuild on API 16
	private static void prepareLayerHack() {
		// Runs the lookups once per process; sHackReady is set even when a lookup throws, so a
		// failed lookup is not retried on later frames.
		if (!sHackReady) {
			try {
				sRecreateDisplayList = View.class.getDeclaredField("mRecreateDisplayList");
				sRecreateDisplayList.setAccessible(true);
				sGetDisplayList = View.class.getDeclaredMethod("getDisplayList", (Class) null);
				sGetDisplayList.setAccessible(true);
				sHackAvailable = true;
			} catch (final NoSuchFieldException e) {
			} catch (final NoSuchMethodException e) {
			}
			sHackReady = true;
		}
	}
	public static SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Leaves any fullscreen mode so the status bar shows with the main screen.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View view=inflater.inflate(R.layout.main_fragment_layout, container, false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// In landscape no SlidingMenu is built, so the static field keeps its previous value.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			configureSlidingMenu();
		final String tag = "menu_screen_fragment";		
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		// After a recreation the fragment manager already holds the restored drawer fragment, so a
		// second one is added only when none is found under the tag.
		if (fragmentManager.findFragmentByTag(tag) == null){
			getFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuDrawerFragment(),tag).commitAllowingStateLoss();
		}
		else{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
				MenuDrawerFragment fragment =(MenuDrawerFragment) fragmentManager.findFragmentByTag(tag);
				// On API 24 and above, detaching and reattaching tears down the existing drawer
				// fragment's view and builds it again.
				getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
			}
		}

		// Tablets may rotate freely; phones are forced to portrait.
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		resumeIsARevival=false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(resumeIsARevival)
			StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
						.flurryMessage("applicationRevival").xityMessage("reveil_application").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(1).build());
		else
			resumeIsARevival=true;
	}
	/**
	 * Must run after the activity exists, because attachToActivity wraps the activity's content
	 * view in the sliding layout.
	 */
	private void configureSlidingMenu(){
		slidingMenu = new SlidingMenu(getActivity());
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setShadowWidthRes(R.dimen.sliding_drawer_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindWidthRes(R.dimen.sliding_drawer_menu_width);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);		
		slidingMenu.attachToActivity(getActivity(), SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.menu_frame);
		
		slidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(final Canvas canvas, final float percentOpen) {
				// These two flags never hold together: API 17+ sets only the first, API 16 sets
				// only the second, and below 16 both are false.
				final boolean API_17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
				final boolean API_16 = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN;
				if (API_16) {
					prepareLayerHack();
				}

				// Updates the layer type first, then the filter, then the paint, so the paint
				// pushed to the layer carries this frame's saturation.
				manageLayers(percentOpen);
				updateColorFilter(percentOpen);
				updatePaint(API_17,API_16);
			}

		});
	}
	
	private void updateColorFilter(final float percentOpen) {
		// Saturation follows the open fraction: 0 when closed gives grayscale, 0.5 gives half
		// colour, and 1 when fully open gives full colour.
		matrix.setSaturation(percentOpen);
		final ColorFilter filter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(filter);	
	}

	private void manageLayers(final float percentOpen) {
		// A hardware layer is used only mid-slide. For example, 0.4 gives a hardware layer, while
		// 0 or 1 gives none and releases the layer.
		final boolean layer = percentOpen > 0.0f && percentOpen < 1.0f;
		final int layerType = layer ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;

		// The layer type is compared first so it is not reset on every frame.
		if (layerType != slidingMenu.getContent().getLayerType()) {
			slidingMenu.getContent().setLayerType(layerType, null);
			// On API 16 and below the paint goes in with the layer; above that it is null here,
			// because updatePaint applies it through setLayerPaint.
			slidingMenu.getMenu().setLayerType(layerType, Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? null : paint);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void updatePaint(final boolean API_17,final boolean API_16) {
		final View backView = slidingMenu.getMenu();
		// On API 17+, setLayerPaint reapplies the updated filter directly. Older versions force a
		// redraw instead: on API 16 the display list is rebuilt through reflection or invalidated,
		// and below 17 the parent region under the menu is always reinvalidated.
		if (API_17) {
			backView.setLayerPaint(paint);
		} else {
			if (API_16) {
				if (sHackAvailable) {
					try {
						sRecreateDisplayList.setBoolean(backView, true);
						sGetDisplayList.invoke(backView, (Object[]) null);
					} catch (final IllegalArgumentException e) {
						e.printStackTrace();
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					} catch (final InvocationTargetException e) {
						e.printStackTrace();
					}
				} else {
					slidingMenu.getMenu().invalidate();
				}
			}
			((View) backView.getParent()).postInvalidate(backView.getLeft(), backView.getTop(), backView.getRight(), backView.getBottom());
		}
	}


	@Override
	public boolean onBackButtonPressedEventHandled() {
		// An open menu takes the back press and closes. Otherwise the press goes to the fragment
		// in the contents frame, and false means nobody handled it.
		if (slidingMenu!=null && slidingMenu.isMenuShowing()){
			slidingMenu.showContent();
			return true;
		}	    	
		else{
			ContentBaseFragment basefragment = (ContentBaseFragment) getFragmentManager().findFragmentById(R.id.contents_frame);
			if (basefragment != null)
				return basefragment.onBackButtonPressedEventHandled();
		}
		return false;
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}
   


}
