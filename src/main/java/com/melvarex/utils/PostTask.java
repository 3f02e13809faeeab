/*
 * Sends the entries of a parameter map as a form-encoded HTTP POST body to the URL given as the
 * first execute argument, on a background thread, and reports the outcome to a callback together
 * with the caller's task code. onPreExecute checks connectivity first and fails fast.
 * doInBackground returns the response body only for HTTP 200, and an empty string otherwise.
 * onPostExecute counts the request as successful only when that body is a JSON object whose
 * "status" is 0. The callback must be set before execute, because the pre- and post-execute steps
 * both call it.
 */
package com.melvarex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTask extends AsyncTask<String, Void, String> {

    private Context context;

    public void setResponseCallback(PostResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    private PostResponseCallback responseCallback;
    private Map<String, String> parameters;
    /**
     * Passed back unchanged in both callbacks, so one callback object can tell several concurrent
     * tasks apart.
     */
    private int taskCode;

    public PostTask(Context context, Map<String, String> parameters, int taskCode) {
        this.context = context;
        this.parameters = parameters;
        this.taskCode = taskCode;
    }

    @Override
    protected void onPreExecute() {

        // When there is no connected network, the error is reported here and the task is
        // cancelled. A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so
        // the error is not reported a second time.
        if(!isNetworkReachable(context)) {
            responseCallback.onRequestError(this.taskCode);
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... urlString) {
        // Only urlString[0] is used; any further execute arguments are ignored.
        String urlParameters = null;
        HttpURLConnection connection = null;
        Scanner inStream = null;
        String result = "";

        try {
            // Create connection
            URL url = new URL(urlString[0]);
            // The body is encoded before connecting so that its byte length is known for
            // fixed-length streaming mode.
            urlParameters = getEncodedData(parameters);
            connection = (HttpURLConnection) url.openConnection();

            // Both timeouts are in milliseconds: 50 s to connect and 60 s to read.
            connection.setConnectTimeout(50000);
            connection.setReadTimeout(60000);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);

            // Set additional headers.
            connection.setFixedLengthStreamingMode(urlParameters.getBytes().length);

            // Matches the key=value&key=value format produced by getEncodedData.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setRequestProperty("connection", "close");

            // Connect to the server
            connection.connect();

            // Closing the writer flushes the body. This must happen before getResponseCode, which
            // waits for the server's reply.
            PrintWriter outStream = new PrintWriter(connection.getOutputStream());

            outStream.print(urlParameters);
            outStream.close();

            // Wait for server to respond
            if (connection.getResponseCode() == 200) {
                // Check sever response.
                inStream = new Scanner(connection.getInputStream(), "UTF-8");

                // Read response
                while (inStream.hasNextLine())
                    result += (inStream.nextLine());
            }

        } catch (Exception error) {
            // Any failure (bad URL, timeout, I/O error) ends up here. The result keeps whatever
            // was read so far, usually "", and onPostExecute treats that as an error.
            error.printStackTrace();
        } finally {
            // Close sockets.
            if (inStream != null) {
                inStream.close();
            }

            // Runs on both success and failure, so the connection is released either way.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;

    }

    /**
     * Returns an encoded {@link String} including the given {@link Map} parameters.
     */
    private String getEncodedData(Map<String, String> data) {
        // Joins the pairs as key=value separated by "&", in the map's iteration order. Only the
        // values are URL-encoded as UTF-8. For example, {a:"x y", b:"1"} gives "a=x+y&b=1", and an
        // empty map gives "".
        StringBuilder sb = new StringBuilder();

        for (String key : data.keySet()) {
            String value = null;

            try {
                value = URLEncoder.encode(data.get(key), "UTF-8");
            } catch (UnsupportedEncodingException error) {
                error.printStackTrace();
            }

            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(key + "=" + value);

        }

        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {

        // A result that is empty, is not a JSON object, or has no integer "status" stays an error.
        // For example, {"status":0} succeeds with the raw string, while {"status":3} fails.
        boolean noError = false;

        if(!TextUtils.equals(result, "")) {
            try {
                JSONObject response = new JSONObject(result);
                noError = response.getInt("status") == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(noError) {
            responseCallback.onRequestSuccess(this.taskCode, result);
        } else {
            responseCallback.onRequestError(this.taskCode);
        }
    }

    /**
     * Returns true only when an active network exists and its state is CONNECTED.
     */
    boolean isNetworkReachable(Context context) {

        boolean isReachable = false;

        ConnectivityManager mManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo currentNetworkInfo = mManager.getActiveNetworkInfo();
        if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            isReachable = true;
        }

        return isReachable;

    }

    public interface PostResponseCallback {

        void onRequestSuccess(int taskCode, String response);
        void onRequestError(int taskCode);
    }
}
