/*
 * Full-screen issue reader. onCreate reads the issue settings from the launching intent's extras,
 * sizes the shared bitmap budget and picks the orientation from the slide mode. It then builds the
 * reader controller with its menu view and loads the bookmarks. Later lifecycle callbacks free
 * bitmaps, resume files, save bookmarks, and pause or restart the preview timer. In preview play
 * mode a timer callback raises a purchase popup, and each exit path shown (back key, popup,
 * load-error dialog) goes through finish(ReaderCloseAction), which returns the close action,
 * content id and play mode to the caller. Several static holders (file root dir, bitmap manager,
 * statistics listener, readerInstance) are set here for use elsewhere.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.ReaderEventsListener;
import com.melvarex.utils.StatisticManager;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler;
import com.melvarex.widget.readerMenu.FCReaderMenuView;

import java.lang.ref.WeakReference;

public class FCReadActivity extends Activity implements MozzoExternalRuleListener {

	public static String RSAKeyDir = null;
	
	/**
	 * Points at the most recently created reader; it is assigned as the last step of onCreate.
	 */
	public static FCReadActivity readerInstance;

	public MozzoReaderController controller;

	public String documentRootDir;

	public String contentName;

	/**
	 * Filled from the default display in onCreate; getPixelHeightForInch reads its ydpi, so it is
	 * null until onCreate has run.
	 */
	public DisplayMetrics displayMetrics;
	
	private String contentDate;
	
	private String categoryName;

	public MozzoIssue.ReadingDirection readingDirection;

    public ReadIssueCommand.IssuePlayMode issuePlayMode;
    
    private boolean hasReflow;
    
    public String issueContentId;

	private PreviewManager previewManager;
	
	private BookmarksManager bookmarksManager;
	
	/**
	 * Preview length from the PREVIEW_PERIOD extra; it is 0 when the extra is absent, because
	 * Bundle.getInt defaults to 0.
	 */
	private int previewDurationInSeconds;
	
	private String issuePrice;
	
	/**
	 * Created in onCreate and replaced with a fresh one each time the preview runs out; onResume
	 * and onBackPressed ask it whether the popup is up.
	 */
	private BuyIssuePopupHandler buyIssuePopupHandler;

	/**
	 * Ties the purchase popup to the reader exit: closing the popup leaves with DEFAULT and
	 * pressing buy leaves with PURCHASE, so the caller can tell them apart by the
	 * READER_CLOSE_ACTION result extra.
	 */
	private BuyIssuePopupHandler.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupHandler.BuyIssuePopupCallback() {
		
		@Override
		public void onDialogDismissed() {
			FCReadActivity.this.finish(ReaderCloseAction.DEFAULT);
		}
		
		@Override
		public void onBuyIssueButtonClicked() {
			FCReadActivity.this.finish(ReaderCloseAction.PURCHASE);
		}
	};

	private PreviewManager.PreviewManagerCallback previewManagerCallback = new PreviewManager.PreviewManagerCallback() {
		
		@Override
		public void onPreviewPeriodHasFinished() {
			// When the preview time is up, a new popup handler gets the callback and price, and
			// the popup is shown on the window's root view 500 ms later; lockScreenRotation then
			// pins the current orientation.
			buyIssuePopupHandler = new BuyIssuePopupHandler();
			buyIssuePopupHandler.setBuyIssuePopupCallback(buyIssuePopupCallback);
			buyIssuePopupHandler.setIssuePrice(issuePrice);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					buyIssuePopupHandler.showBuyIssuePopup(FCReadActivity.this, getWindow().getDecorView().getRootView());
					lockScreenRotation();
				}
			}, 500);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        try {
            // Frees cached bitmaps before pages load; a failure is only logged, so the reader
            // still opens.
            MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //INITIALIZE RESOURCES
        MozzoConsts.RES_DRAW_CLOSE_BMP = R.drawable.close_fullscreen;
        // These lines hand this app's layout and view ids to the reader library's static constants
        // before the controller is created below.
        MozzoConsts.RES_DRAW_CLOSE_SEL = R.drawable.close_fullscreen_selector;
        MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW = R.layout.fullscreen_web_layout;
        MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN = R.layout.full_screen_web_video;
        MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT = R.id.main_content;
        MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT = R.id.fullscreen_custom_content;
        MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW = R.id.fullscreen_web_view;
        MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON = R.id.close_fullscreen_web_view;
        MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER = R.id.progressBar1;

        MozzoNativeInterface.NATIVE_AVAILABLE = true;
        
		// requestWindowFeature has to run before setContentView, which comes further down;
		// FLAG_SECURE blocks screenshots and is cleared again in onResume unless a preview is
		// running.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		Bundle extras = getIntent().getExtras();

		// getExtras must not be null, and valueOf throws if READING_DIRECTION or PLAY_MODE is
		// missing or not the name of an enum constant.
		issueContentId = extras.getString("CONTENT_ID");
		String slideMode = extras.getString("SLIDEMODE");
		String scrollMode = extras.getString("SCROLLMODE");
		readingDirection = MozzoIssue.ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));
		hasReflow = extras.getBoolean("HAS_REFLOW");
		issuePlayMode = ReadIssueCommand.IssuePlayMode.valueOf(extras.getString("PLAY_MODE"));
		documentRootDir = extras.getString("DOCROOTDIR");
		previewDurationInSeconds = extras.getInt("PREVIEW_PERIOD");
		issuePrice = extras.getString("ISSUE_PRICE");
		categoryName = extras.getString("CATEGORY_NAME");
		contentName = extras.getString("CONTENT_NAME");
		contentDate = extras.getString("CONTENT_DATE");
		
		boolean bSlideMode = false, bScrollMode = false;
		
		// directory root for files
		MozzoFileProxy.overloadedDir = documentRootDir;
        // The bitmap budget is the VM heap limit minus 8,000,000 bytes: a 64,000,000-byte heap
        // leaves 56,000,000, which is also the amount available at start.
        MozzoBitmapManager.instance.MAX_SIZE = (int)(Runtime.getRuntime().maxMemory() - 8000000L);
        MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
        MozzoBitmapManager.instance.context = this;

		// Scroll mode is set when SCROLLMODE is "1" or "2".
		if (scrollMode != null && (scrollMode.equals("1") || scrollMode.equals("2")))
			bScrollMode = true;
		 
		// SLIDEMODE "1" requests landscape and "2" requests portrait; the current display rotation
		// picks the reverse variant (180° for landscape, 90° for portrait).
		if (slideMode != null && (slideMode.equals("1") || slideMode.equals("2")))
		{
			bSlideMode = true;

            int deviceOrientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

			if (slideMode.equals("1"))
            {
                if (deviceOrientation == Surface.ROTATION_180)
				{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                else
				{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            else if (slideMode.equals("2"))
            {
                if (deviceOrientation == Surface.ROTATION_90)
				{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
				{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		controller = new MozzoReaderController(this);
		previewManager = PreviewManager.getPreviewManager();
		previewManager.setPreviewManagerCallback(previewManagerCallback);
		
		// Runs after DOCROOTDIR and CONTENT_ID are read, because the bookmark node name is derived
		// from both.
		configureBookmarksManager();
		
		controller.init(issueContentId, null, null, null, this, true, bSlideMode, bScrollMode, readingDirection);
		
		// The listener is static on the controller class; onResume, onPause and finish cast it
		// back to ReaderEventsListener, so it has to be this type.
		MozzoReaderController.statistic = new ReaderEventsListener(contentName, contentDate);
		
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The menu holds the controller only weakly, yet it becomes the controller's listener and
		// an extra component of it.
		FCReaderMenuView menuView = (FCReaderMenuView) li.inflate(R.layout.reader_menu_view, null);
		menuView.controller = new WeakReference<MozzoReaderController>(controller);
		// The same test as bSlideMode above: a missing SLIDEMODE extra is no slide mode.
		menuView.slideMode = bSlideMode;

		controller.listener = menuView;
		controller.addExtraComponent(menuView);

		setContentView(controller);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// begin transition
		overridePendingTransition(R.anim.open_translate, R.anim.close_scale);
		
		buyIssuePopupHandler = new BuyIssuePopupHandler();
		
		// Sends a screen name such as "Reader:" followed by the content name.
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag(String.format("%s:%s",
				 "Reader", contentName));
		
		readerInstance = this;
	}

	/**
	 * Derives the bookmark node from the path between "issues/" and the content id. For
	 * ".../issues/shop/42" with id "42", the middle is "shop/" and the node is "shop"; for
	 * ".../issues/42" the middle is empty and the PUBLIC node is used. It then loads this issue's
	 * bookmarks.
	 */
	private void configureBookmarksManager() {
		bookmarksManager = BookmarksManager.getBookmarksManager();
		
		String pubFolder = "issues/";
		int startIndex = documentRootDir.indexOf(pubFolder);
		int endIndex = documentRootDir.lastIndexOf(issueContentId);
		int startExtractIndex = startIndex + pubFolder.length();
		String inBetweenCollectionNodeName = documentRootDir.substring(startExtractIndex, endIndex);
		String nodeName = BookmarksManager.PUBLIC;
		if (!TextUtils.isEmpty(inBetweenCollectionNodeName)) {
			int lastSlashIndex = inBetweenCollectionNodeName.lastIndexOf("/");
			nodeName = inBetweenCollectionNodeName.substring(0, lastSlashIndex);
		}
		bookmarksManager.setAccountNodeName(nodeName);
		bookmarksManager.setCurrentIssueContentId(issueContentId);
		bookmarksManager.loadBookmarksFromStorage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// directory root for files
		MozzoFileProxy.overloadedDir = documentRootDir;

		// Bitmaps are freed again on every resume, and errors are only logged.
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resumes the open file, then removes the autostart views before autostartComponent is
		// called.
		if (controller != null && controller.magView != null) {

			// resume files
			if (controller.magView.mzFile != null) {
				controller.magView.mzFile.resume();
			}

			cleanAutostartInteractivityView();
			controller.magView.autostartComponent();
		}

		// The preview timer is (re)started only in preview mode while no buy popup is up.
		// Otherwise the secure flag is dropped, which also happens in preview mode while the popup
		// is showing.
		if (issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW
				&& (buyIssuePopupHandler == null || !buyIssuePopupHandler.isPopupShowing())) {
			previewManager.startPreviewForContentId(issueContentId, previewDurationInSeconds);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		((ReaderEventsListener)MozzoReaderController.statistic).restartLogSessionForCurrenPages();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Bookmarks are saved on every pause rather than only on stop or finish.
		bookmarksManager.saveBookmarksData();
		
		// Preview time stops counting while paused; onResume starts it again for the same content
		// id.
		if (issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW) {
			previewManager.pausePreview();
		}
		((ReaderEventsListener)MozzoReaderController.statistic).logOldPagesWithReadingDuration();

	}
	
	public boolean isReflowActivated() {
        return hasReflow;
    }
	
	/**
	 * Turns the current configuration orientation into a fixed requested one. Landscape always
	 * maps to normal landscape, and any other value leaves the requested orientation as it is.
	 */
	private void lockScreenRotation() {
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {

		// Touches reach the page gesture filter first and then normal dispatch; the filter's
		// return value is ignored, so views still receive every event.
		if (controller != null) {
			if (controller.magView != null && controller.magView.gestureFilter != null) {
				controller.magView.gestureFilter.onTouchEvent(me);
			}
		}

		return super.dispatchTouchEvent(me);
	}

	@Override
	protected void onStop() {

		// stop IAC component that can be activated
		controller.IACanBeenActivated = false;

		// Every activated component is closed before bitmaps are freed.
		if (controller.magView != null) {
			controller.magView.closeAllActivated(true, false);
		}

		// we force free memory
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// allow IAC components to be activated again
		controller.IACanBeenActivated = true;
	}

	/**
	 * Clean all autostart interactivity view (like video)
	 * Must be call in onResume after FCMagView.Init
	 */
	private void cleanAutostartInteractivityView() {
		// Walks the children from last to first, because removing a view shifts the indices of the
		// ones after it. Only autostart components are dropped, from both the activated list and
		// the view.
		if (controller != null && controller.magView != null)
			for (int i = controller.magView.getChildCount() - 1; i >= 0; i--) {
				View v = controller.magView.getChildAt(i);
				if (v instanceof MozzoIACView) {
					if (((MozzoIACView)v).getComponent().autostart) {
						controller.magView.activatedComponent.remove(v);
						controller.magView.removeView(v);
					}
				}
			}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		// Only id 1021 builds a dialog, a non-cancelable load-error alert; every other id returns
		// null.
		switch (id) {
		case 1021:
			builder.setMessage(R.string.error_loading_mz).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(R.string.error_loading_mz_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// This plain RESULT_OK is replaced by finish(ReaderCloseAction), which
							// sets RESULT_OK again together with the result extras.
							setResult(RESULT_OK);
							FCReadActivity.this.finish(ReaderCloseAction.DEFAULT);
						}
					});
			alert = builder.create();
			dialog = alert;
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	
	public String getContentName() {
		return contentName;
	}
	
	public String getContentDate() {
		return contentDate;
	}


	public enum ReaderCloseAction {
		DEFAULT,
		PURCHASE;
	}

	@Override
	public void evaluateRule(String rule) {
	}
	@Override
	public void onBackPressed() {
		if(buyIssuePopupHandler != null && buyIssuePopupHandler.isPopupShowing()){
			buyIssuePopupHandler.hidePopup();
		}
		else {
			// finish(ReaderCloseAction) sets the close action and result extras before it finishes.
			finish(ReaderCloseAction.DEFAULT);
		}
	}
	/**
	 * Returns READER_CLOSE_ACTION, CONTENT_ID and PLAY_MODE as strings, sends the exit statistics
	 * tag, and then runs finish(); issuePlayMode must be set, because toString is called on it.
	 */
	public void finish(ReaderCloseAction readerCloseAction) {
		Intent returnIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("READER_CLOSE_ACTION", readerCloseAction.toString());
		bundle.putString("CONTENT_ID", issueContentId);
		bundle.putString("PLAY_MODE", issuePlayMode.toString());
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);

		StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI).flurryMessage("exitReader")
				.xityMessage("contentPubName::lecture::fermeture_lecture").contentName(contentName)
				.xitiType(StatisticConstants.XitiType.navigation).xityLevel2(2).build());
		finish();
	}

	@Override
	public void finish() {
		((ReaderEventsListener)MozzoReaderController.statistic).destroyData();
		super.finish();
		overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
	}
	
	/**
	 * For example, ydpi 320 and 0.5 inch give 160 pixels; any fraction is truncated.
	 */
	public int getPixelHeightForInch(float inch) {
		return (int)(displayMetrics.ydpi * inch);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 returns LAST_SELECTED_PAGE; -1 goes to goToPage when that extra is
		// absent, and data is read only on RESULT_OK.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				int lastSelectedPageIndex = data.getIntExtra("LAST_SELECTED_PAGE", -1);
				controller.goToPage(lastSelectedPageIndex, true);
			}
		}
	}
}
