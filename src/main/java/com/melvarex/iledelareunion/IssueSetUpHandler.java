/*
 * Finishes installing downloaded issue parts on disk and reports each completion to one callback.
 * Each install method runs its file work in an AsyncTask on the shared thread pool, so several can
 * run at once, and calls the callback from onPostExecute on the main thread. The document step
 * renames the "_tmp" download over the final file and rebuilds PDF thumbnails. The enrichment and
 * reflow steps delete the old folder, unzip the archive into it and delete the archive. The
 * callback must be set before any install starts, because onPostExecute calls it directly.
 */
package com.melvarex.iledelareunion;

import android.content.Context;
import android.os.AsyncTask;

import com.melvarex.model.Issue;
import com.melvarex.reader.ThumbnailExtractor;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class IssueSetUpHandler {

	public interface IssueSetUpHandlerCallback{ 
		public void reportMzInstallationComplete();

		public void reportReflowInstallationComplete();

		public void reportEnrichementsInstallationComplete();

	}

	private IssueSetUpHandlerCallback issueSetUpHandlerCallback;

	public void setIssueSetUpHandlerCallback(
			IssueSetUpHandlerCallback issueSetUpHandlerCallback ) {

		this.issueSetUpHandlerCallback = issueSetUpHandlerCallback;
	}

	void installMZOnDevice(
			final Context context ,
			final Issue finishedIssue ) {

		// A null issue starts no task and produces no callback.
		if ( finishedIssue != null ) {

			AsyncTask<Void, Void, Void> installTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(
						Void... arg0 ) {

					// Without a queued document part, nothing is installed, but onPostExecute
					// still reports completion.
					if ( finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT) ) {

						// Deleting the existing document first frees its name so the temporary
						// download can be renamed onto it.
						FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.documentName);

						File tmpFile = new File(finishedIssue.getLocalStoragePath(), String.format("%s_tmp", finishedIssue.documentName));

						File renamedDownloadedFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.documentName);
						tmpFile.renameTo(renamedDownloadedFile);
						// Matches ".pdf" anywhere in the name, not only as a suffix.
						if ( finishedIssue.documentName.contains(".pdf") ) {

							// Clearing thumbCache first removes the previous document's thumbnails
							// before new ones are extracted. The key is derived from the issue's
							// contentId and pdfDecryptionKey.
							FileProxy.deleteFolderRecursively(new File(String.format(Locale.US, "%s/thumbCache/", finishedIssue
									.getLocalStoragePath())));
							ThumbnailExtractor.extractThumbnailsFromDocument(context, renamedDownloadedFile.getPath(), Utils.getDocumentKey(
									finishedIssue.contentId, finishedIssue.pdfDecryptionKey));
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(
						Void result ) {

					issueSetUpHandlerCallback.reportMzInstallationComplete();

				};
			};

			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * This method installs the enrichements on the reader's devices
	 * 
	 * @param context : The current context
	 * @param finishedIssue : the issue whose enrichements have been downloaded and whose .zip archives have to be unzipped on the device
	 */
	void installEnrichementsOnDevice(
			final Context context ,
			final Issue finishedIssue ) {

		if ( finishedIssue != null ) {

			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(
						Void... params ) {
					try {
						// The old folder is deleted before the archive is checked, so a missing
						// archive leaves no enrichments and returns false.
						File oldEnrichementDirectory = new File(finishedIssue.getLocalStoragePath(), Utils
								.getEnrichementsDirectoryNameFromDocumentType(finishedIssue));
						FileProxy.deleteFolderRecursively(oldEnrichementDirectory);

						File enrichementsFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.enrichementsFileName);

						if ( !enrichementsFile.exists() ) return false;

						ZipFile zipFile = new ZipFile(enrichementsFile);
						File enrichementsFolder = new File(finishedIssue.getLocalStoragePath() + File.separatorChar
								+ Utils.getEnrichementsDirectoryNameFromDocumentType(finishedIssue) + File.separatorChar);
						// After the first extraction, FileProxy.unzipRecursive makes a second pass
						// over the extracted folder.
						FileProxy.unzipInDir(enrichementsFolder, zipFile);

						FileProxy.unzipRecursive(enrichementsFolder);

						zipFile.close();

						// The archive is removed only after both extraction passes succeed.
						FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.enrichementsFileName);

						if ( finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT) ) {}

						return true;

					} catch ( ZipException e ) {
						e.printStackTrace();
					} catch ( IOException e ) {
						e.printStackTrace();
					}

					// Any zip or I/O failure returns false, and no callback fires.
					return false;
				}

				@Override
				protected void onPostExecute(
						Boolean result ) {
					// A false result sends nothing to the callback, so the caller receives no
					// failure report.
					if ( result ) {

						issueSetUpHandlerCallback.reportEnrichementsInstallationComplete();
					}
				}
			};

			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void installReflowOnDevice(
			final Issue finishedIssue ) {

		if ( finishedIssue != null ) {

			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(
						Void... params ) {

					try {
						// Reflow content always goes into a folder named "reflow" under the
						// issue's storage path.
						File oldReflowDirectory = new File(finishedIssue.getLocalStoragePath(), "reflow");

						FileProxy.deleteFolderRecursively(oldReflowDirectory);

						File reflowZipFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);

						if ( !reflowZipFile.exists() ) return false;

						ZipFile zipFile = new ZipFile(reflowZipFile);
						File reflowFolder = new File(finishedIssue.getLocalStoragePath() + File.separatorChar + "reflow" + File.separatorChar);
						// Unlike enrichments, reflow gets a single extraction with no second
						// unzipRecursive pass.
						FileProxy.unzipInDir(reflowFolder, zipFile);

						zipFile.close();

						FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);

						if ( finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW) ) {}

						return true;

					} catch ( ZipException e ) {
						e.printStackTrace();
					} catch ( IOException e ) {
						e.printStackTrace();
					}

					return false;
				}

				@Override
				protected void onPostExecute(
						Boolean result ) {
					// Only a successful unzip and archive removal reports reflow completion.
					if ( result ) {

						issueSetUpHandlerCallback.reportReflowInstallationComplete();

					}
				}
			};

			installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
