/*
 * Tests the activity's file paths. These are APK install and system open through a FileProvider,
 * camera capture into a file, and document scanning through CameraPreview. They also cover the
 * Storage Access Framework pickers, their results and tree operations against a
 * DirectoryDocumentsProvider over a cache directory. Each test builds a fresh activity, and the
 * package manager shadow is filled with resolvable apps and features as each case needs. The
 * asserted content URIs are derived from paths under the application's external files directory.
 */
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
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.cysavio.primum.stubs.DirectoryDocumentsProvider;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Files written here appear in the asserted content URIs under the external_files segment; for
     * example, updates/app.apk maps to .../external_files/updates/app.apk.
     */
    private final File externalFiles = app.getExternalFilesDir(null);

    /**
     * Runs before each test. Without clearing sCache, a later test would resolve URIs against
     * directories from an earlier test, and the expected content URIs would not match.
     */
    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps its roots per process; Robolectric gives each test new directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * setup() drives the activity through create, start and resume, so each test starts with a
     * visible activity.
     */
    private PrimumNativeActivity start() {
        return Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
    }

    /** Makes an app resolvable for the intents the filter matches. */
    private void installApp(String name, IntentFilter filter) {
        // The package and class are built from name, so each call registers a separate component.
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so without it the filter would
        // not match and the intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void installApkThroughTheFileProvider() throws Exception {
        PrimumNativeActivity activity = start();
        ShadowActivity shadowActivity = shadowOf(activity);
        // No APK file exists yet, so installAPK starts nothing.
        activity.installAPK("updates", "app.apk");
        assertNull(shadowActivity.getNextStartedActivity());

        new File(externalFiles, "updates").mkdirs();
        Files.write(new File(externalFiles, "updates/app.apk").toPath(), new byte[] {'P', 'K'});
        // With installs from unknown sources disallowed, the call opens the settings screen for
        // this package instead of the installer. Nothing else is started yet.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.installAPK("updates", "app.apk");
        Intent allow = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:com.tallara.trrest", allow.getDataString());
        assertNull(shadowActivity.getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning RESULT_OK from that screen while installs are allowed makes the activity start
        // the install view itself, without a second installAPK call.
        shadowActivity.receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.tallara.trrest.fileprovider/external_files/updates/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Read permission is granted because the installer reads the APK through the provider's
        // content URI, not through a file path.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void systemOpenShowsAPdfOrAUrl() throws Exception {
        PrimumNativeActivity activity = start();
        // Two apps are registered: a PDF viewer for content URIs of type application/pdf and a
        // browser for https. Each intent below needs one of them to resolve.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataScheme("content");
        pdf.addDataType("application/pdf");
        installApp("pdfviewer", pdf);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        installApp("browser", web);

        Files.write(new File(externalFiles, "receipt.pdf").toPath(), new byte[] {'%'});
        // A plain name is taken as a file in the external files directory and opened as a
        // FileProvider content URI with the PDF type and read permission.
        activity.systemOpen("receipt.pdf");
        Intent viewPdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.tallara.trrest.fileprovider/external_files/receipt.pdf", viewPdf.getDataString());
        assertEquals("application/pdf", viewPdf.getType());
        assertTrue((viewPdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A URL is passed through unchanged as the intent data.
        activity.systemOpen("https://example.org/menu");
        assertEquals("https://example.org/menu", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void systemCameraWritesToAFileThatACancelDeletes() {
        PrimumNativeActivity activity = start();
        // Without the camera permission, systemCamera returns false and requests CAMERA.
        assertFalse(activity.systemCamera("photo.jpg"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission, adding the camera feature and installing an app for
        // ACTION_IMAGE_CAPTURE together make the call return true.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installApp("camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        assertTrue(activity.systemCamera("photo.jpg"));
        File photo = new File(externalFiles, "photo.jpg");
        // The target file exists before the capture app runs, and its content URI is handed over
        // as EXTRA_OUTPUT under request code 1.
        assertTrue(photo.exists());
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);
        assertEquals(Uri.parse("content://com.tallara.trrest.fileprovider/external_files/photo.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A cancelled capture deletes the empty target file.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
    }

    @Test
    public void scanDocumentSavesTheCroppedPicture() throws Exception {
        PrimumNativeActivity activity = start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // An empty file name is still accepted, and the call returns true.
        assertTrue(activity.scanDocument(""));
        assertTrue(activity.scanDocument("scan.jpg"));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, scan.requestCode);
        File output = new File(externalFiles, "scan.jpg");
        // Unlike systemCamera, the scan passes its output as a plain filesystem path string, not a
        // content URI, under request code 3.
        assertEquals(output.getPath(), scan.intent.getStringExtra(MediaStore.EXTRA_OUTPUT));

        // CameraPreview is built from the very intent the activity sent, so it writes to that
        // output path.
        CameraPreview preview = Robolectric.buildActivity(CameraPreview.class, scan.intent).setup().get();
        // The opened camera and its chosen picture size are private fields, so they are read by
        // reflection.
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        Camera.Size size = ReflectionHelpers.getField(preview, "pictureSize");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank bitmap of exactly pictureSize, compressed as JPEG, gives picture data with the
        // dimensions the preview expects.
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // the camera delivers a picture of its picture size (Robolectric's shutter delivers no data)
        preview.onPictureTaken(jpeg.toByteArray(), camera);
        // After onPictureTaken the preview finishes with RESULT_OK and has written a non-empty
        // file.
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(output.length() > 0);
        // Feeding RESULT_OK back to the activity keeps the file, unlike the cancel path in the
        // camera test.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, null);
        assertTrue(output.exists());

        // a camera with no preview size of the picture's aspect ratio previews at its largest size
        Camera.Parameters parameters = camera.getParameters();
        // initSupportedPreviewSizes empties the list, so 1280x720 becomes the only supported
        // preview size, and a newly built preview must take it.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        preview = Robolectric.buildActivity(CameraPreview.class, scan.intent).setup().get();
        assertEquals(1280, ((Camera.Size) ReflectionHelpers.getField(preview, "previewSize")).width);
    }

    @Test
    public void storageAccessFrameworkPickersResultsAndTrees() throws Exception {
        PrimumNativeActivity activity = start();
        ShadowActivity shadowActivity = shadowOf(activity);
        // A non-image type with an empty initial URI opens ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE under request code 4.
        activity.openSAFFile("application/pdf", "");
        ShadowActivity.IntentForResult open = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("application/pdf", open.intent.getType());
        assertTrue(open.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(4, open.requestCode);
        // isSAFComplete stays false until a result arrives. Afterward, getSAFResult and
        // getSAFUriPath hold the result code and the returned URI.
        assertFalse(activity.isSAFComplete());
        shadowActivity.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://org.example.documents/document/a.pdf")));
        assertTrue(activity.isSAFComplete());
        assertEquals(Activity.RESULT_OK, activity.getSAFResult());
        assertEquals("content://org.example.documents/document/a.pdf", activity.getSAFUriPath());

        // An image type switches the picker to ACTION_PICK_IMAGES, and the initial URI goes in as
        // a string extra.
        activity.openSAFFile("image/*", "content://org.example.documents/document/pictures");
        ShadowActivity.IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        assertEquals(PrimumNativeActivity.ACTION_PICK_IMAGES, pick.intent.getAction());
        assertEquals("content://org.example.documents/document/pictures", pick.intent.getStringExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // A cancel also completes the request, with RESULT_CANCELED as its result.
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isSAFComplete());
        assertEquals(Activity.RESULT_CANCELED, activity.getSAFResult());

        // Saving opens ACTION_CREATE_DOCUMENT under request code 5.
        activity.saveSAFFile("text/csv", "sales.csv");
        ShadowActivity.IntentForResult save = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(5, save.requestCode);

        // the storage app behind the picker, over a directory holding a folder and a file
        DirectoryDocumentsProvider.root = new File(app.getCacheDir(), "storage");
        new File(DirectoryDocumentsProvider.root, "archive").mkdirs();
        Files.write(new File(DirectoryDocumentsProvider.root, "notes.txt").toPath(), "note".getBytes());
        // The ProviderInfo gives the provider the same authority as the URIs used in this test, so
        // content resolver calls reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = "org.example.documents";
        Robolectric.buildContentProvider(DirectoryDocumentsProvider.class).create(info);
        // This is the tree URI of the provider's root document, which the picker result below
        // returns.
        Uri tree = DocumentsContract.buildTreeDocumentUri("org.example.documents", DirectoryDocumentsProvider.ROOT_ID);

        activity.selectSAFURI("");
        ShadowActivity.IntentForResult select = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, select.intent.getAction());
        // The read and write grant flags on the result let the activity take a persistable
        // permission, which shows up in the resolver's persisted list.
        shadowActivity.receiveResult(select.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree.toString(), activity.getSAFUriPath());
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // Creating the same name twice returns the same document URI. The listing below holds a
        // single sales.csv, so no duplicate is made.
        String sales = activity.createFileOnSAFTreeURI(tree.toString(), "sales.csv", "text/csv");
        assertEquals(sales, activity.createFileOnSAFTreeURI(tree.toString(), "sales.csv", "text/csv"));
        assertEquals("sales.csv", activity.getFileNameFromSAFURI(sales));
        List<String> names = new ArrayList<>();
        // Listing the root yields URIs for files only; the archive folder is left out, which
        // leaves notes.txt and sales.csv.
        for (String file : activity.getFilesFromSAFTreeURI(tree.toString()))
            names.add(activity.getFileNameFromSAFURI(file));
        Collections.sort(names);
        assertEquals(Arrays.asList("notes.txt", "sales.csv"), names);
        // A tree whose root holds no files, such as the empty archive folder, yields null rather
        // than an empty array.
        assertNull(activity.getFilesFromSAFTreeURI(DocumentsContract.buildTreeDocumentUri("org.example.documents", "root/archive").toString()));

        File local = new File(app.getFilesDir(), "day.csv");
        Files.write(local.toPath(), "1;2;3".getBytes());
        // writeSAFFile copies a local file into the document, and readSAFFile copies the document
        // back out to a local path.
        assertTrue(activity.writeSAFFile(local.getPath(), sales));
        assertEquals("1;2;3", new String(Files.readAllBytes(new File(DirectoryDocumentsProvider.root, "sales.csv").toPath())));
        File copy = new File(app.getFilesDir(), "copy.csv");
        assertTrue(activity.readSAFFile(copy.getPath(), sales));
        assertEquals("1;2;3", new String(Files.readAllBytes(copy.toPath())));
        // A local file that does not exist makes writeSAFFile return false.
        assertFalse(activity.writeSAFFile(new File(app.getFilesDir(), "missing").getPath(), sales));

        // a folder that is gone: the export fails and keeps the file, and no document is created there
        Uri gone = DocumentsContract.buildTreeDocumentUri("org.example.documents", "root/gone");
        // The document URI sits under a tree id whose directory does not exist in the provider's
        // root.
        assertFalse(activity.writeSAFFile(local.getPath(), DocumentsContract.buildDocumentUriUsingTree(gone, "root/gone/day.csv").toString()));
        assertTrue(local.exists());
        // createFileOnSAFTreeURI returns null for that folder.
        assertNull(activity.createFileOnSAFTreeURI(gone.toString(), "day.csv", "text/csv"));
    }
}
