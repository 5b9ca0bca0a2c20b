package com.cysavio.primum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File externalFiles = app.getExternalFilesDir(null);

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots per process; Robolectric gives each test new directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private PrimumNativeActivity start() {
        return Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
    }

    /** Makes an app resolvable for the intents the filter matches. */
    private void installApp(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void installApkThroughTheFileProvider() throws Exception {
        PrimumNativeActivity activity = start();
        ShadowActivity shadowActivity = shadowOf(activity);
        activity.installAPK("updates", "app.apk");
        assertNull(shadowActivity.getNextStartedActivity());

        new File(externalFiles, "updates").mkdirs();
        Files.write(new File(externalFiles, "updates/app.apk").toPath(), new byte[] {'P', 'K'});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.installAPK("updates", "app.apk");
        Intent allow = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:com.tallara.trrest", allow.getDataString());
        assertNull(shadowActivity.getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowActivity.receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.tallara.trrest.fileprovider/external_files/updates/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void systemOpenShowsAPdfOrAUrl() throws Exception {
        PrimumNativeActivity activity = start();
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataScheme("file");
        pdf.addDataType("application/pdf");
        installApp("pdfviewer", pdf);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        installApp("browser", web);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");

        Files.write(new File(externalFiles, "receipt.pdf").toPath(), new byte[] {'%'});
        activity.systemOpen("receipt.pdf");
        Intent viewPdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(externalFiles, "receipt.pdf")), viewPdf.getData());
        assertEquals("application/pdf", viewPdf.getType());
        activity.systemOpen("https://example.org/menu");
        assertEquals("https://example.org/menu", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void systemCameraWritesToAFileThatACancelDeletes() {
        PrimumNativeActivity activity = start();
        assertFalse(activity.systemCamera("photo.jpg"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        assertTrue(activity.systemCamera("photo.jpg"));
        File photo = new File(externalFiles, "photo.jpg");
        assertTrue(photo.exists());
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        assertEquals(Uri.parse("content://com.tallara.trrest.fileprovider/external_files/photo.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
    }

    @Test
    public void scanDocumentSavesTheCroppedPicture() throws Exception {
        PrimumNativeActivity activity = start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(activity.scanDocument(""));
        assertTrue(activity.scanDocument("scan.jpg"));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, scan.requestCode);
        File output = new File(externalFiles, "scan.jpg");
        assertEquals(output.getPath(), scan.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));

        CameraPreview preview = Robolectric.buildActivity(CameraPreview.class, scan.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = ReflectionHelpers.getField(preview, "pictureSize");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // the camera delivers a picture of its picture size (Robolectric's shutter delivers no data)
        preview.onPictureTaken(jpeg.toByteArray(), camera);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(output.length() > 0);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null);
        assertTrue(output.exists());
    }
}
