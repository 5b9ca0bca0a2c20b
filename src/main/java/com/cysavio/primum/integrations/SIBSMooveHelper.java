package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

/**
 * Simple communication helper for the SIBS Moove integration package.
 */
class SIBSMooveHelper extends IntegrationHelperBase {

    private final String ROUTER_URL = "ON:SIBSMOOVESRV";
    private byte[] serviceData;

    public SIBSMooveHelper() {
        Log.d("primum", "Registering SIBS Moove helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "SIBS Moove helper already registered or another "
                    + "registered helper is using the same helper code.");
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SIBS_MOOVE;
    }

    public void callSIBSMooveService(Context context, String mooveAction, byte[] requestData) {
        callSIBSMooveService(context, mooveAction, requestData, -1);
    }

    /**
     * Calls the Moove service with the given action.
     *
     * @param context     {@link Context} The caller context. Must be an instance of {@link
     *                    PrimumNativeActivity}.
     * @param mooveAction {@link String} The action to be performed in the Moove service.
     * @param requestData {@link Byte[]} The data to be sent to the Moove Service.
     * @param sendEventID When greater than -1 the request is sent as a broadcast instead of
     *                    starting the service activity.
     */
    public void callSIBSMooveService(Context context, String mooveAction, byte[] requestData, int sendEventID) {
        Intent sibsMooveService = new Intent();
        // The payload is attached on both paths under the same "data" key.
        sibsMooveService.putExtra("data", requestData);

        // Only the comparison with -1 matters; the value of sendEventID itself is never sent. The
        // broadcast path starts no activity, so it yields no result in onData.
        if (sendEventID > -1) {
            sibsMooveService.setAction("com.cysavio.sibsmooveservice.BROADCAST_ACTION");
            sibsMooveService.putExtra("INTEGRATION_CODE", getIntegrationCode());
            sibsMooveService.putExtra("MOOVE_ACTION", mooveAction);
            ((PrimumNativeActivity) context).sendBroadcast(sibsMooveService);
        } else {
            sibsMooveService.setClassName("com.cysavio.sibsmooveservice", "com.cysavio.sibsmooveservice.EPayActivity");
            sibsMooveService.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            sibsMooveService.setAction(mooveAction);
            ((PrimumNativeActivity) context).startActivityForResult(sibsMooveService,
                    getIntegrationCode());
        }
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        // Ignores results meant for other request codes.
        if (requestCode != getIntegrationCode()) {
            Log.e("primum", "SIBS Moove helper error. Invalid helper code received on callback 'onResult'.");
            return;
        }

        Log.i("primum", "SIBS MOOVE Receiving data with resultCode: " + resultCode);

        // The Moove service reports success with result code 0
        if (resultCode == 0) {
            if (data == null) { // Have we received any data?
                Log.e("primum", "SIBS MOOVE Fatal Error: Result code is OK but there is no data");
                // A success code without an intent is turned into a non-zero code, so the router
                // never reports success without data.
                resultCode = -3;
            } else { // We have data
                // Kept until the next successful result. A failed call leaves the previous payload
                // in place, and a missing extra stores null.
                serviceData = data.getByteArrayExtra("data");
            }
        }

        // Notify the native router
        PrimumApplication.sendNativeRouterMessage(ROUTER_URL, "", resultCode);
    }

    @Override
    public boolean hasData() {
        // Always false; completion is announced by the router message instead, and callers pull
        // the payload with getServiceData.
        return false;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    public void clearServiceData() {
        // Zeroes the array in place, so any reference obtained from getServiceData sees the zeros
        // too.
        for (int i = 0; serviceData != null && i < serviceData.length; i++) {
            serviceData[i] = 0;
        }
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering SIBS Moove helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "SIBS Moove helper was not unregistered!");
        }
    }
}
