/*
 * Checks that an external display with the presentation flag is found when the application starts,
 * shown once the activity is set up, and given a surface. It also checks that display numbers
 * outside the detected range are refused, each with a log line.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PresentationDisplayTest {

    @Test
    public void presentationDisplayIsOpenedAndOutOfRangeNumbersAreRefused() {
        // addDisplay creates an extra display from resource qualifiers and returns its id.
        int displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(displayId)).setFlags(Display.FLAG_PRESENTATION);
        // the application detects displays when it starts
        ((PrimumApplication) RuntimeEnvironment.getApplication()).onCreate();
        // The count of one and the stored id show that this display was detected at start.
        assertEquals(1, PrimumApplication.presentationScreensCount);
        assertEquals(displayId, PrimumApplication.presentationDisplayID[0]);

        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        PresentationDisplay presentation = PrimumApplication.presentationDisplayMap.get(0);
        assertTrue(presentation.isShowing());
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        assertTrue(PrimumApplication.initPresentationScreen(0, 800, 480));
        assertNotNull(PrimumApplication.getPresentationSurface(0));

        // The log is cleared so that the count below covers only the loop.
        ShadowLog.clear();
        for (int number : new int[] {-1, 1}) {
            assertFalse(PrimumApplication.initPresentationScreen(number, 800, 480));
            assertNull(PrimumApplication.getPresentationSurface(number));
            activity.startPresentationDisplay(number);
        }
        // The numbers -1 and 1 are both outside the range 0 to 0, and each is tried by three
        // calls, so six log lines are expected.
        assertEquals(6, ShadowLog.getLogsForTag("primum").stream()
                .filter(item -> item.msg.startsWith("Presentation display: Invalid display number")).count());
    }
}
