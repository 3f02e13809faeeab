/*
 * Prepares a Robolectric device for the download tests and gives them a polling wait.
 * startServiceAndLoadCatalogue builds and settles the device, then looks up the running service.
 * It resets the facade singleton and pulls three catalogue replies through WebserviceProxy,
 * handing each to its parser in a fixed order. fetch turns the proxy's callback into a blocking
 * call by polling waitFor until a reply slot is filled. waitFor advances the main looper and also
 * sleeps the test thread, so that background tasks can post their results back.
 */
package com.melvarex.iledelareunion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.JSONParsers.AppParametersJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.host.Device;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.WebserviceProxy;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device and the startup chain do before the download jobs: the host runs DownloadService as
 * GenericMagDataHolder starts it, and the catalogue is fetched from the stub server and parsed as StartupManager
 * parses it (parameters, menu, contents).
 */
final class DownloadTestSupport {

    private DownloadTestSupport() {
    }

    static Device startServiceAndLoadCatalogue() throws Exception {
        // The device runs the DownloadService GenericMagDataHolder started.
        Device device = new Device();
        // Gives the launched app time to start its service before device.service looks it up.
        device.settle(1000);
        // StartupManager sets one; GenericMagDataHolder.onTerminate needs it.
        GenericMagDataHolder.getSharedInstance().setBillingManager(new BillingManager(GenericMagDataHolder.getSharedInstance()));
        DownloadService service = device.service(DownloadService.class);
        // The facade is a process-wide singleton holding the service it first saw; each test has a new service.
        ReflectionHelpers.setStaticField(IssueAccessFacade.class, "downloadIssueManagerSharedInstance", null);
        // Each fetch blocks until its reply arrives, so the three parses run strictly one after
        // another in this order.
        AppParametersJSONParser.parseJson(fetch("https://backend.example/api/fetchParameters"));
        MenuJSONParser.parseJson(fetch("https://backend.example/api/fetchMenuItems"));
        FetchContentJSONParser.parseJson(fetch("https://backend.example/api/fetchContents"));
        // The service the device created must be the same instance the static accessor returns, so
        // later download steps act on that instance.
        assertTrue(service != null && DownloadService.getDownloadService() == service);
        return device;
    }

    private static JSONObject fetch(String url) throws Exception {
        // A one-element array lets the anonymous callback store the reply, because a captured
        // local variable would have to be effectively final.
        final JSONObject[] reply = new JSONObject[1];
        WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int taskCode, boolean dataFromLocalFile, JSONObject json) {
                reply[0] = json;
            }

            @Override
            public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
                // A server error becomes an AssertionError that names the URL and the error code.
                throw new AssertionError(url + " failed: " + errorCode);
            }
        };
        new WebserviceProxy.WebserviceProxyBuilder(url).responseCallback(callback).build().callWebservice();
        // Polls until the success callback has filled the slot; if it never does, waitFor fails
        // after its time limit.
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Lets the main looper and the background tasks run until the condition holds (at most 30 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Each round moves the main looper's clock on by 50 ms, running due messages, then sleeps
        // 10 ms of real time for background threads. For example, a condition that becomes true
        // after three rounds costs about 150 ms of looper time.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checks the condition again after the loop, so a timeout ends as an assertion failure
        // instead of returning silently.
        assertTrue("timed out", condition.call());
    }
}
