/*
 * Checks that a screen-off broadcast makes the activity take the application's wake lock only
 * while screen-lock prevention is enabled, counting acquisitions through Robolectric's wake lock
 * shadow.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {

    @Test
    public void screenOffWakesTheScreenOnlyWhilePreventionIsOn() {
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        PowerManager.WakeLock wakeLock = ((PrimumApplication) activity.getApplication()).getWakeLock();

        activity.setDisableScreenLock(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Receivers run on the main looper, so idling it delivers the broadcast before the counts
        // are read; one hold that is no longer held means the lock was taken and then released.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());

        activity.setDisableScreenLock(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
    }
}
