/*
 * Clears the PreviewManager singleton field by reflection so getPreviewManager builds a new
 * instance, as a new process would. A 60-second preview for content "1007" runs 20 s of app clock
 * and is paused. After the singleton is cleared again, the new instance must already know the
 * session and must finish it after the remaining time rather than a full 60 s. One callback
 * instance, counting in an array, is registered on both managers.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A preview's countdown resumes with the time already spent, after the manager is made anew as in a new process. */
@RunWith(RobolectricTestRunner.class)
public class PreviewManagerTest
{
    @Test
    public void aPausedPreviewResumesWithItsSpentTimeInANewProcess()
    {
        Device device = new Device();
        device.launch();
        // A one-element array so the anonymous callback can count calls to a captured local.
        final int[] finished = {0};
        PreviewManager.PreviewManagerCallback callback = new PreviewManager.PreviewManagerCallback()
        {
            @Override
            public void onPreviewPeriodHasFinished()
            {
                finished[0]++;
            }
        };
        // Cleared before the first call too, so an instance left by an earlier test is not reused.
        ReflectionHelpers.setStaticField(PreviewManager.class, "previewManager", null);
        PreviewManager first = PreviewManager.getPreviewManager();
        first.setPreviewManagerCallback(callback);
        assertTrue(first.previewSessionNotStartedYetForContentId("1007"));
        first.startPreviewForContentId("1007", 60);
        // Device.wait ends with settle, which idles at least nine more 100 ms steps, so each wait
        // runs the app clock a little past its argument.
        device.wait(20000);
        first.pausePreview();

        ReflectionHelpers.setStaticField(PreviewManager.class, "previewManager", null);
        PreviewManager again = PreviewManager.getPreviewManager();
        again.setPreviewManagerCallback(callback);
        assertFalse(again.previewSessionNotStartedYetForContentId("1007"));
        again.startPreviewForContentId("1007", 60);
        // 20 s spent plus 35 s, plus the settle after each wait, stays below 60 s, so no finish is
        // expected yet.
        device.wait(35000);
        assertEquals(0, finished[0]);
        // Six more seconds pass 60 in total; the count must be exactly 1, so the callback fires
        // once.
        device.wait(6000);
        assertEquals(1, finished[0]);
    }
}
