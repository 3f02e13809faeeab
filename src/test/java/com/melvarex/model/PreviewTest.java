package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Preview identity PreviewManager resumes spent time by.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewTest {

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
