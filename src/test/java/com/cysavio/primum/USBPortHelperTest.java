/*
 * Drives the USB serial helper against Robolectric's USB manager shadow with a fake adapter. It
 * covers listing and lookup by vendor and product id, and an open that waits on a permission
 * broadcast, then is denied and later granted. A control transfer, an interrupt packet read, a
 * replug without close, and close follow. permission(...) stands in for the system's reply, and
 * broadcast(...) idles the main looper so receivers run before the next assertion.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class USBPortHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    /** A PL2303 serial adapter: bulk out 0x02, bulk in 0x81 and interrupt in 0x83 on interface 0. */
    private static UsbDevice serialAdapter() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        // The vendor id 0x067B and product id 0x2303 set here are what getUSBDevices prints in
        // decimal and what isDeviceConnected and openConnection match on.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x2303, 0, 0, 0, "Prolific", "PL2303", "3.0",
                new UsbConfiguration[] {configuration}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void permission(UsbDevice device, boolean granted) {
        // Updating the shadow first keeps the manager's permission state in step with the
        // EXTRA_PERMISSION_GRANTED extra broadcast next.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
        broadcast(new Intent(USBPortHelper.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void serialAdapterOpensAndDeliversInterruptPackets() throws Exception {
        assertEquals(0, USBPortHelper.getUSBDevices(app).length);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice serialAdapter = serialAdapter();
        shadowOf(usb).addOrUpdateUsbDevice(serialAdapter, false);
        // Each entry is the two names, then the vendor and product ids in decimal after bars:
        // 0x067B is 6*256+7*16+11 = 1659 and 0x2303 is 2*4096+3*256+3 = 8963.
        assertArrayEquals(new String[] {"Prolific PL2303|1659|8963"}, USBPortHelper.getUSBDevices(app));
        assertTrue(USBPortHelper.isDeviceConnected(app, 0x067B, 0x2303));
        assertFalse(USBPortHelper.isDeviceConnected(app, 0x067B, 0x2304));

        USBPortHelper helper = new USBPortHelper(app, 0);
        assertTrue(helper.checkOTGSupport());
        // An open for ids that match no attached device fails at once and leaves state 255.
        assertEquals(USBPortHelper.USB_PORT_ERROR_DEVICE_NOT_CONNECTED, helper.openConnection(0x1234, 0x1));
        assertEquals(255, helper.getConnectionState());

        assertEquals(USBPortHelper.USB_PORT_ERROR_OK, helper.openConnection(0x067B, 0x2303));
        // A matching open returns OK but reports state 2 until the permission reply arrives;
        // FLAG_NO_CREATE makes getBroadcast return null unless a matching pending intent exists,
        // and the match includes the package.
        assertEquals(2, helper.getConnectionState());
        // the grant can come to this app alone
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent(USBPortHelper.ACTION_USB_PERMISSION).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // A denial puts the state back to 255 and records ANDROID_USB_PERMISSION_DENIED as the
        // last error.
        permission(serialAdapter, false);
        assertEquals(255, helper.getConnectionState());
        assertEquals(USBPortHelper.ANDROID_USB_PERMISSION_DENIED, helper.getLastError());
        // polling for packages keeps the error
        helper.getUsbPackage();
        assertEquals(255, helper.getConnectionState());

        // The adapter type and line settings are stored before the second open, whose grant then
        // moves the state to 3 with no error.
        helper.setSerialData(USBPortHelper.PORT_USBGENERIC_TYPE_SERIAL_PL2303, 9600, 8, 0, 0);
        helper.openConnection(0x067B, 0x2303);
        permission(serialAdapter, true);
        assertEquals(3, helper.getConnectionState());
        assertEquals(USBPortHelper.USB_PORT_ERROR_OK, helper.getLastError());
        // The expected table holds the bulk out 0x02 and bulk in 0x81 addresses with their 64-byte
        // size, and the interrupt in 0x83 from serialAdapter().
        assertArrayEquals(new int[] {0, 0x02, 64, 0, 0x81, 64, -1, 0, 0, 0x83, 0, 0, 0, 0}, helper.getEndPointAddresses());
        assertEquals(7, helper.sendControlTransfer(0x21, 0x20, 0, 0, new byte[7], 7, 100));

        UsbDeviceConnection connection = ReflectionHelpers.getField(helper, "mConnection");
        // One interrupt packet of the endpoint's size. Robolectric's UsbRequest shadow reads queued
        // data blocking, and the helper re-queues while it holds its monitor; the packet comes from
        // a short-lived thread, so once that thread has ended the re-queued read gives up.
        byte[] report = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x0A};
        Thread device = new Thread(() -> shadowOf(connection).writeIncomingData(report));
        device.start();
        device.join();
        byte[] usbPackage = helper.getUsbPackage();
        // Polling continues while the first byte is 127; 500 tries at 10 ms give the reader about
        // five seconds.
        for (int i = 0; i < 500 && usbPackage[0] == 127; i++) {
            Thread.sleep(10);
            usbPackage = helper.getUsbPackage();
        }
        // A delivered package starts with 0 and then carries the ten report bytes unchanged.
        assertEquals(0, usbPackage[0]);
        assertArrayEquals(report, java.util.Arrays.copyOfRange(usbPackage, 1, usbPackage.length));

        // unplugged and plugged back in without a close: the old connection's reader ends
        Thread reader = ReflectionHelpers.getField(helper, "mUsbThread");
        // A detach, an attach and a fresh grant replace the connection; the reader captured before
        // must stop within five seconds.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, serialAdapter));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, serialAdapter));
        permission(serialAdapter, true);
        reader.join(5000);
        assertFalse(reader.isAlive());

        // The reader field is read again after closing because the replug can leave a different
        // thread there, and joining it makes sure it has ended before the detach.
        helper.closeConnection();
        ((Thread) ReflectionHelpers.getField(helper, "mUsbThread")).join();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, serialAdapter));
        // A detach after close leaves state 0 with DEVICE_NOT_CONNECTED as the last error, and a
        // second close keeps state 0.
        assertEquals(0, helper.getConnectionState());
        assertEquals(USBPortHelper.USB_PORT_ERROR_DEVICE_NOT_CONNECTED, helper.getLastError());
        helper.closeConnection();
        assertEquals(0, helper.getConnectionState());
    }
}
