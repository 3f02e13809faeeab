/*
 * Robolectric tests that launch the app on a Device against the stub server, open each menu screen
 * by running its command, and check the texts shown and the intents sent out of the app. Each test
 * calls launch() first. launch() sets the device field that entryNamed and lastOutsideIntent rely
 * on. The tests use native graphics and a fixed small portrait screen, so image decoding and
 * layout run as they would on a real device.
 */
package com.melvarex.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.mozzo.MozzoConsts;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu screens other than the catalogue (settings, credits, associated apps, web pages), each opened by its menu
 * command in the launched app, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class OtherScreensTest {

    /**
     * Null until launch() runs, so every helper that uses it must come after launch().
     */
    private Device device;

    /** Launches the app as the launcher does and closes the interstitial: the main screen is shown. */
    private Activity launch() {
        // A new Device for each test, so no test sees an earlier one's screens.
        device = new Device();
        device.launch();
        device.tap("Fermer");
        return device.top();
    }

    private MenuEntry entryNamed(String name) {
        StringBuilder names = new StringBuilder();
        // Searches the menu entries of the shared data holder, keeping every name seen for the
        // failure message.
        for (MenuEntry entry : GenericMagDataHolder.getSharedInstance().menuEntries) {
            if (name.equals(entry.entryName)) return entry;
            names.append(entry.entryName).append(" / ");
        }
        // The message lists every entry, for example "no menu entry X in A / B / ".
        throw new AssertionError("no menu entry " + name + " in " + names);
    }

    private Intent lastOutsideIntent() {
        List<Intent> intents = device.outsideIntents();
        // Fails with a readable message instead of an index error when no intent was sent.
        assertFalse("nothing was sent outside the app", intents.isEmpty());
        // The last intent is the one sent by the latest tap.
        return intents.get(intents.size() - 1);
    }

    @Test
    public void settingsShowTheVersionsAndDeviceModeAndSendTheSupportEmail() {
        Activity main = launch();
        // Set before the command runs, so the settings screen is built in reader-device mode.
        AppParameters.IS_MOZZO_READER_DEVICE = true;
        new SettingsCommand(main).execute();
        device.settle();
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.contains("Réglages"));
        // The version line joins the app version with MozzoConsts.VERSION.
        assertTrue(texts.toString(), texts.contains("Version 1.0 – lecteur " + MozzoConsts.VERSION));
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.mozzo_reader_mode)));

        device.tap("Envoyer un e-mail");
        // The email is wrapped in a chooser; the send intent itself is the chooser's EXTRA_INTENT.
        Intent chooser = lastOutsideIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choisir une messagerie", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        // Only the first recipient is checked.
        assertEquals("support@publisher.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Demande d'assistance", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // Device.ANDROID_ID is the id the test device reports, and it appears in the body as the
        // identifier.
        assertTrue(body, body.contains("Identifiant : " + Device.ANDROID_ID));
        assertTrue(body, body.contains("Version de l'application : 1.0 (1)"));
        // A reader device names itself so in the email (not as a free reader).
        assertTrue(body, body.endsWith("Appareil : liseuse"));
    }

    @Test
    public void creditsShowTheEditorInformationTermsLinkAndDeveloperIdentity() {
        Activity main = launch();
        new CreditsCommand(main).execute();
        device.settle();
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.contains("Crédits"));
        // generic_properties.xml does not hide the developer's identity.
        assertTrue(texts.toString(), texts.contains("Édition numérique"));
        // The editor text is shown in a WebView loaded through loadDataWithBaseURL, so its loaded
        // data is checked.
        WebView editorInformation = (WebView) main.findViewById(R.id.editor_information_web_view);
        assertEquals(View.VISIBLE, editorInformation.getVisibility());
        assertTrue(shadowOf(editorInformation).getLastLoadDataWithBaseURL().data.contains("Éditeur : Publisher."));

        // policyUrl is set, so the terms link is shown and opens it in the browser.
        device.tap("Conditions d'utilisation");
        Intent browser = lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://publishing-server.example/page/policy", browser.getDataString());
    }

    @Test
    public void associatedAppsShowTheirIconsAndOpenTheAppOrItsStorePage() {
        Activity main = launch();
        // The recipes app is installed on this device, the weather app is not.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.recipes", "com.example.recipes.Main"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.recipes", "com.example.recipes.Main"), launcher);

        new AssociatedApplicationsCommand(main).execute();
        device.settle();
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.contains("Nos applications"));
        assertTrue(texts.toString(), texts.contains("Météo Réunion") && texts.contains("La météo de l'île"));
        assertTrue(texts.toString(), texts.contains("Recettes créoles"));
        // The icon is found through the row that holds the app's title.
        ImageView icon = (ImageView) ((ViewGroup) device.find("Météo Réunion").getParent()).findViewById(R.id.application_image_view);
        // Requires a decoded bitmap wider than one pixel.
        assertTrue("the icon was not loaded", icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 1);

        device.tap("Météo Réunion");
        // The weather app is not installed, so its store page opens through a market URI.
        Intent store = lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.weather", store.getDataString());

        device.tap("Recettes créoles");
        // The installed app is launched directly: the intent targets its package.
        assertEquals("com.example.recipes", lastOutsideIntent().getComponent().getPackageName());
    }

    @Test
    public void theInsideWebEntryShowsItsPageAfterTheRetryDialogWhenOffline() {
        Activity main = launch();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be restored before the retry.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        new WebContentInsideCommand(main, entryNamed("Le site")).executeAfterMenuClosed(false);
        device.settle();
        assertTrue(device.texts().toString(), device.texts().contains("Pas de connexion internet."));
        WebView web = (WebView) main.findViewById(R.id.web_view);
        // The web view stays hidden while the offline message shows.
        assertEquals(View.GONE, web.getVisibility());

        // The network must be back before "Réessayer", or the retry would fail again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.tap("Réessayer");
        assertFalse(device.texts().contains("Pas de connexion internet."));
        assertEquals(View.VISIBLE, web.getVisibility());
        // The URL comes from the "Le site" menu entry that the stub server supplies.
        assertEquals("https://publishing-server.example/page/site", shadowOf(web).getLastLoadedUrl());
        assertTrue(device.texts().contains("Le site"));
    }

    @Test
    public void theOutsideWebEntryOpensTheBrowser() {
        Activity main = launch();
        // The command gets only the entry's urlToOpen and hands it to the browser.
        new WebContentOutsideCommand(main, entryNamed("La boutique").urlToOpen).executeAfterMenuClosed(false);
        device.settle();
        Intent browser = lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://publishing-server.example/page/shop", browser.getDataString());
    }
}
