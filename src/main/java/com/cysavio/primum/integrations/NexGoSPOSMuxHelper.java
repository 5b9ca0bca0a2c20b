/*
 * Binds to an external service by explicit component and talks to it through a pair of Messengers.
 * initService starts the bind. onServiceConnected wraps the returned binder and sends a register
 * message that carries a reply Messenger, and from then on the send methods post request messages.
 * Replies arrive in the static response handler, which turns each Message into a small JSON object
 * and passes it to the native router with the message code. The active flag gates every send and
 * is set only after registration succeeded, while the bound flag tells dispose whether to unbind.
 * Calls must run in order: construct, initService, wait for the connection, send, and finally
 * dispose.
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
import android.util.Log;

import com.cysavio.primum.PrimumApplication;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class NexGoSPOSMuxHelper extends IntegrationHelperBase {

    /**
     * Outgoing channel to the service; null until onServiceConnected runs, and null again after a
     * disconnect or dispose.
     */
    private Messenger mNexGoServiceMessenger;
    /**
     * Handed to the service as replyTo in the register message so that its answers reach the
     * response handler.
     */
    private Messenger mNexgoReplyMessenger;
    /**
     * True only while a register send has succeeded and no disconnect has followed; each send
     * method checks it before touching the messenger.
     */
    private boolean nexGoServiceActive;
    private boolean nexGoServiceBound;
    private Context context;

    /**
     * The no-argument Handler takes the Looper of the thread that creates it, which is
     * onServiceConnected's thread, the main thread.
     */
    private static class NexGoResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.ROOT, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2));
            Bundle bundle = msg.getData();
            if (bundle != null) {
                Set<String> jsonKeys = bundle.keySet();
                for (String key : jsonKeys) {
                    // Both key and value are quoted as strings: arg1 3, arg2 0 and a bundle
                    // holding count=5 give {"reply":3,"status":0,"count":"5"}. Numbers therefore
                    // reach the router as strings, and a null value arrives as "null".
                    sb.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(bundle.get(key)))));
                }
            }
            sb.append("}");
            // msg.what is passed through unchanged, so the router gets the code the service
            // replied with.
            PrimumApplication.sendNativeRouterMessage(ROUTER_URL, sb.toString(), msg.what);
        }
    }

    private final ServiceConnection nexGoServiceConnection = new ServiceConnection() {

        // The system calls this after a successful bindService, possibly well after initService
        // returned. It runs again if the service reconnects after a disconnect, which registers a
        // fresh reply Messenger.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mNexGoServiceMessenger = new Messenger(service);
            mNexgoReplyMessenger = new Messenger(new NexGoResponseHandler());
            // The register message has no payload; the service learns where to answer only from
            // replyTo.
            Message reply = Message.obtain(null, SRV_MSG_REGISTER);
            reply.replyTo = mNexgoReplyMessenger;
            try {
                mNexGoServiceMessenger.send(reply);
                // The flag is set only after the send returned, so no request is sent before the
                // register message.
                nexGoServiceActive = true;
            } catch (Exception e) {
                Log.e("primum", "Failed to register with NexGo Smart POS Service messenger");
                e.printStackTrace();
                nexGoServiceActive = false;
            }
        }

        // Runs when the service's process goes away. Clearing the messenger makes dispose skip the
        // unregister message, and the cleared flag makes every send return the not-registered
        // code.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mNexGoServiceMessenger = null;
            nexGoServiceActive = false;
        }
    };

    private static final String SERVICE_PACKAGE = "com.cysavio.nexgosposinterfaceservice";
    private static final String SERVICE_CLASS = "com.cysavio.nexgosposinterfaceservice.NexGoSPOSInterfaceService";
    private static final String ROUTER_URL = "ON:NEXGOSPOSSRV";

    /**
     * Request codes sent as msg.what to the service.
     */
    private static final int SRV_MSG_REGISTER = 0;
    private static final int SRV_MSG_PRINTER_MESSAGE = 1;
    private static final int SRV_MSG_GET_PRINTER_STATE = 2;
    private static final int SRV_MSG_NFC_MESSAGE = 4;
    private final static int SRV_MSG_NFC_INFO_MSG = 5;
    private static final int SRV_MSG_UNREGISTER = 8;
    private static final int SRV_MSG_PING = 15;
    /**
     * Return values of the send methods: 0 when the message was handed to the Messenger, 1 when no
     * registration is in place, 2 when send threw.
     */
    private static final int SRV_ERR_OK = 0;
    private static final int SRV_ERR_NOT_REGISTERED = 1;
    private static final int SRV_ERR_SEND_MESSAGE_FAIL = 2;
    
    public NexGoSPOSMuxHelper(Context ctx) {
        Log.d("primum", "Registering NexGo Smart POS Service helper...");
        // Registration with the controller happens before any bind; a false result is only logged,
        // and construction goes on.
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "NexGo Smart POS Service helper already registered or another registered helper is using the same helper code.");
        }
        mNexGoServiceMessenger = null;
        mNexgoReplyMessenger = null;
        nexGoServiceActive = false;
        context = ctx;
    }

    /**
     * Results reach the native side through the response handler, so this reports no data
     * unconditionally, and onData ignores its input.
     */
    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public void onData(int code, int arg, Intent data) {
    }

    public boolean initService() {
        Intent intent = new Intent();
        Log.d("primum", "Binding to NexGo Smart POS Service " + SERVICE_CLASS);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // dispose unbinds once a bind was asked for, whatever bindService answers
        nexGoServiceBound = true;
        // BIND_AUTO_CREATE starts the service if it is not running. True only means the bind is
        // under way, and sends keep returning not registered until onServiceConnected has run.
        if (context.bindService(intent, nexGoServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with NexGo Smart POS Service");
            return true;
        }
        else {
            Log.e("primum", "Bind to NexGo Smart POS Service failed");
        }
        return false;
    }

    /**
     * A 0 return means only that the ping was queued; any answer comes later through the response
     * handler.
     */
    public int pingService() {
        int res;
        if (nexGoServiceActive) {
            Message reply = Message.obtain(null, SRV_MSG_PING);
            try {
                mNexGoServiceMessenger.send(reply);
                res = SRV_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to NexGo Smart POS Service");
                e.printStackTrace();
                res = SRV_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = SRV_ERR_NOT_REGISTERED;
        }
        return res;
    }

    public int requestPrinterState() {
        int res;
        if (nexGoServiceActive) {
            Message reply = Message.obtain(null, SRV_MSG_GET_PRINTER_STATE);
            try {
                mNexGoServiceMessenger.send(reply);
                res = SRV_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to NexGo Smart POS Service");
                e.printStackTrace();
                res = SRV_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = SRV_ERR_NOT_REGISTERED;
        }
        return res;
    }

    /**
     * The text travels under printer_data. A 0 return means it was queued, not printed.
     */
    public int sendPrinterMessage(String message) {
        int res;
        if (nexGoServiceActive) {
            Message reply = Message.obtain(null, SRV_MSG_PRINTER_MESSAGE);
            Bundle b = new Bundle();
            b.putString("printer_data", message);
            reply.setData(b);
            try {
                mNexGoServiceMessenger.send(reply);
                res = SRV_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to NexGo Smart POS Service");
                e.printStackTrace();
                res = SRV_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = SRV_ERR_NOT_REGISTERED;
        }
        return res;
    }

    /**
     * Same pattern as the printer send, keyed nfc_data; any reply comes through the response
     * handler.
     */
    public int sendNfcMessage(String message) {
        int res;
        if (nexGoServiceActive) {
            Message reply = Message.obtain(null, SRV_MSG_NFC_MESSAGE);
            Bundle b = new Bundle();
            b.putString("nfc_data", message);
            reply.setData(b);
            try {
                mNexGoServiceMessenger.send(reply);
                res = SRV_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to NexGo Smart POS Service");
                e.printStackTrace();
                res = SRV_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = SRV_ERR_NOT_REGISTERED;
        }
        return res;
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_NEXGO_SPOS_MUX;
    }

    @Override
    public void dispose(Context ctx) {
        // Unregister is tried whenever a messenger exists, even if registration had failed. A
        // failed send is logged, and cleanup continues.
        if (mNexGoServiceMessenger != null) {
            Message reply = Message.obtain(null, SRV_MSG_UNREGISTER);
            try {
                Log.d("primum", "Unregistering NexGo Smart POS Service");
                mNexGoServiceMessenger.send(reply);
            } catch (Exception e) {
                Log.e("primum", "Failed to unregister NexGo Smart POS Service");
                e.printStackTrace();
            }
            mNexGoServiceMessenger = null;
        }
        // Unbinding happens whenever a bind was asked for, and a null ctx skips it.
        if (ctx != null && nexGoServiceBound) {
            // Uses the ctx passed here rather than the stored context. Clearing the flag keeps a
            // second dispose from unbinding again.
            ctx.unbindService(nexGoServiceConnection);
            nexGoServiceBound = false;
        }
        Log.d("primum", "Unregistering NexGo Smart POS helper...");
        // Runs last, after the service link has been torn down.
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "NexGo Smart POS Service helper was not unregistered!");
        }
    }
}
