package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cysavio.primum.integrations.ZebraRFIDReaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsAndIntegrationBroadcastReachesHelper() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PrimumApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PrimumNativeActivity.class.getName(), launch.getComponent().getClassName());

        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class, launch).setup().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(PrimumNativeActivity.NOTIFICATIONS_CHANNEL_ID));

        ZebraRFIDReaderHelper helper = new ZebraRFIDReaderHelper();
        Intent broadcast = new Intent("com.cysavio.INTEGRATION_BROADCAST")
                .putExtra("INTEGRATION_CODE", helper.getIntegrationCode())
                .putExtra("TAG_ID", "7").putExtra("TAG_EPC", "E200");
        activity.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7|E200", helper.getTagData());
        helper.dispose(activity);
    }
}
