/*
 * Finds a USB device by vendor and product id, gets the user's permission for it, opens it, claims
 * one interface and collects interrupt-transfer results into a queue for polling. Discovery and
 * state tracking are in the outer class. The granted-permission path in mUsbReceiver scans the
 * endpoints, picks the interface to claim, optionally sends the PL2303 line settings and then
 * starts a UsbThread. That thread waits on the open connection and turns each finished interrupt
 * request into a UsbPackage. getUsbPackage takes packages off that queue under the same helper
 * lock, and closeConnection or a new grant ends the thread by changing mConnection.
 */
package com.cysavio.primum;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

public class USBPortHelper {
    /**
     * Values for setSerialData's serialType; only PORT_USBGENERIC_TYPE_SERIAL_PL2303 makes the
     * permission handler send line settings before claiming the interface.
     */
    public static final int PORT_USBGENERIC_TYPE_SERIAL_NONE     = 0;
    public static final int PORT_USBGENERIC_TYPE_SERIAL_PL2303   = 1;

    /**
     * Tag in byte 0 of every queued package, telling whether an IN or OUT interrupt request
     * completed; getUsbPackage returns the one-byte array {127} when the queue is empty.
     */
    private static final byte USB_PACKAGE_INTERRUPT_IN  = 0;
    private static final byte USB_PACKAGE_INTERRUPT_OUT = 1;
    private static final byte USB_PACKAGE_ERROR_NO_PACKAGES = 127;

    /**
     * Codes from here to USB_PORT_ERROR_SERIAL_PL2303 all end up in mLastError and are read back
     * through getLastError.
     */
    public static final int ANDROID_USB_ERROR_NO_USB_HOST_FEATURE      = 65;
    public static final int ANDROID_USB_ERROR_NO_DEVICES               = 66;
    public static final int ANDROID_USB_PERMISSION_DENIED               = 67;
    public static final int ANDROID_USB_EXCLUSIVE_ACCESS_DENIED        = 68;

    public static final int USB_PORT_ERROR_OK                           = 0;
    public static final int USB_PORT_ERROR_COULD_NOT_START              = 1;
    public static final int USB_PORT_ERROR_DEVICE_NOT_CONNECTED         = 2;
    public static final int USB_PORT_ERROR_DEVICE_DISCONNECTED          = 3;
    public static final int USB_PORT_ERROR_NO_ENDPOINTS                 = 4;
    public static final int USB_PORT_ERROR_THREAD_FAILED                = 5;
    public static final int USB_PORT_ERROR_BULK_IN                      = 6;
    public static final int USB_PORT_ERROR_BULK_OUT                     = 7;
    public static final int USB_PORT_ERROR_INTERRUPT_IN                 = 8;
    public static final int USB_PORT_ERROR_INTERRUPT_OUT                = 9;
    public static final int USB_PORT_ERROR_SERIAL_PL2303                = 10;
    /**********************************************
     * Define Warnings
     **********************************************/
    public static final int USB_PORT_WARNING_DEVICE_RECONNECTED         = 129;

    /**
     * Connection states move CONNECT (constructor) to WAIT_CON (permission requested) to READY
     * (interface claimed), then HAS_DATA while packages are queued and back to READY once
     * getUsbPackage drains them; ERROR and DISCONNECTED are set on failures, detach and close.
     */
    private static final int ANDROID_USB_STATE_DISCONNECTED             = 0;
    private static final int ANDROID_USB_STATE_CONNECT                  = 1;
    private static final int ANDROID_USB_STATE_WAIT_CON                 = 2;
    private static final int ANDROID_USB_STATE_READY                    = 3;
    private static final int ANDROID_USB_STATE_HAS_DATA                 = 4;
    private static final int ANDROID_USB_STATE_ERROR                    = 255;

    /**
     * The same string is used in the receiver's filter and in the permission PendingIntent, so the
     * grant result only comes back while the two match.
     */
    public static final String ACTION_USB_PERMISSION = "device.android.otg.USB_PERMISSION";
    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbInterface mClaimedInterface;
    private UsbThread mUsbThread;
    private final Context mContext;
    private int mConnectionState;
    private int mLastError = USB_PORT_ERROR_OK;
    private int serialDriver;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int mBulkOutInterface;
    private int mBulkOutAddress;
    private int mBulkOutMaxPackageSize;
    private int mBulkInInterface;
    private int mBulkInAddress;
    private int mBulkInMaxPackageSize;
    private int mIntInInterface;
    private int mIntInAddress;
    /**
     * Both stay 0 for the object's life and are reported as such in slots 10 and 11 of
     * getEndPointAddresses.
     */
    private final int mIntInPollInterval;
    private final int mIntInPackageSize;
    private int mIntOutInterface;
    private int mIntOutAddress;
    private int mInterfaceToClaim;
    private int mFileDescriptor;

    /**
     * Slot indices into mUSBConfigParams; USB_CONFIG_TOTAL_PARAMETERS (14) sizes the array, so a
     * new slot must come before it and raise it.
     */
    private static final int USB_CONFIG_BULK_OUT_INTERFACE            = 0;
    private static final int USB_CONFIG_BULK_OUT_ENDPOINT_ADDRESS     = 1;
    private static final int USB_CONFIG_BULK_OUT_MAX_PACKAGE_SIZE     = 2;
    private static final int USB_CONFIG_BULK_IN_INTERFACE             = 3;
    private static final int USB_CONFIG_BULK_IN_ENDPOINT_ADDRESS      = 4;
    private static final int USB_CONFIG_BULK_IN_MAX_PACKAGE_SIZE      = 5;
    private static final int USB_CONFIG_INT_OUT_INTERFACE             = 6;
    private static final int USB_CONFIG_INT_OUT_ENDPOINT_ADDRESS      = 7;
    private static final int USB_CONFIG_INT_IN_INTERFACE              = 8;
    private static final int USB_CONFIG_INT_IN_ENDPOINT_ADDRESS       = 9;
    private static final int USB_CONFIG_INT_IN_POLL_INTERVAL          = 10;
    private static final int USB_CONFIG_INT_IN_PACKAGE_SIZE           = 11;
    private static final int USB_CONFIG_INTERFACE_TO_CLAIM            = 12;
    private static final int USB_CONFIG_DEVICE_FILE_DESCRIPTOR        = 13;
    private static final int USB_CONFIG_TOTAL_PARAMETERS              = 14;

    /**
     * One array per helper: every getEndPointAddresses call refills and returns this same
     * instance, so a caller holding an earlier result sees it change.
     */
    private final int[] mUSBConfigParams = new int[USB_CONFIG_TOTAL_PARAMETERS];

    private int mVendorId;
    private int mProductId;

    /**
     * Assigned during the endpoint scan and set back to null when the interface choice drops
     * interrupts; initDataURBs creates a request only for a non-null endpoint.
     */
    private UsbEndpoint mEndPointIntIn;
    private UsbEndpoint mEndPointIntOut;

    /**
     * Created by initDataURBs after a successful claim; while null, requestInterruptOut returns
     * false and the reader thread queues nothing for IN.
     */
    private UsbRequest mUsbIntInRequest = null;
    private UsbRequest mUsbIntOutRequest = null;
    private ByteBuffer mBufferIntIn;
    private ByteBuffer mBufferIntOut;
    /**
     * First interface index the endpoint scan looks at; with 1, interface 0 is skipped entirely.
     */
    private final int mInterfaceStartsAt;

    /**
     * A completed transfer copied into one array: byte 0 is the event tag and the next dataLength
     * bytes are the payload, so an 8-byte IN report becomes a 9-byte array.
     */
    static class UsbPackage
    {
        private final byte[] packageData;

        public UsbPackage(byte eventType, ByteBuffer dataBuffer, int dataLength) {
            this.packageData = new byte[1 + dataLength];
            this.packageData[0] = eventType;

            // Copies from index 0 of the buffer's backing array, not from its position, so the
            // buffer must be array-backed, as allocate and wrap buffers are.
            System.arraycopy(dataBuffer.array(), 0, packageData, 1, dataLength);
        }

        public byte[] getPackageData() {
            return this.packageData;
        }
    }

    /**
     * Filled by the reader thread and drained by getUsbPackage; both touch it only while holding
     * the helper's own lock.
     */
    LinkedList<UsbPackage> mListUsbPackages = new LinkedList<>();

    /**
     * interfaceTypeForHID is stored as the first interface index to scan. Everything after the
     * constructor, such as permission results, attach and detach, reaches the helper through
     * mUsbReceiver, which is registered here.
     */
    public USBPortHelper(Context context, int interfaceTypeForHID) {
        Log.d("primum", "Starting Android USB Port helper...");
        mContext = context;
        mInterfaceStartsAt = interfaceTypeForHID;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        serialDriver = PORT_USBGENERIC_TYPE_SERIAL_NONE;
        // Set before any device is chosen, so CONNECT means only that the helper exists.
        setConnectionState(ANDROID_USB_STATE_CONNECT);
        // Interface fields use -1 for "not found" because 0 is a valid interface index; addresses
        // use 0, which the endpoint check later treats as missing.
        mBulkOutInterface   = -1;
        mBulkOutAddress     = 0;
        mBulkOutMaxPackageSize = 0;
        mBulkInInterface    = -1;
        mBulkInAddress      = 0;
        mBulkInMaxPackageSize = 0;
        mIntOutInterface    = -1;
        mIntOutAddress      = 0;
        mIntInInterface     = -1;
        mIntInAddress       = 0;
        mIntInPollInterval  = 0;
        mIntInPackageSize   = 0;
        mInterfaceToClaim   = 0;
        mFileDescriptor     = 0;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered as not exported, for the permission action plus device attach and detach.
        ContextCompat.registerReceiver(context, mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Removes the receiver registered in the constructor; this happens only when the garbage
     * collector finalizes the helper.
     */
    @Override
    protected void finalize() throws Throwable {
        mContext.unregisterReceiver(mUsbReceiver);
        super.finalize();
    }

    /**
     * Apart from the boolean result, a device without USB host support also leaves the helper in
     * the ERROR state.
     */
    public boolean checkOTGSupport()
    {
        PackageManager packageManager = mContext.getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            setConnectionState(ANDROID_USB_STATE_ERROR);
            return false;
        }
        return true;
    }

    /**
     * Returns one "name|vendor|product" string per attached device, with ids in decimal, for
     * example "Maker Board|1234|5678". The array is empty when the device has no USB host feature.
     */
    public static String[] getUSBDevices(Context context) {
        // Check if OTG support for the device
        PackageManager packageManager = context.getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return new String[0];
        }
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        String[] devices = new String[deviceList.size()];
        int curDevice = 0;
        for (UsbDevice device: deviceList.values()) {
            // The name part comes from getManufacturerName, so it may be the device path when no
            // manufacturer string is present.
            devices[curDevice] = getManufacturerName(device) + "|" + Integer.toString(device.getVendorId()) + "|"+Integer.toString(device.getProductId());
            curDevice++;
        }
        return devices;
    }

    /**
     * Linear scan of attached devices for an exact vendor and product match; returns false when
     * there is no host support or no device.
     */
    public static boolean isDeviceConnected(Context context, int vendorId, int productId) {
        // Check if OTG support for the device
        PackageManager packageManager = context.getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return false;
        }
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            return false;
        } else {
            boolean deviceFound = false;
            for (UsbDevice device: deviceList.values()) {
                if ((device.getVendorId() == vendorId) && (device.getProductId() == productId)) {
                    deviceFound = true;
                    break;
                }
            }
            return deviceFound;
        }
    }

    /**
     * Only stores values. They are read when permission is granted, so they must be set before
     * openConnection for the PL2303 settings to be sent.
     */
    public void setSerialData(int serialType, int nBaudRate, int nDataBits, int nStopBits, int nParity)
    {
        serialDriver = serialType;
        baudRate = nBaudRate;
        dataBits = nDataBits;
        stopBits = nStopBits;
        parity = nParity;
    }

    /**
     * Sets the ids the attach handler compares against, so a matching device plugged in later is
     * opened without calling openConnection.
     */
    public void presetDeviceIds(int vendorId, int productId)
    {
        mVendorId = vendorId;
        mProductId = productId;
    }

    /**
     * OK only means a matching device was found and permission was requested; the connection
     * itself opens later in the receiver, so callers must poll getConnectionState and
     * getLastError.
     */
    public int openConnection(int vendorId, int productId) {
        mVendorId = vendorId;
        mProductId = productId;

        Log.d("primum", String.format("Android USB Port Helper - openConnection for device %04X:%04X", vendorId, mProductId));
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        //Conectarse a dispositivo con id provistos

        //Resetear puntero al dispositivo
        mDevice = null;
        for (UsbDevice device : deviceList.values()) {
            //Id de vendor
            if (device.getVendorId() == vendorId) {
                //Id de producto
                if (device.getProductId() == productId) {
                    mDevice = device;
                    break;
                }
            }
        }
        // The first device whose vendor and product both match is used; any further identical
        // device is ignored.
        if (mDevice != null) {
            openConnection();
        } else {
            setConnectionState(ANDROID_USB_STATE_ERROR);
            return USB_PORT_ERROR_DEVICE_NOT_CONNECTED;
        }
        return USB_PORT_ERROR_OK;
    }

    /**
     * Asks the system for access to mDevice; the answer arrives as an ACTION_USB_PERMISSION
     * broadcast handled in mUsbReceiver.
     */
    private void openConnection()
    {
        int flags = 0;
        // From Android 12 a PendingIntent must state its mutability, and the system adds the
        // device and grant extras to it, so it is made mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // Explicit, so that only this app receives the grant
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()), flags);
        // State is set to WAIT_CON right after the request, before the user answers.
        mUsbManager.requestPermission(mDevice, mPermissionIntent);
        setConnectionState(ANDROID_USB_STATE_WAIT_CON);
    }

    /**
     * Cancels pending requests, releases the claimed interface, closes the connection and clears
     * mConnection. Clearing mConnection is what makes the reader thread's loop condition fail.
     */
    public void closeConnection()
    {
        Log.i("primum", "Android USB Port Helper - Closing connection...");

        // Cancelling lets a requestWait blocked on these requests return.
        if (mUsbIntInRequest != null) {
            mUsbIntInRequest.cancel();
        }
        if (mUsbIntOutRequest != null) {
            mUsbIntOutRequest.cancel();
        }
        // The release uses mClaimedInterface, the object passed to claimInterface, and is skipped
        // when mInterfaceToClaim is 0 or -1.
        if (mConnection != null) {
            if (mInterfaceToClaim > 0) {
                mConnection.releaseInterface(mClaimedInterface);
                Log.i("primum", String.format("Android USB Port Helper - Interface %d released", mInterfaceToClaim));
            }

            mConnection.close();
            mConnection = null;
        }
        // Interrupted once its connection is gone, so a reader woken here ends instead of reading
        // on. It checks its interrupt flag only after requestWait returns, so it may still be
        // blocked at this point.
        if (mUsbThread != null) {
            mUsbThread.interrupt();
        }
        // State becomes DISCONNECTED even when nothing was open; mDevice is kept, so the attach
        // handler will not reopen a device closed this way.
        setConnectionState(ANDROID_USB_STATE_DISCONNECTED);
    }

    /**
     * The comparison only skips writing an equal value; the outcome is the same as a plain
     * assignment.
     */
    private void setConnectionState(int connectionState)
    {
        if (mConnectionState != connectionState){
            mConnectionState = connectionState;
        }
    }
    public int getConnectionState()
    {
        return mConnectionState;
    }

    /**
     * Logs at error level for every code, including USB_PORT_ERROR_OK on a successful open.
     */
    private void setLastError(int errorCode)
    {
        mLastError = errorCode;
        Log.e("primum", String.format("Android USB Port Helper - Error %d", errorCode));
    }

    public int getLastError()
    {
        return mLastError;
    }

    /**
     * Copies the endpoint layout into the shared array in the slot order of the USB_CONFIG_*
     * indices. Before any grant it reports -1 interfaces and 0 addresses and sizes.
     */
    public int[] getEndPointAddresses()
    {
        mUSBConfigParams[USB_CONFIG_BULK_OUT_INTERFACE]         = mBulkOutInterface;
        mUSBConfigParams[USB_CONFIG_BULK_OUT_ENDPOINT_ADDRESS]  = mBulkOutAddress;
        mUSBConfigParams[USB_CONFIG_BULK_OUT_MAX_PACKAGE_SIZE]  = mBulkOutMaxPackageSize;
        mUSBConfigParams[USB_CONFIG_BULK_IN_INTERFACE]          = mBulkInInterface;
        mUSBConfigParams[USB_CONFIG_BULK_IN_ENDPOINT_ADDRESS]   = mBulkInAddress;
        mUSBConfigParams[USB_CONFIG_BULK_IN_MAX_PACKAGE_SIZE]   = mBulkInMaxPackageSize;
        mUSBConfigParams[USB_CONFIG_INT_OUT_INTERFACE]          = mIntOutInterface;
        mUSBConfigParams[USB_CONFIG_INT_OUT_ENDPOINT_ADDRESS]   = mIntOutAddress;
        mUSBConfigParams[USB_CONFIG_INT_IN_INTERFACE]           = mIntInInterface;
        mUSBConfigParams[USB_CONFIG_INT_IN_ENDPOINT_ADDRESS]    = mIntInAddress;
        mUSBConfigParams[USB_CONFIG_INT_IN_POLL_INTERVAL]       = mIntInPollInterval;
        mUSBConfigParams[USB_CONFIG_INT_IN_PACKAGE_SIZE]        = mIntInPackageSize;
        mUSBConfigParams[USB_CONFIG_INTERFACE_TO_CLAIM]         = mInterfaceToClaim;
        mUSBConfigParams[USB_CONFIG_DEVICE_FILE_DESCRIPTOR]     = mFileDescriptor;

        return mUSBConfigParams;
    }

    /**
     * Runs once the interface is claimed. It binds one request per kept interrupt endpoint to the
     * current connection, then starts the reader thread, which captures that connection.
     */
    private void initDataURBs()
    {
        /* Create URBs for interrupt input */
        if (mEndPointIntIn != null) {
            mUsbIntInRequest = new UsbRequest();
            mBufferIntIn = ByteBuffer.allocate(mEndPointIntIn.getMaxPacketSize());
            // The IN buffer is one max packet long, so each completed IN transfer yields at most
            // that many payload bytes.
            mUsbIntInRequest.initialize(mConnection, mEndPointIntIn);
        }

        /* Create URBs for interrupt output */
        if (mEndPointIntOut != null) {
            mUsbIntOutRequest = new UsbRequest();
            mBufferIntOut = ByteBuffer.allocate(mEndPointIntOut.getMaxPacketSize());
            mUsbIntOutRequest.initialize(mConnection, mEndPointIntOut);
        }

        // A new thread per grant; any earlier thread ends once mConnection no longer equals the
        // connection it started with.
        mUsbThread = new UsbThread();
        mUsbThread.start();
    }

    /**
     * Queues one interrupt OUT transfer and returns whether queueing succeeded. It returns false
     * when no OUT endpoint was kept or no grant has opened the device.
     */
    public boolean requestInterruptOut(byte[] data)
    {

        if (mUsbIntOutRequest == null) {
            return false;
        }

        // The reader thread builds the completed package from mBufferIntOut
        mBufferIntOut = ByteBuffer.wrap(data);
        // ByteBuffer.wrap does not copy, so the caller's array backs the transfer until the reader
        // thread records its completion.
        return mUsbIntOutRequest.queue(mBufferIntOut, data.length);
    }

    /**
     * Removes and returns the oldest package under the helper lock. When the queue is empty, or
     * becomes empty, HAS_DATA falls back to READY, so polling the state shows whether more data
     * waits.
     */
    public byte[] getUsbPackage()
    {
        synchronized (this) {
            if (mListUsbPackages.isEmpty()) {
                // Only HAS_DATA is lowered; ERROR or DISCONNECTED are left as they are.
                if (mConnectionState == ANDROID_USB_STATE_HAS_DATA) {
                    setConnectionState(ANDROID_USB_STATE_READY);
                }
                byte[] noPackage = new byte[1];
                noPackage[0] = USB_PACKAGE_ERROR_NO_PACKAGES;

                return noPackage;
            }

            byte[] packageData;
            // FIFO order: packages come out in the order the reader thread completed them.
            UsbPackage myPackage = mListUsbPackages.pollFirst();
            if (myPackage != null) {
                packageData = myPackage.getPackageData();
            } else {
                packageData = new byte[0];
            }

            if (mListUsbPackages.isEmpty() && mConnectionState == ANDROID_USB_STATE_HAS_DATA) {
                setConnectionState(ANDROID_USB_STATE_READY);
            }
            return packageData;
        }
    }

    /**
     * Passes straight to the open connection and returns its result, the transferred length or a
     * negative value. It needs a grant to have opened the device first, as mConnection is null
     * before that.
     */
    public int sendControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
    {
        return mConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    /**
     * Packs the line settings into seven bytes and sends them as a class control request. The baud
     * rate goes little-endian, so 9600 (0x2580) is sent as 0x80, 0x25, 0x00, 0x00.
     */
    public void pl2303SetUSBSerialSettings(int baudRate, final int dataBits, final int stopBits, final int parity)
    {

        Log.i("primum", "Android USB Port Helper - set serial parameters: "+baudRate+","+dataBits+","+stopBits+","+parity);

        // After the baud rate come stop bits, parity offset by 128 (so 0 is sent as 0x80) and data
        // bits, each masked to one byte.
        byte[] msg = {
                (byte)(baudRate & 0xff),
                (byte)((baudRate >> 8) & 0xff),
                (byte)((baudRate >> 16) & 0xff),
                (byte)((baudRate >> 24) & 0xff),
                (byte)(stopBits & 0xff), (byte)((parity + 128) & 0xff), (byte)(dataBits & 0xff)
        };

        Log.i("primum", "Android USB Port Helper - sending control transfer: "+mConnection);

        int usbResult;

        // Reset directly, without the logging of setLastError, so the receiver's check afterwards
        // sees only this transfer's outcome.
        mLastError = USB_PORT_ERROR_OK;

        usbResult = mConnection.controlTransfer(
                0x21, // RequestType
                0x20, // Request
                0, // Value
                0, // Index
                msg,
                msg.length,
                5000); //timeout

        Log.i("primum", "Android USB Port Helper - set serial parameters return value: "+usbResult);

        // Only a negative result is an error; any non-negative length, even one shorter than
        // seven, counts as success.
        if (usbResult < 0) {
            setLastError(USB_PORT_ERROR_SERIAL_PL2303);
        }

    }

    /**
     * Reader for one connection: it keeps an IN request queued, waits for any request on the
     * connection to complete and hands each completion to handleRequest.
     */
    class UsbThread extends Thread
    {
        @Override
        public void run() {

            // The first IN request is queued here; after that handleRequest re-queues it each time
            // it completes.
            if (mUsbIntInRequest != null) {
                mUsbIntInRequest.queue(mBufferIntIn, mBufferIntIn.capacity());
            }

            // The thread serves the connection it started with; one opened by a later grant has
            // its own thread.
            UsbDeviceConnection connection = mConnection;
            // The loop ends when closeConnection clears mConnection or a later grant replaces it.
            // With no connection it ends at once.
            while (connection != null && connection == mConnection) {

                // Blocks until some request queued on this connection completes; a null result is
                // skipped.
                UsbRequest request = connection.requestWait();
                if (request != null) {
                    handleRequest(request);
                }

                // Tested only after requestWait returns, so an interrupt takes effect on the next
                // completion or cancellation.
                if (isInterrupted()) {
                    break;
                }
            }

            Log.i("primum", "Android USB Port Helper - USB Control Thread ended");
        }

        /**
         * Matches the completed request against the two stored requests by identity. It queues a
         * package tagged IN or OUT with the bytes up to the buffer position and marks HAS_DATA.
         */
        private void handleRequest(UsbRequest request)
        {
            // Inside this inner thread `this` is the thread, so the outer helper is fetched to
            // share getUsbPackage's lock.
            synchronized (getUsbInstance()) {
                if (request.equals(mUsbIntInRequest)) {
                    int position = mBufferIntIn.position();
                    UsbPackage myPackage = new UsbPackage(USB_PACKAGE_INTERRUPT_IN, mBufferIntIn, position);
                    mListUsbPackages.add(myPackage);
                    // The buffer is cleared before re-queueing so the next IN transfer fills it
                    // from index 0 and its position again gives the received length.
                    mBufferIntIn.clear();
                    mUsbIntInRequest.queue(mBufferIntIn, mBufferIntIn.capacity());
                    setConnectionState(ANDROID_USB_STATE_HAS_DATA);
                } else if (request.equals(mUsbIntOutRequest)) {
                    int position = mBufferIntOut.position();
                    UsbPackage myPackage = new UsbPackage(USB_PACKAGE_INTERRUPT_OUT, mBufferIntOut, position);
                    mListUsbPackages.add(myPackage);
                    setConnectionState(ANDROID_USB_STATE_HAS_DATA);
                }
            }
        }
    }

    /**
     * Handles the permission result plus device attach and detach; every change to the connection
     * after the constructor starts here.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Bitwise OR of the bulk out, bulk in and interrupt in addresses; it is zero only when all
        // three are zero, so an interrupt out endpoint alone does not count.
        int hasEndPoints;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A grant opens the device. A denial sets ERROR with ANDROID_USB_PERMISSION_DENIED,
            // and a grant with no device extra changes nothing.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks the receiver object, not the helper, so it orders broadcasts with
                // each other but not with getUsbPackage or the reader thread.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (device != null) {

                            // A connection still open from before the device was unplugged is
                            // closed first, which also ends its reader thread.
                            if (mConnection != null) {
                                closeConnection();
                            }

                            // For each endpoint type and direction the last one found wins. For
                            // example, bulk IN endpoints on interfaces 1 and 2 leave interface 2's
                            // address recorded.
                            for (int interfaceid = mInterfaceStartsAt; interfaceid < device.getInterfaceCount(); interfaceid++) {
                                mInterface = device.getInterface(interfaceid);
                                for (int endPointid = 0; endPointid < mInterface.getEndpointCount(); endPointid++) {
                                    if (mInterface.getEndpoint(endPointid).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                        if (mInterface.getEndpoint(endPointid).getDirection() == UsbConstants.USB_DIR_OUT) {
                                            UsbEndpoint currentEndPoint = mInterface.getEndpoint(endPointid);
                                            mBulkOutInterface = interfaceid;
                                            mBulkOutAddress = currentEndPoint.getAddress();
                                            mBulkOutMaxPackageSize = currentEndPoint.getMaxPacketSize();
                                            Log.d("primum", String.format("Android USB Port Helper - Found bulk out endpoint at address: %02X with max pkg size %d", mBulkOutAddress, mBulkOutMaxPackageSize));
                                        }
                                        else if (mInterface.getEndpoint(endPointid).getDirection() == UsbConstants.USB_DIR_IN) {
                                            UsbEndpoint currentEndPoint = mInterface.getEndpoint(endPointid);
                                            mBulkInInterface = interfaceid;
                                            mBulkInAddress = currentEndPoint.getAddress();
                                            mBulkInMaxPackageSize = currentEndPoint.getMaxPacketSize();
                                            Log.d("primum", String.format("Android USB Port Helper - Found bulk in endpoint at address: %02X with max pkg size %d", mBulkInAddress, mBulkInMaxPackageSize));
                                        }
                                    } else if (mInterface.getEndpoint(endPointid).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                                        if (mInterface.getEndpoint(endPointid).getDirection() == UsbConstants.USB_DIR_OUT) {
                                            mEndPointIntOut = mInterface.getEndpoint(endPointid);
                                            mIntOutInterface = interfaceid;
                                            mIntOutAddress = mEndPointIntOut.getAddress();
                                            Log.d("primum", String.format("Android USB Port Helper - Found interrupt out endpoint at address: %02X", mIntOutAddress));
                                        } else if (mInterface.getEndpoint(endPointid).getDirection() == UsbConstants.USB_DIR_IN) {
                                            mEndPointIntIn = mInterface.getEndpoint(endPointid);
                                            mIntInInterface = interfaceid;
                                            mIntInAddress = mEndPointIntIn.getAddress();
                                            Log.d("primum", String.format("Android USB Port Helper - Found interrupt in endpoint at address: %02X", mIntInAddress));
                                        }
                                    }
                                }
                            }

                            // Fields the scan did not assign keep their earlier values, which are
                            // the constructor's -1 and 0 on the first grant.
                            hasEndPoints = mBulkOutAddress | mBulkInAddress | mIntInAddress;
                            if (hasEndPoints == 0) {
                                setConnectionState(ANDROID_USB_STATE_ERROR);
                                setLastError(USB_PORT_ERROR_NO_ENDPOINTS);
                                return;
                            }

                            //Determine which interface to claim
                            //Claim same interface for bulk out and bulk in if possible
                            //since interrupt in may be in a different interface
                            mInterfaceToClaim = mBulkOutInterface;
                            // Priority is bulk out, then bulk in, then interrupt in. Example: bulk
                            // endpoints on interface 1 with interrupt IN on 0 claims 1 and drops
                            // both interrupt endpoints; only interrupt IN on 2 claims 2.
                            if (mInterfaceToClaim == -1) {
                                mInterfaceToClaim = mBulkInInterface;
                            }
                            if (mInterfaceToClaim == -1) {
                                //Device only has interrupt in, let's roll.
                                mInterfaceToClaim = mIntInInterface;
                            }
                            else if (mInterfaceToClaim != mIntInInterface) {
                                //We have a different interface for bulk in/out than interrupt in
                                Log.i("primum", "Android USB Port Helper - Connect: Interrupt endpoint IN in different interface. Interrupts will be disable");
                                // Only one interface is claimed, so interrupt endpoints on another
                                // interface are dropped and initDataURBs creates no request for
                                // them.
                                mIntInInterface = -1;
                                mEndPointIntIn = null;
                                mIntOutInterface = -1;
                                mEndPointIntOut = null;
                            }
                            else if ((mIntOutInterface != -1) && (mIntInInterface != mIntOutInterface)) {
                                // Interrupt OUT on another interface than interrupt IN is dropped;
                                // with both on the claimed interface, both are used.
                                Log.i("primum", "Android USB Port Helper - Connect: Interrupt endpoint OUT is not in same interface as Interrupt IN. Interrupt OUT will be ignored");
                                mIntOutInterface = -1;
                                mEndPointIntOut = null;
                            }

                            // Opening happens only after the interface choice, so an ERROR from
                            // the endpoint check leaves mConnection null.
                            mConnection = mUsbManager.openDevice(device);

                            if (mConnection == null) {
                                setConnectionState(ANDROID_USB_STATE_ERROR);
                                setLastError(USB_PORT_ERROR_DEVICE_NOT_CONNECTED);
                                return;
                            }


                            // The PL2303 settings go out before the interface is claimed; a failed
                            // transfer leaves state ERROR with USB_PORT_ERROR_SERIAL_PL2303.
                            if (serialDriver == PORT_USBGENERIC_TYPE_SERIAL_PL2303) {
                                pl2303SetUSBSerialSettings(baudRate, dataBits,stopBits, parity);
                                if (mLastError != USB_PORT_ERROR_OK) {
                                    setConnectionState(ANDROID_USB_STATE_ERROR);
                                    mConnection.close();
                                    return;
                                }
                            }

                            // The interface object is kept so closeConnection releases the same
                            // one that was claimed.
                            mClaimedInterface = device.getInterface(mInterfaceToClaim);
                            // Claimed with force set, which detaches any kernel driver bound to
                            // that interface.
                            if (!mConnection.claimInterface(mClaimedInterface, true)) {
                                setLastError(ANDROID_USB_EXCLUSIVE_ACCESS_DENIED);
                                setConnectionState(ANDROID_USB_STATE_ERROR);
                                mConnection.close();
                                mConnection = null;
                                mInterfaceToClaim = -1;
                                return;
                            }

                            Log.i("primum", String.format("Android USB Port Helper - Interface %d successfully claimed", mInterfaceToClaim));

                            //Access the device file descriptor
                            mFileDescriptor = mConnection.getFileDescriptor();

                            // The descriptor is only logged and exposed through slot 13 of
                            // getEndPointAddresses.
                            Log.i("primum", String.format("Android USB Port Helper - Device file descriptor: %d", mFileDescriptor));
                            // READY and OK are set before initDataURBs, so a completion arriving
                            // at once can move the state straight on to HAS_DATA.
                            setConnectionState(ANDROID_USB_STATE_READY);
                            setLastError(USB_PORT_ERROR_OK);

                            initDataURBs();
                        }
                    } else {
                        // A denial leaves any earlier connection and reader thread untouched.
                        setConnectionState(ANDROID_USB_STATE_ERROR);
                        setLastError(ANDROID_USB_PERMISSION_DENIED);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.i("primum", String.format("Device %04X:%04X attached", device.getVendorId(), device.getProductId()));
                    }
                    // Reopens only after a matching detach has cleared mDevice and only for the
                    // ids set by openConnection or presetDeviceIds. This goes through a fresh
                    // permission request.
                    if (device != null && mDevice == null) {
                        if (device.getVendorId() == mVendorId) {
                            if (device.getProductId() == mProductId) {
                                //Dispositivo volvio a enchufarse
                                Log.i("primum",
                                        String.format("Android USB Port Helper - Device %04X:%04X has been reconnected", mVendorId, mProductId));
                                mDevice = device;
                                openConnection();
                            }
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.i("primum", String.format("Device %04X:%04X detached", device.getVendorId(), device.getProductId()));
                    }
                    // Only the device with the stored ids clears mDevice, which is what lets a
                    // later attach of that device reopen it.
                    if (device != null && mDevice != null) {
                        if (device.getVendorId() == mVendorId) {
                            if (device.getProductId() == mProductId) {
                                Log.i("primum",
                                        String.format("Android USB Port Helper - Device %04X:%04X has been disconnected", mVendorId, mProductId));
                                // Only the reference, state and error change here; the connection
                                // and reader thread remain until closeConnection or the next grant.
                                mDevice = null;
                                setConnectionState(ANDROID_USB_STATE_DISCONNECTED);
                                setLastError(USB_PORT_ERROR_DEVICE_NOT_CONNECTED);
                            }
                        }
                    }
                }
            }
        }

    };


    /**
     * Prefers "manufacturer product", then the manufacturer alone, and falls back to the device
     * path when there is no manufacturer string, even if a product name exists.
     */
    private static String getManufacturerName(UsbDevice device) {
        String deviceName;
        if (device.getManufacturerName() == null) {
            deviceName = device.getDeviceName();
        } else {
            if (device.getProductName() == null) {
                deviceName = device.getManufacturerName();
            } else {
                deviceName = device.getManufacturerName() + " " + device.getProductName();
            }
        }
        return deviceName;
    }

    /**
     * Gives UsbThread a handle on the outer helper so both sides synchronize on the same object.
     */
    private USBPortHelper getUsbInstance() { return this; }


}
