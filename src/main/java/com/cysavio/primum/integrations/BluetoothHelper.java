/*
 * Runs one RFCOMM Bluetooth connection to a single remote device for native code and reports
 * results back as framed device messages. connect() opens the socket, then starts a ReadThread
 * that forwards each received block Base64-encoded as a BLUETOOTH_DATA message. It also starts a
 * WriteThread that drains bytes queued by write() in packet-sized chunks, pausing after each chunk
 * according to a transfer rate. Both threads loop while the shared volatile isConnected flag
 * holds. closeSocket() clears that flag, closes the streams and drops the threads; it runs from
 * dispose() and after read or write failures, which also send ERROR_DISCONNECTED. Static methods
 * check support, permission and adapter state and list paired devices, while onData turns the
 * enable-prompt result, or a result marked BLUETOOTH_BROADCAST, into messages.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;
import com.cysavio.primum.utils.FifoBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class BluetoothHelper extends IntegrationHelperBase {

    // Integration's specific error codes
    public static final int ERROR_OK = 0;
    /**
     * These codes are sent as message IDs with an empty payload. Every one of them is below 16, so
     * none can be confused with BLUETOOTH_DATA or BLUETOOTH_BROADCAST, which share the same ID
     * space.
     */
    public static final int ERROR_NOT_SUPPORTED = 1;
    public static final int ERROR_NO_PERMISSIONS = 2;
    public static final int ERROR_NOT_ENABLED = 4;
    public static final int ERROR_CONNECTING = 8;
    public static final int ERROR_NO_SUCH_DEVICE = 7;
    public static final int ERROR_DISCONNECTED = 9;
    public static final int ERROR_UNKNOWN = 15;

    /**
     * BLUETOOTH_DATA messages carry Base64 text of received bytes. BLUETOOTH_BROADCAST is both a
     * message ID and the resultCode marker that onData checks for.
     */
    public static final int BLUETOOTH_DATA = 16;
    public static final int BLUETOOTH_BROADCAST = 32;

    /**
     * Used only when deviceChannel is 0 or negative. A positive channel bypasses the service
     * lookup.
     */
    private static final UUID serviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static List<String> mDiscoveredDevices = null;

    // Default read size and packet size when the socket doesn't report one
    private static final int BLUETOOTH_BUFFER = 1024;

    /**
     * Target of every native device message this helper sends.
     */
    private final long deviceId;
    private final String deviceAddress;
    private final int deviceChannel;

    /**
     * Guards writeBuffer between write() callers and the WriteThread, which holds it for a whole
     * drain.
     */
    private final Object lock = new Object();
    /**
     * Volatile because both worker threads poll it without locking. Setting it false ends their
     * loops.
     */
    private volatile boolean isConnected;

    private String deviceName;
    /**
     * Set in connect(); both the chunk limit for writes and the basis of the WriteThread's pause.
     */
    private int deviceOutBufferLen;
    private BluetoothSocket mBtSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;

    private WriteThread writeThread;
    private ReadThread readThread;
    private FifoBuffer writeBuffer;

    /**
     * The helper registers itself before its fields are assigned. A failed registration is only
     * logged, and construction continues.
     */
    public BluetoothHelper(long deviceId, String address, int channel) {
        Log.d("primum", "Registering Bluetooth Android helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "Bluetooth Android helper already registered or another registered helper is using the same helper code.");
        }
        this.deviceId = deviceId;
        this.deviceAddress = address;
        this.deviceChannel = channel;
        deviceName = "";
        readThread = null;
        isConnected = false;

    }

    /**
     * An empty payload gives a length field of 0; this is how status and error codes are reported.
     */
    private void sendDeviceMessage(int msgId) {
        sendDeviceMessage(msgId, "");
    }

    /**
     * Null data becomes an empty payload. For example, 5 bytes encode to 8 Base64 characters with
     * NO_WRAP, so no line breaks enter the payload.
     */
    private void sendDeviceMessage(int msgId, byte[] data) {
        sendDeviceMessage(msgId, data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : "");
    }

    // Format of our message is: 4b msgId, 4b data.len, data
    private void sendDeviceMessage(int msgId, String data) {
        // Android's default charset is UTF-8, so the length field counts encoded bytes rather than
        // characters.
        byte[] dataBytes = data.getBytes();
        // An empty payload gives an 8-byte buffer: msgId in bytes 0–3 and 0 in bytes 4–7, both
        // little-endian. Five bytes of read data, as 8 Base64 characters, give 16 bytes in total.
        int totalLen = dataBytes.length + 8;
        byte[] buf = new byte[totalLen];

        PrimumApplication.writeInt32LE(buf, 0, msgId);
        PrimumApplication.writeInt32LE(buf, 4, dataBytes.length);
        System.arraycopy(dataBytes, 0, buf, 8, dataBytes.length);

        PrimumApplication.sendNativeDeviceMessage(deviceId, buf);
    }

    /**
     * The checks run in a fixed order: the support flag first, then the BLUETOOTH_CONNECT
     * permission on API 31 and up, then whether the adapter is enabled. The first failing check
     * decides the code. Exceptions thrown by the adapter calls return ERROR_UNKNOWN.
     */
    public static int checkBluetooth(Context context) {

        BluetoothAdapter bt = PrimumApplication.getBluetoothAdapter();

        // Device does not support Bluetooth
        if (!PrimumApplication.deviceBlueToothSupported) {
            Log.e("primum", "Bluetooth Android: Device does not support bluetooth");
            return ERROR_NOT_SUPPORTED;
        }

        try {
            // If the device supports bluetooth, make sure we have permissions and
            // that the bluetooth adapter is enabled.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                if (android.content.pm.PackageManager.PERMISSION_DENIED ==
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    return ERROR_NO_PERMISSIONS;
                }
            }

            if (!bt.isEnabled()) {
                Log.e("primum", "Bluetooth Android: Bluetooth is not enabled");
                return ERROR_NOT_ENABLED;
            }
        } catch (Exception e) {
            Log.e("primum", "Bluetooth Android: Error starting bluetooth " + e.getMessage());
            return ERROR_UNKNOWN;
        }

        // The state name is logged only once all checks have passed.
        Log.d("primum", "Bluetooth Android: Bluetooth adapter state: " + getBTStateDescription(bt.getState()));
        return ERROR_OK;
    }

    /**
     * Without permission, the failure goes to native code as a message instead of a return value,
     * and no prompt is shown.
     */
    public void requestEnableBluetooth(Context c) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

            if (android.content.pm.PackageManager.PERMISSION_DENIED ==
                    ContextCompat.checkSelfPermission(c, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                sendDeviceMessage(ERROR_NO_PERMISSIONS);
                return;
            }
        }

        // The integration code is used as the request code, so onData can recognize this prompt's
        // result.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((PrimumNativeActivity) c).startActivityForResult(enableBtIntent, getIntegrationCode());
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {

        // Results carrying any other request code are ignored.
        if (requestCode == getIntegrationCode()) {
            // BLUETOOTH_BROADCAST is 32, which differs from RESULT_OK (-1) and RESULT_CANCELED
            // (0), so it cannot be mistaken for the enable prompt's result.
            if (resultCode == BLUETOOTH_BROADCAST) {
                // Only ACTION_ACL_CONNECTED yields 1; every other action reports 0.
                int connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(data.getAction()) ? 1 : 0;
                String mac = data.getStringExtra("address");
                // Locale.ROOT keeps the %d digits ASCII. A connected device gives
                // {"address":"<mac>", "connected":1}.
                String jsonString = String.format(Locale.ROOT, "{\"address\":\"%s\", \"connected\":%d}", mac, connected);
                sendDeviceMessage(BLUETOOTH_BROADCAST, jsonString);
            } else {
                sendDeviceMessage(resultCode != Activity.RESULT_OK ? ERROR_NOT_ENABLED : ERROR_OK);
            }
        }
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void dispose(Context c) {
        // The socket is closed first so that both worker threads stop before the helper leaves the
        // controller.
        closeSocket();
        Log.d("primum", "Unregistering Bluetooth Android helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "Bluetooth Android helper was not unregistered!");
        }
    }

    /**
     * Returns ERROR_NO_SUCH_DEVICE for a malformed or unknown address or a failed connect,
     * ERROR_CONNECTING when the socket cannot be created, and ERROR_OK once the threads are
     * running. It is synchronized on the helper, the same monitor readFromStream holds while it
     * blocks in read.
     */
    public synchronized int connect() {
        BluetoothAdapter adapter = PrimumApplication.getBluetoothAdapter();

        // The format is checked first because getRemoteDevice throws IllegalArgumentException for
        // a malformed address.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            return ERROR_NO_SUCH_DEVICE;
        }

        Log.i("primum", "Bluetooth Android: Starting connection to  " + deviceAddress);
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);

        if (device == null) {
            Log.e("primum", "Bluetooth Android: Unknown device " + deviceAddress);
            return ERROR_NO_SUCH_DEVICE;
        }

        try {
            deviceName = device.getName();
            Log.i("primum", "Bluetooth Android: Requesting socket to " + deviceAddress + " " + deviceName);

            // A positive channel calls the hidden createRfcommSocket(int) through reflection to
            // reach that fixed RFCOMM channel. Any reflection failure ends up in the catch below.
            if (deviceChannel > 0) {
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                mBtSocket = (BluetoothSocket) m.invoke(device, deviceChannel);
            } else {
                mBtSocket = device.createInsecureRfcommSocketToServiceRecord(serviceUUID);
            }
        } catch (Exception e) {
            Log.e("primum", "Bluetooth Android: Failed to create socket");
            return ERROR_CONNECTING;
        }

        try {
            Log.i("primum", "Bluetooth Android: connecting to " + deviceAddress + " " + deviceName);
            // Blocks until the link is up or an IOException is thrown.
            mBtSocket.connect();

            mmInStream = mBtSocket.getInputStream();
            mmOutStream = mBtSocket.getOutputStream();
            // If the max packet size is unavailable or reported as 0, we use BLUETOOTH_BUFFER
            deviceOutBufferLen = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                    mBtSocket.getMaxTransmitPacketSize() : BLUETOOTH_BUFFER;

            if (deviceOutBufferLen == 0)
                deviceOutBufferLen = BLUETOOTH_BUFFER;

            Log.d("primum", "Bluetooth Android: Device max transmit packet size is " + deviceOutBufferLen + " bytes");
        } catch (IOException e) {
            Log.e("primum", e.toString());
            // closeSocket also resets the threads and the flag, so a failed attempt leaves the
            // helper ready for another connect().
            closeSocket();
            return ERROR_NO_SUCH_DEVICE;
        }

        // set it to connected so that the write buffer thread won't finish immediately
        isConnected = true;

        // The buffer is created once per helper. closeSocket only clears it, so a reconnect reuses
        // the buffer sized at the first connection.
        if (writeBuffer == null) {
            writeBuffer = new FifoBuffer(deviceOutBufferLen);
        }

        // The WriteThread constructor computes its pause from deviceOutBufferLen, so it must run
        // after the packet size is set above. Threads are recreated because closeSocket sets these
        // fields to null.
        if (writeThread == null) {
            writeThread = new WriteThread();
            writeThread.start();
        }

        if (readThread == null) {
            readThread = new ReadThread();
            readThread.start();
        }
        return ERROR_OK;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Closes the in and out streams before the socket. Then it drops unsent queued bytes,
     * interrupts both threads and clears the flag, which is what actually ends their loops.
     */
    private void closeSocket() {

        try {
            // A socket that never connected is closed too
            if (mBtSocket != null) {
                if (mmInStream != null) {
                    mmInStream.close();
                }
                if (mmOutStream != null) {
                    mmOutStream.close();
                }
                mBtSocket.close();
            }
        } catch (IOException e) {
            Log.e("primum", "Bluetooth Android: Failed to close socket: " + e.getMessage());
        }

        if (writeBuffer != null) {
            writeBuffer.clear();
        }
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        isConnected = false;
    }

    /**
     * ERROR_OK means only that the bytes were queued; the WriteThread sends them later. A socket
     * found disconnected here clears the flag, which also stops both threads.
     */
    public int write(byte[] data) {
        if (!isConnected) {
            return ERROR_DISCONNECTED;
        }

        if (!mBtSocket.isConnected()) {
            Log.e("primum", "Bluetooth Android: Write request failed. Bluetooth socket is disconnected");
            isConnected = false;
            return ERROR_DISCONNECTED;
        }

        // Blocks while the WriteThread holds the lock during a drain, including its sleeps.
        synchronized (lock) {
            writeBuffer.addToBuffer(data);
        }

        return ERROR_OK;
    }

    /**
     * Each call blocks in read and forwards whatever arrived as one BLUETOOTH_DATA message. Either
     * failure path sends ERROR_DISCONNECTED once and leaves isConnected false, ending the
     * ReadThread's loop.
     */
    private synchronized void readFromStream() {

        int bytes;
        byte[] buffer;

        buffer = new byte[BLUETOOTH_BUFFER];

        if (!mBtSocket.isConnected()) {
            Log.e("primum", "Bluetooth Android: Read request failed. Bluetooth socket is disconnected");
            isConnected = false;
            sendDeviceMessage(ERROR_DISCONNECTED);
        } else {
            try {
                // Read from the InputStream; end of stream (-1) fails the allocation
                // below and is handled as a disconnection
                bytes = mmInStream.read(buffer);
                // The buffer is trimmed to the count actually read. A 5-byte read sends only those
                // 5 bytes, not all 1024.
                byte[] dataBuf = new byte[bytes];
                System.arraycopy(buffer, 0, dataBuf, 0, bytes);
                sendDeviceMessage(BLUETOOTH_DATA, dataBuf);
            } catch (Exception e) {
                Log.e("primum", "Bluetooth Android: Reading from socket failed: " + e.getMessage());
                closeSocket();
                sendDeviceMessage(ERROR_DISCONNECTED);
            }
        }
    }

    /**
     * Each entry is the device name, a tab, then its address. Missing adapter or permission, a
     * disabled adapter, a null bonded set or any exception all give an empty array rather than
     * null.
     */
    public static String[] getPairedDevices(Context context) {

        String[] devices = new String[0];
        try {
            BluetoothAdapter bt = PrimumApplication.getBluetoothAdapter();

            // No bluetooth adapter available
            if (bt == null) {
                Log.e("primum", "Bluetooth Android: No bluetooth adapter");
                return devices;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                if (android.content.pm.PackageManager.PERMISSION_DENIED ==
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)) {
                    Log.e("primum", "Bluetooth Android: No bluetooth permission");
                    return devices;
                }
            }

            if (!bt.isEnabled()) {
                Log.e("primum", "Bluetooth Android: Bluetooth is not enabled");
                return devices;
            }

            Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();
            if (pairedDevices == null) {
                Log.e("primum", "Bluetooth Android: Paired devices returned null");
                return devices;
            }

            // The array is sized from the set, so three bonded devices give exactly three entries.
            devices = new String[pairedDevices.size()];
            int index = 0;
            for (BluetoothDevice device : pairedDevices) {
                devices[index++] = device.getName() + "\t" + device.getAddress();
            }
        } catch (Exception e) {
            Log.e("primum", "Bluetooth Android: Error getting paired devices " + e.getMessage());
            devices = new String[0];
        }

        return devices;
    }

    /**
     * Repeats readFromStream until isConnected is cleared. Any exception thrown out of the loop
     * ends the thread silently.
     */
    public class ReadThread extends Thread {

        @Override
        public void run() {
            try {
                while (isConnected) {
                    readFromStream();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Holds the pacing state. bytesPerMs begins at the faster rate and can only drop, once, to the
     * slower one.
     */
    public class WriteThread extends Thread {

        private final int BLUETOOTH3_BYTES_PER_MS = 3000;
        private final int BLUETOOTH2_BYTES_PER_MS = 375;

        private int bytesPerMs;
        private int sleepPerPacketTimeMs;
        private int sleepPerPacketTimeNs;

        /**
         * The pause is the time one packet takes at the rate. For example, with a 1024-byte packet
         * size it is 1024 / 3000 = 0 ms plus 341333 ns. The nanosecond part is below one
         * millisecond, inside Thread.sleep's range.
         */
        public WriteThread() {
            bytesPerMs = BLUETOOTH3_BYTES_PER_MS;
            sleepPerPacketTimeMs = deviceOutBufferLen / bytesPerMs;
            sleepPerPacketTimeNs = (int) ((deviceOutBufferLen % bytesPerMs) * 1000000L / bytesPerMs);
        }

        @Override
        public void run() {

            // Checks the buffer without pausing while connected. The lock is held for the whole
            // drain, so bytes written during a drain wait for the next pass.
            while (isConnected) {
                synchronized (lock) {
                    if (!writeBuffer.isEmpty()) {
                        int data_len = writeBuffer.size();
                        byte[] chunk;
                        int written = 0;

                        // Example: 2500 buffered bytes with a 1024-byte packet size go out as
                        // 1024, 1024 and 452, each followed by the pause.
                        while (written < data_len) {
                            // Split the buffered data into write packets of max deviceOutBufferLen
                            int pendingBytes = data_len - written;

                            if (pendingBytes > deviceOutBufferLen) {
                                pendingBytes = deviceOutBufferLen;
                            }

                            chunk = writeBuffer.readBytesFromBuffer(pendingBytes);
                            written += pendingBytes;

                            try {
                                mmOutStream.write(chunk);
                                Thread.sleep(sleepPerPacketTimeMs, sleepPerPacketTimeNs);
                            } catch (Exception e) {
                                Log.e("primum", "Bluetooth Android Write Error: " + e.getMessage());

                                // If we were writing at the highest speed, switch to the slower
                                // speed, retry the packet and keep going. If we were already
                                // at the slower speed, give up and report the disconnection.

                                if (bytesPerMs == BLUETOOTH3_BYTES_PER_MS) {
                                    Log.i("primum", "Bluetooth Android Write: Retrying at a lower rate");

                                    // The slower rate stays for the rest of this thread's life.
                                    // Only a thread started by a new connect() begins at the fast
                                    // rate again. With 1024-byte packets the pause becomes 2 ms
                                    // plus 730666 ns.
                                    bytesPerMs = BLUETOOTH2_BYTES_PER_MS;
                                    sleepPerPacketTimeMs = deviceOutBufferLen / bytesPerMs;
                                    sleepPerPacketTimeNs = (int) ((deviceOutBufferLen % bytesPerMs) * 1000000L / bytesPerMs);
                                    try {
                                        // Pauses at the new rate before resending the same chunk,
                                        // so the link gets one packet-time of idle first.
                                        Thread.sleep(sleepPerPacketTimeMs, sleepPerPacketTimeNs);
                                        mmOutStream.write(chunk);
                                        Thread.sleep(sleepPerPacketTimeMs, sleepPerPacketTimeNs);
                                    } catch (Exception e1) {
                                        Log.e("primum", "Bluetooth Android ReWrite Error: " + e1.getMessage());
                                        closeSocket();
                                        sendDeviceMessage(ERROR_DISCONNECTED);
                                        // After closeSocket the flag is false, so leaving this
                                        // loop also ends the outer loop and the thread.
                                        break;
                                    }
                                } else {
                                    closeSocket();
                                    sendDeviceMessage(ERROR_DISCONNECTED);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used only for the log line in checkBluetooth. Any value not listed maps to "UNKNOWN".
     */
    private static String getBTStateDescription(int state) {

        String stateDescription;

        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                stateDescription = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                stateDescription = "STATE_TURNING_ON";
                break;
            case BluetoothAdapter.STATE_ON:
                stateDescription = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateDescription = "STATE_TURNING_OFF";
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                stateDescription = "STATE_CONNECTED";
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                stateDescription = "STATE_DISCONNECTED";
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                stateDescription = "STATE_CONNECTING";
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                stateDescription = "STATE_DISCONNECTING";
                break;
            default:
                stateDescription = "UNKNOWN";
        }
        return stateDescription;
    }

    /**
     * Serves as the request code for the enable prompt and as the value onData matches against.
     */
    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_ANDROID_BLUETOOTH;
    }
}
