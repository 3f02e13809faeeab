// Stand-in for the Mozzo reader engine's controller, which cannot be had. It is the view the host activity shows:
// it opens the issue's .mz document under MozzoFileProxy.overloadedDir (see MozzoFile for the stand-in's format),
// shows its pages one at a time as placeholders in magView, with the host's extra components (its menu) on top,
// and reports each page shown to the statistic listener.
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MozzoReaderController extends FrameLayout {

	/** Id of the host activity's dialog shown when the document cannot be opened. */
	private static final int LOAD_ERROR_DIALOG_ID = 1021;

	/** Told of every page shown; set by the host after init. */
	public static MozzoStatisticListener statistic;

	public MozzoMagView magView;

	/** The open document, null until init opens one. */
	public MozzoFile mzFile;

	/** Told of taps on the page. */
	public MozzoReaderListener listener;

	/** False while the host is stopped: interactive components must not start then. */
	public boolean IACanBeenActivated = true;

	MozzoIssue.ReadingDirection readingDirection;

	private final List<View> extraComponents = new ArrayList<View>();

	private int currentPage;

	public MozzoReaderController(Context context) {
		super(context);
		magView = new MozzoMagView(context, this);
		addView(magView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Opens the document documentName (null: "<contentId>.mz") in the folder MozzoFileProxy.overloadedDir, taken
	 * from the external storage root, and shows its first page. When it cannot be opened and showLoadError is set,
	 * the host activity's dialog 1021 shows. The stand-in shows one page at a time whatever slideMode and
	 * scrollMode say, and its documents have no interactive components, so it does not use keyDir, options or
	 * ruleListener.
	 */
	public void init(String contentId, String documentName, String keyDir, Object options,
			MozzoExternalRuleListener ruleListener, boolean showLoadError, boolean slideMode, boolean scrollMode,
			MozzoIssue.ReadingDirection readingDirection) {
		this.readingDirection = readingDirection;
		currentPage = 0;
		String name = documentName != null ? documentName : contentId + ".mz";
		File file = new File(Environment.getExternalStorageDirectory(), MozzoFileProxy.overloadedDir + File.separator + name);
		try {
			mzFile = new MozzoFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			mzFile = null;
			if (showLoadError && getContext() instanceof Activity) {
				final Activity activity = (Activity) getContext();
				// Posted, so the dialog shows once the host has finished creating itself.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							activity.showDialog(LOAD_ERROR_DIALOG_ID);
						}
					}
				});
			}
		}
		magView.mzFile = mzFile;
		magView.invalidate();
	}

	/** The 0-based index of the page shown. */
	public int getCurrentPage() {
		return currentPage;
	}

	/** Shows the page at a 0-based index; an index the document has not is ignored. */
	public void goToPage(int page, boolean animated) {
		if (mzFile == null || page < 0 || page >= mzFile.getPageCount() || page == currentPage) {
			return;
		}
		currentPage = page;
		magView.invalidate();
		reportPageRead(true);
	}

	/** Puts a view of the host (its menu) over the pages. */
	public void addExtraComponent(View view) {
		extraComponents.add(view);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	boolean isExtraComponentShowing() {
		for (View view : extraComponents) {
			if (view.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The page first shows here, once the host has set the statistic listener.
		reportPageRead(false);
	}

	private void reportPageRead(boolean changePage) {
		if (statistic != null && mzFile != null) {
			statistic.onReadPage(new int[] { currentPage + 1 }, changePage);
		}
	}
}
