/*
 * Connects the app to a separate payment service process over Android Messenger IPC and forwards
 * the service's replies as JSON router messages. initService binds to the service. Once
 * onServiceConnected supplies the binder, the payment, refund, acknowledge and lost-message
 * requests each send a Message that carries the reply Messenger; until then they return false.
 * Each reply reaches PayByrdResponseHandler, which turns it into a JSON string, passes it to the
 * native router and then sends an ACK. dispose unbinds and removes the helper from
 * IntegrationController. Registration is tracked in a static flag that all instances share.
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

import java.util.Locale;

import org.json.JSONObject;

import com.cysavio.primum.PrimumApplication;

public class PayByrdHelper extends IntegrationHelperBase {

    private final static String SERVICE_PACKAGE = "com.cysavio.paybyrdwinrestservice";
    private final static String SERVICE_CLASS = "com.cysavio.paybyrdwinrestservice.PayByrdService";

    private final static int PAYBYRD_MSG_PAYMENT = 1;
    private final static int PAYBYRD_MSG_REFUND = 2;
    private final static int PAYBYRD_MSG_ACK = 3;
    private final static int PAYBYRD_MSG_QUERY_LOST_MSG = 4;

    private final String ROUTER_URL = "ON:PAYBYRDSERVICE";

    /**
     * This flag is shared by every instance. Only a constructor that runs while it is false
     * registers, and a dispose on any instance clears it, so the next construction registers
     * again.
     */
    private static boolean isRegistered = false;

    private Context context;
    private Messenger mPayByrdServiceMessenger;
    private Messenger mPayByrdReplyMessenger;
    /**
     * This flag is set only in the connection callbacks. Every request method checks it, together
     * with both messengers, before sending.
     */
    private boolean payByrdServiceActive;
    private boolean payByrdServiceBound;
    private Intent iLastResult;

    public PayByrdHelper(Context context) {
        if (!isRegistered) {
            Log.d("primum", "Registering PayByrd helper...");
            // When registration returns false the flag stays false, so a later constructor tries
            // again.
            if (IntegrationController.registerIntegrationHelper(this))
                isRegistered = true;
            else
                Log.w("primum", "PayByrd helper already registered or another registered helper is using the same helper code.");
        }
        mPayByrdServiceMessenger = null;
        mPayByrdReplyMessenger = null;
        payByrdServiceActive = false;
        this.context = context;
    }

    public boolean initService() {
        Intent intent = new Intent();

        Log.d("primum", "Binding to PayByrd Service " + SERVICE_CLASS);
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));

        // dispose unbinds once a bind was asked for, whatever bindService answers
        payByrdServiceBound = true;
        // BIND_AUTO_CREATE starts the service if it is not running. A true result only means the
        // bind was accepted. The messengers stay null until onServiceConnected runs, so request
        // methods return false until then.
        if (context.bindService(intent, payByrdServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.i("primum", "Bound with PayByrd Service");
        } else {
            Log.e("primum", "Bind to PayByrd Service failed");
            return false;
        }

        return true;
    }

    private ServiceConnection payByrdServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mPayByrdServiceMessenger = new Messenger(service);
            // Android runs the connection callback on the main thread, and this handler is created
            // there, so replies are handled on the main looper.
            mPayByrdReplyMessenger = new Messenger(new PayByrdResponseHandler());
            payByrdServiceActive = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reply messenger is left in place. Clearing the service messenger and the active
            // flag is enough to make every request method return false.
            mPayByrdServiceMessenger = null;
            payByrdServiceActive = false;
        }
    };

    private class PayByrdResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder sbResponse = new StringBuilder();
            // The JSON object is built by hand. arg1 and arg2 become numeric fields, and each
            // bundle entry is added as a quoted string. For example, arg1=1, arg2=0 and a bundle
            // with key "id" holding 7 give {"reply":1,"status":0,"id":"7"}. The brace is closed
            // after the loop.
            sbResponse.append(String.format(Locale.ROOT, "{\"reply\":%d,\"status\":%d", msg.arg1, msg.arg2));
            Bundle pairs = msg.getData();
            if(pairs != null) {
                for (String key : pairs.keySet()) {
                    // String.valueOf turns a null value into the text null, so every value,
                    // numbers included, reaches the router as a JSON string.
                    sbResponse.append(String.format(",%s:%s", JSONObject.quote(key), JSONObject.quote(String.valueOf(pairs.get(key)))));
                }
            }
            sbResponse.append("}");

            // Now that we have all of the data, pass it back as a router message
            PrimumApplication.sendNativeRouterMessage(ROUTER_URL, sbResponse.toString(), msg.what);
            // Each reply is acknowledged only after it has been forwarded. A failed ACK is only
            // logged, and the reply is not forwarded again.
            if(!transactionAcknowledge())
                Log.w("primum", "PayByrdHelper was unable to send ACK message");
        }
    }

    /**
     * The amount goes in arg1 as an int count of cents, so 12.50 is sent as 1250, and arg2 is 0. A
     * true result means the message was handed to the service; the outcome arrives later through
     * the reply handler.
     */
    public boolean startPayment(int euroCents) {
        if(!payByrdServiceActive || mPayByrdServiceMessenger == null || mPayByrdReplyMessenger == null)
            return false;

        Message msg = Message.obtain(null, PAYBYRD_MSG_PAYMENT, euroCents, 0);
        msg.replyTo = mPayByrdReplyMessenger;

        try {
            mPayByrdServiceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("primum", "Failed to send message to PayByrd Service");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean startRefund(int euroCents, String transactionId) {
        if(!payByrdServiceActive || mPayByrdServiceMessenger == null || mPayByrdReplyMessenger == null)
            return false;

        // The amount travels in arg1, as it does for a payment, and the transaction id travels in
        // the bundle under transactionIdentifier.
        Message msg = Message.obtain(null, PAYBYRD_MSG_REFUND, euroCents, 0);
        msg.replyTo = mPayByrdReplyMessenger;
        Bundle params = new Bundle();
        params.putString("transactionIdentifier", transactionId);
        msg.setData(params);

        try {
            mPayByrdServiceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("primum", "Failed to send message to PayByrd Service");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The reply handler calls this after every reply. The message carries only the ACK code, with
     * both arguments set to 0.
     */
    public boolean transactionAcknowledge() {
        if(!payByrdServiceActive || mPayByrdServiceMessenger == null || mPayByrdReplyMessenger == null)
            return false;

        Message msg = Message.obtain(null, PAYBYRD_MSG_ACK, 0, 0);
        msg.replyTo = mPayByrdReplyMessenger;

        try {
            mPayByrdServiceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("primum", "Failed to send message to PayByrd Service");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The query code is sent with no arguments. Any reply comes through the same handler and is
     * forwarded and acknowledged like the others.
     */
    public boolean queryLostMessage() {
        if(!payByrdServiceActive || mPayByrdServiceMessenger == null || mPayByrdReplyMessenger == null)
            return false;

        Message msg = Message.obtain(null, PAYBYRD_MSG_QUERY_LOST_MSG, 0, 0);
        msg.replyTo = mPayByrdReplyMessenger;

        try {
            mPayByrdServiceMessenger.send(msg);
        } catch (Exception e) {
            Log.e("primum", "Failed to send message to PayByrd Service");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void dispose(Context context) {
        // Unbinds whenever a bind was asked for.
        if(context != null && payByrdServiceBound) {
            // This uses the context passed to dispose rather than the stored one. Clearing the
            // flag keeps a second dispose from unbinding again.
            context.unbindService(payByrdServiceConnection);
            payByrdServiceBound = false;
        }

        // Unregister the helper
        if (isRegistered) {
            Log.d("primum", "Unregistering PayByrd helper...");
            if (!IntegrationController.unregisterIntegrationHelper(this))
                Log.w("primum", "PayByrd helper was not unregistered!");

            // The flag is cleared even when unregistering returns false, so the next constructor
            // registers afresh.
            isRegistered = false;
        }
    }

    @Override
    public int getIntegrationCode() {
        return IntegrationConstants.INTEGRATION_CODE_PAYBYRD;
    }

    @Override
    public boolean hasData() {
        // No data is offered through hasData and onData. Results leave only as router messages
        // from the reply handler.
        return false;
    }

    @Override
    public void onData(int command, int arg, Intent data) {
    }
}
