/*
 * Before each test, makes sure the shared data holder has a BillingManager and clears the
 * SecureDataHandler singleton, so getSecureDataHandler builds a handler from this test's stored
 * app_data. Each test changes subscriptions through the handler and asks isIssueOwned about issues
 * built by issue() with dates inside and outside the period and sections in and out of the list.
 * It then waits on the serial executor for the queued saves and calls freshHandler again to check
 * what survives a restart.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.melvarex.billing.BillingManager;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What isIssueOwned grants for the subscriptions the app records (the store one its purchase callback adds, the
 * editor one EditorSubscriptionManager sets and the logout clears), and the app_data file they are kept in.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    /**
     * Replaced before each test and again inside the tests wherever a restart is imitated.
     */
    private SecureDataHandler handler;

    @Before
    public void freshHandler() {
        // As StartupManager does; the application's onTerminate disposes of it.
        if (GenericMagDataHolder.getSharedInstance().getBillingManager() == null) {
            // Set only when absent, so calling freshHandler again within a test keeps the same
            // BillingManager.
            GenericMagDataHolder.getSharedInstance().setBillingManager(new BillingManager(RuntimeEnvironment.getApplication()));
        }
        // A fresh start of the app: the handler reads the (empty) app_data of this test's storage.
        ReflectionHelpers.setStaticField(SecureDataHandler.class, "secureDataHandler", null);
        // Reads the stored app_data; it is empty in the first call of a test.
        handler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * A consumable issue whose productId is "reunion.issue." plus the content id; only the id and
     * the publication date differ between calls.
     */
    private static Issue issue(String contentId, String publicationDate) {
        Issue issue = new Issue();
        issue.contentId = contentId;
        issue.productId = "reunion.issue." + contentId;
        issue.purchaseItemType = BillingManager.PurchaseItemType.CONSUMABLE;
        issue.publicationDate = publicationDate;
        return issue;
    }

    private static void waitForSaves() throws InterruptedException {
        // The saves run one after the other: once this runs after them, they are written.
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so the countdown runs only
        // after every save queued before it has finished; the await fails the test after 10 s.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aStoreSubscriptionGrantsItsSectionsDuringItsDatesAndIsReadBackAtTheNextStart() throws Exception {
        // As fetchContents offers it, with the dates the purchase callback copies on before addStoreSubscription.
        StoreSubscription month = new StoreSubscription();
        // The JSON gives the product id, the periodicity and the sections "10" and "11"; the dates
        // are set on the object afterwards.
        month.fillObjectFromJSON(new JSONObject("{\"productId\":\"reunion.sub.month\",\"periodicity\":\"m1\",\"sections\":[\"10\",\"11\"]}"));
        month.startDate = "2024-02-01";
        month.endDate = "2024-02-29";
        // Before the subscription is added, nothing grants this issue.
        assertFalse(handler.isIssueOwned("11", issue("1002", "2024-02-01")));
        handler.addStoreSubscription(month);

        assertTrue(handler.isIssueOwned("11", issue("1002", "2024-02-01")));
        // The first and the last day of the period both grant, so both ends are inclusive.
        assertTrue(handler.isIssueOwned("10", issue("1009", "2024-02-29")));
        // The day after the end no longer grants.
        assertFalse(handler.isIssueOwned("11", issue("1007", "2024-03-01")));
        // Section "20" is outside the list, so it is refused even inside the dates.
        assertFalse(handler.isIssueOwned("20", issue("1002", "2024-02-01")));

        // An issue bought alone is kept too; then the app starts again and reads app_data back.
        handler.addConsumableProductContentId("1004");
        waitForSaves();
        // The @Before method called directly, so the handler is rebuilt from the file the saves
        // wrote.
        freshHandler();
        assertTrue(handler.isIssueOwned("11", issue("1002", "2024-02-01")));
        assertFalse(handler.isIssueOwned("11", issue("1007", "2024-03-01")));
        // The issue bought alone grants even with a date outside the subscription and in another
        // section.
        assertTrue(handler.isIssueOwned("10", issue("1004", "2024-04-01")));
    }

    @Test
    public void anEditorSubscriptionGrantsItsMenusDuringItsDatesOrItsIssuesUntilLogout() throws Exception {
        // Dated access with the menu ids "10" and "11".
        handler.setConnectedToEditorSubscription("2023-01-01", "2023-12-31", new java.util.ArrayList<>(Arrays.asList("10", "11")));
        // The end date itself grants, an issue after it does not, and menu "12", outside the list,
        // is refused inside the dates.
        assertTrue(handler.isIssueOwned("10", issue("1001", "2023-12-31")));
        assertFalse(handler.isIssueOwned("10", issue("1003", "2024-03-01")));
        assertFalse(handler.isIssueOwned("12", issue("1001", "2023-06-01")));

        // The credentials call is followed by the wait for saves, and after the restart the
        // handler is still connected and still grants menu "11" within the dates.
        handler.setEditorSubscriptionCredentials("abonne@publisher.example", "abonne");
        waitForSaves();
        freshHandler();
        assertTrue(handler.isConnectedToEditorSubscription());
        assertTrue(handler.isIssueOwned("11", issue("1001", "2023-06-01")));

        handler.setDisconnectedFromEditorSubscription();
        // Disconnecting removes the grant at once, without a restart.
        assertFalse(handler.isIssueOwned("11", issue("1001", "2023-06-01")));

        // An account that lists its issues instead of dated menus.
        handler.setConnectedToEditorSubscription(new java.util.ArrayList<>(Arrays.asList("1005")));
        // This overload takes only a list of content ids: "1005" is owned whatever its section or
        // date, and "1002", not listed, is refused.
        assertTrue(handler.isIssueOwned("11", issue("1005", "2024-05-01")));
        assertFalse(handler.isIssueOwned("11", issue("1002", "2024-02-01")));
        handler.setDisconnectedFromEditorSubscription();
        assertFalse(handler.isIssueOwned("11", issue("1005", "2024-05-01")));
    }
}
