/*
 * Checks that FCAdData keeps its current ad entry when a new reply cannot be used. A full
 * interstitial reply is set first to obtain an entry. A reply whose ad object is empty must then
 * leave that same entry in place.
 */
package com.melvarex.fcad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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
    public void aBrokenAdReplyKeepsTheCurrentEntry() {
        FCAdData data = FCAdData.getInstance("interstitial-test");
        data.setJSON(AD);
        FCAdEntry entry = data.getCurrentEntrie();
        assertNotNull(entry);

        data.setJSON("{\"ad\":{}}");
        // assertSame checks identity, so an equal but rebuilt entry would also fail.
        assertSame(entry, data.getCurrentEntrie());
    }
}
