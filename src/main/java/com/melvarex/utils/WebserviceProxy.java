/*
 * Sends a POST request made of caller parameters plus standard device properties, reads the
 * integer "status" of the JSON reply and reports the result through a weakly held callback. The
 * builder sets up the proxy, and callWebservice starts a PostRestTask whose reply is handled by
 * restPostResponseCallback. When local saving is on, callWebservice must first derive
 * jsonFileName, which the reply handler later uses to store the encrypted reply or read a saved
 * copy back. The saved copy stands in for the network when the request fails or when the server
 * returns bad credentials with errorCode 0.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.MainActivity;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceProxy {
    private Map<String, String>                         parameters;
    private boolean                                     responseIsToBeSavedLocally;
    private String                                      jsonFileName;
    /**
     * Values compared against the reply's "status"; SYSTEM_ERROR is also passed to onError for
     * local parse, read or transport failures.
     */
    public static final int SYSTEM_ERROR     = -1;
    public static final int DATA_UP_TO_DATE  = 0;
    public static final int BAD_CREDENTIALS  = 1;
    public static final int TOKEN_ERROR      = 2;
    public static final int DEVICE_NOT_ALLOWED = 11;
    private String                                      urlString;

    private int taskCode = 99;

    /**
     * Held weakly, so the caller must keep its own strong reference to the callback; once it is
     * collected, every reply is silently dropped.
     */
    private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

    /**
     * Receives PostRestTask results on completion and turns them into onJSONObjectReturned or
     * onError calls.
     */
    private PostRestTask.PostRestResponseCallback restPostResponseCallback = new PostRestTask.PostRestResponseCallback() {
        @Override
        public void onRequestSuccess(int taskCode, String response) {
            // The save below also sits inside this check, so a reply that arrives after the
            // callback is gone is never written to disk.
            if (WebserviceProxy.this.webserviceProxyCallbackWeakReference != null && WebserviceProxy.this.webserviceProxyCallbackWeakReference.get() != null) {
                try {

                    JSONObject responseJSONObject = new JSONObject(response);
                    // A reply without a "status" key throws here and is reported as SYSTEM_ERROR
                    // with a null object.
                    int status = responseJSONObject.getInt("status");

                    if (status == DATA_UP_TO_DATE) {
                        // false marks network data; the callback is notified before the encrypted
                        // save is started.
                        WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, false, responseJSONObject);
                        if (responseIsToBeSavedLocally) {
                            FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, jsonFileName, response);
                        }
                    } else if (status == BAD_CREDENTIALS) {
                        if (responseJSONObject.has("errorCode")) {
                            // errorCode is an instance field, so when the reply has no "errorCode"
                            // it keeps its previous value (99 on a fresh proxy).
                            errorCode = responseJSONObject.getInt("errorCode");
                        }
                        if (responseJSONObject.has("errorMessage")) {
                            Log.e("Error Message", responseJSONObject.getString("errorMessage"));
                        }
                        // For example {"status":1,"errorCode":0} with saving enabled delivers the
                        // saved copy with isFromLocalFile true; any other error code goes straight
                        // to onError.
                        if (errorCode == 0 && responseIsToBeSavedLocally) {
                            try {
                                String jsonDataFromFile = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
                                WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, true, new JSONObject(jsonDataFromFile));
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
                            }
                        } else {
                            WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
                        }
                    } else {
                        // Other statuses such as TOKEN_ERROR or DEVICE_NOT_ALLOWED are passed
                        // through as the error code.
                        WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(null, taskCode, SYSTEM_ERROR);
                }
            }
        }

        @Override
        public void onRequestError(int taskCode) {
            if (WebserviceProxy.this.webserviceProxyCallbackWeakReference != null && WebserviceProxy.this.webserviceProxyCallbackWeakReference.get() != null) {
                // Without a local copy to fall back on, a synthetic {"error":"SYSTEM_ERROR"}
                // object is reported.
                if (!responseIsToBeSavedLocally) {
                    try {
                        JSONObject errorJsonObject = new JSONObject();
                        errorJsonObject.put("error","SYSTEM_ERROR");
                        WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(errorJsonObject, taskCode, SYSTEM_ERROR);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Fails when no copy has been saved yet or the content is not valid JSON;
                        // both cases end in handleError.
                        String responseFromLocalStorage = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
                        WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, true, new JSONObject(responseFromLocalStorage));
                    } catch (IOException e) {
                        handleError(taskCode, e);
                    } catch (JSONException e) {
                        handleError(taskCode, e);
                    }
                }
            }
        }

        // Reports SYSTEM_ERROR with a null object, so onError implementations must accept a null
        // jsonObject.
        private void handleError(int taskCode, Exception e) {
            e.printStackTrace();
            WebserviceProxy.this.webserviceProxyCallbackWeakReference.get().onError(null, taskCode, SYSTEM_ERROR);
        }
    };
    private int    errorCode = 99;
    private PostRestTask postRestTask;
    /**
     * Read once when the proxy is created; used for resources, the device id and by PostRestTask.
     */
    private Context      context = GenericMagDataHolder.getSharedInstance();

    /**
     * Only the URL is required; unset parameters become an empty map, taskCode defaults to -1 and
     * no callback means no results are delivered.
     */
    public static class WebserviceProxyBuilder {
        private Map<String, String>                         parameters;
        private boolean                                     responseIsToBeSavedLocally;
        private WeakReference<WebserviceProxyCallback>      webserviceProxyCallbackWeakReference;
        private String                                      urlString;
        private int                                         taskCode = -1;

        public WebserviceProxyBuilder(String urlString) {
            this.urlString = urlString;
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public WebserviceProxyBuilder responseIsToBeSavedLocally(boolean responseIsToBeSavedLocally) {
            this.responseIsToBeSavedLocally = responseIsToBeSavedLocally;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(webserviceProxyCallback);
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode) {
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }

    private WebserviceProxy(WebserviceProxyBuilder webserviceProxyBuilder) {
        this.urlString = webserviceProxyBuilder.urlString;
        this.responseIsToBeSavedLocally = webserviceProxyBuilder.responseIsToBeSavedLocally;

        if (webserviceProxyBuilder.parameters == null) {
            this.parameters = new HashMap<>();
        } else {
            // The caller's map is kept as is, so callWebservice later adds "timestamp" and the
            // standard keys into that same map.
            this.parameters = webserviceProxyBuilder.parameters;
        }
        this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
        this.taskCode = webserviceProxyBuilder.taskCode;
    }

    /**
     * Uses Map.put, so any caller-supplied keys with these names are overwritten.
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> map) {
        map.put("appId", AppParameters.APP_ID);
        map.put("locale", Locale.getDefault().getLanguage());
        map.put("os", "ANDROID");

        String deviceType;
        // "T" for tablets and "S" for everything else.
        if (MainActivity.DEVICE_IS_A_TABLET) {
            deviceType = "T";
        } else {
            deviceType = "S";
        }
        map.put("deviceType", deviceType);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Sent as the density in dpi, for example "480".
        map.put("screenResolution", String.format("%d", metrics.densityDpi));
        map.put("uuId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("version", Utils.getAppVersionNameFromManifest(context));
        map.put("sourceCode", context.getString(R.string.version_build));
        map.put("compilationType", context.getString(R.string.build_type));
    }

    public void callWebservice() {
        // Stays 0 when saving is off or no saved file exists yet.
        int timestampFileTime = 0;
        if (responseIsToBeSavedLocally) {
            // Must run before the request, because the reply handler saves to and reads from
            // jsonFileName.
            timestampFileTime = constructJSONFileName(parameters);
        }
        parameters.put("timestamp", String.valueOf(timestampFileTime));
        addStandardPropertiesToMap(context, parameters);

        postRestTask = new PostRestTask(context, parameters, this.taskCode);
        postRestTask.setResponseCallback(restPostResponseCallback);
        // The thread pool executor lets several proxies run their requests in parallel.
        postRestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }

    /**
     * The name is the URL's last path segment plus an optional kioskId, e.g. ".../getIssues" with
     * kioskId "12" gives "getIssues_12" and without it "getIssues"; returns the file's
     * modification time in seconds, or 0.
     */
    private int constructJSONFileName(Map<String, String> parameters) {
        int timestampFileTime = 0;
        String[] array = urlString.split("/");
        String webserviceName = array[array.length - 1];

        jsonFileName = String.format("%s", webserviceName);

        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            // Stops at the first match; a null value is formatted as the text "null".
            if (TextUtils.equals(key, "kioskId")) {
                jsonFileName = String.format("%s_%s", webserviceName, value);
                break;
            }
        }
        File jsonFile = new File(AppParameters.JSON_FILES_PATH + File.separatorChar + jsonFileName);
        if (jsonFile.exists()) {
            // lastModified is in milliseconds, so 5000 becomes 5.
            timestampFileTime = (int) (jsonFile.lastModified() / 1000);
        }
        return timestampFileTime;
    }

    /**
     * postRestTask is only set by callWebservice, so calling this first throws a
     * NullPointerException.
     */
    public void cancelWebserviceCall() {
        postRestTask.cancel(true);
    }

    public interface WebserviceProxyCallback {
        /**
         * isFromLocalFile is true when the object came from the saved copy rather than the
         * network.
         */
        void onJSONObjectReturned(int taskCode, boolean isFromLocalFile, JSONObject jsonObject);
        void onError(JSONObject jsonObject, int taskCode, int errorCode);
    }
}
