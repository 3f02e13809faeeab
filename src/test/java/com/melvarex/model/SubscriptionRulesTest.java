package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules SecureDataHandler.isIssueOwned and its saved app data rest on, and the Preview
 * identity PreviewManager resumes spent time by. (SecureDataHandler and PreviewManager themselves
 * need classes of other areas to compile.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionRulesTest {

    private static String day(int offsetDays) {
        return new SimpleDateFormat(GenericConst.DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
    }

    @Test
    public void aBoughtStoreSubscriptionCoversItsMenusAndDaysAndSurvivesTheSavedAppData() throws Exception {
        StoreSubscription offered = new StoreSubscription();
        offered.fillObjectFromJSON(new JSONObject("{\"productId\":\"sub.month\",\"periodicity\":\"m1\",\"sections\":[\"12\"]}"));
        assertEquals(StoreSubscription.Periodicity.MONTHLY, offered.periodicity);
        // Offered but not bought yet: no period, nothing delivered.
        assertFalse(offered.isPublicationDateDuringSubscription("2020-01-15"));
        assertFalse(offered.isSubscriptionStillValid());

        offered.startDate = "2020-01-01";
        offered.endDate = "2020-01-31";
        StoreSubscription saved = new StoreSubscription();
        saved.fillObjectFromJSON(new JSONObject(offered.parseToJSON().toString()));

        assertEquals("sub.month", saved.productId);
        assertEquals(StoreSubscription.Periodicity.MONTHLY, saved.periodicity);
        assertTrue(saved.isMenuDelivred("12"));
        assertFalse(saved.isMenuDelivred("13"));
        assertTrue(saved.isPublicationDateDuringSubscription("2020-01-01"));
        assertTrue(saved.isPublicationDateDuringSubscription("2020-01-31"));
        assertFalse(saved.isPublicationDateDuringSubscription("2020-02-01"));
        assertFalse(saved.isPublicationDateDuringSubscription("2019-12-31"));
        assertFalse(saved.isSubscriptionStillValid());

        saved.startDate = day(-10);
        saved.endDate = day(0);
        assertTrue(saved.isSubscriptionStillValid());
    }

    @Test
    public void theEditorSubscriptionKeepsItsLoginStateAndDeliversByMenuDateOrContentId() throws Exception {
        EditorSubscription fresh = new EditorSubscription();
        // SecureDataHandler.setDisconnectedFromEditorSubscription clears these on a fresh one.
        fresh.contentIdsToDeliver.clear();
        fresh.associatedMenus.clear();

        EditorSubscription editor = new EditorSubscription();
        editor.isConnectedToEditor = true;
        editor.startDate = "2021-03-01";
        editor.endDate = "2021-06-30";
        editor.associatedMenus = new ArrayList<>(Arrays.asList("7"));
        editor.contentIdsToDeliver = new ArrayList<>(Arrays.asList("c-42"));
        editor.editorSubscriptionLogin = "reader@example.org";
        editor.editorSubscriptionPassword = "secret";

        EditorSubscription saved = new EditorSubscription();
        saved.fillObjectFromJSON(new JSONObject(editor.parseToJSON().toString()));

        assertTrue(saved.isConnectedToEditor);
        assertEquals("reader@example.org", saved.editorSubscriptionLogin);
        assertEquals("secret", saved.editorSubscriptionPassword);
        assertTrue(saved.isMenuDelivred("7") && saved.isPublicationDateDuringSubscription("2021-06-30"));
        assertFalse(saved.isPublicationDateDuringSubscription("2021-07-01"));
        assertFalse(saved.isMenuDelivred("8"));
        assertTrue(saved.isIssuetDelivredByContentId("c-42"));
        assertFalse(saved.isIssuetDelivredByContentId("c-43"));

        // Disconnected (empty dates, as SecureDataHandler leaves them): no date is covered.
        saved.startDate = "";
        saved.endDate = "";
        assertFalse(saved.isPublicationDateDuringSubscription("2021-04-01"));
    }

    @Test
    public void aSavedPreviewIsFoundAgainByItsContentIdWithItsSpentTime() throws Exception {
        Preview spent = new Preview("c-1", 300000L);
        spent.spentPreviewDuration = 120000L;
        Preview loaded = new Preview();
        loaded.fillObjectFromJSON(new JSONObject(spent.parseToJSON().toString()));
        List<Preview> previewsList = new ArrayList<>(Arrays.asList(new Preview("c-0", 1000L), loaded));

        // As PreviewManager.startPreviewForContentId looks it up.
        Preview started = new Preview("c-1", 300000L);
        assertTrue(previewsList.contains(started));
        assertEquals(120000L, previewsList.get(previewsList.indexOf(started)).spentPreviewDuration);
        assertFalse(previewsList.contains(new Preview("c-2", 300000L)));
    }
}
