/*
 * Checks that a boot-completed broadcast starts PrimumNativeActivity in a new task only after
 * setAutoStart(true), and that a locked-boot broadcast starts nothing even then. It also checks
 * that creating the activity from that start intent leaves PrimumApplication.isBootCompleteCall
 * false.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteTest {

    /**
     * Sends the broadcast and idles the main looper so that queued receivers run before the check.
     * It then returns the next activity start recorded on the application, or null when none was
     * made.
     */
    private Intent boot(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheActivityOnlyWhenAutoStartIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();

        activity.setAutoStart(false);
        assertNull(boot(app, Intent.ACTION_BOOT_COMPLETED));

        activity.setAutoStart(true);
        assertTrue(activity.getAutoStart());
        // Even with auto-start on, ACTION_LOCKED_BOOT_COMPLETED starts nothing, so only the plain
        // boot action below can start the activity.
        assertNull(boot(app, Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Intent started = boot(app, Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PrimumNativeActivity.class.getName(), started.getComponent().getClassName());
        // The mask tests only FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context
        // needs; any other flags on the intent are ignored here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // the activity that the boot starts skips the launch intent and clears the boot flag
        Robolectric.buildActivity(PrimumNativeActivity.class, started).create();
        assertTrue(!PrimumApplication.isBootCompleteCall);
    }
}
