/*
 * Exercises subscriptions and purchases on a simulated device. setUp launches the app through
 * start for every test except those whose names begin with "buying". Those tests call start
 * themselves, after setting a store price that must exist during launch. start resets the secure
 * data singleton and the recorded analytics events, so ownership and failure counts do not carry
 * over between tests. The tests open subscriptions from the sliding menu or from an issue's
 * details, then check the sections, the purchase failures counted as events, login and logout, and
 * the outside links.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.melvarex.billing.IabHelper;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.host.Device;
import com.melvarex.iledelareunion.GenericMagDataHolder;
import com.melvarex.iledelareunion.R;
import com.melvarex.model.Issue;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticsTest;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The subscription screen from the menu's Abonnements entry (store and editor sections), the editor login against
 * the stub server, and the purchases the issue details start, with the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest
{
    /**
     * TestName gives setUp the running method's name, which decides whether the app is launched
     * before the test body.
     */
    @Rule
    public TestName testName = new TestName();
    private Device device;
    private Activity activity;

    @Before
    public void setUp()
    {
        // Tests starting with "buying" launch later, so the price they set is in place when the
        // app asks for it.
        if (!testName.getMethodName().startsWith("buying"))
        {
            start();
        }
    }

    private void start()
    {
        // Nulling the static singleton keeps logins and purchases recorded in one test from being
        // seen by the next.
        ReflectionHelpers.setStaticField(SecureDataHandler.class, "secureDataHandler", null);
        // Emptied so that the frequency counts of failure events include only this test's
        // purchases.
        FlurryAgent.events.clear();
        device = new Device();
        activity = device.launch();
        device.tap("Fermer");
    }

    private void openSubscriptionsFromTheMenu()
    {
        MainFragment.getSlidingMenu().showMenu();
        // The menu's list is scrolled down to its entry, as the user does.
        ((ListView) activity.findViewById(R.id.menu_view_list_view)).setSelection(3);
        // Settling lays out the scrolled rows, so the Abonnements entry can be found and tapped.
        device.settle();
        device.tap("Abonnements");
    }

    private ViewAnimator sections()
    {
        return (ViewAnimator) activity.findViewById(R.id.view_animator);
    }

    @Test
    public void theStoreSectionListsTheSubscriptionsAndSubscribingEndsNotBought()
    {
        openSubscriptionsFromTheMenu();
        assertTrue(device.texts().toString(), device.texts().containsAll(java.util.Arrays.asList("Abonnements",
                "Abonnement 1 semaine", "Abonnement 1 mois", "Abonnement 3 mois", "Abonnement 6 mois")));
        ListView list = (ListView) activity.findViewById(R.id.subscriptions_list_view);
        // Position 4 is scrolled into view to reach the yearly row, then the list goes back to 0,
        // so getChildAt indexes, which count only visible rows, match list positions again.
        list.setSelection(4);
        device.settle();
        assertTrue(device.texts().contains("Abonnement 1 an"));
        list.setSelection(0);
        device.settle();
        TextView weekPrice = (TextView) list.getChildAt(0).findViewById(R.id.subscription_price_text_view);
        assertEquals("", weekPrice.getText().toString()); // the stand-in knows no price

        device.tap("Information");
        assertTrue(device.texts().contains("Abonnement renouvelé automatiquement, résiliable depuis Google Play."));
        device.tap("OK");
        // The two section buttons switch the animator: child 1 is the editor section, child 0 the
        // store section.
        device.tap("Déjà abonné au magazine ?");
        assertEquals(1, sections().getDisplayedChild());
        device.tap("S'abonner au numérique");
        assertEquals(0, sections().getDisplayedChild());

        // Unpaid, then paid in the stand-in but refused by the server: the row stays to buy each time.
        TextView subscribe = (TextView) list.getChildAt(1).findViewById(R.id.subscribe_button);
        device.tap(subscribe);
        // Both taps record storeSubscriptionPurchaseFailure, the first at billing and the second
        // after the purchase is marked, which gives the count of 2.
        IabHelper.setPurchased("reunion.sub.month");
        device.tap(subscribe);
        assertEquals(2, java.util.Collections.frequency(StatisticsTest.flurryEvents(), "storeSubscriptionPurchaseFailure"));
        // The button is fetched again because a ListView can rebind its rows; it must still be
        // enabled with its label unchanged.
        subscribe = (TextView) list.getChildAt(1).findViewById(R.id.subscribe_button);
        assertTrue(subscribe.isEnabled());
        assertEquals("S'abonner", subscribe.getText().toString());
        assertFalse(SecureDataHandler.getSecureDataHandler().isAStoreSubscriptionStillValid());
    }

    private void logIn(String login, String password)
    {
        ((EditText) activity.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        // The tests read the login outcome from the latest toast and from the login field's state.
        device.tap("Se connecter");
    }

    @Test
    public void theEditorAccountLogsInWithoutGrantingItsEndedSubscriptionAndLogsOut()
    {
        openSubscriptionsFromTheMenu();
        device.tap("Déjà abonné au magazine ?");

        // A wrong password leaves the form usable: the toast shows the app's login_failed text and
        // the connect button remains.
        logIn("abonne@publisher.example", "faux");
        // The server's alertMsg, in the words of login_failed.
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(device.texts().contains("Se connecter"));

        logIn("abonne@publisher.example", "abonne");
        // The right password connects but reports the subscription's end; while connected, the
        // login field keeps the address and is disabled.
        assertEquals("Votre abonnement a pris fin le 31/12/2023.", ShadowToast.getTextOfLatestToast());
        EditText login = (EditText) activity.findViewById(R.id.login_edit_text);
        assertEquals("abonne@publisher.example", login.getText().toString());
        assertFalse(login.isEnabled());
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        assertTrue(secureDataHandler.isConnectedToEditorSubscription());
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1002");
        // Being connected does not make issue 1002 owned, since the subscription has ended.
        assertFalse(secureDataHandler.isIssueOwned("11", issue));

        // Logging out clears the connection and enables the login field again.
        device.tap("Se déconnecter");
        assertFalse(secureDataHandler.isConnectedToEditorSubscription());
        assertTrue(login.isEnabled());

        device.tap("Mot de passe oublié ?");
        device.tap("Créer un compte");
        // Each link tap sends one outside intent, so the password page is the second to last and
        // the account page the last.
        int sent = device.outsideIntents().size();
        assertEquals("https://login.example/page/password", device.outsideIntents().get(sent - 2).getDataString());
        assertEquals("https://login.example/page/subscribe", device.outsideIntents().get(sent - 1).getDataString());
    }

    @Test
    public void buyingAnIssueFromItsDetailsRunsThroughBillingAndEndsNotBought()
    {
        // The price the store gives, asked for at the start.
        IabHelper.setSkuPrice("reunion.issue.1003", "2,99 €");
        start();
        IabHelper.setSkuPrice("reunion.issue.1003", null);
        // Mars 2024 is issue 1003, so its buy button carries the price set before launch.
        device.tap("Mars 2024");
        device.tap("Acheter 2,99 €");
        IabHelper.setPurchased("reunion.issue.1003");
        device.wait(1000); // the button takes one tap a second
        device.tap("Acheter 2,99 €");

        // Unpaid, then paid in the stand-in but refused by the server: still to buy.
        assertEquals(StatisticsTest.flurryEvents().toString(), 2, java.util.Collections.frequency(StatisticsTest.flurryEvents(), "purchaseContentFailure"));
        assertTrue(device.texts().contains("Acheter 2,99 €"));
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1003");
        // The issue is still not owned after both taps, and the button keeps its price label.
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned("10", issue));
    }

    @Test
    public void theDetailsSubscriptionButtonsOpenTheirSection()
    {
        // This test relies on setUp's launch; DÉJÀ ABONNÉ ? opens the subscription fragment tagged
        // EDITOR, with the editor section shown and its button selected.
        device.tap("Mars 2024");
        device.tap("DÉJÀ ABONNÉ ?");
        assertEquals(SubscriptionCommand.SubscriptionSection.EDITOR.name(),
                activity.getFragmentManager().findFragmentById(R.id.contents_frame).getTag());
        assertEquals(1, sections().getDisplayedChild());
        assertTrue(activity.findViewById(R.id.editor_subscription_button).isSelected());

        // The static sliding menu is opened and settled before tapping À la une to get back to the
        // covers; S'ABONNER then opens the store section, child 0, with its button selected.
        MainFragment.getSlidingMenu().showMenu();
        device.settle();
        device.tap("À la une");
        device.tap("Mars 2024");
        device.tap("S'ABONNER");
        assertEquals(0, sections().getDisplayedChild());
        assertTrue(activity.findViewById(R.id.store_subscription_button).isSelected());
    }
}
