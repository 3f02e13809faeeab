/*
 * Shows an issue's articles in a reflowed reader. onCreate reads the launch extras and starts a
 * background task that parses reflow.json into articlesList. When the task is done,
 * fillReflowViewAdaptersFromModel builds one adapter per article and places the list, pager and
 * gallery on the start article. View callbacks convert pager positions to article indexes,
 * reversing them in right-to-left mode, and show tutorial arrows that a handler hides 5 s later.
 * finish closes an open gallery first; otherwise it returns the current article's first page as
 * the result and stores it in preferences under the content id.
 */
package com.melvarex.widget.reflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.model.ReflowArticle;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.utils.FileProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReflowScreenActivity extends Activity
{
	/**
	 * Obtained in onCreate; the first_reflow_launch flag put there is only committed together with
	 * the last page in finish's result branch.
	 */
	private SharedPreferences.Editor editor;
	private String issueContentId;
	private String issueRootPath;
	private String reflowPath;
	private ReflowView reflowView;
	private MozzoIssue.ReadingDirection readingDirection;
	private Issue.ReflowType reflowType;

	private List<ReflowArticle> articlesList;
	/**
	 * -1 means no article chosen yet; it is set from saved state, or else from intialPageNumber,
	 * and onArticlePageChanged resets it to -1 once the pager reports that article, so that first
	 * notification skips the list animation and arrows.
	 */
	private int intialArticleIndex = -1;
	/**
	 * Zero-based page from the CURRENT_PAGE extra; getArticleIndexForPageNumber adds one before
	 * comparing it with the articles' one-based page numbers.
	 */
	private int intialPageNumber;
	/**
	 * -1 while the gallery is closed, otherwise the index of the picture shown; it is saved and
	 * restored so a recreated screen reopens the gallery on that picture.
	 */
	private int galleryPictureIndex = -1;
	private boolean firstReflowLaunch;
	private boolean isActivityRecreated;

	private Handler tutorialVisibilityHandler;
	/**
	 * Posted with a 5000 ms delay from several places; hideTutoriel removes any pending post
	 * before hiding the views at once.
	 */
	private Runnable hideTutorialViewsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			reflowView.hideTutorialArrows();
			reflowView.hideTutorialCentralView();
		}
	};

	/**
	 * GALLERY CALLBACK
	 */
	private ReflowGalleryPopupView.ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback = new ReflowGalleryPopupView.ReflowGalleryPopupViewCallback()
	{
		@Override
		public void onGalleryPageChanged(int pageIndex)
		{
			// Page changes are recorded only while the gallery counts as open, so a late
			// notification cannot turn -1 into an open state.
			if (galleryPictureIndex != -1)
				galleryPictureIndex = pageIndex;
		}
	};

	/**
	 * TASK
	 */
	private AsyncTask<Void, Void, Void> readReflowJsonTask = new AsyncTask<Void, Void, Void>()
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs on a pool thread and only appends to articlesList, which is read on the main
			// thread from onPostExecute onward; a JSON or IO error stops parsing, and articles
			// parsed before it stay in the list.
			try
			{
				// Read content from reflow.json
				String contentJson = FileProxy.readClearDataFromLocalFile(reflowPath, "reflow.json"); //$NON-NLS-1$

				// The file holds a top-level array with one object per article; its order defines
				// the article index used throughout.
				JSONArray reflowJsonArray = new JSONArray(contentJson);

				for (int i = 0; i < reflowJsonArray.length(); i++)
				{
					ReflowArticle reflowArticle = new ReflowArticle();
					reflowArticle.fillObjectFromJSON(reflowJsonArray.getJSONObject(i));

					articlesList.add(reflowArticle);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A missing file, a failure on the first object or an empty array leaves the list
			// empty, so the screen closes without a result.
			if (articlesList.isEmpty())
				ReflowScreenActivity.this.finish();
			else
				fillReflowViewAdaptersFromModel();
		}
	};

	/**
	 * REFLOW CALLBACK
	 */
	private ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback()
	{
		@Override
		public void onArticleClicked(int index)
		{
			hideTutoriel();

			// The pager is reversed in right-to-left mode: with 5 articles, list item 1 maps to
			// pager page 5 - 1 - 1 = 3.
			if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
				reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - index);
			else
				reflowView.showHtmlPageAtIndex(index);

			if (!reflowView.listMustStayVisible())
				reflowView.hideArticlesListView();
		}

		@Override
		public void onArticlePageChanged(int pagerIndex)
		{
			// intialArticleIndex holds an article index, so the pager index is mapped back through
			// getArticleIndexForPagerIndex before comparing.
			if (intialArticleIndex == getArticleIndexForPagerIndex(pagerIndex))
			{
				intialArticleIndex = -1;
				return;
			}
			else
			{
				if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
					reflowView.showListElementAtIndexAnimated(articlesList.size() - 1 - pagerIndex);
				else
					reflowView.showListElementAtIndexAnimated(pagerIndex);

				reflowView.showTutorialArrows();
				tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);
			}
		}

		@Override
		public void onClose()
		{
			ReflowScreenActivity.this.finish();
		}

		@Override
		public void onOpenGalleryClicked(int articleIndex)
		{
			// Only articles with images open the gallery; setting galleryPictureIndex to 0 marks
			// it open on its first picture.
			if (articlesList.get(articleIndex).getAccociatedImages().size() > 0)
			{
				fillReflowGalleryFromArticleAtIndex(articleIndex);
				galleryPictureIndex = 0;
				reflowView.getReflowGalleryPopupView().showGalleryPopup();
				hideTutoriel();
			}
		}

		@Override
		public void onArrowLeftClicked()
		{
			// Because the pager is reversed in right-to-left mode, the left arrow moves to a
			// higher pager index there; onArrowRightClicked mirrors this.
			if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
				reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() + 1);
			else
				reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() - 1);

			if (!reflowView.listMustStayVisible())
				reflowView.hideArticlesListView();
		}

		@Override
		public void onArrowRightClicked()
		{
			if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
				reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() - 1);
			else
				reflowView.showHtmlPageAtIndex(reflowView.getCurrentPageIndex() + 1);

			if (!reflowView.listMustStayVisible())
				reflowView.hideArticlesListView();
		}

		@Override
		public void onReflowScrollBegin()
		{
			hideTutoriel();
		}

		@Override
		public void onReflowScrollEnd()
		{
			reflowView.showTutorialArrows();
			tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);
		}

		private void hideTutoriel()
		{
			// Removing the pending post first keeps an earlier delayed hide from running after the
			// views have already been hidden.
			tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);
			reflowView.hideTutorialArrows();
			reflowView.hideTutorialCentralView();
		}
	};

	/**
	 * Remove ImageSpan Objects
	 * @param inStr the HTML string to clean
	 * @return cleaned String
	 */
	public static String removeImageSpanObjects(String inStr)
	{
		// Html.fromHtml turns img tags into ImageSpans over placeholder characters; deleting each
		// span's range and returning toString yields the text with no images or markup.
		SpannableStringBuilder spannedStr = (SpannableStringBuilder) Html.fromHtml(inStr.trim());
		Object[] spannedObjects = spannedStr.getSpans(0, spannedStr.length(), Object.class);

		for (int i = 0; i < spannedObjects.length; i++)
		{
			if (spannedObjects[i] instanceof ImageSpan)
			{
				ImageSpan imageSpan = (ImageSpan) spannedObjects[i];
				// Start and end are read from the builder at each replacement, and the builder
				// keeps later spans' positions up to date as text is removed.
				spannedStr.replace(spannedStr.getSpanStart(imageSpan), spannedStr.getSpanEnd(imageSpan), "");
			}
		}

		return spannedStr.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.reflow_layout);
		overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

		reflowView = (ReflowView) findViewById(R.id.reflow_layout);
		articlesList = new ArrayList<ReflowArticle>();

		// Catch the extra bundle
		Bundle extras = getIntent().getExtras();
		issueContentId = extras.getString("CONTENT_ID");
		issueRootPath = extras.getString("ISSUE_ROOTDIR");
		reflowPath = issueRootPath + File.separator + "reflow";
		// READING_DIRECTION must be present and match an enum name, or valueOf throws; REFLOW_TYPE
		// is optional, and when it is absent reflowType stays null, so native reflow is turned off
		// later.
		readingDirection = MozzoIssue.ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));
		if (!TextUtils.isEmpty(extras.getString("REFLOW_TYPE")))
			reflowType = Issue.ReflowType.valueOf(extras.getString("REFLOW_TYPE"));
		intialPageNumber = extras.getInt("CURRENT_PAGE");

		reflowView.setReflowViewCallback(reflowViewCallback);
		reflowView.showArticleListFollowingOrientation();

		SharedPreferences sharedPreferences = getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		firstReflowLaunch = sharedPreferences.getBoolean("first_reflow_launch", true);

		// A non-null state means the activity is being recreated, for example after rotation; the
		// tutorial arrows are then not shown at start.
		if (savedInstanceState != null)
			isActivityRecreated = true;

		// Cleared only in the editor; it is written to disk when finish commits.
		if (firstReflowLaunch)
			editor.putBoolean("first_reflow_launch", false);

		// Each activity instance owns its own task object, which can run only once; the thread
		// pool executor lets it run alongside other tasks.
		readReflowJsonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Created before any use, because callbacks and onPostExecute run on the main thread only
		// after onCreate returns.
		tutorialVisibilityHandler = new Handler();
	}

	/**
	 * Fill the view with data
	 */
	private void fillReflowViewAdaptersFromModel()
	{
		List<ReflowView.ReflowArticleAdapter> reflowArticlesAdaptersList = new ArrayList<ReflowView.ReflowArticleAdapter>();

		// Fill the Adapters with Data
		for (ReflowArticle reflowArticle : articlesList)
		{
			ReflowView.ReflowArticleAdapter reflowArticleAdapter = new ReflowView.ReflowArticleAdapter();

			reflowArticleAdapter.theme = reflowArticle.theme;
			reflowArticleAdapter.title = reflowArticle.title;
			reflowArticleAdapter.subtitle = reflowArticle.subtitle;

			try
			{
				// A missing text file leaves content null, but the article is still listed.
				reflowArticleAdapter.content = getStringFromFile(String.format("%s/txt/%s.txt", reflowPath, reflowArticle.id));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			reflowArticleAdapter.auteur = reflowArticle.auteur;
			reflowArticleAdapter.date = reflowArticle.date;

			if (reflowArticle.getAccociatedImages().size() > 0)
				reflowArticleAdapter.headerImagePath = String.format("%s/img/%s", reflowPath, reflowArticle.getAccociatedImages().get(0).imageName);

			// The label uses the smallest and largest page numbers, so each article needs at least
			// one page number or Collections.min throws.
			reflowArticleAdapter.pages = String.format(getString(R.string.article_pages_range), Collections.min(reflowArticle.getAccociatedPagesNumbers()),
					Collections.max(reflowArticle.getAccociatedPagesNumbers()));
			// Page numbers are one-based: pages {12, 14} give firstPageIndex 11, which also names
			// the thumbnail 11.bin.
			reflowArticleAdapter.firstPageIndex = Collections.min(reflowArticle.getAccociatedPagesNumbers()) - 1;
			reflowArticleAdapter.htmlPath = String.format("file://%s/html/%s.html", reflowPath, reflowArticle.id);
			reflowArticleAdapter.iconPath = String.format("%s/thumbCache/%d.bin", issueRootPath, reflowArticleAdapter.firstPageIndex);

			reflowArticlesAdaptersList.add(reflowArticleAdapter);
		}

		// Update UI
		reflowView.setNativeReflowActivated(reflowType == Issue.ReflowType.NATIVE);
		reflowView.setViewPagerStartsFromRight(readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT);
		reflowView.fillListViewWithAdapters(reflowArticlesAdaptersList);

		// Initial View
		if (intialArticleIndex == -1)
			intialArticleIndex = getArticleIndexForPageNumber(intialPageNumber);

		// The list keeps article order, while the pager index is reversed in right-to-left mode.
		reflowView.showListElementAtIndex(intialArticleIndex);
		if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
			reflowView.showHtmlPageAtIndex(articlesList.size() - 1 - intialArticleIndex);
		else
			reflowView.showHtmlPageAtIndex(intialArticleIndex);
		// The gallery is filled for the start article so that a restored picture index can be
		// shown right away.
		fillReflowGalleryFromArticleAtIndex(intialArticleIndex);

		if (galleryPictureIndex != -1)
			reflowView.getReflowGalleryPopupView().showGalleryPopupAtIndex(galleryPictureIndex);

		// The central tutorial view appears only while the stored flag still reads true.
		if (firstReflowLaunch)
			reflowView.showTutorialCentralView();

		if (!isActivityRecreated)
			reflowView.showTutorialArrows();

		// Whatever tutorial views were shown are hidden 5 s after the initial display.
		tutorialVisibilityHandler.postDelayed(hideTutorialViewsRunnable, 5000);
	}

	public String getStringFromFile(String filePath) throws Exception
	{
		File file = new File(filePath);
		FileInputStream fin = new FileInputStream(file);
		String content = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();

		return content;
	}

	/*
	 * convertStreamToString when you read a stream you can easily convert that stream into a string using this method
	 */
	public String convertStreamToString(InputStream inputStream) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine drops line terminators and each line gets "\n", so "\r\n" becomes "\n" and a
		// non-empty result always ends with a newline; bytes are decoded with the platform default
		// charset.
		while ((line = reader.readLine()) != null)
		{
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Finds the article whose associated pages are closest to the given page.
	 * @param pageIndex the zero-based page index
	 * @return the index of the closest article
	 */
	private int getArticleIndexForPageNumber(int pageIndex)
	{
		// Finds the page number nearest to pageIndex + 1 across all articles: for pageIndex 9, A
		// {3, 4} gives gaps 7 and 6, B {12, 13} gives 2 and 3, so B wins. The strict < keeps the
		// earlier article on ties, and an empty list gives 0.
		int articleIndex = 0;
		int differenceBetweenIndexes = 0;
		int minDifferenceBetweenIndexes = Integer.MAX_VALUE;

		for (int i = 0; i < articlesList.size(); i++)
		{
			for (int associatedPageNumber : articlesList.get(i).getAccociatedPagesNumbers())
			{
				differenceBetweenIndexes = Math.abs((pageIndex + 1) - associatedPageNumber);

				if (differenceBetweenIndexes < minDifferenceBetweenIndexes)
				{
					minDifferenceBetweenIndexes = differenceBetweenIndexes;
					articleIndex = i;
				}
			}
		}

		return articleIndex;
	}

	/**
	 * Fill the Gallery with the pictures of an article.
	 * @param articleIndex the article index
	 */
	private void fillReflowGalleryFromArticleAtIndex(int articleIndex)
	{
		ReflowGalleryPopupView reflowGalleryPopupView = reflowView.getReflowGalleryPopupView();
		// The callback and back listener are attached again on every fill, and clearGalleryView
		// removes the previous article's pictures before the new ones are added.
		reflowGalleryPopupView.setReflowGalleryPopupViewCallback(reflowGalleryPopupViewCallback);
		reflowGalleryPopupView.getGoBackButtonView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Resetting to -1 marks the gallery as closed for the callback and for saved
				// state.
				galleryPictureIndex = -1;
				reflowView.getReflowGalleryPopupView().hideGalleryPopup();
			}
		});
		reflowGalleryPopupView.clearGalleryView();

		// Fill the GalleryView with data
		for (ReflowArticle.AssociatedImage associatedImage : articlesList.get(articleIndex).getAccociatedImages())
		{
			String imagePath = String.format("%s/img/%s", reflowPath, associatedImage.imageName);
			reflowGalleryPopupView.fillGalleryAdapterFromModel(imagePath, associatedImage.imageCaption);
		}

		// Use FillGalleryWithData
		reflowGalleryPopupView.fillGalleryWithData();
	}

	private int getFirstPageIndexForArticle(int articleIndex)
	{
		// Same derivation as firstPageIndex in the adapters: the smallest one-based page minus
		// one.
		return Collections.min(articlesList.get(articleIndex).getAccociatedPagesNumbers()) - 1;
	}

	private int getArticleIndexForPagerIndex(int pagerIndex)
	{
		// The mapping is its own inverse, so it also converts an article index to a pager index.
		if (readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
			return articlesList.size() - 1 - pagerIndex;
		return pagerIndex;
	}

	private int getCurrentArticleIndex()
	{
		return getArticleIndexForPagerIndex(reflowView.getCurrentPageIndex());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The current article index is saved under the article key, and onRestoreInstanceState puts it
		// back into intialArticleIndex; fillReflowViewAdaptersFromModel then skips the page lookup
		// because the value is no longer -1.
		outState.putInt("CURRENT_ARTICLE_INDEX", getCurrentArticleIndex());
		outState.putInt("CURRENT_GALLERY_PICTURE_INDEX", galleryPictureIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Both keys are always written by onSaveInstanceState; the values take effect when
		// fillReflowViewAdaptersFromModel runs after parsing.
		intialArticleIndex = savedInstanceState.getInt("CURRENT_ARTICLE_INDEX");
		galleryPictureIndex = savedInstanceState.getInt("CURRENT_GALLERY_PICTURE_INDEX");
	}

	@Override
	public void onBackPressed()
	{
		// Routed through finish so that back first closes an open gallery.
		finish();
	}

	@Override
	public void finish()
	{
		// While the gallery is visible, a close request only hides it and the activity stays open.
		if (reflowView.getReflowGalleryPopupView().getVisibility() == View.VISIBLE)
		{
			galleryPictureIndex = -1;
			reflowView.getReflowGalleryPopupView().hideGalleryPopup();
		}
		else if (readReflowJsonTask.getStatus() != AsyncTask.Status.FINISHED || articlesList.isEmpty())
		{
			// cancel(false) lets doInBackground end but means onPostExecute is not called; no
			// result is set, so the caller sees RESULT_CANCELED.
			readReflowJsonTask.cancel(false);
			super.finish();
		}
		else
		{
			Intent returnIntent = new Intent();
			// The pager position is mirrored back to an article index in right-to-left mode, as in
			// onArticleClicked and onArticlePageChanged;
			// the returned page is the first page of that article minus one, so zero-based.
			int firstPageIndexForCurrentArticle = getFirstPageIndexForArticle(getCurrentArticleIndex());
			returnIntent.putExtra("LAST_SELECTED_PAGE", firstPageIndexForCurrentArticle);
			setResult(Activity.RESULT_OK, returnIntent);
			// commit writes synchronously and also saves the first_reflow_launch flag that
			// onCreate put on the same editor.
			editor.putInt(issueContentId, firstPageIndexForCurrentArticle);
			editor.commit();
			super.finish();
			// Called right after finish so the closing animation replaces the default one.
			overridePendingTransition(com.melvarex.iledelareunion.R.anim.open_scale, com.melvarex.iledelareunion.R.anim.close_translate);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The zoom factor in the default preferences returns to 1.0 whenever the screen closes
			// with a result.
			sp.edit().putFloat("ReflowZoomFactor", 1.0f).apply();
		}
	}
}
