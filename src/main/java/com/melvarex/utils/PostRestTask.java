/*
 * Sends a form-encoded POST of a parameter map to the first URL passed to execute and reports the
 * body to a callback tagged with taskCode. An empty string means failure: an exception, a non-200
 * code or an empty body all lead to onRequestError, while any other text goes to onRequestSuccess.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * Async Task to realize HTTP POST Request URL connection
 */
public class PostRestTask extends AsyncTask<String, Void, String>
{
	private PostRestResponseCallback responseCallback = null;

	private Context context;
	private Map<String, String> parameters;
	private int taskCode;

	public PostRestTask(Context context, Map<String, String> parameters, int taskCode)
	{
		this.context = context;
		this.parameters = parameters;
		this.taskCode = taskCode;
	}

	public void setResponseCallback(PostRestResponseCallback responseCallback)
	{
		this.responseCallback = responseCallback;
	}

	@Override
	protected void onPreExecute()
	{
		// setResponseCallback must run before execute, as this branch calls the callback without a
		// null check. Cancelling here, before the background step, means onPostExecute is not
		// called, so the error is reported once.
		if (!Utils.isNetworkReachable(context))
		{
			responseCallback.onRequestError(taskCode);
			cancel(true);
		}
	}

	@Override
	protected String doInBackground(String... urlString)
	{
		HttpURLConnection urlConnection = null;
		String response = "";
		Scanner inStream = null;

		try {

			URL myUrl = new URL(urlString[0]);
			final String paramString = getEncodedData(parameters);

			urlConnection = (HttpURLConnection) myUrl.openConnection();
			// Allows 50 s to connect and 60 s to read.
			urlConnection.setConnectTimeout(50000);
			urlConnection.setReadTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			// Fixed-length mode needs the exact byte count of the body; writing a different number
			// of bytes makes the request fail.
			urlConnection.setFixedLengthStreamingMode(paramString.getBytes().length);
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("connection", "close");

			urlConnection.connect();

			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(paramString);
			out.close();

			if (urlConnection.getResponseCode() == 200)
			{
				inStream = new Scanner(urlConnection.getInputStream(), "UTF-8");
				// nextLine drops line breaks, so a body of ab, a newline and cd comes back as
				// abcd.
				while (inStream.hasNextLine())
					response += inStream.nextLine();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
				inStream.close();

			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return response;
	}

	/**
	 * Joins pairs as key=value with &, in the map's key order; only values are URL-encoded.
	 * Example: key q with value "a b" gives q=a+b.
	 */
	private String getEncodedData(Map<String, String> data)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : data.keySet())
		{
			String value = null;
			try {
				value = URLEncoder.encode(data.get(key), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (sb.length() > 0) {
				sb.append("&");
			}

			sb.append(key + "=" + value);
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (responseCallback != null)
		{
			if (!TextUtils.equals(result, ""))
			{
				responseCallback.onRequestSuccess(taskCode, result);
			} else {
				responseCallback.onRequestError(taskCode);
			}
		}
	}
	
	public interface PostRestResponseCallback
	{
		void onRequestSuccess(int code, String response);
		void onRequestError(int code);
	}
}
