/*
 * Drives AndroidNFCHelper through the application's NFC adapter. Reader mode is on once the
 * activity is set up, and dispatched tags are broadcast to this package alone. The helper then
 * reports each tag's id, type and buffer size, and exchanges commands over IsoDep or NfcA. The
 * helper and the activity share the adapter that PrimumApplication takes in onCreate, so the NFC
 * service must be registered before onCreate runs.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Looper;
import android.provider.Settings;

import com.cysavio.primum.integrations.AndroidNFCHelper;
import com.cysavio.primum.stubs.NfcTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderTest {

    @Test
    public void readerModeTagsReachTheHelperAndCommandsReachTheTag() {
        PrimumApplication app = (PrimumApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // a terminal with an NFC reader, as the application finds it when it starts
        shadowOf(app).setSystemService(Context.NFC_SERVICE, new NfcManager(app));
        // onCreate runs again after the NFC service is set, so the application picks up the
        // adapter.
        app.onCreate();
        NfcAdapter adapter = PrimumApplication.getNfcAdapter();
        AndroidNFCHelper helper = new AndroidNFCHelper();
        assertTrue(helper.hasNfcAdapter());
        // Before any tag is dispatched, both connect and command return -2.
        assertEquals(-2, helper.tagConnect());
        assertEquals(-2, helper.sendCommand(new byte[] {0}));

        ActivityController<PrimumNativeActivity> controller = Robolectric.buildActivity(PrimumNativeActivity.class).setup();
        // setup() resumes the activity, which turns reader mode on; pausing the controller turns
        // it off again further down.
        assertTrue(shadowOf(adapter).isInReaderMode());

        // a phone emulating a card (IsoDep): Robolectric's IsoDep shadow answers its commands
        shadowOf(adapter).dispatchTagDiscovered(NfcTag.isoDep(new byte[] {0x04, 0x11, 0x22, 0x33}, 1024).tag());
        // Idling the main looper delivers the tag broadcast to the helper.
        shadowOf(Looper.getMainLooper()).idle();
        // the tag goes out to this app alone
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.hasExtra("tag")
                && app.getPackageName().equals(sent.getPackage())));
        assertTrue(helper.hasData());
        assertArrayEquals(new byte[] {0x04, 0x11, 0x22, 0x33}, helper.getTagId());
        assertEquals(99, helper.getTagType());
        // The helper reports a buffer of 512 bytes, not the 1024 given as the tag's transceive
        // length.
        assertEquals(512, helper.getTagBufferSize());
        assertTrue(helper.supportsIsoDep());
        // The IsoDep object held inside the helper is taken by reflection so that its shadow can
        // be given responses.
        ShadowIsoDep isoDep = Shadow.extract(ReflectionHelpers.getField(helper, "mIsoDep"));
        isoDep.setTransceiveResponse(new byte[] {0x6F, 0x00, (byte) 0x90, 0x00});
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xA0, 0, 0, 0, 0x04, 0x10, 0x10};
        // A command before tagConnect returns -4. After connecting, the same command returns the
        // response length 4, and the bytes sit at the start of getTagBuffer.
        assertEquals(-4, helper.sendCommand(select));
        assertEquals(0, helper.tagConnect());
        assertTrue(helper.isTagConnected());
        assertEquals(4, helper.sendCommand(select));
        assertArrayEquals(new byte[] {0x6F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(helper.getTagBuffer(), 4));
        isoDep.setTransceiveResponse(new byte[600]);
        // A 600-byte response is larger than the 512-byte buffer, and the command returns -3.
        assertEquals(-3, helper.sendCommand(select));
        assertEquals(0, helper.tagDisconnect());
        assertFalse(helper.isTagConnected());

        // a MIFARE Classic card: its tag service (the stand-in) answers over NfcA
        NfcTag classic = NfcTag.mifareClassic(new byte[] {0x0A, 0x0B, 0x0C, 0x0D}, 253);
        // answers is keyed by the command bytes in hex, so the command {0x30, 0x04} gets this
        // 16-byte reply.
        classic.answers.put("3004", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        shadowOf(adapter).dispatchTagDiscovered(classic.tag());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, helper.getTagType());
        assertEquals(253, helper.getTagBufferSize());
        assertTrue(helper.supportsNfcA());
        assertEquals(0, helper.tagConnect());
        assertEquals(16, helper.sendCommand(new byte[] {0x30, 0x04}));
        // A command with no entry in answers returns 2.
        assertEquals(2, helper.sendCommand(new byte[] {0x30, 0x05}));
        // Once the card is marked absent, commands return -1.
        classic.present = false;
        assertEquals(-1, helper.sendCommand(new byte[] {0x30, 0x04}));
        // invalidateTag drops the tag data, so connect goes back to returning -2.
        helper.invalidateTag();
        assertFalse(helper.hasData());
        assertEquals(-2, helper.tagConnect());

        PrimumNativeActivity activity = controller.get();
        activity.restartNFCReaderMode();
        assertTrue(shadowOf(adapter).isInReaderMode());
        activity.openNfcSettings();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause();
        assertFalse(shadowOf(adapter).isInReaderMode());
        // dispose clears PrimumApplication.androidNfcDriverRegistered.
        helper.dispose(app);
        assertFalse(PrimumApplication.androidNfcDriverRegistered);
    }
}
