package com.melvarex.fcad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FCAdDataTest {

    private static final String AD = "{\"ad\":{\"type\":\"interstitial\"},"
            + "\"campaign\":{\"name\":\"spring\",\"deliverContent\":\"0\"},"
            + "\"media\":{\"enable\":\"1\",\"duration\":\"5\",\"portraitImageURL\":\"https://adserver.example/p.png\","
            + "\"webLink\":\"https://adserver.example/go\"}}";

    @Test
    public void anAdReplyFillsTheCurrentEntryAndABrokenOneKeepsIt() {
        FCAdData data = FCAdData.getInstance("interstitial-test");
        data.setJSON(AD);
        FCAdEntry entry = data.getCurrentEntrie();
        assertEquals("interstitial", entry.campaignType);
        assertTrue(entry.enabled);
        assertFalse(entry.deliverContentDuringAdActivationPeriod);
        assertEquals(5, entry.duration);
        assertEquals("https://adserver.example/go", entry.webLink);

        data.setJSON("{\"ad\":{}}");
        assertSame(entry, data.getCurrentEntrie());
        assertSame(data, FCAdData.getInstance("interstitial-test"));
    }
}
