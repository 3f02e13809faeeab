/*
 * Drives corporate account sign-in and sign-out for an activity. Sign-in starts either from a web
 * form, when a web login URL is configured, which yields a profile name, or from a native popup,
 * which yields a login and password. Both paths post to a kiosk webservice and end in the same
 * webserviceProxyCallback. That callback marks the account connected, stores the credentials and
 * rebuilds the menu, then notifies the registered CorporateAccessManagerCallback. Sign-out may
 * first ask whether to cancel running downloads, then clears the connected flag and refreshes the
 * on-device issue map in the background.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.CorporateLoginPopup;
import com.melvarex.widget.MaterialDialogController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CorporateAccessManager {

  /**
   * Credentials of the attempt in progress. The login is kept lower-cased so it compares with the
   * stored login, and both are written to storage only after a network success.
   */
  private String login;
  private String password;
  private Context context;
  /**
   * Optional listener. Every notification is null-checked, so a manager without one still runs but
   * reports nothing.
   */
  private CorporateAccessManagerCallback corporateAccessManagerCallback;
  /**
   * Set only on the native popup path and null after a web-form login, which is why the webservice
   * callbacks check it before touching the loader.
   */
  private CorporateLoginPopup corporateLoginPopup;
  private SecureDataHandler secureDataHandler;
  private StatisticManager statisticManager;
  private IssueAccessFacade issueAccessFacade;
  /**
   * Assigned when the logout dialog is built; the button listeners read it at click time, after
   * that assignment.
   */
  private MaterialDialogController materialDialogController;

  /**
   * The context must be an Activity, since connectToCorporateAccount casts it to reach the content
   * root. The three helpers are shared singletons.
   */
  public CorporateAccessManager(Context context) {
    this.context = context;
    secureDataHandler = SecureDataHandler.getSecureDataHandler();
    statisticManager = StatisticManager.getStatisticManagerSingelton();
    issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
  }

  public void setCorporateAccessManagerCallback(CorporateAccessManagerCallback corporateAccessManagerCallback) {
    this.corporateAccessManagerCallback = corporateAccessManagerCallback;
  }

  /**
   * A non-empty web login URL selects the web form; otherwise the native popup opens, pre-filled
   * with the last stored login. Both are anchored on android.R.id.content, the root of the
   * activity's content.
   */
  public void connectToCorporateAccount() {
    if (!TextUtils.isEmpty(AppParameters.CORPORATE_WEB_LOGIN_URL)) {
      CorporateWebLoginHandler corporateWebLoginHandler = new CorporateWebLoginHandler();
      corporateWebLoginHandler.setCorporateWebLoginHandlerCallback(corporateWebLoginHandlerCallback);
      corporateWebLoginHandler.showFormPopup(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content), AppParameters.CORPORATE_WEB_LOGIN_URL);
    } else {
      corporateLoginPopup = new CorporateLoginPopup();
      corporateLoginPopup.setCorporateLoginPopupCallback(corporateLoginPopupCallback);
      corporateLoginPopup.showCorporateLoginPopup(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content));
      corporateLoginPopup.setLoginText(secureDataHandler.getCorporateLogin());
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY)
              .flurryMessage("openCorporateSection").build());
    }
  }

  /**
   * The field keeps the lower-cased login while the request sends the login as typed: "Jean" is
   * sent as "Jean" but stored and compared as "jean". Because the response is saved locally, the
   * callback may later receive a cached copy, flagged by dataFromLocalFile.
   */
  private void loginToCorporateAccountWithCredentials(String login, String password) {
    this.login = login.toLowerCase(Locale.getDefault());
    this.password = password;
    Map<String, String> parameters = new HashMap<>();
    parameters.put("login", login);
    parameters.put("password", password);

    WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://kiosk-api.example/api/loginToKiosk")
            .withParameters(parameters)
            .responseIsToBeSavedLocally(true)
            .responseCallback(webserviceProxyCallback)
            .build();
    // The outcome arrives in webserviceProxyCallback. The login tag below is sent whatever that
    // outcome is.
    webserviceProxy.callWebservice();
    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
            .flurryMessage("corporateLogin")
            .xityMessage("connexion_kiosque")
            .xitiType(StatisticConstants.XitiType.navigation)
            .xityLevel2(10)
            .build());
  }

  /**
   * TextUtils.equals treats two nulls as equal. This is why the cached-response branch also
   * requires both fields to be non-empty.
   */
  private boolean areCredentialsTheSameAsStoredLocally() {
    return TextUtils.equals(login, secureDataHandler.getCorporateLogin()) && TextUtils.equals(password, secureDataHandler.getCorporatePassword());
  }

  public void disconnectFromCorporateAccount() {

    // Downloads count as active when the pending list is non-empty or an issue is currently
    // downloading. Confirmation is asked only then, and only for a private corporate library.
    boolean someIssuesAreStillDownloading = !(issueAccessFacade.getPendingIssuesList().isEmpty() && issueAccessFacade.getCurrentlyDownloadedIssue() == null);
    if (AppParameters.IS_CORPORATE_LIBRARY_PRIVATE && someIssuesAreStillDownloading) {
      MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(context)
              .withTitle(context.getString(R.string.app_name))
              .withMessage(context.getString(R.string.logout_message));

      // "Yes" cancels every download before the account data is cleared, then closes the dialog.
      materialDialogControllerBuilder.setPositiveButton(R.string.yes, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          issueAccessFacade.cancelAllDownloads();
          cleanCorporateAccountData();
          materialDialogController.dismissPopup();
        }
      });

      // "No" only closes the dialog, so the account stays connected.
      materialDialogControllerBuilder.setNegativeButton(R.string.no, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          materialDialogController.dismissPopup();
        }
      });

      materialDialogController = materialDialogControllerBuilder.build();
      materialDialogController.showDialog();
    } else {
      cleanCorporateAccountData();
    }
  }

  /**
   * Starts the issue-map refresh on the thread pool and, without waiting for it, clears the
   * connected flag, sends the logout tag and notifies the listener. This method does not itself
   * clear the stored login and password.
   */
  private void cleanCorporateAccountData() {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();
        return null;
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    secureDataHandler.setConnectedToKiosque(false);
    statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
            .flurryMessage("coporateDeconnexion")
            .xityMessage("deconnexion_kiosque")
            .xitiType(StatisticConstants.XitiType.navigation)
            .xityLevel2(10)
            .build());

    if (corporateAccessManagerCallback != null) {
      corporateAccessManagerCallback.onDisconnecetedFromCorporateAccount();
    }
  }

  /**
   * Single handler for both the credential and the profile endpoint. It decides whether a response
   * counts as a connection.
   */
  private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

    @Override
    public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject responseJsonObject) {
      if (dataFromLocalFile) {
        // A cached response is only accepted for the credentials already stored on the device
        if (!TextUtils.isEmpty(CorporateAccessManager.this.login) && !TextUtils.isEmpty(CorporateAccessManager.this.password) && areCredentialsTheSameAsStoredLocally()) {
          secureDataHandler.setConnectedToKiosque(true);
          fillMenuWithCorporateEntries(responseJsonObject);
        } else {
          if (corporateLoginPopup != null) {
            corporateLoginPopup.setLoaderVisibility(false);
          }
          if (corporateAccessManagerCallback != null) {
            corporateAccessManagerCallback.failedToConnectWithMessage(context.getResources().getString(R.string.error_no_network));
          }
        }
      } else {
        // The profile path never sets these fields. The empty checks therefore keep stored
        // credentials from being overwritten with null when no popup attempt was made.
        if (!TextUtils.isEmpty(CorporateAccessManager.this.login)) {
          secureDataHandler.setCorporateLogin(CorporateAccessManager.this.login);
        }
        if (!TextUtils.isEmpty(CorporateAccessManager.this.password)) {
          secureDataHandler.setCorporatePassword(CorporateAccessManager.this.password);
        }
        secureDataHandler.setConnectedToKiosque(true);
        fillMenuWithCorporateEntries(responseJsonObject);
      }
    }

    // Rebuilds the menu: it clears the shared entries, parses the login response into them, then
    // parses the locally saved, encrypted fetchContents file. If that file is missing or
    // unparsable, the error is printed and skipped, and the menu keeps whatever MenuJSONParser
    // produced.
    private void fillMenuWithCorporateEntries(JSONObject responseJsonObject) {
      // Clearing first keeps entries from an earlier parse out of the new menu.
      GenericMagDataHolder.getSharedInstance().menuEntries.clear();
      MenuJSONParser.parseJson(responseJsonObject);

      try {
        String fetchResponseFromLocalStorage = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "fetchContents");
        JSONObject fetchResponseJsonObject = new JSONObject(fetchResponseFromLocalStorage);
        FetchContentJSONParser.parseJson(fetchResponseJsonObject);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateLoginSuccess")
              .xityMessage("succes_connexion_kiosque")
              .xitiType(StatisticConstants.XitiType.navigation)
              .xityLevel2(10)
              .build());
      // The popup is null after a web-form login, so only the listener is notified then.
      if (corporateLoginPopup != null) {
        corporateLoginPopup.setLoaderVisibility(false);
        corporateLoginPopup.dismissPopup();
      }
      if (corporateAccessManagerCallback != null) {
        corporateAccessManagerCallback.onConnectedToCorporateAccount();
      }
    }

    @Override
    public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
      String message = "";
      if (errorCode == WebserviceProxy.BAD_CREDENTIALS) {
        message = context.getResources().getString(R.string.login_failed);
      } else if (errorCode == WebserviceProxy.DEVICE_NOT_ALLOWED) {
        message = context.getResources().getString(R.string.device_is_not_allowed);
      } else if (errorCode == WebserviceProxy.SYSTEM_ERROR) {
        // Without a server answer, credentials already stored on the device are accepted
        if (areCredentialsTheSameAsStoredLocally()) {
          // This offline acceptance skips fillMenuWithCorporateEntries, so the menu keeps its
          // current entries and no success tag is sent.
          secureDataHandler.setConnectedToKiosque(true);
          if (corporateLoginPopup != null) {
            corporateLoginPopup.setLoaderVisibility(false);
            corporateLoginPopup.dismissPopup();
          }
          if (corporateAccessManagerCallback != null) {
            corporateAccessManagerCallback.onConnectedToCorporateAccount();
          }
          return;
        } else {
          message = context.getResources().getString(R.string.error_no_network);
        }
      }
      statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
              .flurryMessage("corporateLoginFailure")
              .xityMessage("echec_connexion_kiosque")
              .xitiType(StatisticConstants.XitiType.navigation)
              .xityLevel2(10)
              .build());
      if (corporateLoginPopup != null) {
        corporateLoginPopup.setLoaderVisibility(false);
      }
      if (corporateAccessManagerCallback != null) {
        corporateAccessManagerCallback.failedToConnectWithMessage(message);
      }
    }
  };

  /**
   * Shows the loader before the request. Every outcome in webserviceProxyCallback hides it again.
   */
  private CorporateLoginPopup.CorporateLoginPopupCallback corporateLoginPopupCallback = new CorporateLoginPopup.CorporateLoginPopupCallback() {
    @Override
    public void onValidateButtonClicked(String login, String password) {
      corporateLoginPopup.setLoaderVisibility(true);
      loginToCorporateAccountWithCredentials(login, password);
    }
  };

  /**
   * Web-form path: the profile name is posted to the profile endpoint. The login and password
   * fields stay untouched, and no login tag is sent, unlike the credential path.
   */
  private CorporateWebLoginHandler.CorporateWebLoginHandlerCallback corporateWebLoginHandlerCallback = new CorporateWebLoginHandler.CorporateWebLoginHandlerCallback() {
    @Override
    public void onProfileNameReturned(String profileName) {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("profile", profileName);

      WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://kiosk-api.example/api/loginToKioskByProfile")
              .withParameters(parameters)
              .responseIsToBeSavedLocally(true)
              .responseCallback(webserviceProxyCallback)
              .build();
      webserviceProxy.callWebservice();
    }
  };

  /**
   * failedToConnectWithMessage may receive an empty string when the error code is not recognised.
   */
  public interface CorporateAccessManagerCallback {

    void onConnectedToCorporateAccount();

    void failedToConnectWithMessage(String message);

    void onDisconnecetedFromCorporateAccount();
  }
}
