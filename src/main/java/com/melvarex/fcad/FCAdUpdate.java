/*
 * Fetches the images of one ad in the background and stores them in the shared FCAdData for that
 * ad id. onPreExecute looks up the data, doInBackground picks the portrait, landscape or banner
 * image from the parsed entry's type and orientation, and each getter returns the cached file
 * under external storage or downloads it when missing or older than the entry's modificationDate.
 * onPostExecute then calls the listener, which FCAdObject implements to mark itself ready;
 * setOnUpdateListener must be called before execute.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AsyncTask fetching the images of a FCAd, from local storage or from the
 * server when the local copy is missing or older than the ad.
 * 
 */
class FCAdUpdate extends AsyncTask<Void, Void, Void> {

	private OnUpdateListener listener;

	/** Ad datas */
	private FCAdData data;
	/** advertisement id */
	String AdId = null;

	public FCAdUpdate(String AdId) {
		this.data = null;
		this.AdId = AdId;
	}

	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		this.listener = onUpdateListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Read on the calling thread before doInBackground runs, which relies on this being
		// non-null and on the entry having been parsed.
		this.data = FCAdData.getInstance(this.AdId);
	}

	@Override
	protected synchronized Void doInBackground(Void... params) {
		File file = null;

		FCAdEntry oCurrent = data.getCurrentEntrie();
		// A disabled ad sets no files, yet onPostExecute still calls the listener.
		if (oCurrent.enabled) {
			if (oCurrent.campaignType.equals("interstitial")) {
				// Orientation is matched by letter, so "LP" fetches both posters and "P" only the
				// portrait one.
				if (oCurrent.orientation.contains("P")) {
					file = getFilePortrait();
					data.setFilePortrait(file);
				}
				if (oCurrent.orientation.contains("L")) {
					file = getFileLandscape();
					data.setFileLandscape(file);
				}
			} else if (oCurrent.campaignType.equals("banner")) {
				file = getFileBanner();
				data.setFileBanner(file);
			}
		}
		return null;
	}

	/**
	 * Get poster depending data on server
	 * 
	 */
	private File getFilePortrait() {
		File file = null;
		String filename = "image-portrait-background";

		FCAdEntry currentEntry = data.getCurrentEntrie();

		// A null result means no local copy, so the image is downloaded only if a URL was parsed.
		file = getLocalFile(filename);
		if (file == null) {
			if (currentEntry.fileURL_Portrait != null) {
				file = downloadFile(this.data.getCurrentEntrie().fileURL_Portrait,
						filename);
			}
		} else {

			long localfileModificationDate = file.lastModified();
			// Stays 0 when modificationDate fails to parse, and 0 never exceeds a positive
			// lastModified, so the local copy is kept.
			long streamFileModificationDate = 0;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			java.util.Date date;
			try {
				date = formatter.parse(currentEntry.modificationDate);
				streamFileModificationDate = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Downloading again writes to the same path as the local copy; if the download fails,
			// downloadFile deletes that path and returns null, so no file is set for this image.
			if (streamFileModificationDate > localfileModificationDate) {

				if (currentEntry.fileURL_Portrait != null) {
					file = downloadFile(this.data.getCurrentEntrie().fileURL_Portrait,
							filename);
				}
			}
		}
		return file;
	}

	/**
	 * Get poster depending data on server
	 * 
	 */
	private File getFileLandscape() {
		File file = null;
		String filename = "image-landscape-background";
		FCAdEntry currentEntry = data.getCurrentEntrie();

		file = getLocalFile(filename);
		if (file == null) {
			if (currentEntry.fileURL_Landscape != null) {
				file = downloadFile(this.data.getCurrentEntrie().fileURL_Landscape,
						filename);
			}
		} else {
			// Same cache check as the portrait image, with the landscape URL and file name.
			long localfileModificationDate = file.lastModified();
			long streamFileModificationDate = 0;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			java.util.Date date;
			try {
				date = formatter.parse(currentEntry.modificationDate);
				streamFileModificationDate = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (streamFileModificationDate > localfileModificationDate) {
				if (currentEntry.fileURL_Landscape != null) {
					file = downloadFile(this.data.getCurrentEntrie().fileURL_Landscape,
							filename);
				}
			}
		}
		return file;
	}

	/**
	 * Get banner depending data on server
	 * 
	 */
	private File getFileBanner() {
		File file = null;
		String filename = "image-banner-background";
		FCAdEntry currentEntry = data.getCurrentEntrie();

		file = getLocalFile(filename);
		if (file == null) {
			if (currentEntry.fileURL_banner != null) {
				file = downloadFile(this.data.getCurrentEntrie().fileURL_banner,
						filename);
			}
		} else {

			// Same cache check as the portrait image, with the banner URL and file name.
			long localfileModificationDate = file.lastModified();
			long streamFileModificationDate = 0;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			java.util.Date date;
			try {
				date = formatter.parse(currentEntry.modificationDate);
				streamFileModificationDate = date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (streamFileModificationDate > localfileModificationDate) {

				if (currentEntry.fileURL_banner != null) {
					file = downloadFile(this.data.getCurrentEntrie().fileURL_banner,
							filename);
				}
			}
		}

		return file;
	}

	/**
	 * Check if the /Android/data/<package>/fcad/<adId> directory contains the
	 * image file
	 * 
	 * @param filename
	 *            Filename without extension
	 * @return File if finded
	 */
	private File getLocalFile(String filename) {
		String filedirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		filedirectory += "/Android/data/"+FCAdObject.appPackage;
		// The image name gets a ".jpg" suffix; the path matches the one downloadFile writes, so a
		// downloaded image is found here on later runs.
		filedirectory += "/fcad/" + this.AdId + "/" + filename + ".jpg";

		File file = new File(filedirectory);
		// A directory at this path counts as no local file.
		if (!file.exists() || file.isDirectory()) {
			file = null;
		}

		return file;
	}

	/**
	 * Launch file downloading
	 * 
	 * @param fileurl
	 *            URL of the FCAd's content image to be downloaded
	 * @param name
	 *            Filename without extension
	 * @return the file, or null if the task was cancelled or the download failed
	 */
	private File downloadFile(String fileurl, String name) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		String filedirectory = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		filedirectory += "/Android/data/"+FCAdObject.appPackage;
		filedirectory += "/fcad/" + this.AdId + "/";

		// Create the folder.
		File directory = new File(filedirectory);
		// The result of mkdirs is not checked; if the folder is missing, opening the output stream
		// throws and the catch below returns null.
		directory.mkdirs();

		// Create the file
		String filename = name + ".jpg";
		File file = new File(directory, filename);

		try {

			URL url = new URL(fileurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			// Replaces any existing file at this path.
			output = new FileOutputStream(file);

			byte data[] = new byte[4096];
			@SuppressWarnings("unused")
			long total = 0;
			int count;

			// Write the fie
			while ((count = input.read(data)) != -1) {
				// Cancellation is checked after each chunk of up to 4096 bytes; returning here
				// gives null and leaves the bytes written so far on disk, with the streams closed
				// in finally.
				if (isCancelled()) {
					file = null;
					input.close();
					return file;
				}
				total += count;
				output.write(data, 0, count);
			}

		} catch (Exception e) {
			// On any failure the partial file is removed and null is returned.
			Log.e("FCAD DOWNLOAD", String.valueOf(e.getMessage()));
			// Removes the partial or previous file so a later run does not take it for a valid
			// cached image.
			file.delete();
			file = null;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		return file;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread once doInBackground returns, whatever the outcome of the
		// downloads.
		if (listener != null) {
			listener.OnUpdateEnd();
		}
	}

	public interface OnUpdateListener {
		public void OnUpdateEnd();
	}
}
