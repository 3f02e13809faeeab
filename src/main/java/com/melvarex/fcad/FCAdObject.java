package com.melvarex.fcad;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import com.melvarex.utils.PostTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 
 * Object used to setup either a Banner and an interstitial ad by requesting
 * the FCAd server. It uses the FCAdData class to deliver the FCAds
 * parameters to the other modules.
 * 
 * 
 */
public class FCAdObject implements PostTask.PostResponseCallback,
		FCAdUpdate.OnUpdateListener {

	/**
	 * 
	 * Type of FCAd currently supported.
	 * 
	 */
	public enum FCAdType {
		BANNER, INTERSTITIAL
	}

	/**
	 * Shared by all ad objects and read by FCAdUpdate to build the storage path, so it must be
	 * set, by any constructor, before an update runs.
	 */
	public static String appPackage = "";
	
	private Context context;
	private String adId;
	private String server_url;
	private FCAdType type;

	private FCAdObjectListener mAdObjectListener;
	private FCDeliverContentListener deliverContentlistener;

	/** flag to let the application know if FCAd is ready to be displayed */
	private boolean isReadyToDisplay;

	/** data rendered from FCAd server's JSON response */
	private FCAdData data;

	/**
	 * Constructor for FCAd objects
	 * 
	 * @param context
	 *            Activity or Application context
	 * @param adId
	 *            Ad Id given by FCAd server
	 * @param server_url
	 *            URL of FCAd server
	 * @param type
	 *            One of the types
	 */
	public FCAdObject(final Context context, final String adId,
			final String server_url, final FCAdType type) {

		this.context = context;
		this.adId = adId;
		this.server_url = server_url;
		this.type = type;
		this.isReadyToDisplay = false;
		// Objects built with the same id share one FCAdData, so a later response replaces the data
		// seen by all of them.
		this.data = FCAdData.getInstance(adId);
		appPackage = this.context.getApplicationContext().getPackageName();
	}

	public void setFCAdObjectListener(final FCAdObjectListener adObjectListener) {
		this.mAdObjectListener = adObjectListener;
	}

	/**
	 * Add a listener so the Application can receive callbacks when this FCAd
	 * Object is deliver content to display during the contentStartDate and the
	 * contentEndDate.
	 * 
	 * @param listener
	 */
	public void setFCDeliverContentListener(
			final FCDeliverContentListener listener) {
		this.deliverContentlistener = listener;
	}

	/**
	 * Launch the request to FCAd server, with needed parameters.
	 */
	public void launchFCAdRequest(final Map<String, String> parameters) {

		// Writes into the caller's map, so it must be mutable and its "fcadId" entry is
		// overwritten.
		parameters.put("fcadId", this.adId);

		final PostTask postTask = new PostTask(this.context, parameters, 0);
		postTask.setResponseCallback(this);
		// Runs on the thread pool so several ads can load at once instead of queuing behind other
		// AsyncTasks.
		postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				server_url);
	}

	@Override
	public void onRequestSuccess(final int taskCode, final String response) {

		Map<String, String> fcadMap = null;

		// Save datas
		this.data.setJSON(response);

		final FCAdEntry currentEntry = this.data.getCurrentEntrie();

		// Map with the current campaign name
		if (currentEntry != null) {
			fcadMap = currentEntry.convertToMap();
		}

		// display FCAd
		startCampaign(this);

		if (mAdObjectListener != null) {
			// Success is reported from the response text alone; a non-empty but unparsable
			// response still reports true with a null map.
			mAdObjectListener.onFCADJSONReceived(!response.isEmpty(), fcadMap);
		}
	}

	@Override
	public void onRequestError(final int taskCode) {
		Log.e("FCADObject", "Error while guetting FCAd JSON (error code : "
				+ taskCode + ")");

		if (mAdObjectListener != null) {
			mAdObjectListener.onFCADJSONReceived(false, null);
		}
	}

	/**
	 * When data is available to the client Application, used to start a FCAd
	 * campaign.
	 */
	private void startCampaign(final FCAdUpdate.OnUpdateListener onUpdateListener) {

		// No update, and so no ready callback, when no entry has ever been parsed.
		if (this.data.getCurrentEntrie() != null) {
			final FCAdUpdate updateTask = new FCAdUpdate(this.adId);
			updateTask.setOnUpdateListener(onUpdateListener);
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	@Override
	public void OnUpdateEnd() {

		// Set before the callbacks so a listener may already read isReadyToDisplay as true.
		this.isReadyToDisplay = true;

		if (mAdObjectListener != null) {
			mAdObjectListener.onFCAdReadyToDisplay();
		}

		// Deliver content if needed (only for the interstitials)
		if (type == FCAdType.INTERSTITIAL
				&& this.data.getCurrentEntrie().deliverContentDuringAdActivationPeriod) {

			if (deliverContentlistener != null) {

				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				// Default to the current time, so a date that is missing or fails to parse is sent
				// as now.
				Date startDeliverDate = new Date();
				Date endDeliverDate = new Date();

				try {
					startDeliverDate = dateFormat.parse(this.data
							.getCurrentEntrie().deliverContentStartDate);
					endDeliverDate = dateFormat.parse(this.data
							.getCurrentEntrie().deliverContentEndDate);

				} catch (final ParseException e) {
					// Unlike java.text.ParseException, android.net.ParseException is unchecked; it
					// is caught here as well.
					e.printStackTrace();
				} catch (final java.text.ParseException e) {
					e.printStackTrace();
				}

				// Starts listener callback
				deliverContentlistener.onFCADisDeliveringContentOnPeriod(
						startDeliverDate, endDeliverDate);
			}// ! deliver content listener

		}// ! can deliver content
	}

	/**
	 * @return the fcad data
	 */
	public FCAdData getData() {
		return this.data;
	}

	/**
	 * @return the fcad type
	 */
	public FCAdType getType() {
		return this.type;
	}

	/**
	 * @return the fcad Ad Object Listener
	 */
	public FCAdObjectListener getAdObjectListener() {
		return this.mAdObjectListener;
	}

	/**
	 * @return boolean telling if the fcad is ready to display
	 */
	public boolean isReadyToDisplay() {
		return this.isReadyToDisplay;
	}

}// !FCAdObject
