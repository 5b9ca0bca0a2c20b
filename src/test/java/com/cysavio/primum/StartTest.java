/*
 * Walks the app from launch to background under Robolectric. The launcher entry resolves to the
 * native activity, and starting that activity marks the app as foreground and creates the
 * notification channel. An integration broadcast that carries a helper's code reaches that helper.
 * Pausing and stopping the activity then clears the foreground flag.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cysavio.primum.integrations.ZebraRFIDReaderHelper;
import com.cysavio.primum.stubs.PrimumLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsAndIntegrationBroadcastReachesHelper() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PrimumLauncher.createProviders(app);
        assertTrue(app instanceof PrimumApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is resolved from the manifest, so this confirms that the native
        // activity is the launcher entry.
        assertEquals(PrimumNativeActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<PrimumNativeActivity> controller = Robolectric.buildActivity(PrimumNativeActivity.class, launch).setup();
        PrimumNativeActivity activity = controller.get();
        assertTrue(PrimumApplication.appInForeground);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(PrimumNativeActivity.NOTIFICATIONS_CHANNEL_ID));

        ZebraRFIDReaderHelper helper = new ZebraRFIDReaderHelper();
        // The INTEGRATION_CODE extra must equal the helper's own code; the assertion below shows
        // TAG_ID and TAG_EPC joined with a bar, so 7 and E200 give 7|E200.
        Intent broadcast = new Intent("com.cysavio.INTEGRATION_BROADCAST")
                .putExtra("INTEGRATION_CODE", helper.getIntegrationCode())
                .putExtra("TAG_ID", "7").putExtra("TAG_EPC", "E200");
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7|E200", helper.getTagData());
        helper.dispose(activity);

        // the process lifecycle, started by the manifest's initializer, follows the app to the background
        controller.pause().stop();
        // idleFor moves the main looper clock forward one second, so callbacks posted with a delay
        // run before the foreground flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PrimumApplication.appInForeground);
    }
}
