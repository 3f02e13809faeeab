/*
 * Drives the library screen through a simulated device at a fixed portrait size. Before each test,
 * the facade singleton is reset and the app is launched with its interstitial closed. Issue 1001
 * ("Numéro découverte") is then downloaded from its details page, so every test starts with one
 * issue on disk and the main screen showing. The first test adds issue 1003 and checks the list
 * order and that a cover opens the reader. The second seeds a saved page for 1001, removes the
 * issue through delete mode, and checks the files, the preference and the facade.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.reader.MuPDFActivity;
import com.melvarex.reader.ReaderTestSupport;
import com.melvarex.utils.IssueAccessFacade;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The library from the start: downloaded issues listed newest first, one opened, issues deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class LibraryJobsTest {

    private Device device;

    @Before
    public void launchAndDownloadTheFreeIssueFromItsDetails() {
        // A new process on a device: the facade singleton must not keep the previous test's service.
        ReflectionHelpers.setStaticField(IssueAccessFacade.class, "downloadIssueManagerSharedInstance", null);
        device = new Device();
        device.launch();
        device.tap("Fermer");
        device.tap("Numéro découverte");
        device.tap("Télécharger");
        device.settle();
        // Both "Lire" replacing the download button and the JSON file under 1001/ must hold here,
        // or the library tests would begin with no issue installed.
        assertTrue(device.texts().contains("Lire"));
        assertTrue(new File(AppParameters.ISSUE_FILES_PATH, "1001/1001.json").isFile());
        // openLibrary starts by tapping Menu, so each test begins from the screen reached after
        // Retour.
        device.tap("Retour");
    }

    private void openLibrary() {
        device.tap("Menu");
        device.tap("Bibliothèque");
    }

    @Test
    public void theLibraryListsTheDownloadedIssuesNewestFirstAndOpensOne() {
        // A second issue, queued by the test's own call (no purchase is made).
        ReaderTestSupport.queueCompleteIssue("1003");
        // Settling lets the queued 1003 download end, so the library holds two issues: Mars 2024
        // (1003) must be listed before Numéro découverte (1001).
        device.settle();

        openLibrary();

        List<String> texts = device.texts();
        // This presence check is needed because indexOf returns -1 for a missing title, which
        // would let the ordering check below pass with Mars 2024 absent.
        assertTrue(texts.indexOf("Mars 2024") >= 0);
        assertTrue(texts.indexOf("Mars 2024") < texts.indexOf("Numéro découverte"));
        assertFalse(texts.contains("Votre bibliothèque est vide"));

        device.tap("Numéro découverte");
        assertTrue(device.top() instanceof MuPDFActivity);
    }

    @Test
    public void issuesCheckedInDeleteModeAreDeletedWithTheirSavedPage() {
        SharedPreferences prefs = device.top().getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
        // The key is built from the app's own format string with content id "1001", so the test
        // writes the very key the reader uses; page 3 gives deletion something to remove.
        String pageKey = String.format(device.top().getString(com.melvarex.iledelareunion.R.string.page_number_preference_name), "1001");
        prefs.edit().putInt(pageKey, 3).commit();
        openLibrary();

        // The first Supprimer enters delete mode (Annuler appears), tapping the cover checks it,
        // and the second Supprimer asks for confirmation, whose message counts one issue.
        device.tap("Supprimer");
        assertTrue(device.texts().contains("Annuler"));
        device.tap("Numéro découverte");
        device.tap("Supprimer");
        assertTrue(device.texts().contains("1 numéro va être supprimé."));
        device.tap("Valider");

        // Deletion is checked at three levels: the issue folder, the saved page preference and the
        // facade's view of the issue; with nothing left, the empty-library message shows.
        assertFalse(new File(AppParameters.ISSUE_FILES_PATH, "1001").exists());
        assertFalse(prefs.contains(pageKey));
        assertFalse(IssueAccessFacade.getIssueAccessFacade().isIssueOnDevice(GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001")));
        assertTrue(device.texts().contains("Votre bibliothèque est vide"));
    }
}
