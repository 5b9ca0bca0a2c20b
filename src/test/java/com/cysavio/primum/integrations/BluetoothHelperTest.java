/*
 * Exercises the Bluetooth helper against Robolectric's adapter, device and socket shadows. It
 * covers which checks checkBluetooth makes and in what order, the bonded device list, connect and
 * chunked writes. It also checks the data and disconnect messages handed to the native core, write
 * retry timing after a failed stream, and the replies to the enable request and the ACL broadcast.
 * setUp grants the connect permission and enables the adapter for every test, and tearDown
 * disposes whatever helper a test left in the field.
 */
package com.cysavio.primum.integrations;

import static com.cysavio.primum.NativeCore.awaitDeviceMessage;
import static com.cysavio.primum.NativeCore.int32;
import static com.cysavio.primum.NativeCore.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = PrimumApplication.getBluetoothAdapter();
    private BluetoothHelper helper;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (helper != null)
            helper.dispose(app);
    }

    @Test
    public void checkBluetoothGivesEachAnswer() {
        assertEquals(BluetoothHelper.ERROR_OK, BluetoothHelper.checkBluetooth(app));
        shadowOf(adapter).setEnabled(false);
        assertEquals(BluetoothHelper.ERROR_NOT_ENABLED, BluetoothHelper.checkBluetooth(app));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Permission is denied while the adapter is still off, yet the answer is
        // ERROR_NO_PERMISSIONS, so the permission check comes before the enabled check.
        assertEquals(BluetoothHelper.ERROR_NO_PERMISSIONS, BluetoothHelper.checkBluetooth(app));
        PrimumApplication.deviceBlueToothSupported = false;
        // The unsupported flag wins over both earlier failures; it is static application state, so
        // the next line restores it for later tests.
        assertEquals(BluetoothHelper.ERROR_NOT_SUPPORTED, BluetoothHelper.checkBluetooth(app));
        PrimumApplication.deviceBlueToothSupported = true;
    }

    @Test
    public void pairedDevicesAreNameTabAddress() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Each entry is the device name, a tab, then its address.
        assertArrayEquals(new String[] {"Printer\t" + ADDRESS}, BluetoothHelper.getPairedDevices(app));
    }

    @Test
    public void connectWriteReadAndDisconnect() throws Exception {
        helper = new BluetoothHelper(7, ADDRESS, 0);
        // The same address in lower case gets ERROR_NO_SUCH_DEVICE, while the upper-case form
        // connects.
        assertEquals(BluetoothHelper.ERROR_NO_SUCH_DEVICE, new BluetoothHelper(8, "00:11:22:aa:bb:cc", 0).connect());
        assertEquals(BluetoothHelper.ERROR_OK, helper.connect());
        // The socket is read by reflection so the test can see through its shadow exactly what the
        // helper wrote.
        BluetoothSocket socket = ReflectionHelpers.getField(helper, "mBtSocket");
        InputStream sent = shadowOf(socket).getOutputStreamSink();

        // 1500 bytes go out as a 1024-byte packet and a 476-byte one, in order
        byte[] data = new byte[1500];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        assertEquals(BluetoothHelper.ERROR_OK, helper.write(data));
        byte[] received = new byte[data.length];
        // read can return fewer bytes than asked, so n advances until all 1500 bytes have arrived.
        for (int n = 0; n < received.length; )
            n += sent.read(received, n, received.length - n);
        assertArrayEquals(data, received);

        shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
        // Bytes fed into the socket's input reach the native core as a BLUETOOTH_DATA message for
        // device 7, whose payload is the data in Base64 without line breaks.
        byte[] message = awaitDeviceMessage(7, 1);
        assertEquals(BluetoothHelper.BLUETOOTH_DATA, int32(message, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, Base64.decode(payload(message), Base64.NO_WRAP));

        // Closing the feeder ends the input stream; the helper then reports ERROR_DISCONNECTED and
        // refuses further writes.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals(BluetoothHelper.ERROR_DISCONNECTED, int32(awaitDeviceMessage(7, 2), 0));
        assertEquals(BluetoothHelper.ERROR_DISCONNECTED, helper.write(data));
    }

    @Test
    public void aFailedWriteIsRetriedAtTheSlowerRateWithLongerPauses() throws Exception {
        helper = new BluetoothHelper(10, ADDRESS, 0);
        assertEquals(BluetoothHelper.ERROR_OK, helper.connect());
        BluetoothSocket socket = ReflectionHelpers.getField(helper, "mBtSocket");
        Thread writer = ReflectionHelpers.getField(helper, "writeThread");
        // With the sink closed, write still returns ERROR_OK, and the failure shows only in the
        // writer thread's timing fields once the thread ends.
        shadowOf(socket).getOutputStreamSink().close();
        assertEquals(BluetoothHelper.ERROR_OK, helper.write(new byte[100]));
        writer.join(5000);
        // a 1024-byte packet takes 2.73 ms at 375 bytes per ms
        assertEquals(2, (int) ReflectionHelpers.getField(writer, "sleepPerPacketTimeMs"));
        // 1024 / 375 = 2.730666 ms, kept as 2 whole milliseconds plus 0.730666 ms, which is 730666
        // ns.
        assertEquals(730666, (int) ReflectionHelpers.getField(writer, "sleepPerPacketTimeNs"));
    }

    @Test
    public void enableRequestAndAclBroadcastReachTheCore() {
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();
        helper = new BluetoothHelper(9, ADDRESS, 0);
        // The first enable request is answered RESULT_OK and the second RESULT_CANCELED, giving
        // ERROR_OK and then ERROR_NOT_ENABLED in the core's list for device 9.
        helper.requestEnableBluetooth(activity);
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowActivity.receiveResult(request, Activity.RESULT_OK, null);
        helper.requestEnableBluetooth(activity);
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // An ACL_CONNECTED broadcast for the helper's address, delivered by idling the main
        // looper, becomes a BLUETOOTH_BROADCAST message whose JSON holds the address and a
        // connected flag of 1.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<byte[]> messages = com.cysavio.primum.NativeCore.deviceMessages(9);
        assertEquals(3, messages.size());
        assertEquals(BluetoothHelper.ERROR_OK, int32(messages.get(0), 0));
        assertEquals(BluetoothHelper.ERROR_NOT_ENABLED, int32(messages.get(1), 0));
        assertEquals(BluetoothHelper.BLUETOOTH_BROADCAST, int32(messages.get(2), 0));
        assertEquals("{\"address\":\"" + ADDRESS + "\", \"connected\":1}", payload(messages.get(2)));

        // Disposing here and nulling the field keeps tearDown from disposing again; afterwards
        // code 983040 is no longer registered.
        helper.dispose(app);
        helper = null;
        assertFalse(IntegrationController.isRegistered(983040));
    }
}
