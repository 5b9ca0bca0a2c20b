/*
 * Launches the Sunmi QR/barcode scanner activity and keeps the last value it returns. launchReader
 * starts the scanner for a result, using the integration code as the request code. onData takes
 * the returned list of scans and stores one value, hasData reports whether a value is waiting, and
 * getBarcode hands that value out once and clears it.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SunmiV2ProScanCamHelper extends IntegrationHelperBase {
    /**
     * Holds the empty string when no scan is waiting; hasData and getBarcode both depend on that.
     */
    private String barcodeReading;

    public SunmiV2ProScanCamHelper() {
        Log.d("primum", "Registering Sunmi V2 Pro Scan Cam helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "Sunmi V2 Pro Scan Cam helper already registered or another registered helper is using the same helper code.");

        barcodeReading = "";
    }

    public void launchReader(Activity activity) {
        launchReader(activity, true);
    }

    public void launchReader(Activity activity, boolean playSound) {
        Intent i = new Intent("com.summi.scan");
        i.setPackage("com.sunmi.sunmiqrcodescanner");
        i.putExtra("PLAY_SOUND", playSound);
        // The request code is the same value that getIntegrationCode returns, which identifies
        // this helper's result.
        activity.startActivityForResult(i, getIntegrationCode());
    }

    /**
     * Read-once: returns the stored value and resets it to "", so a second call returns "" until
     * another scan arrives.
     */
    public String getBarcode() {
        String sReadBarcode = barcodeReading;
        barcodeReading = "";
        return sReadBarcode;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SCANCODE_SUNMIV2PRO;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // A null Intent, for example when the scan is cancelled, leaves any earlier value
        // untouched.
        if (data != null) {
            final Bundle iBundle = data.getExtras();
            final ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) iBundle
                    .getSerializable("data"); // returns an array list
            for (final HashMap<String, String> map : list) {
                // We are getting all pairs from the hashmap
                Log.i("primum", map.get("TYPE")); // this represents the type (CODE128, QR_CODE...)
                Log.i("primum", map.get("VALUE")); // this represents the value of what is scanned
                // Each pass overwrites the value, so only the last entry survives. A list with
                // VALUE "123" and then "456" leaves "456".
                barcodeReading = map.get("VALUE");
            }
        }
    }

    @Override
    public boolean hasData() {
        return !"".equals(barcodeReading);
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering Sunmi V2 Pro Scan Cam helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "Sunmi V2 Pro Scan Cam helper was not unregistered!");
    }
}
