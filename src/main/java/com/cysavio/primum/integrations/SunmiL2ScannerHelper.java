/*
 * Forwards barcode scans received as system broadcasts to native code. The constructor registers
 * the helper with IntegrationController, and initScanner stores the target device id and registers
 * a receiver for the scanner's data broadcast. Each broadcast that carries a byte payload is
 * wrapped in a small typed frame and pushed through PrimumApplication.sendNativeDeviceMessage, so
 * hasData always reports false and nothing is polled. dispose unregisters the receiver and the
 * helper.
 */
package com.cysavio.primum.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;

public class SunmiL2ScannerHelper extends IntegrationHelperBase {
    /**
     * Static, so the device id from the latest initScanner call applies to every scan.
     */
    public static long deviceId;

    /**
     * Message type written as the first field of each frame sent to native code.
     */
    private static final int SUNMI_L2_SCAN_DATA = 1;

    private BroadcastReceiver sunmiReceiver;

    public SunmiL2ScannerHelper() {
        Log.d("primum", "Registering Sunmi L2 Scanner helper...");
        boolean helper_result = IntegrationController.registerIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Sunmi L2 Scanner helper already registered or another registered helper is using the same helper code.");
        }
    }

    /**
     * Must run before any scan is delivered; until then no receiver is registered.
     */
    public void initScanner(Context forContext, long devId) {
        deviceId = devId;

        sunmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] barcodeData = intent.getByteArrayExtra("source_byte");
                if (barcodeData != null) {
                    // Message layout: type (int32 LE), payload length (int32 LE), payload
                    byte[] data = new byte[barcodeData.length + 8];
                    PrimumApplication.writeInt32LE(data, 0, SUNMI_L2_SCAN_DATA);
                    PrimumApplication.writeInt32LE(data, 4, barcodeData.length);

                    System.arraycopy(barcodeData, 0, data, 8, barcodeData.length);
                    PrimumApplication.sendNativeDeviceMessage(deviceId, data);
                }
                else {
                    Log.e("primum", "Sunmi L2 Scanner received null source byte data");
                }
            }
        };

        Log.i("primum", "Registering Sunmi Scanner broadcast receiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
        forContext.registerReceiver(sunmiReceiver, intentFilter);
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // This helper is asynchronous reception, it does not execute anything in here.
    }

    @Override
    public void dispose(Context context) {
        boolean helper_result;

        Log.i("primum", "Unregistering Sunmi Scanner broadcast receiver");
        // The receiver is null when initScanner never ran. Android unregisters by context, so this
        // must be the context passed to initScanner.
        if (sunmiReceiver != null) {
            context.unregisterReceiver(sunmiReceiver);
        }

        Log.d("primum", "Unregistering Sunmi L2 Scanner helper...");
        helper_result = IntegrationController.unregisterIntegrationHelper(this);
        if (!helper_result) {
            Log.w("primum", "Sunmi L2 Scanner helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SCANCODE_SUNMI_L2;
    }
}
