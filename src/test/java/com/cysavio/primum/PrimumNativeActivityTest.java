/*
 * Exercises PrimumNativeActivity's device-facing methods under Robolectric shadows. These cover
 * launch extras and callback URIs, clipboard, time zone, serial number, DNS, storage folders and
 * battery. They also cover running tasks, orientation and screen flags, kiosk mode as device
 * owner, and notifications. The rest are permission requests and results, barcode scanning, and a
 * SumUp transaction with its response activity. Each test builds its own activity, and shadows of
 * system services supply the state the methods read.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import com.cysavio.primum.integrations.VivaWalletHelper;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrimumNativeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume before the test uses it.
     */
    private PrimumNativeActivity start() {
        return Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
    }

    @Test
    public void launchParametersAndCallbackUrisReachTheirHelpers() {
        PrimumNativeActivity withCommand = Robolectric.buildActivity(PrimumNativeActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("primum_cmd", "open=7")).setup().get();
        // The command extra is returned once, and the second call returns an empty string, so
        // getInputParams consumes it.
        assertEquals("open=7", withCommand.getInputParams());
        assertEquals("", withCommand.getInputParams());

        // a callback that starts the app before its helper exists is kept and recovered
        ActivityController<PrimumNativeActivity> controller = Robolectric.buildActivity(PrimumNativeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("winrest://callback-host.example/callback/65548?status=ok"))).setup();
        // The helper is created after the activity has already handled the callback intent. Its
        // result data still carries the status query value from that URI.
        VivaWalletHelper helper = new VivaWalletHelper(controller.get());
        assertEquals("{\"ret_code\":-1,\"status\":\"ok\"}", helper.getResultData());

        // None of these three callbacks gives the helper data. The non-numeric code abc is logged
        // as unparsable, no lost message is stored for code 42, and the https URI with a known
        // code adds nothing either.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("winrest://callback-host.example/callback/abc")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("winrest://callback-host.example/callback/42")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://callback-host.example/callback/65548")));
        assertFalse(helper.hasData());
        assertFalse(com.cysavio.primum.integrations.IntegrationLostMessages.hasLostMessage(42));
        assertTrue(ShadowLog.getLogsForTag("primum").stream().anyMatch(item -> item.msg.equals("Failed to parse integration code abc")));
        helper.dispose(app);
    }

    @Test
    public void deviceUtilities() throws Exception {
        PrimumNativeActivity activity = start();
        activity.setClipboardText("copied");
        assertEquals("copied", activity.getClipboardText());

        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is restored right after the check to keep other
        // tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        assertEquals("Europe/Lisbon", activity.getTimezone());
        TimeZone.setDefault(zone);

        // getSerialNumber returns the ANDROID_ID set in secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01");
        assertEquals("5f3a9c01", activity.getSerialNumber());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With every network cleared, getDNS returns an empty string.
        shadowOf(connectivity).clearAllNetworks();
        assertEquals("", activity.getDNS());
        addNetwork(connectivity, 1, false, "198.51.100.7");
        addNetwork(connectivity, 2, true, "2001:db8::1", "192.0.2.53");
        assertEquals("192.0.2.53", activity.getDNS());

        // Codes 1, 2 and 3 give the external storage root, its Documents folder and its Downloads
        // folder; code 9 gives null.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getEnvironmentDirectory(1));
        assertTrue(activity.getEnvironmentDirectory(2).endsWith(Environment.DIRECTORY_DOCUMENTS));
        assertTrue(activity.getEnvironmentDirectory(3).endsWith(Environment.DIRECTORY_DOWNLOADS));
        assertNull(activity.getEnvironmentDirectory(9));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), PrimumApplication.getExternalFilesDir());

        // The broadcast is sticky, so its last intent is still available when requestBatteryStatus
        // reads it afterward.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        PrimumApplication.requestBatteryStatus();
        // A level of 40 on a scale of 80 gives 40 * 100 / 80 = 50 percent.
        assertEquals(50, PrimumApplication.batteryLevel);
        assertTrue(PrimumApplication.isBatteryCharging);

        // The top activity of the single running task decides isAppRunning, so only
        // PrimumNativeActivity matches.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PrimumNativeActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        assertTrue(activity.isAppRunning(PrimumNativeActivity.class.getName()));
        assertFalse(activity.isAppRunning(CameraPreview.class.getName()));

        // The starting orientation is SCREEN_ORIENTATION_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        // setOrientation(1) sets USER_LANDSCAPE and returns true. Repeating it, which changes
        // nothing, returns false; 2 gives USER_PORTRAIT and 0 returns to USER.
        assertTrue(activity.setOrientation(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.setOrientation(1));
        assertTrue(activity.setOrientation(2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.setOrientation(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        // The keep-screen-on window flag is set and then cleared, and the other flags are masked
        // out of the check.
        activity.setKeepScreenAlwaysOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setKeepScreenAlwaysOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void addNetwork(ConnectivityManager connectivity, int id, boolean defaultRoute, String... dns) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan" + id);
        for (String server : dns)
            properties.addDnsServer(InetAddress.getByName(server));
        properties.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName(defaultRoute ? "0.0.0.0" : "192.0.2.0"),
                defaultRoute ? 0 : 24), null, "wlan" + id));
        shadowOf(connectivity).setLinkProperties(network, properties);
    }

    @Test
    public void kioskModeOnlyAsDeviceOwner() {
        PrimumNativeActivity activity = start();
        // Without device ownership, enterKioskMode does not enter lock task mode.
        activity.enterKioskMode();
        assertFalse(shadowOf(activity).isLockTask());

        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, PrimumDeviceAdmin.class);
        // After the device owner is set, onCreate runs again so that the application sees it and
        // allows its own package for lock task.
        shadowOf(policy).setDeviceOwner(admin);
        ((PrimumApplication) app).onCreate();
        assertTrue(PrimumApplication.appIsDeviceOwner);
        assertArrayEquals(new String[] {app.getPackageName()}, policy.getLockTaskPackages(admin));
        activity.enterKioskMode();
        assertTrue(shadowOf(activity).isLockTask());
        // leaveKioskMode ends lock task mode and clears PrimumApplication.appLockTaskActivated.
        activity.leaveKioskMode();
        assertFalse(shadowOf(activity).isLockTask());
        assertFalse(PrimumApplication.appLockTaskActivated);
    }

    @Test
    public void showMessagePostsANotificationWithTheLauncherIcon() {
        PrimumNativeActivity activity = start();
        // The notification goes to NOTIFICATIONS_CHANNEL_ID with the given title and text and the
        // launcher icon R.drawable.icon as its small icon.
        activity.showMessage("Order 12", "Ready at the counter");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(PrimumNativeActivity.NOTIFICATIONS_CHANNEL_ID, notification.getChannelId());
        assertEquals("Order 12", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready at the counter", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void permissionsAreCheckedRequestedAndUpdatedFromResults() {
        PrimumNativeActivity activity = start();
        assertFalse(activity.hasPermission(0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // checkPermissions is called after granting, and only then does hasPermission(0) report
        // the camera grant.
        activity.checkPermissions();
        assertTrue(activity.hasPermission(0));

        ShadowActivity shadowActivity = shadowOf(activity);
        // Index i asks for this permission group under request code i; index 1 also asks for
        // READ_MEDIA_VISUAL_USER_SELECTED.
        String[][] requested = {
                {Manifest.permission.CAMERA},
                {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED},
                {Manifest.permission.BLUETOOTH_CONNECT},
                {Manifest.permission.POST_NOTIFICATIONS}};
        for (int i = 0; i < requested.length; i++) {
            activity.requestPermission(i);
            assertEquals(i, shadowActivity.getLastRequestedPermission().requestCode);
            assertArrayEquals(requested[i], shadowActivity.getLastRequestedPermission().requestedPermissions);
        }
        // Android 13 asks for images alone
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            activity.requestPermission(1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, shadowActivity.getLastRequestedPermission().requestedPermissions);
        // requestAllPermissions asks for every permission in one request, with
        // READ_MEDIA_VISUAL_USER_SELECTED last.
        activity.requestAllPermissions();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
                Arrays.asList(shadowActivity.getLastRequestedPermission().requestedPermissions));

        // Results map by permission name, not by request code. CAMERA denied gives index 0 false,
        // and READ_MEDIA_IMAGES granted gives index 1 true. BLUETOOTH_CONNECT, which is absent
        // from the results, keeps index 2 false, and POST_NOTIFICATIONS granted gives index 3
        // true.
        activity.onRequestPermissionsResult(0,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.hasPermission(0));
        assertTrue(activity.hasPermission(1));
        assertFalse(activity.hasPermission(2));
        assertTrue(activity.hasPermission(3));
    }

    @Test
    public void barcodeScanThroughTheZxingIntegrator() {
        PrimumNativeActivity activity = start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // Without a camera feature, barcodeScanner returns false.
        assertFalse(activity.barcodeScanner(1));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Modes 3 and 4 return true but start no activity for result.
        assertTrue(activity.barcodeScanner(3));
        assertTrue(activity.barcodeScanner(4));
        ShadowActivity shadowActivity = shadowOf(activity);
        assertNull(shadowActivity.peekNextStartedActivityForResult());

        // Mode 1 starts CaptureActivity under request code 2, with the listed formats and the
        // prompt as extras.
        assertTrue(activity.barcodeScanner(1));
        ShadowActivity.IntentForResult scan = shadowActivity.getNextStartedActivityForResult();
        assertEquals(2, scan.requestCode);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        assertEquals("ITF,CODE_128,EAN_8,EAN_13,UPC_A,QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
        assertEquals("Point of sale", scan.intent.getStringExtra("PROMPT_MESSAGE"));
        // CaptureActivity can be built from that intent, so its extras are accepted.
        assertNotNull(Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get());
        // RESULT_OK with a SCAN_RESULT extra stores the code, and a later cancel gives an empty
        // string.
        shadowActivity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5601234567890"));
        assertEquals("5601234567890", activity.getBarcodeScanResult());
        activity.barcodeScanner(1);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", activity.getBarcodeScanResult());
    }

    @Test
    public void sumUpTransactionAndResponse() {
        PrimumNativeActivity activity = start();
        SumupEPayHelper sumup = new SumupEPayHelper();
        String url = "sumupmerchant://pay/1.0";
        // An empty key or a zero amount gives 2. Valid arguments with no app to resolve the intent
        // give 3.
        assertEquals(2, sumup.startTransaction(activity, url, "", "app", 12.5, "EUR"));
        assertEquals(2, sumup.startTransaction(activity, url, "key", "app", 0, "EUR"));
        assertEquals(3, sumup.startTransaction(activity, url, "key", "app", 12.5, "EUR"));

        ResolveInfo sumupApp = new ResolveInfo();
        sumupApp.activityInfo = new ActivityInfo();
        sumupApp.activityInfo.packageName = "com.sumup.merchant";
        sumupApp.activityInfo.name = "com.sumup.merchant.Pay";
        // Registering an activity for the com.sumup.payment action with this URL makes the payment
        // intent resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.sumup.payment", Uri.parse(url)), sumupApp);
        // The first start returns 0 and marks the helper as processing, and a second start while
        // processing returns 1.
        assertEquals(0, sumup.startTransaction(activity, url, "key", "app", 12.5, "EUR"));
        assertTrue(sumup.isProcessing());
        assertEquals(1, sumup.startTransaction(activity, url, "key", "app", 12.5, "EUR"));
        // The amount 12.5 is written with two decimals as 12.50, and the callback URI is appended
        // last.
        assertEquals(url + "?affiliate-key=key&app-id=app&amount=12.50&currency=EUR&callback=primumsumup://result",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("primumsumup://result?smp-status=success&smp-tx-code=TX1"));
        ResolveInfo target = app.getPackageManager().resolveActivity(callback, 0);
        // The callback URI resolves to SumupResponseActivity, so creating that activity passes the
        // query on to the helper.
        assertEquals(SumupResponseActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(SumupResponseActivity.class, callback).create();
        assertTrue(sumup.hasTransaction());
        // getTransactionResult returns the callback's query string once; the next call returns an
        // empty string.
        assertEquals("smp-status=success&smp-tx-code=TX1", sumup.getTransactionResult());
        assertEquals("", sumup.getTransactionResult());
    }
}
