/*
 * Binds to a separate device-interface service over Messenger IPC, registers a reply messenger
 * with it, and sends it print jobs built from JSON lines. The constructor registers with
 * IntegrationController and stores the native device code in a static field. initService then
 * binds, and onServiceConnected sends a register message before marking the service active.
 * addPrinterData gathers lines until print wraps them in a JSON array and sends them as one job.
 * Replies get an 8-byte header and go to the native device named by the stored code, and dispose
 * sends an unregister message and unbinds.
 */
package com.cysavio.primum.integrations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

import com.cysavio.primum.PrimumApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SIBSHALHelper extends IntegrationHelperBase {

    private final static String SERVICE_PACKAGE = "com.cysavio.sibshalinterfaceservice";
    private final static String SERVICE_CLASS = "com.cysavio.sibshalinterfaceservice.SIBSHalInterfaceService";

    private final static int SRV_MSG_REGISTER = 0;
    private final static int SRV_MSG_PRINT = 1;
    private final static int SRV_MSG_UNREGISTER = 8;

    /**
     * This field is static so the static reply handler can read it. Each new instance overwrites
     * it, so replies go to the code given last.
     */
    private static long sibsDevicesMuxDeviceCode;

    private boolean serviceActive;
    private Context context;
    private Messenger sibsSrvMessenger;
    private Messenger sibsReplyMessenger;
    /**
     * This flag is true while no line has been added since the last print, so the next line is
     * written without a leading comma.
     */
    private boolean printerFirstLine;
    private StringBuilder sbPrinterData;

    public SIBSHALHelper(long sibsMuxCode) {
        Log.d("primum", "Registering SIBS HAL helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "SIBS HAL helper already registered or another registered helper is using the same helper code.");

        sibsDevicesMuxDeviceCode = sibsMuxCode;
    }

    public boolean initService(Context context) {
        Intent intent = new Intent();

        // State is reset here and not in the constructor, so initService must run before
        // addPrinterData. Otherwise printerFirstLine starts false and the first line gets a
        // leading comma.
        sibsSrvMessenger = null;
        sibsReplyMessenger = null;
        printerFirstLine = true;
        serviceActive = false;
        this.context = context;

        Log.d("primum", "Binding to SIBS HAL Interface Service...");

        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // A true result only means the bind was accepted. serviceActive becomes true later, once
        // the register message has been sent.
        if (context.bindService(intent, sibsDevicesConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with SIBS HAL Interface service");
        } else {
            Log.e("primum", "Bind to SIBS HAL Interface service failed");
            return false;
        }

        return true;
    }

    private final ServiceConnection sibsDevicesConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sibsSrvMessenger = new Messenger(service);
            sibsReplyMessenger = new Messenger(new SIBSDevicesResponseHandler());

            // This registers the reply messenger with the service. The service is treated as
            // active only if this send succeeds, so print refuses to run after a failed
            // registration.
            Message msg = Message.obtain(null, SRV_MSG_REGISTER);
            msg.replyTo = sibsReplyMessenger;

            try {
                sibsSrvMessenger.send(msg);
                serviceActive = true;

                Log.d("primum", "SIBSHalInterfaceService connected");
            } catch (Exception e) {
                Log.e("primum", "Failed to register with SIBS Devices Service messenger");
                e.printStackTrace();
                serviceActive = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sibsSrvMessenger = null;
            serviceActive = false;

            Log.d("primum", "SIBSHalInterfaceService disconnected");
        }
    };

    /**
     * Each call appends one JSON object to the pending buffer; two calls leave {…},{…}, which
     * print turns into [{…},{…}]. Nothing is sent here, so lines can be added before the service
     * connects. A failed put leaves the buffer unchanged.
     */
    public boolean addPrinterData(String valueLeft, String valueRight, int alignment, int fontSize, int type) {
        JSONObject jsonobj = new JSONObject();

        try {
            jsonobj.put("valueLeft", valueLeft);
            jsonobj.put("valueRight", valueRight);
            jsonobj.put("fontSize", fontSize);
            jsonobj.put("alignment", alignment);
            jsonobj.put("type", type);
        } catch (JSONException e) {
            Log.e("primum", "SIBS HAL helper failed to add printer data: " + e.getLocalizedMessage());
            return false;
        }

        if(sbPrinterData == null) sbPrinterData = new StringBuilder();
        if(printerFirstLine)
            printerFirstLine = false;
        else sbPrinterData.append(",");

        sbPrinterData.append(jsonobj);

        return true;
    }

    public boolean print() {
        // The method returns false and keeps the buffered lines when the service is not active or
        // nothing is buffered.
        if(!serviceActive || sbPrinterData == null || sbPrinterData.length() == 0)
            return false;

        // Start JSON array
        String printerDataString = "[" + sbPrinterData.toString() + "]";

        // Reset data
        sbPrinterData = null;
        // The buffer is dropped before the send. Lines added after this point start a new job, and
        // a failed send does not keep them for another print.
        printerFirstLine = true;

        // This message is sent without replyTo, and the job travels as one string under print_job
        // in the bundle.
        Message msg = Message.obtain(null, SRV_MSG_PRINT);
        Bundle params = new Bundle();
        params.putString("print_job", printerDataString);
        msg.setData(params);
        try {
            sibsSrvMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e("primum", "SIBS HAL service returned a remote exception: " + e.getLocalizedMessage());
            return false;
        }
    }

    private static class SIBSDevicesResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only arg1 and arg2 are forwarded; bundle data on the reply is not read. For example,
            // what=1, arg1=5, arg2=0 gives {"reply":5,"status":0}, which is 22 bytes, so outBuf is
            // 30 bytes: the code in bytes 0-3, 22 in bytes 4-7, and the JSON from byte 8.
            String sbResponse = String.format(Locale.ROOT, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2);

            sbResponse += "}";
            // getBytes uses the platform default charset. This text holds only ASCII, so its byte
            // length equals its character count.
            byte[] data = sbResponse.getBytes();
            // Header: message code and payload length, both 32-bit little endian
            byte[] outBuf = new byte[8+data.length];

            PrimumApplication.writeInt32LE(outBuf, 0, msg.what);
            PrimumApplication.writeInt32LE(outBuf, 4, data.length);

            System.arraycopy(data, 0, outBuf, 8, data.length);
            PrimumApplication.sendNativeDeviceMessage(sibsDevicesMuxDeviceCode, outBuf);
        }
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering SIBS HAL helper...");
        // The helper leaves IntegrationController first, whether or not initService ever ran.
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "SIBS HAL helper was not unregistered!");

        // The unregister message is sent only while a service messenger exists, that is, after a
        // connection that has not since dropped.
        if (sibsSrvMessenger != null) {
            Message msg = Message.obtain(null, SRV_MSG_UNREGISTER);
            try {
                sibsSrvMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("primum", "Failed to send unregister message to SIBS HAL service");
            }
        }

        // The unbind goes through the context given to dispose rather than the one stored by
        // initService.
        context.unbindService(sibsDevicesConnection);
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_SIBS_DEVICES;
    }

    @Override
    public boolean hasData() {
        // No data is offered through hasData and onData. Replies go straight to the native device
        // from the reply handler.
        return false;
    }

    @Override
    public void onData(int command, int arg, Intent data) {
    }
}
