/*
 * Binds by explicit component to an interface service and, in onServiceConnected, registers a
 * reply Messenger. It then posts request messages for printing, printer state, NFC data, beep
 * options, camera scanning and pings, each gated on the active flag. Replies return through the
 * static response handler as a JSON string, which goes to the native router with the reply's
 * message code. Separately, startBarcodeScan launches the local scanner activity for a result
 * through the hosting activity, and onData forwards the text it returns to the router. Calls must
 * run in order: construct, initService, wait for the connection, send, and finally dispose.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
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
import com.cysavio.primum.PrimumNativeActivity;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class PAXNeptuneHelper extends IntegrationHelperBase {
    
    /**
     * Outgoing channel to the service; null until connected, and null again after a disconnect or
     * dispose.
     */
    private Messenger paxNeptuneSrvMessenger;
    /**
     * Sent as replyTo in the register message so that answers reach the response handler.
     */
    private Messenger paxNeptuneReplyMessenger;
    /**
     * True only after a successful register send with no disconnect since; each service request
     * checks it first.
     */
    private boolean paxNeptuneServiceActive;
    private boolean paxNeptuneServiceBound;
    /**
     * Used to bind and, cast to the native activity, to launch the scanner, so it must be that
     * activity for startBarcodeScan.
     */
    private final Context context;
    
    private static class PAXNeptuneResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.ROOT, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2));
            Bundle bundle = msg.getData();
            if (bundle != null) {
                Set<String> jsonKeys = bundle.keySet();
                for (String key: jsonKeys) {
                    // Values are stringified and quoted: arg1 2, arg2 1 and a bundle with level=3
                    // give {"reply":2,"status":1,"level":"3"}.
                    sb.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(bundle.get(key)))));
                }
            }
            sb.append("}");
            PrimumApplication.sendNativeRouterMessage(ROUTER_URL, sb.toString(), msg.what);
        }
    }
    
    private final ServiceConnection paxNeptuneServiceConnection = new ServiceConnection() {

        // Runs after a successful bind, possibly later than initService returned, and again on a
        // reconnect, registering a fresh reply Messenger each time.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            paxNeptuneSrvMessenger = new Messenger(service);
            paxNeptuneReplyMessenger = new Messenger(new PAXNeptuneResponseHandler());
            Message reply = Message.obtain(null, PAX_MSG_REGISTER);
            reply.replyTo = paxNeptuneReplyMessenger;
            try {
                paxNeptuneSrvMessenger.send(reply);
                // Set only after the register send returned, so requests never precede it.
                paxNeptuneServiceActive = true;
            } catch (Exception e) {
                Log.e("primum", "Failed to register with PAX Neptune Interface Service messenger");
                e.printStackTrace();
                paxNeptuneServiceActive = false;
            }
        }

        // Clearing the messenger makes dispose skip unregister, and requests return the
        // not-registered code until a reconnect.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            paxNeptuneSrvMessenger = null;
            paxNeptuneServiceActive = false;
        }
    };
    
    private static final String SERVICE_PACKAGE = "com.cysavio.winrestinterfaceservice";
    private static final String SERVICE_CLASS = "com.cysavio.winrestinterfaceservice.PAXInterfaceService";
    private static final String ROUTER_URL = "ON:PAXNEPTUNESRV";
    
    /**
     * Request codes sent as msg.what to the service.
     */
    private static final int PAX_MSG_REGISTER = 0;
    private static final int PAX_MSG_PRINT = 1;
    private static final int PAX_MSG_GET_PRINTER_STATE = 2;
    private static final int PAX_MSG_NFC_MESSAGE = 4;
    private static final int PAX_MSG_SCANNER_START = 6;
    private static final int PAX_MSG_SET_BEEP_OPTIONS = 7;
    private static final int PAX_MSG_UNREGISTER = 8;
    private static final int PAX_MSG_PING = 15;
    /**
     * Used here only as the router code when forwarding text from the scanner activity; it is
     * never sent to the service.
     */
    private static final int PAX_MSG_BARCODE_IR_SCAN = 16;
    
    /**
     * Return values of the request methods: 0 queued, 1 no registration in place, 2 send threw.
     */
    private static final int PAX_ERR_OK = 0;
    private static final int PAX_ERR_NOT_REGISTERED = 1;
    private static final int PAX_ERR_SEND_MESSAGE_FAIL = 2;
    
    /**
     * Controller registration happens before any bind; a clash is only logged.
     */
    public PAXNeptuneHelper(Context ctx) {
        Log.d("primum", "Registering PAX Neptune Service helper...");
        if (!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "PAX Neptune Service helper already registered or another registered helper is using the same helper code.");
        }
        paxNeptuneSrvMessenger = null;
        paxNeptuneReplyMessenger = null;
        paxNeptuneServiceActive = false;
        context = ctx;
    }

    /**
     * Reports no pending data unconditionally; scan results are handled when onData is called.
     */
    @Override
    public boolean hasData() {
        return false;
    }

    /**
     * Acts only when code equals the integration code, which startBarcodeScan uses as the request
     * code, and arg is RESULT_OK, so a cancelled scan sends nothing. The text is the data Uri's
     * string form and goes to the router raw, not wrapped in JSON.
     */
    @Override
    public void onData(int code, int arg, Intent data) {
        if ((code == getIntegrationCode()) && (arg == Activity.RESULT_OK)) {
            String scanData = data.getData().toString();
            Log.d("primum", "PAX Barcode reader: Sending " + scanData);
            PrimumApplication.sendNativeRouterMessage(ROUTER_URL, scanData, PAX_MSG_BARCODE_IR_SCAN);
        }
    }

    public boolean initService() {
        Intent intent = new Intent();
        Log.d("primum", "Binding to PAX Neptune Interface Service " + SERVICE_CLASS);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        // dispose unbinds once a bind was asked for, whatever bindService answers
        paxNeptuneServiceBound = true;
        // BIND_AUTO_CREATE starts the service if needed. True only means the bind is under way,
        // and requests keep returning not registered until onServiceConnected has run.
        if (context.bindService(intent, paxNeptuneServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with PAX Neptune Interface Service");
            return true;
        }
        else {
            Log.e("primum", "Bind to PAX Neptune Interface Service failed");
        }
        return false;
    }

    /**
     * The three values go out as given under beep_on_nfc, beep_volume_level and beep_duration;
     * nothing here checks their ranges.
     */
    public int setBeepOptions(boolean beepOnNfc, int volumeLevel, int duration) {
        Bundle b = new Bundle();
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_SET_BEEP_OPTIONS);
            b.putBoolean("beep_on_nfc", beepOnNfc);
            b.putInt("beep_volume_level", volumeLevel);
            b.putInt("beep_duration", duration);
            reply.setData(b);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    /**
     * A 0 return means the request was queued; the state itself comes back through the response
     * handler.
     */
    public int requestPrinterState() {
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_GET_PRINTER_STATE);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    /**
     * A 0 return means the job was handed to the Messenger, not that it printed.
     */
    public int requestPrint(String message) {
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_PRINT);
            Bundle b = new Bundle();
            b.putString("pax_print_job", message);
            reply.setData(b);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    /**
     * Only checks that a message can be queued; any answer arrives through the response handler.
     */
    public int pingService() {
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_PING);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    /**
     * Same pattern as printing, keyed nfc_data.
     */
    public int sendNfcMessage(String message) {
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_NFC_MESSAGE);
            Bundle b = new Bundle();
            b.putString("nfc_data", message);
            reply.setData(b);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    /**
     * Needs no service connection, because the scan runs in the local scanner activity, which
     * makes the plain int colors opaque. The result comes back to the hosting activity with the
     * integration code as the request code, which is the code onData checks.
     */
    public void startBarcodeScan(String windowCaption, String buttonCaption, int windowColor, int textColor, int buttonBackgroundColor, int buttonCaptionColor) {
        Intent intent = new Intent((PrimumNativeActivity) context, PAXBarcodeScannerActivity.class);
        intent.putExtra("window_caption", windowCaption);
        intent.putExtra("button_caption", buttonCaption);
        intent.putExtra("window_color", windowColor);
        intent.putExtra("text_color", textColor);
        intent.putExtra("button_color", buttonBackgroundColor);
        intent.putExtra("button_caption_color", buttonCaptionColor);
        Log.d("primum", "Calling PAX Barcode Scanner Activity");
        ((PrimumNativeActivity) context).startActivityForResult(intent, getIntegrationCode()); 
    }

    /**
     * scannerEngine goes out unchanged as camera, and turnOnTorch as use_flash. Decoded results,
     * if any, return through the response handler.
     */
    public int startScanner(int scannerEngine, boolean turnOnTorch) {
        int res;
        if (paxNeptuneServiceActive) {
            Message reply = Message.obtain(null, PAX_MSG_SCANNER_START);
            Bundle b = new Bundle();
            b.putInt("camera", scannerEngine);
            b.putBoolean("use_flash", turnOnTorch);
            reply.setData(b);
            try {
                paxNeptuneSrvMessenger.send(reply);
                res = PAX_ERR_OK;
            } catch (Exception e) {
                Log.e("primum", "Failed to send message to PAX Neptune Interface Service");
                e.printStackTrace();
                res = PAX_ERR_SEND_MESSAGE_FAIL;
            }
        }
        else {
            res = PAX_ERR_NOT_REGISTERED;
        }
        return res;
    }
    
    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_PAX_NEPTUNE;
    }

    @Override
    public void dispose(Context ctx) {
        // Unregister is tried whenever a messenger exists; a failed send is logged, and cleanup
        // continues.
        if (paxNeptuneSrvMessenger != null) {
            Message reply = Message.obtain(null, PAX_MSG_UNREGISTER);
            try {
                paxNeptuneSrvMessenger.send(reply);
            } catch (Exception e) {
                Log.e("primum", "Failed to unregister PAX Neptune Interface Service");
                e.printStackTrace();
            }
            paxNeptuneSrvMessenger = null;
        }
        // Unbinds whenever a bind was asked for and ctx is not null.
        if ((ctx != null) && paxNeptuneServiceBound) {
            // Uses the passed ctx, not the stored context. Clearing the flag keeps a repeated
            // dispose from unbinding twice.
            ctx.unbindService(paxNeptuneServiceConnection);
            paxNeptuneServiceBound = false;
        }
        Log.d("primum", "Unregistering PAX Neptune Service helper...");
        // Runs last, after the service link has been torn down.
        if (!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "PAX Neptune Service helper was not unregistered!");
        }
    }
}
