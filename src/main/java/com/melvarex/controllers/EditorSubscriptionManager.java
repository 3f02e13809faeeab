/*
 * Logs a user into an editor subscription by sending a login and password to a web service, then
 * records the result in the shared SecureDataHandler and reports it to one registered callback.
 * connectToEditor keeps the credentials in fields and starts the request. The inner proxy callback
 * sends a JSON reply to parseWebServiceResponse and an error to the failure path. The caller
 * should set the manager callback before connecting, because results are only reported to
 * whichever callback is set when the reply arrives.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.iledelareunion.R;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager {
    private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;
    private String login;
    private String password;
    /**
     * Receives the proxy result. A JSONException thrown while parsing is only printed, so in that
     * case neither the success nor the failure method of the manager callback is called.
     */
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) {
            try {
                parseWebServiceResponse(responseJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {

            String errorMessage;

            // Only BAD_CREDENTIALS clears the stored subscription. Every other error code is
            // reported as a network problem and leaves the stored state as it is.
            if(errorCode == WebserviceProxy.BAD_CREDENTIALS) {
                secureDataHandler.setDisconnectedFromEditorSubscription();
                errorMessage = context.getString(R.string.login_failed);
            } else {
                errorMessage = context.getString(R.string.error_no_network);
            }

            // An alertMsg under the server's "data" object replaces the local text. If that path
            // is missing, the exception is printed and the local message is kept.
            if(errorJsonObject != null) {
                try {
                    errorMessage = errorJsonObject.getJSONObject("data").getString("alertMsg");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(editorSubscriptionManagerCallback != null) {
                editorSubscriptionManagerCallback.failedToConnectWithMessage(errorMessage);
            }
        }
    };
    private Context context;
    private SecureDataHandler secureDataHandler;

    public EditorSubscriptionManager(Context context) {
        this.context = context;
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback) {
        this.editorSubscriptionManagerCallback = editorSubscriptionManagerCallback;
    }

    public void connectToEditor(String login, String password) {
        Map<String, String> parameters = new HashMap<String, String>();
        // Stored because parseWebServiceResponse saves them once a reply succeeds. A second call
        // made before the first reply arrives overwrites them.
        this.login = login;
        this.password = password;

        parameters.put("login", login);
        parameters.put("password", password);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://login.example/api/loginToEditor").withParameters(parameters).responseCallback(webserviceProxyCallback).build();
        webserviceProxy.callWebservice();
    }


    /**
     * Accepts two reply shapes. One has startDate, which also needs endDate and a sections array.
     * The other has an issues array. A reply with neither key changes no subscription state but
     * still saves the credentials and reports success. For example,
     * {"issues":["a","b"],"alertMsg":""} stores the list [a, b] and shows the localized success
     * text.
     */
    private void parseWebServiceResponse(JSONObject responseJsonObject) throws JSONException {
        if(responseJsonObject.has("startDate")) {
            String startDate = responseJsonObject.getString("startDate");
            String endDate = responseJsonObject.getString("endDate");
            // parse associated menus
            List<String> associatedMenus = new ArrayList<String>();
            JSONArray associatedMenusJsonArray = responseJsonObject.getJSONArray("sections");
            for(int i = 0; i < associatedMenusJsonArray.length(); i++) {
                associatedMenus.add(associatedMenusJsonArray.getString(i));
            }
            secureDataHandler.setConnectedToEditorSubscription(startDate, endDate, associatedMenus);
        } else if(responseJsonObject.has("issues")) {
            JSONArray contentIdsJsonArray = responseJsonObject.getJSONArray("issues");
            List<String> contentIdsToDeliverArray = new ArrayList<String>();
            for(int i = 0; i < contentIdsJsonArray.length(); i++) {
                contentIdsToDeliverArray.add(contentIdsJsonArray.getString(i));
            }
            secureDataHandler.setConnectedToEditorSubscription(contentIdsToDeliverArray);
        }
        // get the message
        String alertMessage = responseJsonObject.getString("alertMsg");
        if(TextUtils.isEmpty(alertMessage)) {
            alertMessage = context.getString(R.string.editor_login_successfull);
        }

        // Credentials are saved only after the subscription state is recorded.
        secureDataHandler.setEditorSubscriptionCredentials(login, password);
        if(editorSubscriptionManagerCallback != null) {
            editorSubscriptionManagerCallback.connecetdToEditorSubscriptionWithMessage(alertMessage);
        }

        // get the redirect menu action if present
        if(responseJsonObject.has("subscriberRedirectionMenuItem")) {
            String subscriberRedirectionMenuItem = responseJsonObject.getString("subscriberRedirectionMenuItem");
            if(editorSubscriptionManagerCallback != null) {
                editorSubscriptionManagerCallback.connectionRedirectToMenu(subscriberRedirectionMenuItem);
            }
        }
    }

    /**
     * Implemented by EditorSubscriptionViewController, which turns each event into a view change.
     */
    public interface EditorSubscriptionManagerCallback {
        void connecetdToEditorSubscriptionWithMessage(String message);
        void connectionRedirectToMenu(String menuTag);
        void failedToConnectWithMessage(String message);
    }
}
