package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * AsyncTask to check if the content server is currently available.
 */
public class ConnectionChecker extends AsyncTask<Void, Void, Boolean>
{
    /**
     * Both methods are called on the UI thread, from onPreExecute or onPostExecute.
     */
    public interface ConnectionCheckerCallback
    {
        /**
         * Called when the device is connected and the content server is reachable
         */
        public void deviceIsConnected();

        /**
         * Called when the device is not connected to internet or the content server could not be reached.
         */
        public void deviceIsDisconnected();
    }

    private Context context;
    private HttpURLConnection connection;
    private ConnectionCheckerCallback connectionCheckerCallback;

    /**
     * Constructor
     *
     * @param context The context of the calling UI component
     */
    public ConnectionChecker(Context context)
    {
        this.context = context;
    }

    /**
     * Sets a {@link ConnectionCheckerCallback}
     *
     * @param callback The {@link ConnectionCheckerCallback} to be called
     */
    public void setConnectionCheckerCallback(ConnectionCheckerCallback callback)
    {
        this.connectionCheckerCallback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        //Checks if the device has a reachable network connection
        if (!Utils.isNetworkReachable(context))
        {
            Log.e("isNetworkReachable", "" + Utils.isNetworkReachable(context));
            // The callback must be set before execute; a missing network is reported here, before
            // any background work.
            connectionCheckerCallback.deviceIsDisconnected();
            // Cancelling prevents onPostExecute, so the disconnected callback fires only once.
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        //Checks if the content server can be reached.
        try
        {
            URL url = new URL("https://content-platform.example/");
            connection = (HttpURLConnection) url.openConnection();
            // Only the connection phase is limited to 5000 ms; reading the response has no timeout
            // set here.
            connection.setConnectTimeout(5000);
            connection.connect();

            // Only HTTP 200 counts as reachable; redirects or other codes are reported as
            // disconnected.
            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);

        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // The connection is closed on every path, including the early return of the response
            // check.
            if (connection != null)
            {
                connection.disconnect();
                connection = null;
            }
        }
        // Reached only after an exception, so a failed request counts as disconnected.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result)
        {
            connectionCheckerCallback.deviceIsConnected();
        } else
        {
            connectionCheckerCallback.deviceIsDisconnected();
        }
    }
}
