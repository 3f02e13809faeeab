/*
 * Drives the app from a cold launch on a Robolectric Device and checks what the user sees. This
 * covers the interstitial, its dismissal or timeout, the main screen fragment and the menu built
 * from the server's items. Two helpers find the interstitial's FCAdView by walking the fragment's
 * view tree depth first. One test rebuilds the menu after subscriptions are switched off. Another
 * removes the active network to reach the first-launch retry message, then restores it for the
 * retry.
 */
package com.melvarex.iledelareunion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.host.Device;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The start: MainActivity, the splash screen, the startup chain against the stub server, the interstitial, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    /**
     * Returns null when the interstitial fragment is absent or has no view yet, which lets tests
     * assert that it has gone.
     */
    private static FCAdView interstitial(Device device)
    {
        Fragment fragment = device.top().getFragmentManager().findFragmentByTag("interstitiel_fragment");
        return fragment == null || fragment.getView() == null ? null : findAd(fragment.getView());
    }

    /**
     * Searches depth first: the view itself, then each child in order. The first FCAdView found is
     * returned, and null when there is none.
     */
    private static FCAdView findAd(View view)
    {
        if (view instanceof FCAdView)
        {
            return (FCAdView) view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                FCAdView ad = findAd(group.getChildAt(i));
                if (ad != null)
                {
                    return ad;
                }
            }
        }
        return null;
    }

    @Test
    public void theStartShowsTheMainScreenWithTheServersMenu()
    {
        Device device = new Device();
        device.launch();
        // Closes the interstitial so that the main screen comes to the top.
        device.tap("Fermer");

        assertNull(interstitial(device));
        assertNotNull(device.top().getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG));
        assertTrue(device.texts().toString(), device.texts().contains("Numéro découverte"));
        device.tap("Menu");
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList("À la une", "Magazines", "Bibliothèque")));
        ListView menu = device.top().findViewById(R.id.menu_view_list_view);
        // The adapter counts nine rows, more than the three labels checked by text above.
        assertEquals(9, menu.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void withNoSubscriptionOfferedTheMenuLeavesItOutAndEachRowOpensItsOwnEntry()
    {
        Device device = new Device();
        device.launch();
        device.tap("Fermer");
        // The flag and the subscriptions list change only after launch. The menu fragment's
        // private fillMenuItems is therefore called again by reflection to rebuild the rows.
        // ClassParameter gives the null argument its Bundle type, so the right method is found.
        AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
        GenericMagDataHolder.getSharedInstance().subscriptionsList.clear();
        Fragment menu = device.top().getFragmentManager().findFragmentByTag("menu_screen_fragment");
        ReflectionHelpers.callInstanceMethod(menu, "fillMenuItems", ClassParameter.from(Bundle.class, null));
        device.settle();
        device.tap("Menu");
        // With no subscription offered, the rebuilt menu has no 'Abonnements' row.
        assertNull(device.find("Abonnements"));

        device.tap("Nos applications");
        assertNotNull(device.top().getFragmentManager().findFragmentByTag("openAssociatedApps"));
        ListView rows = device.top().findViewById(R.id.menu_view_list_view);
        // The tapped 'Nos applications' row stays checked in the list at index 3.
        assertEquals(3, rows.getCheckedItemPosition());
    }

    @Test
    public void theInterstitialOpensItsLinkWhenTappedAndClosesAfterItsDuration()
    {
        Device device = new Device();
        device.launch();
        FCAdView ad = interstitial(device);
        assertNotNull(ad);

        // Tapping the ad starts an outside intent; the most recent one must carry the ad's link.
        device.tap(ad);
        assertEquals("https://adserver.example/page/printemps",
                device.outsideIntents().get(device.outsideIntents().size() - 1).getDataString());

        // After 5000 more of device time the interstitial has closed by itself and the main screen
        // is showing.
        device.wait(5000);
        assertNull(interstitial(device));
        assertNotNull(device.top().getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG));
    }

    @Test
    public void withoutANetworkTheFirstLaunchAsksToRetryAndTheRetryRunsTheChain()
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored for the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Device device = new Device();
        device.launch();
        String message = device.top().getString(R.string.internet_first_launch);
        assertTrue(device.texts().toString(), device.texts().contains(message));

        // The network comes back before the retry tap, so the startup chain can reach the stub
        // server; reaching the interstitial shows that the chain ran.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        device.tap(device.top().getString(R.string.retry));
        assertTrue(!device.texts().contains(message));
        assertNotNull(interstitial(device));
    }
}
