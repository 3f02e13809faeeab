/*
 * Robolectric tests of the private kiosk: login refusals and success, searching and sorting its
 * issue list, logout with a pending download, and login through a web page. @Before clears the
 * facade's static download service and launches a new Device, closing the interstitial. @After
 * resets the statics the tests change, since they outlive a test. login() drives the form through
 * the menu. fillLoginForm writes into the topmost window, so it works only while the login popup
 * is the last window.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The private kiosk jobs from the menu drawer, against the stub server: its account entreprise / kiosque opens
 * kiosk k1 ("Kiosque entreprise": "Lettre interne" 2024-02-15, "Agenda du trimestre" 2024-01-10).
 */
@RunWith(RobolectricTestRunner.class)
public class CorporateKioskTest
{
    /**
     * 2024-02-15, later than AGENDA.
     */
    private static final String LETTER = "Lettre interne";
    /**
     * 2024-01-10, earlier than LETTER.
     */
    private static final String AGENDA = "Agenda du trimestre";

    private Device device;

    @Before
    public void launch()
    {
        // A new process on a device: the facade singleton must not keep the previous test's download service.
        ReflectionHelpers.setStaticField(IssueAccessFacade.class, "downloadIssueManagerSharedInstance", null);
        device = new Device();
        device.launch();
        device.tap("Fermer");
    }

    @After
    public void leave()
    {
        // The app keeps these in statics, which outlive a test.
        AppParameters.CORPORATE_WEB_LOGIN_URL = "";
        // Set by loggingOutWithAPendingDownloadAsksThenRestoresThePublicMenu.
        AppParameters.IS_CORPORATE_LIBRARY_PRIVATE = false;
        // Logs out, so the next test starts logged out even if this one ended connected.
        SecureDataHandler.getSecureDataHandler().setConnectedToKiosque(false);
    }

    @Test
    public void theFormRefusesAWrongPasswordAndABarredDeviceThenOpensTheKiosk()
    {
        device.tap("Menu");
        device.tap("Se connecter");
        // The right login with a wrong password.
        fillLoginForm("entreprise", "faux");
        device.tap("Valider");
        // Refusals come as toasts; the form stays open, so the same popup is filled again below.
        assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());

        // The stub server bars this id, so the right login is still refused.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "barred-device");
        fillLoginForm("entreprise", "kiosque");
        device.tap("Valider");
        assertEquals("Cet appareil n'est pas autorisé sur ce kiosque.", ShadowToast.getTextOfLatestToast());
        // The normal id is restored for the third attempt and for later tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Device.ANDROID_ID);

        // The form still holds the right login and password from the second attempt, so this tap
        // retries them with the allowed id.
        device.tap("Valider");
        assertTrue(SecureDataHandler.getSecureDataHandler().isConnectedToKiosque());
        // The default entry on connection is the kiosk, whose issues are listed.
        assertTrue(device.texts().toString(), device.texts().containsAll(List.of("Kiosque entreprise", LETTER)));
        // k1 is the kiosk's menu action, now the selected one.
        assertEquals("k1", GenericMagDataHolder.getSharedInstance().currentlySelectedMenuAction);
        device.tap("Menu");
        List<String> texts = device.texts();
        assertTrue(texts.contains("Se déconnecter"));
        assertFalse(texts.contains("Se connecter"));
        // When connected, the kiosk is the first menu entry.
        assertEquals("k1", GenericMagDataHolder.getSharedInstance().menuEntries.get(0).entryAction);
    }

    @Test
    public void theKioskListIsSearchedByNameAndSortedByDateAndByName()
    {
        login();
        device.tap("Rechercher");
        EditText search = (EditText) device.top().findViewById(R.id.search_edit_text);
        // The upper-case "AGEN" finds "Agenda du trimestre", so the search ignores case.
        search.setText("AGEN");
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains(AGENDA));
        assertFalse(device.texts().contains(LETTER));
        // A second tap on the search button ends the search and brings back the full list.
        device.tap("Rechercher");
        assertTrue(device.texts().toString(), device.texts().containsAll(List.of(LETTER, AGENDA)));

        // The first tap by date puts the latest first, the first by name sorts A to Z; each next tap reverses.
        device.tap("Par date");
        // 15 February is later than 10 January, so LETTER comes first.
        assertTrue(isShownBefore(LETTER, AGENDA));
        device.tap("Par date");
        assertTrue(isShownBefore(AGENDA, LETTER));
        device.tap("Par nom");
        // "Agenda" sorts before "Lettre" from A to Z.
        assertTrue(isShownBefore(AGENDA, LETTER));
        device.tap("Par nom");
        assertTrue(isShownBefore(LETTER, AGENDA));
    }

    @Test
    public void loggingOutWithAPendingDownloadAsksThenRestoresThePublicMenu()
    {
        // A private library changes the logout path; leave() resets the flag.
        AppParameters.IS_CORPORATE_LIBRARY_PRIVATE = true;
        login();
        device.tap("Menu");
        // A download started as IssueViewXLController starts one; the logout comes before it ends.
        Issue issue = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("k1").getIssuesArrayList().get(0);
        issue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
        // Queued and not finished, so the logout finds a pending download.
        IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(issue, IssueAccessFacade.DownloadPriority.NORMAL);
        device.find("Se déconnecter").performClick();
        device.settle();
        // The confirmation warns that the downloads will be cancelled.
        assertTrue(device.texts().contains("Des téléchargements sont en cours : ils seront annulés. Se déconnecter ?"));
        device.tap("Oui");

        assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToKiosque());
        // Accepting cancels the queue and logs out.
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
        device.tap("Menu");
        List<String> texts = device.texts();
        // The public entries return and the kiosk entry goes.
        assertTrue(texts.containsAll(List.of("À la une", "Magazines", "Se connecter")));
        assertFalse(texts.contains("Kiosque entreprise"));
    }

    @Test
    public void theWebLoginPageCallbackLogsInByProfile() throws Exception
    {
        // With a web login URL, "Se connecter" opens a web page in place of the form fields.
        AppParameters.CORPORATE_WEB_LOGIN_URL = "https://kiosk-api.example/webLogin";
        device.tap("Menu");
        device.tap("Se connecter");
        List<View> windows = device.windows();
        // The web view is in the newest window, the login popup.
        WebView webView = (WebView) windows.get(windows.size() - 1).findViewById(R.id.form_web_view);
        assertEquals(AppParameters.CORPORATE_WEB_LOGIN_URL, shadowOf(webView).getLastLoadedUrl());

        // The page's form, sent as the web view would; the page the server redirects to starts loading in it.
        HttpURLConnection form = (HttpURLConnection) new URL(AppParameters.CORPORATE_WEB_LOGIN_URL).openConnection();
        // Redirects are not followed, so the Location header can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // setDoOutput makes the request a POST; the body is the form's fields.
        form.getOutputStream().write("login=entreprise&password=kiosque".getBytes(StandardCharsets.UTF_8));
        // Reading the header sends the request; the server answers with the callback URL as the
        // redirect target.
        String callback = form.getHeaderField("Location");
        // The callback is handed to the web view client as if the web view had started loading it,
        // which is what logs in.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
        device.settle();

        assertTrue(SecureDataHandler.getSecureDataHandler().isConnectedToKiosque());
        assertTrue(device.texts().toString(), device.texts().containsAll(List.of("Kiosque entreprise", LETTER)));
    }

    private void login()
    {
        device.tap("Menu");
        device.tap("Se connecter");
        fillLoginForm("entreprise", "kiosque");
        device.tap("Valider");
        // LETTER showing proves that the kiosk list opened.
        assertNotNull(device.find(LETTER));
    }

    private void fillLoginForm(String login, String password)
    {
        List<View> windows = device.windows();
        // The last window is the login popup.
        View popup = windows.get(windows.size() - 1);
        ((EditText) popup.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) popup.findViewById(R.id.password_edit_text)).setText(password);
    }

    private boolean isShownBefore(String first, String second)
    {
        List<String> texts = device.texts();
        // first must be shown; a missing second gives -1 and so false. With texts [A, L],
        // isShownBefore(L, A) compares 1 < 0 and is false.
        return texts.indexOf(first) >= 0 && texts.indexOf(first) < texts.indexOf(second);
    }
}
