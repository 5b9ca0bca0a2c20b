/*
 * Links the app to the Verifone payment service through Android Messenger IPC. initService parses
 * optional JSON setup data and binds to the service. onServiceConnected builds a messenger for
 * each direction and registers by sending the setup data as a Bundle. Once registration is sent,
 * isServiceActive is set, and every request method sends a typed Message or returns an error code.
 * All replies arrive on a main-looper handler that turns each one into a framed JSON byte message
 * for the native device code. A disconnect that happens outside dispose is reported to the native
 * side as a fake connection-lost notification.
 */
package com.cysavio.primum.integrations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifonePSDKHelper extends IntegrationHelperBase {
    private static final String SERVICE_PACKAGE = "com.cysavio.verifonepsdkinterfaceservice";
    private static final String SERVICE_CLASS = "com.cysavio.verifonepsdkinterfaceservice.VerifonePSDKInterfaceService";

    /**
     * Message "what" codes understood by the service; they must match the service's own numbering.
     */
    private static final int SRV_MSG_REGISTER           = 0;
    private static final int SRV_MSG_UNREGISTER         = 1;
    private static final int SRV_MSG_PING               = 2;
    private static final int SRV_MSG_START_PAYMENT      = 17;
    private static final int SRV_MSG_START_REFUND       = 18;
    private static final int SRV_MSG_QUERY_LAST_TRANSACTION
            = 20;
    private static final int SRV_MSG_PRINT              = 33;

    /**
     * Codes that come back on the reply messenger. The notification code is also sent from this
     * class itself when the connection drops.
     */
    private static final int SRV_MSG_PSDK_NOTIFICATION  = 31;
    private static final int SRV_MSG_GET_PRINTER_STATE  = 34;

    /**
     * Return codes for the request methods: SRV_ERR_OK means the message was handed to the
     * messenger, not that the operation succeeded.
     */
    private static final int SRV_ERR_OK                 = 0;

    /**
     * Placed in arg2 of the fake notification, so the native side sees it as the "status" field.
     */
    private static final int DEVICE_CONNECTION_LOST     = -5;

    private static final int SRV_ERR_NOT_REGISTERED     = 224;
    private static final int SRV_ERR_SEND_MESSAGE_FAIL  = 225;

    /**
     * Static so the static response handler can read it; a helper built later overwrites the value
     * for all instances.
     */
    private static long verifoneDeviceCode;

    private JSONObject jsonSetupData;

    private boolean isServiceConnected;
    /**
     * Set by dispose before it unbinds, so a disconnect that follows is not reported as a lost
     * connection; onServiceConnected clears it again.
     */
    private boolean isDriverClosing;
    /**
     * True only after the register message was sent successfully; all request methods refuse to
     * send while it is false.
     */
    private boolean isServiceActive;
    private boolean isServiceBound;

    private Messenger verifoneSrvMessenger;
    private Messenger verifoneReplyMessenger;

    public VerifonePSDKHelper(long deviceCode) {
        Log.d("primum", "Registering Verifone PSDK helper...");
        if (!IntegrationController.registerIntegrationHelper(this))
            Log.w("primum", "Verifone PSDK helper already registered or another registered helper is using the same helper code.");

        verifoneDeviceCode = deviceCode;
        isServiceConnected = false;
        isDriverClosing = false;
        isServiceActive = false;
    }

    /**
     * Copies the flat top-level JSON fields into the register Bundle. Only Boolean, Integer and
     * String values are kept, and any other type is logged and skipped. For example,
     * {"debug":true,"port":9000} becomes putBoolean("debug") and putInt("port"). replyTo is
     * attached so the service knows where to send replies. A failed send leaves isServiceActive
     * false.
     */
    private void registerService() {
        Message msg = Message.obtain(null, SRV_MSG_REGISTER);
        Bundle data = new Bundle();
        if (jsonSetupData != null && jsonSetupData.length() > 0) {
            Iterator<String> iteratorJson = jsonSetupData.keys();
            while (iteratorJson.hasNext()) {
                String key = iteratorJson.next();
                try {
                    Object objData = jsonSetupData.get(key);
                    if (objData instanceof Boolean)
                        data.putBoolean(key, (Boolean)objData);
                    else if (objData instanceof Integer)
                        data.putInt(key, (Integer)objData);
                    else if (objData instanceof String)
                        data.putString(key, (String)objData);
                    else
                        Log.e("primum", "VerifonePSDKInterfaceService: invalid data type on JSON field " + key + "("+objData.getClass().getName()+")");
                } catch (JSONException ex) {
                    Log.e("primum", "VerifonePSDKInterfaceService failed to retrieve JSON field " + key);
                }
            }
        }
        msg.setData(data);

        msg.replyTo = verifoneReplyMessenger;
        try {
            verifoneSrvMessenger.send(msg);
            isServiceActive = true;

            Log.d("primum", "VerifonePSDKInterfaceService connected");
        } catch (RemoteException e) {
            Log.e("primum", "Failed to register with Verifone PSDK Interface Service messenger");
        }
    }

    /**
     * When the service is already connected, the new setup data is sent by registering again
     * instead of binding again. Returns false only when bindService refuses the bind.
     */
    public boolean initService(Context context, String jsonInitData) {
        Intent serviceIntent = new Intent();

        try {
            // If parsing fails, jsonSetupData keeps its earlier value, which is null on the first
            // call, and registration then sends an empty Bundle.
            jsonSetupData = new JSONObject(jsonInitData);
        } catch (Exception ex) {
            Log.e("primum", "Verifone PSDK - Failed to parse JSON string with setup data. The service will use its defaults");
        }

        if (isServiceConnected) {
            registerService();

            return true;
        }

        // Cleared so no stale messenger from an earlier connection is used before
        // onServiceConnected creates new ones.
        verifoneSrvMessenger = null;
        verifoneReplyMessenger = null;

        Log.d("primum", "Binding to Verifone PSDK Interface Service...");
        serviceIntent.setComponent(
            new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // True only means the bind was requested. Registration happens in onServiceConnected, and
        // until then every request returns SRV_ERR_NOT_REGISTERED.
        // dispose unbinds once a bind was asked for, whatever bindService answers
        isServiceBound = true;
        if (context.bindService(serviceIntent, verifoneServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with Verifone PSDK Interface Service");
            return true;
        } else {
            Log.e("primum", "Failed to bind with Verifone PSDK Interface Service");
            return false;
        }
    }

    /**
     * Each request method below follows the same pattern: return NOT_REGISTERED until registration
     * has been sent, otherwise send one Message and map a RemoteException to SEND_MESSAGE_FAIL.
     * Results come back asynchronously through VerifoneResponseHandler.
     */
    public int pingService() {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_PING);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send ping message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    /**
     * Sends the amount as a double under "amount" and the reference under "ref"; no validation
     * happens here.
     */
    public int startPayment(double amount, String reference) {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_START_PAYMENT);
        Bundle data = new Bundle();
        data.putDouble("amount", amount);
        data.putString("ref", reference);
        msg.setData(data);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send start payment message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    /**
     * transactionData is passed through as is. When the service replies with a transaction_data
     * field, the handler Base64-encodes it.
     */
    public int startRefund(String transactionData, double amount) {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_START_REFUND);
        Bundle data = new Bundle();
        data.putString("transaction_data", transactionData);
        data.putDouble("amount", amount);
        msg.setData(data);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send start refund message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    public int queryLastTransaction() {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_QUERY_LAST_TRANSACTION);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send query last transaction message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    public int requestPrint(String jsonPrintJob) {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_PRINT);
        Bundle data = new Bundle();
        data.putString("json_job", jsonPrintJob);
        msg.setData(data);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send print message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    public int requestPrinterState() {
        if (!isServiceActive)
            return SRV_ERR_NOT_REGISTERED;

        Message msg = Message.obtain(null, SRV_MSG_GET_PRINTER_STATE);
        try {
            verifoneSrvMessenger.send(msg);
            return SRV_ERR_OK;
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send get printer state message to Verifone PSDK Interface Service");
            return SRV_ERR_SEND_MESSAGE_FAIL;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_VERIFONE_SDK;
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean hasData() {
        return false;
    }


    /**
     * Unregisters the helper, asks the service to drop this client if a messenger exists, then
     * unbinds only when a bind was requested. The isServiceBound reset makes a second dispose skip
     * unbindService.
     */
    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering Verifone PSDK helper...");
        if (!IntegrationController.unregisterIntegrationHelper(this))
            Log.w("primum", "Verifone PSDK helper was not unregistered!");

        Message msg = Message.obtain(null, SRV_MSG_UNREGISTER);
        try {
            if (verifoneSrvMessenger != null)
                verifoneSrvMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("primum", "Failed to send unregister message to Verifone PSDK Interface Service");
        }

        // Must be set before unbinding so onServiceDisconnected does not send the connection-lost
        // notification.
        isDriverClosing = true;
        if (isServiceBound) {
            context.unbindService(verifoneServiceConnection);
            isServiceBound = false;
        }
    }

    private final ServiceConnection verifoneServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            verifoneSrvMessenger = new Messenger(service);
            // The reply handler runs on the main looper, so replies are handled in order on the UI
            // thread.
            verifoneReplyMessenger = new Messenger(new VerifoneResponseHandler(Looper.getMainLooper()));
            isServiceConnected = true;
            isDriverClosing = false;
            // Registration happens here because the service messenger exists only once the
            // connection is up.
            registerService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (!isDriverClosing) {
                Log.w("primum", "Verifone PSDK Interface Service might have been killed");
                // A reply-shaped message with arg1 0 and arg2 DEVICE_CONNECTION_LOST, sent to this
                // process's own handler so the native side gets the same framed notification it
                // would get from the service.
                Message msg = Message.obtain(null, SRV_MSG_PSDK_NOTIFICATION, 0, DEVICE_CONNECTION_LOST);
                try {
                    verifoneReplyMessenger.send(msg);
                } catch (RemoteException ex) {
                    Log.e("primum", "Failed to notify core from a connection lost");
                }
            }
            verifoneSrvMessenger = null;
            isServiceConnected = false;
            // Clearing the active flag makes every request return NOT_REGISTERED until a reconnect
            // registers again.
            isServiceActive = false;

            Log.d("primum", "VerifonePSDKInterfaceService disconnected");
        }
    };

    private static class VerifoneResponseHandler extends Handler {

        public VerifoneResponseHandler(Looper looper) {
            super(looper);
        }

        /**
         * Builds {"what":…,"reply":arg1,"status":arg2} and then adds every Bundle key as a quoted
         * string pair. Bundle.getString gives null for values that are not strings, and those are
         * written as the string "null".
         */
        @Override
        public void handleMessage(Message incomingMessage) {
            StringBuilder sbMsg = new StringBuilder();

            sbMsg.append(String.format(Locale.ROOT, "{\"what\": %d, \"reply\":%d,\"status\":%d",
                incomingMessage.what, incomingMessage.arg1, incomingMessage.arg2));
            Bundle data = incomingMessage.getData();
            if (data != null) {
                for (String key : data.keySet()) {
                    String value = data.getString(key);
                    if ((value != null) && "transaction_data".equals(key))
                        value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);

                    sbMsg.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(value))));
                }
            }

            // The frame is an 8-byte header (what and JSON length, each as 32-bit little-endian)
            // followed by the JSON bytes. For example, a 40-byte JSON reply with what 17 gives a
            // 48-byte array.
            byte[] strMessage = sbMsg.append("}").toString().getBytes();
            byte[] arrDeviceData = new byte[strMessage.length + 8];
            PrimumApplication.writeInt32LE(arrDeviceData, 0, incomingMessage.what);
            PrimumApplication.writeInt32LE(arrDeviceData, 4, strMessage.length);
            System.arraycopy(strMessage, 0, arrDeviceData, 8, strMessage.length);

            PrimumApplication.sendNativeDeviceMessage(verifoneDeviceCode, arrDeviceData);
        }
    }
}
