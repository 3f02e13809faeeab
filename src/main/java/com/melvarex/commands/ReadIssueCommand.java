/*
 * Opens an issue in a reader activity after checking that its local copy is up to date, and asks
 * for confirmation before a first preview. execute looks the issue up in the shared local issue
 * map, stores it together with the play mode and the caller's callback, and asks
 * CheckContentUpdateManager to check it. The manager answers through issueUpdateManagerCallback,
 * which either launches the reader or passes the pending update on to the caller. The stored
 * fields are read later by the callbacks, so a new execute call before the answer arrives changes
 * what gets launched.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.melvarex.controllers.FCReadActivity;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.reader.MuPDFActivity;
import com.melvarex.utils.CheckContentUpdateManager;
import com.melvarex.utils.CheckContentUpdateManager.IssueUpdateManagerCallback;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder;

import java.util.Map;

public class ReadIssueCommand
{
	private Context context;
	private Issue issue;
	private ReadIssueCommandCallback readIssueCommandCallback;
	private CheckContentUpdateManager issueUpdateManager;
	private GenericMagDataHolder genericMagDataHolder;
	private PreviewManager previewManager;

	private IssuePlayMode issuePlayMode;
	private MaterialDialogController materialDialogController;

	public interface ReadIssueCommandCallback
	{
		/**
		 * Called when the selected issue is going to be updated before it can be read.
		 */
		void issueWillBeUpdated();
	}

	public ReadIssueCommand(Context context)
	{
		this.context = context;
		issueUpdateManager = new CheckContentUpdateManager(context);
		issueUpdateManager.setIssueUpdateManagerCallback(issueUpdateManagerCallback);
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		previewManager = PreviewManager.getPreviewManager();
	}

	/**
	 * @param selectedIssue
	 *            The issue that has been selected the user
	 * @param issuePlayMode
	 *            The mode in which the issue will be opened
	 * @param readIssueCommandCallback
	 *            The callback that will be notified when the issue will be updated
	 */
	public void execute(Issue selectedIssue, IssuePlayMode issuePlayMode, ReadIssueCommandCallback readIssueCommandCallback)
	{
		// The issue from the local map replaces the selected one, so only selectedIssue's
		// contentId is used and the stored copy's fields drive everything after this.
		this.issue = genericMagDataHolder.getIssueFromLocalIssueMap(selectedIssue.contentId);
		this.issuePlayMode = issuePlayMode;
		this.readIssueCommandCallback = readIssueCommandCallback;
		if (issuePlayMode == IssuePlayMode.PREVIEW)
		{
			// The popup appears only the first time a preview session is opened for this content
			// id; later previews go straight to the update check.
			if (previewManager.previewSessionNotStartedYetForContentId(issue.contentId))
			{
				showPreviewIsActivatedPopup();
			} else
			{
				issueUpdateManager.checkIfIssueIsUpToDate(issue);
			}
		} else if ((issuePlayMode == IssuePlayMode.STANDARD) || (issuePlayMode == IssuePlayMode.NO_ENRICHEMENTS))
		{
			// Opening in a full mode drops any preview record for this content id before the
			// check.
			previewManager.removePreviewForContentId(issue.contentId);
			issueUpdateManager.checkIfIssueIsUpToDate(issue);
		}
	}

	/*********************************************************************************************
	 * This pops-up will be displayed when the user opens a preview of the Issue for the first time
	 */
	private void showPreviewIsActivatedPopup()
	{
		// durationValues holds minutes at index 0 and seconds at index 1, and each is turned into
		// plural text. With {2, 30} the message gets both parts joined by a space, {2, 0} gives
		// only the minutes text, and {0, 0} leaves duration empty.
		int[] durationValues = previewManager.getDurationInMinutesAndSeconds(issue.previewDurationInSeconds);
		String duration = "";
		String minutes = String.format(context.getResources().getQuantityString(R.plurals.minutes, durationValues[0]), durationValues[0]);
		String seconds = String.format(context.getResources().getQuantityString(R.plurals.seconds, durationValues[1]), durationValues[1]);

		if (durationValues[0] > 0 && durationValues[1] > 0)
		{
			duration = String.format("%s %s", minutes, seconds);
		} else if (durationValues[0] > 0)
		{
			duration = String.format("%s", minutes);
		} else if (durationValues[1] > 0)
		{
			duration = String.format("%s", seconds);
		}

		MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogControllerBuilder(context).withTitle(context.getString(R.string.free_extract)).withMessage(
				String.format(context.getString(R.string.preview_popup_message), duration));
		materialDialogControllerBuilder.setPositiveButton(R.string.validate_delition, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The confirm button starts the update check and then closes the dialog;
				// materialDialogController is assigned below, before any click can happen.
				issueUpdateManager.checkIfIssueIsUpToDate(issue);
				materialDialogController.dismissPopup();
			}
		});
		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();
	}

	/**
	 * Launches the FCReadActivity/MuPDFActivity depending on the format of the issue to read
	 */
	private void lauchIssue(Issue issue)
	{
		Intent intent = new Intent(context, FCReadActivity.class);
		// Any documentName containing ".pdf" goes to MuPDFActivity and everything else keeps
		// FCReadActivity; the same test later picks the path extras.
		if (issue.documentName.contains(".pdf"))
		{
			intent = new Intent(context, MuPDFActivity.class);
		}

		Bundle extra = new Bundle();
		String magId = genericMagDataHolder.currentlySelectedMenuAction;
		extra.putString("CONTENT_ID", issue.contentId);
		// Only previews carry a real period and the price looked up for the product id; full modes
		// send a period of 0.
		if (issuePlayMode == IssuePlayMode.PREVIEW)
		{
			extra.putInt("PREVIEW_PERIOD", issue.previewDurationInSeconds);
			extra.putString("ISSUE_PRICE", SecureDataHandler.getSecureDataHandler().getPriceForProductId(issue.productId));
		} else
		{
			extra.putInt("PREVIEW_PERIOD", 0);
		}
		extra.putString("PLAY_MODE", issuePlayMode.toString());
		extra.putString("CATEGORY_NAME", magId);
		extra.putString("CONTENT_NAME", issue.idForPublisher);
		extra.putString("CONTENT_DATE", issue.publicationDate);
		extra.putString("READING_DIRECTION", issue.readingDirection.toString());
		extra.putBoolean("HAS_REFLOW", issue.hasReflow);
		if(issue.hasReflow)
		{
			extra.putString("REFLOW_TYPE", issue.reflowType.toString());
		}

		// Reader properties are copied after the fixed keys, so a property with the same name
		// overwrites them. The decryption key and path extras written below take precedence over
		// any property.
		for (Map.Entry<String, String> entry : issue.getReaderProperties().entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			extra.putString(key, value);
		}

		extra.putString("PDF_DECRYPTION_KEY", issue.pdfDecryptionKey);

		if (issue.documentName.contains(".pdf"))
		{
			extra.putString("DOCROOTDIR", issue.getLocalStoragePath());
			extra.putString("DOCUMENT_NAME", issue.documentName);
		} else
		{
			extra.putString("SLIDEMODE", issue.onePageMode);
			extra.putString("SCROLLMODE", issue.flipPageMode);

			// The root path keeps the text from the first "/Android" up to any second one, so
			// "/storage/x/Android/data/y" becomes "/Android/data/y".
			String[] arr = issue.getLocalStoragePath().split("/Android");
			String path = "/Android" + arr[1];
			extra.putString("DOCROOTDIR", path);

		}

		// The reader's result comes back to the activity's onActivityResult with request code 103.
		intent.putExtras(extra);
		((Activity) context).startActivityForResult(intent, 103);
	}

	/** Callback notified by the CheckContentUpdateManager with the result of the issue update check */
	private IssueUpdateManagerCallback issueUpdateManagerCallback = new IssueUpdateManagerCallback()
	{
		@Override
		public void issueIsUpToDate()
		{
			lauchIssue(issue);
		}

		@Override
		public void issueWillBeUpdated()
		{
			// The caller's callback is optional; when it is null, the update notice goes no
			// further.
			if (readIssueCommandCallback != null)
			{
				readIssueCommandCallback.issueWillBeUpdated();
			}
		}
	};

	/**
	 * <p>
	 * This enums describes the different play modes for an issue.
	 * </p>
	 * {@link #STANDARD} <li>{@link #PREVIEW} <li> {@link #NO_ENRICHEMENTS}
	 */
	public enum IssuePlayMode
	{
		/**
		 * NO_ENRICHEMENTS follows the same path as STANDARD in execute; only PREVIEW adds the
		 * popup and the preview extras.
		 */
		STANDARD, PREVIEW, NO_ENRICHEMENTS
	}
}
