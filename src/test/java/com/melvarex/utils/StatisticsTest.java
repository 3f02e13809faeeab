/*
 * Launches the app and checks that the start was recorded in the FlurryAgent events and as a
 * Tracker hit named lancement_application at level2 1. It closes the first screen with "Fermer"
 * and runs CreditsCommand directly on the main activity, then checks the "credits" event, the
 * accueil_apropos hit at level2 7 and a Credits screen hit on the last GoogleAnalytics tracker.
 * Finally it counts the lines of the ojd.log the server writes, asks StatisticManager for the OJD
 * hit of issue "1001" and polls until the file has grown.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.atinternet.tracker.Tracker;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Statistics: the start and a screen's tags reach the analytics stand-ins, and the OJD hit reaches the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StatisticsTest {

    /** The names of the events Flurry was handed, oldest first. */
    public static List<String> flurryEvents() {
        // Only the names are kept, in the order FlurryAgent.events iterates, so callers can test
        // membership with contains.
        List<String> names = new ArrayList<>();
        for (FlurryAgent.Event event : FlurryAgent.events) {
            names.add(event.name);
        }
        return names;
    }

    /**
     * Both the name and level2 must match; the right name at another level does not count.
     */
    private static boolean xitiSent(String name, int level2) {
        for (Tracker.Hit hit : GenericMagDataHolder.getSharedInstance().getDefaultTracker().hits) {
            if (name.equals(hit.name) && hit.level2 == level2) return true;
        }
        return false;
    }

    @Test
    public void tagsReachFlurryXitiAndAnalyticsAndADownloadSendsTheOjdHit() throws Exception {
        Device device = new Device();
        device.launch();
        assertTrue(flurryEvents().contains("applicationLaunching"));
        assertTrue(xitiSent("lancement_application", 1));
        device.tap("Fermer");
        Activity main = device.top();

        new CreditsCommand(main).execute();
        // Settling lets the command's screen come up and send its tags before they are checked.
        device.settle();
        assertTrue(flurryEvents().contains("credits"));
        assertTrue(xitiSent("accueil_apropos", 7));
        List<com.google.android.gms.analytics.Tracker> trackers = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).trackers;
        boolean screenSent = false;
        // Only the most recently created tracker is searched; "&cd" is the screen-name key of a
        // Google Analytics hit map.
        for (Map<String, String> hit : trackers.get(trackers.size() - 1).hits) {
            screenSent |= "Credits".equals(hit.get("&cd"));
        }
        assertTrue(screenSent);

        // DownloadService asks for the OJD hit once an issue is downloaded.
        File log = new File("target/stub-server/received/ojd.log");
        // Counted before the request, so lines left by earlier runs don't satisfy the check.
        int before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        StatisticManager.getStatisticManagerSingelton().requestOJD(GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001"));
        // At most 100 rounds of 50 ms, about 5 s, until the file exists and has more lines than
        // before.
        for (int i = 0; i < 100 && (!log.exists() || Files.readAllLines(log.toPath()).size() == before); i++) {
            Thread.sleep(50);
        }
        List<String> hits = Files.readAllLines(log.toPath());
        // The newest line is the one checked; it must carry the site, a rubriqueId and the content
        // id "1001".
        String hit = hits.get(hits.size() - 1);
        assertTrue(hit, hits.size() > before && hit.startsWith("site=iledelareunion&rubriqueId=") && hit.contains("&cible=1001&n=2024"));
    }
}
