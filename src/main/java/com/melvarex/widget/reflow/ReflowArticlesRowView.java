/*
 * Binds one article's title, description, page range and thumbnail into the row's child views. The
 * thumbnail is decoded off the main thread. The child views are found in onFinishInflate, so the
 * setters work only after inflation. The iconPath field links each background load to the article
 * the row currently shows, so only the latest request's bitmap reaches the image view.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.FileProxy;

import java.io.File;

/**
 * Row of the reflow articles list (root of reflow_articles_row_layout): the thumbnail of the
 * article's first page, its title, its description and its page range. The checked row is shown
 * by the row background, which follows the activated state set by the list.
 */
public class ReflowArticlesRowView extends RelativeLayout {

	private ImageView iconImageView;
	private TextView titleTextView;
	private TextView descriptionTextView;
	private TextView pagesTextView;

	/** The thumbnail being loaded, so a row recycled meanwhile ignores a late result. */
	private String iconPath;

	public ReflowArticlesRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		iconImageView = (ImageView) findViewById(R.id.icon_image_view);
		titleTextView = (TextView) findViewById(R.id.article_title_text_view);
		descriptionTextView = (TextView) findViewById(R.id.article_description_text_view);
		pagesTextView = (TextView) findViewById(R.id.pages_numbers_text_view);
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	public void setDescription(String description) {
		descriptionTextView.setText(description);
		// A null or empty description hides the view, so it takes no space in the row.
		descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
	}

	public void setPages(String pages) {
		pagesTextView.setText(pages);
	}

	public void setIconBitmap(Bitmap bitmap) {
		iconImageView.setImageBitmap(bitmap);
	}

	/**
	 * Loads the encrypted page thumbnail at iconPath in the background. The icon is cleared at
	 * once, so a recycled row does not show the previous article's page meanwhile.
	 */
	public void setIconPath(final String iconPath) {
		// The same path, including null twice, returns early: the bitmap already shown is kept and
		// is not decoded again.
		if (TextUtils.equals(this.iconPath, iconPath))
			return;

		// The field is set before the task starts, because onPostExecute compares its captured
		// path against this field.
		this.iconPath = iconPath;
		iconImageView.setImageBitmap(null);
		// A null path leaves the icon empty and starts no load.
		if (iconPath == null)
			return;

		// THREAD_POOL_EXECUTOR lets several rows decode at once, instead of waiting in the serial
		// default queue of AsyncTask.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				File iconFile = new File(iconPath);
				// A path that is missing or is not a regular file gives null, which onPostExecute
				// ignores, so the icon stays empty.
				return iconFile.isFile() ? FileProxy.readEncryptedBitmapFromFile(iconFile) : null;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// If the row was given another path while decoding, the field no longer equals the
				// captured path and the bitmap is dropped.
				if (bitmap != null && TextUtils.equals(ReflowArticlesRowView.this.iconPath, iconPath))
					iconImageView.setImageBitmap(bitmap);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
