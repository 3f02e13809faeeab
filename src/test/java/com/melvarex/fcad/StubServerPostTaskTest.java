package com.melvarex.fcad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.melvarex.utils.PostTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Web calls of the app (PostTask, as the ad requests use it) answered by the stub server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StubServerPostTaskTest {

    /** Posts as the app does and returns the reply body, or null when PostTask reports an error. */
    private static String post(String url, Map<String, String> parameters) throws InterruptedException {
        final String[] reply = new String[1];
        final boolean[] done = new boolean[1];
        parameters.put("appId", "iledelareunion");
        parameters.put("uuId", "test-device");
        PostTask task = new PostTask(RuntimeEnvironment.getApplication(), parameters, 7);
        task.setResponseCallback(new PostTask.PostResponseCallback() {
            @Override
            public void onRequestSuccess(int taskCode, String response) {
                reply[0] = response;
                done[0] = true;
            }

            @Override
            public void onRequestError(int taskCode) {
                done[0] = true;
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer from " + url, done[0]);
        return reply[0];
    }

    @Test
    public void theInterstitialOfTheServerFillsTheAdDataAndDeliversNoContent() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fcadId", "interstitial-1");
        String reply = post("https://backend.example/api/fetchAd", parameters);

        FCAdData data = FCAdData.getInstance("interstitial-1");
        data.setJSON(reply);
        FCAdEntry entry = data.getCurrentEntrie();
        assertEquals("interstitial", entry.campaignType);
        assertTrue(entry.enabled);
        assertFalse(entry.deliverContentDuringAdActivationPeriod);
        assertEquals(5, entry.duration);

        parameters.put("fcadId", "no-such-ad");
        assertNull(post("https://backend.example/api/fetchAd", parameters));
    }

    @Test
    public void aWrongKioskLoginIsRefusedAndTheRightOneGivesTheKioskMenu() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("login", "entreprise");
        parameters.put("password", "wrong");
        assertNull(post("https://kiosk-api.example/api/loginToKiosk", parameters));

        parameters.put("password", "kiosque");
        JSONObject reply = new JSONObject(post("https://kiosk-api.example/api/loginToKiosk", parameters));
        assertEquals("openKioskById:k1", reply.getJSONArray("menus").getJSONObject(0).getString("openMode"));
    }
}
